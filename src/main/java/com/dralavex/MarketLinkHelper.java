/*
 * Builds and opens store links for dashboard items. extractAppId takes the app id from a details
 * link, resolveAlternateLink builds another store's link from that id, and openMarketLink views a
 * link with a fallback when no app can take it.
 */
package com.dralavex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for the dashboard's store items.
 */
public final class MarketLinkHelper {
    /**
     * The link prefix of the store this build is for when that is not Google Play; this build is
     * for Google Play, so there is none.
     */
    private static final String ALTERNATE_STORE_LINK_PREFIX = null;

    private MarketLinkHelper() {
    }

    /**
     * Compares Build.MANUFACTURER to the name in the code, ignoring case.
     */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The app id of a "details?id=" link, else "".
     */
    public static String extractAppId(String link) {
        // "...details?id=a.b.c&hl=en" gives a.b.c. With no '&', the rest of the link is the id.
        int start = link.indexOf("details?id=");
        if (start < 0) {
            return "";
        }
        String appId = link.substring(start + "details?id=".length());
        int end = appId.indexOf('&');
        return end >= 0 ? appId.substring(0, end) : appId;
    }

    public static boolean hasAlternateStore() {
        return ALTERNATE_STORE_LINK_PREFIX != null;
    }

    /**
     * The alternate store's link for the app of a Play link, or null without one.
     */
    public static String resolveAlternateLink(Context context, String link) {
        String appId = extractAppId(link);
        // The prefix is null in this build, so this always returns null here.
        return hasAlternateStore() && appId.length() > 0 ? ALTERNATE_STORE_LINK_PREFIX + appId : null;
    }

    /**
     * Views the uri; when no app takes it, views the fallback.
     */
    public static void openMarketLink(Context context, String uri, String fallbackUri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets any context start the view, not only an Activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // If no app takes the fallback either, ActivityNotFoundException goes up to the
            // caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
