package com.lorridex.ngitungcintaDJ;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Returns 0 when the theme lacks the attribute, or when it holds an inline value rather than a
     * resource.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Black when the theme lacks the attribute. A colour resource, possibly a state list, gives
     * its default colour; an inline colour is read from data.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.BLACK;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /**
     * The colour of icons and text on the theme's bars: its primary text colour.
     */
    public static int getIconColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The base colour at 40 % opacity, for a mode that is off.
     */
    public static int getInactiveIconColor(Context context, int baseColor) {
        // Keeps the RGB bits and sets alpha to 0x66, which is 102/255, about 40 %: 0xFF202020
        // becomes 0x66202020.
        return (baseColor & 0x00FFFFFF) | 0x66000000;
    }
}
