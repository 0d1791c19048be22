package com.lorridex.ngitungcintaDJ;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's activities, as their manifest labels.
 */
public final class AppTitles {
    private AppTitles() {
    }

    /**
     * The label of the activity at that index of activity_000_classes, or the app's label for an
     * index outside it (-1).
     */
    public static String getActivityTitle(Context context, int index) {
        // The array holds class names relative to the package, so an entry "Main" names the
        // activity packageName + ".Main".
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                // Throws NameNotFoundException for a class that the manifest does not declare.
                // That case falls through to the app's label.
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
