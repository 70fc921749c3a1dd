/*
 * Implemented by DashboardItemBindingUtils. The adapter calls bind for each card it shows.
 */
package com.dralavex;

import android.databinding.ViewDataBinding;

/**
 * Binds one card to the item class it opens.
 */
public interface ItemBindingUtils {
    void bind(ViewDataBinding binding, String className);
}
