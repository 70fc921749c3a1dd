/*
 * Saves a registered audio cache map to the app's private files on an IntentService worker thread
 * and reports the outcome as a local broadcast. A foreground notification is held for the
 * service's life. save is shared with AudioCacheUpdater, which differs only in how it finds the
 * map.
 */
package com.dralavex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that file in the app's files, then
 * broadcasts SAVED or ERROR with the request's extras. Started with startForegroundService, so
 * it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /** Named after the class, so AudioCacheUpdater broadcasts under its own name. */
    private final String broadcastPrefix = "com.dralavex." + getClass().getSimpleName() + ".broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before the first onHandleIntent, so the service
        // is in the foreground before any write.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no registered map gives null, and save then reports ERROR without touching
        // the file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        save(cache, filename, intent);
    }

    /**
     * Final, so subclasses reuse this exact path: a null cache or an IOException reports ERROR,
     * and anything else reports SAVED.
     */
    final void save(AudioCacheMap cache, String filename, Intent intent) {
        boolean saved = false;
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(broadcastPrefix + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        // Set after putExtras, so the file name actually used wins over any EXTRA_FILENAME in the
        // request. For AudioCacheUpdater, that name is its EXTRA_AUDIO_CACHE_FILENAME value.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
