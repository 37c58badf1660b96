package com.soldetro.burakkingsarki;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and themes from theme attributes. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds, or 0 when it holds none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The theme resource an attribute of the context's theme names, or 0 when it names none. */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Context context) {
        TypedValue value = new TypedValue();
        if(context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId).getDefaultColor() : value.data;
        }

        return 0;
    }

    /**
     * The colour of an icon in its off state: the given colour at the alpha of the theme's
     * disabled state, so it reads as dimmer than the text beside it.
     */
    static int adjustColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }
}
