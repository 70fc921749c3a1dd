/*
 * Supplies a dashboard adapter with its item class names and the binder for its cards, and gives
 * the class names of its parent dashboards.
 */
package com.dralavex;

import android.content.Context;

/**
 * Gives a dashboard's adapter its items and the helper that binds each card.
 */
public interface ItemBindingProvider {
    String[] getClassNamesArray(Context context);

    String[] getParentClassNamesArray();

    ItemBindingUtils getItemBindingUtils();
}
