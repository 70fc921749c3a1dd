/*
 * A mutable record of one cached track. AudioCacheMap creates and changes it under its own lock,
 * and only filePath and downloaded are saved to disk.
 */
package com.dralavex;

/**
 * One entry of an AudioCacheMap: where the track's file is, whether it has been downloaded, and
 * how its download goes.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /** An entry for a track that the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
