/*
 * Resolves a component's styling without opening it. getActivityLayout builds a new theme from the
 * class's manifest theme, falling back to the app theme. getAttrValue then reads a resource id out
 * of such a theme, so callers use the two in that order.
 */
package com.dralavex;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The theme that the named class would open with: its activity theme from the manifest, else
     * the app's theme (a class that is no activity, such as a store link, has none of its own).
     */
    public static Resources.Theme getActivityLayout(Context context, String className) {
        // Starting from the app theme means a name with no activity entry keeps the app theme when
        // the lookup below throws.
        int themeId = context.getApplicationInfo().theme;
        try {
            themeId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // not an activity of this app
        }
        Resources.Theme theme = context.getResources().newTheme();
        // An id of 0 names no style, so the theme is returned with nothing applied.
        if (themeId != 0) {
            theme.applyStyle(themeId, true);
        }
        return theme;
    }

    /**
     * The resource that the theme names in the attribute, 0 where it names none.
     */
    public static int getAttrValue(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
