/*
 * Reads screen facts from the context's resources: whether the smallest width reaches 600dp, and
 * the current display width in pixels.
 */
package com.dralavex;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A wide layout has a smallest width of 600dp or more.
     */
    public static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
