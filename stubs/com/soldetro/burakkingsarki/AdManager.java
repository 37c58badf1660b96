/*
 * Stand-in for the ad service the screen fronts through AdManager: ads are not part of this
 * project, so attaching leaves the ad container empty and resuming does nothing.
 */
package com.soldetro.burakkingsarki;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void attach(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
