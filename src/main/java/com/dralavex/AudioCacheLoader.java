/*
 * Loads a saved audio cache on a worker thread, one request at a time, as IntentService hands each
 * to onHandleIntent. The file is parsed with AudioCacheMap.readFrom at the service's default size,
 * and the map is registered with AudioCacheService. The outcome goes out as a local broadcast.
 */
package com.dralavex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files into a new map, registers it under
 * that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras (so
 * EXTRA_MERGE_AND_DELETE comes back).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        // A missing or empty file name skips the read and reports ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize()));
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The outcome is the last part of the action, so a receiver filters on the exact action of
        // the case it wants.
        Intent broadcast = new Intent("com.dralavex.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
