/*
 * Callback that receives a cache item's key and its new status.
 */
package com.dralavex;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
