/*
 * Holds one playlist as final fields and an unmodifiable track list. It is made either from a
 * PlaylistFile's parsed JSON or by a PlaylistBuilder from parallel arrays. PlaylistFile writes a
 * playlist under the same JSON keys and loads and saves it in the app's private files, so a saved
 * playlist reads back with the same fields. Both helpers keep a volatile state that another thread
 * can set to CANCELLED, stopping a load between reads or a build between tracks.
 */
package com.dralavex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A playlist with no tracks is a skeleton, to be expanded.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String artist;
    public final String coverArt;
    public final String category;
    /**
     * An unmodifiable view, so callers can't add or remove tracks through it.
     */
    public final List<Track> tracks;

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String description, String artist, String coverArt, String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.coverArt = coverArt;
        this.category = category;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist of a loaded file.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // The file must already hold its JSON, from a load or its Playlist constructor. optString
        // gives "" for a missing key, so a partial file still makes a playlist.
        this(file.json.optString("id"), file.json.optString("title"), file.json.optString("description"),
                file.json.optString("artist"), file.json.optString("coverArt"), file.json.optString("category"),
                readTracks(file.json.optJSONArray("tracks")));
    }

    private static List<Track> readTracks(JSONArray array) {
        List<Track> tracks = new ArrayList<>();
        // A missing tracks array gives an empty list, which makes a skeleton.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            // Missing track fields become "".
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
        }
        return tracks;
    }

    /**
     * A playlist file in the app's files: the playlist as JSON; its timestamp is when it was
     * saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /**
         * volatile so that a CANCELLED set by another thread is seen by a running load.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NEW;
        public long timestamp;
        JSONObject json;

        public PlaylistFile() {
        }

        /**
         * Writes the same keys that the Playlist(PlaylistFile, ...) constructor reads, so a round
         * trip keeps every field.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artist", playlist.artist)
                        .put("coverArt", playlist.coverArt).put("category", playlist.category)
                        .put("tracks", tracks);
            } catch (JSONException e) {
                // Turned unchecked, so callers of this constructor need not catch JSONException.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException where there is no such file; a file that can't be read
         * leaves the state FAILED. The load stops once the state is set to CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            // The timestamp is read before opening, so a missing file gives 0 here. openFileInput
            // then throws FileNotFoundException, with the state left LOADING.
            timestamp = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 8 KB read. A cancel returns with json unchanged and the
                    // state left CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // A parse failure keeps the old json and marks the state FAILED instead of
                // throwing.
                json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                state = PlaylistFileState.LOADED;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        /**
         * json must be set, from the Playlist constructor or a load. MODE_PRIVATE replaces an
         * existing file.
         */
        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(UTF_8));
            }
            // Taken after the stream closes, so the timestamp is that of the written file.
            timestamp = context.getFileStreamPath(filename).lastModified();
            // An IOException from the write leaves the state SAVING.
            state = PlaylistFileState.SAVED;
        }
    }

    /**
     * Builds a playlist; without tracks it is a skeleton. cancel() stops a build.
     */
    public static class PlaylistBuilder {
        public enum PlaylistBuilderState {
            STARTED, RUNNING, CANCELLED, FINISHED
        }

        /**
         * volatile so that cancel() from another thread stops a running build.
         */
        public volatile PlaylistBuilderState state = PlaylistBuilderState.STARTED;
        public String description = "";
        public String artist = "";
        public String coverArt = "";
        public String category = "";
        private final String id;
        private final String title;
        /**
         * Empty by default, so a builder without withTracks builds a skeleton.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One track from each entry of the four arrays. */
        public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept as given, not copied. titles, descriptions and trackTypes must
            // each be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null when the build was cancelled. */
        public Playlist build() {
            // A cancel before build, even one made after an earlier build finished, makes this
            // return null.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistBuilderState.RUNNING;
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel from another thread takes effect within
                // one track.
                if (isCancelled()) {
                    return null;
                }
                // With files of length 3, this reads index 2 of every other array, so a shorter
                // array throws ArrayIndexOutOfBoundsException.
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = PlaylistBuilderState.FINISHED;
            // Uses the builder's fields as they are now. Later changes to the builder don't reach
            // this playlist, whose track list is new.
            return new Playlist(id, title, description, artist, coverArt, category, tracks);
        }

        public void cancel() {
            state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistBuilderState.CANCELLED;
        }
    }
}
