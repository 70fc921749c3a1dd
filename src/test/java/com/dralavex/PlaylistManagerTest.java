/*
 * Drives the playlist manager service through Robolectric and checks its broadcasts and static
 * state. It covers expanding a track-less playlist from resource arrays, saving it, and reloading
 * it as FRESH. It also covers STALE, NOT_FOUND and ERROR_LOADING outcomes and the error when
 * expanding with no current playlist. Each test starts one created service instance with intents,
 * then waits on the collector, which also runs any services that the manager starts.
 */
package com.dralavex;

import static com.dralavex.Audioplayer_1606487898_a69a3b31ff_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * JUnit builds a new test object per test, so each test gets its own collector and service
     * instance. The collector is registered at construction, so it sees every broadcast the test
     * causes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST_PLAYLIST_LOADED,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    private final ServiceController<Audioplayer_1606487898_a69a3b31ff_PlaylistManager> manager =
            Robolectric.buildService(Audioplayer_1606487898_a69a3b31ff_PlaylistManager.class).create();

    private void start(Intent intent) {
        // Every start reuses the one created service, with flags 0 and start id 1.
        manager.withIntent(intent).startCommand(0, 1);
    }

    private Intent expandIntent() {
        return new Intent(ACTION_EXPAND).putExtra(EXTRA_FILENAME, "playlist.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.activity_000_classes)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.activity_000_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.activity_000_titles)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.activity_000_classes);
    }

    @Test
    public void skeletonExpandsIsSavedAndLoadsFresh() throws Exception {
        // A playlist with an id and a title but no tracks, for expansion to fill from the resource
        // arrays.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("p1", "Store links").build());
        start(expandIntent());
        broadcasts.await(BROADCAST_PLAYLIST_SAVED);
        // The list must hold exactly these two actions in this order, so any loaded or error
        // broadcast during expansion fails the test.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(2, getCurrentPlaylist().tracks.size());
        // Reads AudioService's private static playlist by reflection to check that the expanded
        // tracks also reached it.
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertEquals(2, ((Playlist) played.get(null)).tracks.size());

        // Clearing the current playlist means the values checked below can only have come from the
        // saved file.
        setCurrentPlaylist(null);
        start(createLoadIntent(app, "playlist.json"));
        assertEquals("p1", broadcasts.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Store links", loaded.title);
        assertEquals("More apps", loaded.tracks.get(1).title);
        assertEquals("com.dralavex.Googleplay_1609791667_84ad5d6435", loaded.tracks.get(1).file);
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistBuilder("p2", "Old").build());
        start(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "old.json"));
        broadcasts.await(BROADCAST_PLAYLIST_SAVED);
        // Moves the file's time back two days (2 × 86400000 ms), so the test relies on the
        // manager's max age being under two days.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        start(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.json"));
        assertEquals("STALE", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void missingFileIsNotFoundAndUnreadableFileAnError() throws Exception {
        start(createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));

        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(createLoadIntent(app, "broken.json"));
        // Waits for the second NOT_LOADED broadcast, because the collector still holds the first
        // one from missing.json.
        assertEquals("ERROR_LOADING", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED, 2).getStringExtra(EXTRA_STATUS));
        // After the failed load, the busy flag must be cleared.
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        setCurrentPlaylist(null);
        start(expandIntent());
        assertEquals("ERROR_EXPANDING", broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }
}
