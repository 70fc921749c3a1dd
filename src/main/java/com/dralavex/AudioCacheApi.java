/*
 * Lists what a bound client can ask of the audio cache service: download or delete a track by its
 * source URI, find the cache folder, and read or change one track's cache entry by its key.
 */
package com.dralavex;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {
    boolean startDownload(String filename);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String key);

    boolean isCached(String key);

    void setFlag(String key, boolean flag);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    String getFilePath(String key);

    String getDownloadPath(String key);
}
