/*
 * Keeps the audio cache in a LinkedHashMap in access order, so iteration runs from least to most
 * recently used. Every method that touches the map holds this object's lock. Adding a key beyond
 * the size limit evicts the head entry and deletes its downloaded file in the background, which is
 * reported later to mapListener. Status changes are reported to statusListener. writeTo and
 * readFrom save and restore the map in the same order, so eviction order survives a reload.
 */
package com.dralavex;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each track, keyed by its source URI, at most {@code size} of
 * them. Past that the least recently used entry goes and its downloaded file is deleted.
 * Saved as a JSON array of {"uri", "path", "downloaded"} objects, least recently used first.
 */
public class AudioCacheMap {
    /**
     * Called on the main thread once the background delete of an evicted entry's file finishes,
     * with whether File.delete succeeded.
     */
    public interface MapListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    /**
     * With size 0, any put is evicted at once. This map never holds an entry, and every lookup
     * gives the empty answers.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Each listener field is copied to a local before use, so a listener cleared on another thread
     * is never called as null between the check and the call.
     */
    public volatile StatusListener statusListener;
    public volatile MapListener mapListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, MapListener mapListener) {
        this.mapListener = mapListener;
        // The true flag sets access order: each get or put of a key moves it to the end, so the
        // first entry is always the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put of a new key. With size 3, the fourth distinct key
                // makes size() 4, and the head entry is removed.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String uri, CacheItem item) {
        final String path = item.filePath;
        // Only a downloaded entry with a path has a file to delete. FileDeleter runs the delete on
        // a background thread, so the entry is gone before its file is.
        if (item.downloaded && path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDelete(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The entry of the key, made when there is none. */
    private CacheItem itemFor(String key) {
        // get rather than containsKey, so an existing entry also becomes the most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A key not in the map gets a fresh CacheItem that is not stored, so changing that item does
     * not change the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * containsKey does not count as an access, so this check leaves the eviction order alone.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Each setter creates the entry when it is missing. That put can evict the least recently used
     * entry and delete its file.
     */
    public synchronized void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }

    /**
     * Gives "" until the file is downloaded, whereas getFilePath also gives the path of an
     * unfinished download.
     */
    public synchronized String getDownloadPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded ? item.filePath : "";
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * The listener is called after the lock is released, so its code runs without holding this
     * map's monitor.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is set first, so a listener told of the new status already finds the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** The folder on external storage that holds the downloaded tracks. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dralavex/files/audio_cache").getPath();
    }

    /** A file in getDirectory() named from the URI's last path segment and its hash. */
    public String createFilePath(String uri) {
        // For a URI whose last segment is "my song.mp3", the name is the hex of the URI's hashCode
        // followed by "_my_song.mp3". A URI with no path gives the hex alone. The hash keeps
        // same-named files from different URIs apart in most cases.
        String name = Uri.parse(uri).getLastPathSegment();
        name = Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    /** Adds the other map's entries; where both hold a key, a downloaded entry wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. No thread ever holds both monitors, even when two maps merge into each
        // other.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A new key is added. An existing key is replaced only when the other side has the
                // file and this side does not. Both maps then share the same CacheItem objects,
                // and each put counts as an access that may evict.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Iterating entrySet does not change access order. Only uri, path and downloaded are written,
     * so progress and status come back as 0 and READY. An existing file is overwritten.
     */
    public synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                array.put(new JSONObject().put("uri", entry.getKey())
                        .put("path", entry.getValue().filePath)
                        .put("downloaded", entry.getValue().downloaded));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(array.toString().getBytes(UTF_8));
            }
        } catch (JSONException e) {
            // JSON errors leave as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    public static AudioCacheMap readFrom(File file, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The map is made with no listener. Files of entries evicted while reading are still
        // deleted, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), UTF_8));
            // Entries are added back in saved order, so the last one in the file ends up most
            // recently used, as it was when written. A file with more than size entries loses its
            // first ones here.
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A missing uri, path or downloaded key throws JSONException, which becomes an
                // IOException below.
                CacheItem item = map.itemFor(entry.getString("uri"));
                item.filePath = entry.getString("path");
                item.downloaded = entry.getBoolean("downloaded");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
