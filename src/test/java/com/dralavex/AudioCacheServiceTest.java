/*
 * Robolectric tests of AudioCacheService, driven through start intents and direct calls. Each test
 * waits on the broadcast it names before asserting on the cache, on files on disk and on
 * notification state. Setup marks external storage as mounted and sets up a collector for the five
 * result broadcasts before creating one service per test. Tests that read another cache file first
 * write that file through AudioCacheUpdater, then load it through AudioCacheLoader or the load
 * action.
 */
package com.dralavex;

import static com.dralavex.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.dralavex.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void start(String action, String extra, String value) {
        // Start flags 0 and start id 1. Every call goes through the same controller, so the one
        // service instance receives each command.
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, 1);
    }

    private void assertNoNotification() {
        // Both checks are needed: the service must have left the foreground and must also have
        // left no notification posted.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /** Records the track as downloaded in another cache file, through AudioCacheUpdater. */
    private void recordInCacheFile(String filename, String track, String path) throws InterruptedException {
        app.startService(new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, app, AudioCacheUpdater.class)
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename).putExtra(EXTRA_KEY, track).putExtra(EXTRA_PATH, path));
        // Callers rely on the cache file existing once this broadcast arrives, as the merge test
        // asserts straight after.
        broadcasts.await(BROADCAST + "DOWNLOADED");
    }

    @Test
    public void downloadsATrackThenFindsItCachedThenDeletesIt() throws Exception {
        // The server answers every request with a three-byte body, so a file length of 3 shows the
        // whole body was written.
        HttpServer server = TestSupport.serve(TestSupport.body("audio/mpeg", new byte[] {1, 2, 3}));
        try {
            String url = TestSupport.url(server);
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
            // The path is read from the broadcast rather than assumed, and it must match what
            // getDownloadPath reports for the same URL.
            File file = new File(broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
            assertEquals(file.getPath(), service.getDownloadPath(url));
            assertEquals(3, file.length());
            assertNoNotification();

            // A second download of the same URL must not fetch again; instead it reports
            // ALREADY_IN_CACHE with the same path.
            start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
            assertEquals(file.getPath(), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA_TO_PATH));
            assertNoNotification();

            // Delete must remove both the file on disk and the cache entry.
            start(ACTION_DELETE, EXTRA_FROM_URI, url);
            broadcasts.await(BROADCAST + "DELETED");
            assertFalse(file.exists());
            assertFalse(service.isCached(url));
        } finally {
            // Stops with no grace delay, even after a failed assertion, so the port is freed.
            server.stop(0);
        }
    }

    @Test
    public void savedCacheOpensAgainWithTheSameItems() throws Exception {
        // a has a path and a flag set and counts as cached; b has only READY status, so it is
        // tracked but not cached.
        service.cache.setFilePath("http://host/a.mp3", "/music/a.mp3");
        service.setFlag("http://host/a.mp3", true);
        service.setStatus("http://host/b.mp3", CacheItem.CacheStatus.READY);
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "saved.json");
        broadcasts.await(BROADCAST + "SAVED");
        registerCache("saved.json", null);

        // A fresh service instance shows the entries come back from saved.json.
        AudioCacheService reopened = Robolectric.buildService(AudioCacheService.class).create().get();
        reopened.switchCache("saved.json", false);
        // Loading finishes in the background, so asserting before LOADED would race the load.
        broadcasts.await(BROADCAST + "LOADED");
        assertEquals("/music/a.mp3", reopened.getDownloadPath("http://host/a.mp3"));
        assertTrue(reopened.isTracked("http://host/b.mp3"));
        assertFalse(reopened.isCached("http://host/b.mp3"));
    }

    @Test
    public void mergeAndDeleteLoadTakesInTheItemsOfAnotherCacheFile() throws Exception {
        String track = "http://host/old.mp3";
        recordInCacheFile("old.json", track, "/music/old.mp3");
        File old = app.getFileStreamPath("old.json");
        assertTrue(old.exists());
        // The entry exists only in old.json, so the running service does not track it yet.
        assertFalse(service.isTracked(track));

        // Loading with merge-and-delete brings old.json's entries into the current cache, and the
        // file is removed afterwards.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "old.json").putExtra(EXTRA_MERGE_AND_DELETE, true));
        broadcasts.await(BROADCAST + "LOADED");
        assertEquals("/music/old.mp3", service.getDownloadPath(track));
        // Removal may finish after LOADED, so the test polls for the file to disappear instead of
        // checking once.
        broadcasts.waitUntil(() -> !old.exists(), "deleted old.json");
    }

    @Test
    public void loadCacheSwitchesToAnotherCacheFile() throws Exception {
        String track = "http://host/other.mp3";
        recordInCacheFile("other.json", track, "/music/other.mp3");
        assertFalse(service.isTracked(track));

        // Loading another file switches caches: its entry becomes visible and currentFilename
        // names the new file.
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "other.json");
        broadcasts.await(BROADCAST + "LOADED");
        assertEquals("/music/other.mp3", service.getDownloadPath(track));
        assertEquals("other.json", service.currentFilename);
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the delete can be started now and completed
        // later.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        File track = new File(app.getFilesDir(), "track.mp3");
        assertTrue(track.createNewFile());
        service.cache.setFilePath("http://host/track.mp3", track.getPath());
        service.setFlag("http://host/track.mp3", true);

        start(ACTION_DELETE, EXTRA_FROM_URI, "http://host/track.mp3");
        // Destroying the service before the queued work runs makes the delete finish with no live
        // service; the DELETED broadcast must still carry the deleted path.
        controller.destroy();
        background.forEach(Runnable::run);
        assertEquals(track.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA_TO_PATH));
        assertFalse(track.exists());
    }

    @Test
    public void pastItsSizeTheCacheDeletesTheOldestEntrysFile() throws Exception {
        File oldest = new File(app.getFilesDir(), "oldest.mp3");
        assertTrue(oldest.createNewFile());
        service.cache.setFilePath("http://host/0", oldest.getPath());
        service.setFlag("http://host/0", true);
        // Entry 0 plus entries 1 to the default size gives size + 1 entries, so the last one added
        // pushes the count past the limit.
        for (int i = 1; i <= getDefaultCacheSize(); i++) {
            service.setStatus("http://host/" + i, CacheItem.CacheStatus.READY);
        }
        // The evicted entry is the oldest one, 0, and its file is gone; entry 1, the next oldest,
        // is still tracked.
        assertEquals("http://host/0", broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA_FROM_URI));
        assertFalse(oldest.exists());
        assertFalse(service.isTracked("http://host/0"));
        assertTrue(service.isTracked("http://host/1"));
    }
}
