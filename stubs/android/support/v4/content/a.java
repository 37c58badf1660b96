/*
 * Stand-in for the support library's ContextCompat under the short name the app calls it by
 * (android.support.v4.content.a). It only hands on to the real ContextCompat.
 */
package android.support.v4.content;

import android.content.Context;

public final class a {
    private a() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
