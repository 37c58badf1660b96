package com.soldetro.burakkingsarki;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Names the app's screens, as listed in activity_000_classes, by their labels. */
final class ActivityNames {
    private ActivityNames() {
    }

    /** The label of the screen at index, or the app's label when the index lists none. */
    static String getActivityName(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if(index >= 0 && index < classNames.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label below.
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
