/*
 * Marks one track as downloaded in a named cache. The map comes from AudioCacheService's registry,
 * else from the saved file, else a new empty map. The result goes to the inherited save, which
 * writes and broadcasts it.
 */
package com.dralavex;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: action
 * SET_DOWNLOADED marks EXTRA_KEY downloaded at EXTRA_PATH in the cache named
 * EXTRA_AUDIO_CACHE_FILENAME (the registered map, else the file), saves it and broadcasts SAVED
 * with every extra it was given, or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public static final String ACTION_SET_DOWNLOADED = "com.dralavex.AudioCacheUpdater.action.SET_DOWNLOADED";

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            File file = getFileStreamPath(filename);
            try {
                // A missing file gives a new empty map at the default size, so recording the first
                // download starts the file.
                cache = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // cache is null only when reading the file failed, and save then broadcasts ERROR.
        if (cache != null) {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            // The path is set before the flag, so the entry never reads as downloaded with an
            // empty path.
            cache.setFilePath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setDownloaded(key, true);
        }
        save(cache, filename, intent);
    }
}
