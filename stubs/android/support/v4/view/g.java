/*
 * Stand-in for the support library's MenuItemCompat under the short name the app calls it by
 * (android.support.v4.view.g): b expands a menu item's action view, a collapses it. It only
 * hands on to the real MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
