package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.util.TypedValue;

/**
 * The theme colour of a screen and the app title used in share texts.
 */
public class AppTitleResolver {
    /** The theme's primary colour, or -1 when the theme sets none. */
    public static int resolveThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // References are followed to their final value. A value that is not a colour, such as a
        // colour state list, gives -1.
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            // The ARGB value. Opaque white is also -1, so a white primary reads the same as none.
            return value.data;
        }
        return -1;
    }

    /** The app's name as the launcher shows it; the colour does not change it. */
    public static String resolveTitle(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
