package com.lorridex.ngitungcintaDJ;

import android.content.Context;
import android.content.res.Resources;

/**
 * Tells whether the app's theme is of a given style, by the theme's name.
 */
public class ThemeChecker {
    public boolean hasStyle(Context context, String style) {
        int theme = context.getApplicationInfo().theme;
        // 0 means the manifest names no application theme.
        if (theme == 0) {
            return false;
        }
        try {
            // A case-insensitive substring test on the entry name: style "dark" matches a theme
            // named "AppTheme.Dark".
            return context.getResources().getResourceEntryName(theme).toLowerCase().contains(style.toLowerCase());
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
