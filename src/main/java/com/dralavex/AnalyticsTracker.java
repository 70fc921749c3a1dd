/*
 * Writes each analytics event to the info log as "category / action", with " / label" added only
 * when a label is given.
 */
package com.dralavex;

import android.util.Log;

/**
 * There is no analytics service in this app: an event is written to the log.
 */
public final class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }
}
