/*
 * Opens a dashboard item from its fully qualified class name, found by reflection. The
 * two-argument open calls the three-argument one with no options, and that one either starts the
 * target as an Activity or creates it and calls its runIntent.
 */
package com.dralavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens a dashboard item: an Activity class is started; any other class is created and its
 * runIntent(Context) is called.
 */
public final class ActivityNavigator {
    private static final String TAG = "ActivityNavigator";

    private ActivityNavigator() {
    }

    public static void open(Context context, String className) {
        open(context, className, null);
    }

    /**
     * The options, such as a scene transition, go with an Activity target only.
     */
    public static void open(Context context, String className, Bundle options) {
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                context.startActivity(new Intent(context, target), options);
            } else {
                // A target that is not an Activity needs a public no-argument constructor and a
                // public runIntent(Context). Without either, the call falls into the catch below.
                Object item = target.getConstructor().newInstance();
                target.getMethod("runIntent", Context.class).invoke(item, context);
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Unable to open " + className, e);
        }
    }
}
