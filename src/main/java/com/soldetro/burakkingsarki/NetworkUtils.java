/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, without
 * needing a Context from the caller. Both checks go through activeNetwork, which finds the running
 * application's Context by itself.
 */
package com.soldetro.burakkingsarki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity, from the system's ConnectivityManager. */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** The active network of the running app, found through its process's ActivityThread. */
    private static NetworkInfo activeNetwork() {
        try {
            // The application is looked up by reflection. Any failure of that lookup is caught
            // below and counts as no network.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = app != null ? (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        // Having no active network reads as not connected.
        return network != null && network.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
