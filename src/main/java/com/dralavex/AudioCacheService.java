/*
 * Runs an Android service that keeps an AudioCacheMap of audio files keyed by source URI, and
 * drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services,
 * whose local broadcasts come back through four inner receivers. Commands arrive as onStartCommand
 * actions or as direct calls through the binder. A download adds its key to downloadingFiles and
 * raises foregroundCount, and the receivers undo both when a result arrives. Saves and loads each
 * track one file in progress through savingFilename and loadingFilename. Every status change
 * stamps lastChangeTime, so comparing it with lastSaveTime decides whether the cache is written
 * again. Outcomes are re-sent as BROADCAST_* local broadcasts.
 */
package com.dralavex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Maps a cache filename to its AudioCacheMap. It is static, so entries outlive any one service
     * instance in the process; it is created lazily in registerCache and read through getCache,
     * which returns null until something has been registered.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * The name the active map is registered and saved under. While it is empty, saveIfChanged does
     * nothing, because startSaving rejects empty filenames.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys whose download is in flight, or null when there are none: removeDownload nulls the set
     * once it empties, and markDownloading recreates it.
     */
    private Set<String> downloadingFiles;
    /**
     * The number of started downloads still holding the foreground notification;
     * showForegroundNotification raises it and decrementForeground lowers it and clamps it at
     * zero.
     */
    private int foregroundCount;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The filename of the save in progress, or "" when none; the saver receiver ignores replies
     * for any other name.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * The filename of the load in progress, or "" when none; the loader receiver only acts on
     * non-merge replies that match it.
     */
    private String loadingFilename;
    private String queuedLoadFilename = "";

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Both timestamps are in milliseconds and start at 0, so isSaveNeeded is false until the first
     * status change or load.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private StatusListener externalListener;
    /**
     * Turns delete outcomes reported by a map into a DELETED or an error broadcast. It is attached
     * to every map this service adopts and detached in onDestroy. It must be declared above the
     * cache field, because field initializers run in order and the map below receives it at
     * construction.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDelete(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction, before onCreate. statusListener is declared later and is still null
     * here, which is why onCreate attaches it separately.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * Reports each map status change as a STATUS_CHANGE local broadcast that carries the key and
     * the enum name, and forwards it to externalListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Stamping the change time is what marks the cache dirty, so the next saveIfChanged or
            // ONLY_IF_CHANGED save actually writes it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered and before any broadcast; every broadcast
        // this service sends or receives goes through this in-process manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" has to match the
        // channel id used in getNotificationBuilder, or the foreground notification would have no
        // channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache", channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it was cleared or holds the shared EMPTY instance, compared by
        // reference.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        // Attached here rather than in the field initializer because statusListener did not exist
        // yet when cache was built.
        cache.statusListener = statusListener;

        // Each receiver is registered only if its field is still null; onDestroy unregisters it
        // and nulls the field again.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter;

            // Listens for the downloader's result actions. The filter also adds CATEGORY_DEFAULT,
            // so broadcasts that carry that category still match.
            intentFilter = new IntentFilter("com.dralavex.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dralavex.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dralavex.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dralavex.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dralavex.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dralavex.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dralavex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dralavex.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // No save is in progress yet, so the first startSaving for any filename is accepted.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dralavex.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dralavex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dralavex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dralavex.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // No load is in progress yet, so the first startLoading for any filename is accepted.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.dralavex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dralavex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dralavex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch below compares the command to one action string; an action that matches
        // none leaves the service running without doing anything.
        final String action = intent.getAction();

        // onCreate has already done the setup, so starting the service is the whole effect.
        if (action.equals(ACTION_START)) {
            // don't need to do anything
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // When no filename is given, the current one is used; if both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when a
            // change is newer than the last completed save.
            if (! intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // startLoading ignores an empty name and a name that is already being loaded.
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri;
            boolean overwrite, autoplay;
            PendingIntent autoplayIntent;

            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent is handed on unchanged to the downloader and later fired
            // by a receiver.
            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri;

            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call must be matched by exactly one decrementForeground. All calls share one
     * notification id, so later calls replace the same notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Saves the current cache if it changed since the last save.
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            // startSaving returns early here if currentFilename is empty or already being saved.
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged, which first checks the change timestamps.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The intent carries only the filename; the map itself is placed in the static registry under
     * that name just before the saver is started.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        Intent intent;

        // A second request for the file already being saved is dropped. A request for a different
        // file takes over savingFilename, so replies for the earlier file are ignored from then
        // on.
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFilename)) return;

        intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);

        intent.putExtra(EXTRA_FILENAME, filename);

        savingFilename = filename;

        // ContextCompat uses startForegroundService on Android O and later, and startService on
        // earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Records the pending load and starts the loader; its reply arrives through
     * AudioCacheLoaderReceiver and is matched against loadingFilename.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) return;

        Intent intent;

        intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        loadingFilename = filename;

        startService(intent);

        // Clears the queued entry if it names the load just started, so it is not started again
        // after a save finishes.
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    /**
     * A null map removes the entry and an empty key is ignored. Registering under an existing key
     * replaces that entry.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() == 0) return;

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cache != null) {
            cacheRegistry.put(key, cache);
        } else {
            cacheRegistry.remove(key);
        }
    }

    /**
     * Returns null for an empty key and before any map has ever been registered.
     */
    public static AudioCacheMap getCache(String key) {
        return (key != null && key.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(key) : null;
    }

    /**
     * Makes the map registered under key the active one and rehooks both listeners to this
     * service. If existing is true and the two maps differ, the current map is passed to the
     * registered map's merge first. If nothing is registered, a fresh map is registered and a load
     * of key is started. Example: the active map A is under "a" and map B is registered under "b";
     * switchCache("b", true) calls B.merge(A), makes B active and sets currentFilename to "b".
     */
    final void switchCache(String key, boolean existing) {
        AudioCacheMap cache;

        cache = getCache(key);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

            this.cache.statusListener = statusListener;

            registerCache(key, this.cache);

            // startLoading does nothing if key is already the file being loaded.
            startLoading(key);
        } else {
            cache.mapListener = mapListener;
            cache.statusListener = statusListener;

            if (existing) {
                if (this.cache != null && cache != this.cache) {
                    cache.merge(this.cache);
                }
            }

            this.cache = cache;
        }
        // Set in both branches, so later saves and download tags use the new name.
        currentFilename = key;
    }

    /**
     * Example: a status change at t=500 after a save finished at t=400 returns true; a save
     * finishing at t=600 makes it false again.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set ignores duplicates, so marking a key both in downloadFile and on the DOWNLOADING
     * broadcast keeps one entry.
     */
    private void markDownloading(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(key);
    }

    final boolean isDownloading(String key) {
        return (downloadingFiles != null && key != null && downloadingFiles.contains(key));
    }

    /**
     * A plain download: the cached copy is reused if present, and there is no autoplay.
     */
    public final boolean startDownload(String filename) {
        return downloadFile(filename, false, false, null);
    }

    /**
     * Built once and reused. Progress updates change this same builder, so a progress bar set
     * earlier stays in later builds unless it is reset.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false) ;
        }

        return notificationBuilder;
    }

    /**
     * Returns true without starting anything when the key is already downloading, or when it is
     * cached and its file exists (an ALREADY_IN_CACHE broadcast is sent then). Returns false for
     * an empty URI, a null map or unavailable storage. Otherwise it raises the foreground count,
     * queues the item and starts FileDownloader.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() == 0) return false;

        // A cached entry whose file is gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            String path;

            path = cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyCached(fromUri, path);
                return true;
            }
        }
        // This check comes before the foreground count is raised, so a refusal here leaves the
        // count and the status unchanged.
        if (! StorageChecker.isAvailable()) return false;

        // The count rises once for each started download, and the receivers lower it as results
        // arrive.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // Makes sure the cache directory exists; the mkdirs result is not checked.
        new File(cache.getDirectory()).mkdirs();

        String downloadPath;
        Intent intent;

        // A new path is created and stored before the intent is built, which then reads it back
        // from the map.
        downloadPath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, downloadPath);

        intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache file that is active now. The receiver compares this tag
        // with currentFilename when the result arrives, and sends results for another file to the
        // updater.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The overwrite argument only affects the cached-file check above; the downloader is
        // always sent false.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes;
        unacceptableMimeTypes = new ArrayList<String>();
        // Responses typed text/html are listed as unacceptable to the downloader.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        startService(intent);

        // Marked after the start request, so a second call for the same URI returns true early at
        // the top.
        markDownloading(fromUri);
        return true;
    }

    /**
     * Returns false when the map is null, the URI is empty, storage is unavailable or the key is
     * not cached. Otherwise it returns true, even when the stored path is empty and nothing
     * happens.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        String path;

        if (cache == null || fromUri == null || fromUri.length() == 0 || ! StorageChecker.isAvailable() || ! cache.isCached(fromUri)) return false;

        path = cache.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The delete runs asynchronously. On success the callback clears the downloaded
                // flag on whatever map is current when it runs, if the service still has one.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            if (cache != null) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            }

                            // Sent whether or not a map was still present when the callback ran.
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

            } else {
                // The file is already gone, so the flag and status are reset at once and no
                // DELETED broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * These accessors delegate to the active map and return "", false or CacheItem.empty() once
     * onDestroy has cleared it.
     */
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return (cache != null) ? cache.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        return (cache != null) ? cache.isCached(key) : false;
    }

    /**
     * The flag stored here is the map's downloaded flag.
     */
    public final void setFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public final String getDownloadPath(String key) {
        return (cache != null) ? cache.getDownloadPath(key) : "";
    }

    /**
     * Receivers are unregistered first, so no helper reply runs against a half-destroyed service.
     * savingFilename is reset to "" before saveIfChanged, so that save cannot be rejected as a
     * duplicate. Its reply is never received, though, since the receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can stay reachable through the static registry, so both listeners are detached
        // so it no longer calls into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Every broadcast helper below sends a local broadcast that carries CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty file and no message extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores true under "notfound_" plus the filename in this app's private preferences. apply()
     * writes in the background, and an empty filename is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;

        SharedPreferences prefs;

        prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    // Merges the cache loaded from the given file into the current one, then deletes that file.
    private boolean mergeAndDelete(String filename) {
        // The current name must be refused: the steps below register the result under
        // currentFilename and then remove filename from the registry, so the same name would leave
        // the active map unregistered.
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) return false;

        AudioCacheMap cache;

        cache = getCache(filename);
        if (cache != null) {
            cache.mapListener = mapListener;
            cache.statusListener = statusListener;

            // The registered map receives the current one through merge and becomes active, while
            // currentFilename stays the same.
            if (cache != this.cache && this.cache != null) {
                cache.merge(this.cache);
            }
            this.cache = cache;
            // Registering under currentFilename means the next save of the current name writes the
            // merged contents.
            registerCache(currentFilename, this.cache);
            // getFileStreamPath names a file in the app's private files directory. It is deleted
            // asynchronously, and the callback ignores the result.
            final File outputFile = getFileStreamPath(filename);
            final String path = outputFile.getAbsolutePath();

            if (outputFile.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                    }
                }).execute(path);
            }
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                cacheRegistry.remove(filename);
            }
            // True only when a registered map was found; a merge request for an unregistered name
            // changes nothing.
            return true;
        }
        return false;
    }

    /**
     * Nulling the empty set makes isDownloading false through its null check.
     */
    private void removeDownload(String key) {
        if (downloadingFiles != null) {
            downloadingFiles.remove(key);
            if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
            }
        }
    }

    /**
     * Clamping keeps the count at zero when decrements outnumber increments. Example: with two
     * downloads running the count is 2; the first result brings it to 1 and keeps the
     * notification, and the second brings it to 0, which saves if needed and removes the
     * notification.
     */
    private void decrementForeground() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Hands a finished download to the updater for a cache file that is not the active one. The
     * request is dropped if the filename, key or path is empty.
     */
    private void startUpdater(String audioCacheFilename, String fromUri, String path, Intent intent) {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (path == null || path.isEmpty()) return;

        Intent startIntent;

        startIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // The downloader's extras, including any autoplay flag and PendingIntent, are copied
            // first; the three puts below then override filename, key and path.
            startIntent.putExtras(intent.getExtras());
        }
        startIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
        startIntent.putExtra(EXTRA_KEY, fromUri);
        startIntent.putExtra(EXTRA_PATH, path);
        ContextCompat.startForegroundService(this, startIntent);
    }

    /**
     * Handles updater replies. SAVED fires the autoplay intent if requested and broadcasts
     * DOWNLOADED. Every reply releases the foreground hold only if the key is still marked as
     * downloading, because the downloader receiver may already have released it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dralavex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_KEY);

                if (key != null && key.length() > 0) {
                    String path;

                    path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent;

                        playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the DOWNLOADED
                                // broadcast still follows.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Example: the download was tagged "a", the active file became "b" and b's map
                    // does not track the key. The downloader receiver skipped it and left it
                    // marked, so the decrement happens here.
                    if (isDownloading(key)) {
                        removeDownload(key);
                        broadcastDownloaded(key, path);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dralavex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removeDownload(key);
                        decrementForeground();
                    }
                }
            } else if ("com.dralavex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removeDownload(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies. A reply applies to the active map when its tag matches
     * currentFilename (audioCache) or when that map already tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing tag gives false, so only tracked keys are updated.
            final boolean audioCache = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.dralavex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_FROM_URI);
                // Sets DOWNLOADING, marks the key (a no-op if it is already marked) and re-sends
                // the event under this service's own action.
                if (key != null && key.length() > 0 && (audioCache || cache.isTracked(key))) {
                    String path;

                    path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    markDownloading(key);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.dralavex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (audioCache || cache.isTracked(key)) {
                        String path;

                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Both the flag and the status change; the status change also dirties the
                        // cache through statusListener.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent playIntent;

                            playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        boolean found;

                        // This must be read before removeDownload below clears the key.
                        found = audioCache || isDownloading(key);

                        removeDownload(key);
                        broadcastDownloaded(key, path);
                        // When audioCache is true the decrement happens even for a key that was
                        // never marked; decrementForeground clamps at zero.
                        if (found) {
                            decrementForeground();
                        }
                    }

                    // Runs whether or not the active map tracks the key, so the tagged file is
                    // also updated; with an empty tag startUpdater returns at once.
                    if (! audioCache) {
                        String path;

                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFilename, key, path, intent);
                    }
                }
            } else if ("com.dralavex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (audioCache || cache.isTracked(key)) {
                        long downloaded, expected;

                        // Missing byte counts default to 0, and the bar then gets a maximum of 0.
                        downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        expected = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path;

                        path = intent.getStringExtra(EXTRA_TO_PATH);

                        String description;

                        // Shows only the last path segment, as extracted by getFileName.
                        description = (path != null) ? getFileName(path) : "";

                        Notification notification;

                        notification = getNotificationBuilder().setContentText(description).setProgress((int)expected, (int)downloaded, false).build();
                        // Uses the same id as the foreground notification, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dralavex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (audioCache || cache.isTracked(key)) {
                        // The status always becomes CANCELLED; the hold is released only when the
                        // key was marked or tagged with the active file.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (audioCache || isDownloading(key)) {
                            removeDownload(key);
                            decrementForeground();
                        }
                    }
                }
            } else if ("com.dralavex.FileDownloader.broadcast.ERROR".equals(action)) {
                String key;

                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (audioCache || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                        String message;

                        message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // A non-empty message is passed on with the key; otherwise the generic
                        // error goes out without a file.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        if (audioCache || isDownloading(key)) {
                            removeDownload(key);
                            decrementForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' when there is no '/'. Example:
     * "/d/x/a.mp3" gives "a.mp3", "C:\\m\\b.ogg" gives "b.ogg", a path with no separator comes
     * back whole, and a trailing separator gives "".
     */
    private static String getFileName(String path) {
        if (path == null) return "";

        int index;

        index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }

        return path;
    }

    /**
     * Handles saver replies, acting only on the file currently recorded as being saved. Every
     * outcome frees the save slot and starts any queued load. Only SAVED updates lastSaveTime, so
     * after a cancel or error the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dralavex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the completion time makes isSaveNeeded false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saveIntent);

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.dralavex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.dralavex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoading(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A merge-flagged LOADED merges regardless of loadingFilename;
     * otherwise only the pending load is acted on. Both successful paths stamp lastChangeTime, so
     * the result counts as unsaved and is written under currentFilename by the next save.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dralavex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // With existing true, the map active before the load is merged into the
                        // loaded one, and currentFilename becomes the loaded name.
                        switchCache(filename, true);

                        if (filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache, so a startLoading call made inside it
                        // still sees this file as being loaded.
                        loadingFilename = "";
                    }
                }
            } else if ("com.dralavex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dralavex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file requested for merging is recorded in preferences instead of being
                // reported as an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dralavex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename;

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors on merge-flagged loads produce no broadcast.
                if (! intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Returns the 1024 that every new AudioCacheMap in this class is constructed with.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.dralavex.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dralavex.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.dralavex.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dralavex.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADED = "com.dralavex.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dralavex.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.dralavex.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.dralavex.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.dralavex.AudioCache.broadcast.CANCELLED";

    /**
     * Actions that onStartCommand dispatches on; START only brings the service up.
     */
    private static final String ACTION_BASE = "com.dralavex.AudioCache.action.";
    private static final String ACTION_START = ACTION_BASE + "START";
    public static final String ACTION_LOAD_CACHE = ACTION_BASE + "LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = ACTION_BASE + "SAVE_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_BASE + "SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_BASE + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_BASE + "DELETE";

    /**
     * Extra keys put into intents for the helper services and read back from their broadcasts.
     */
    private static final String EXTRA_BASE = "com.dralavex.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";
    public static final String EXTRA_AUTOPLAY = EXTRA_BASE + "AUTOPLAY";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + "AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + "AUTOPLAY_INTENT";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FILE = EXTRA_BASE + "FILE";
    public static final String EXTRA_KEY = EXTRA_BASE + "KEY";
    public static final String EXTRA_PATH = EXTRA_BASE + "PATH";
    public static final String EXTRA_TIMESTAMP = EXTRA_BASE + "TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";
    public static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + "MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE + "ONLY_IF_CHANGED";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    /**
     * The preferences file and key prefix written by markNotFound.
     */
    private static final String SHARED_PREFS_KEY = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";
    private static final int DEFAULT_CACHE_SIZE = 1024;
}
