/*
 * An IntentService that downloads one URI to a file per request on its worker thread. It reports
 * each stage through local broadcasts carrying the request's extras: DOWNLOADING, then PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main thread and handles CANCEL
 * requests immediately. It does this by setting volatile flags on the service and on the current
 * ProgressReporter, whose onProgress return value tells HttpDownloader that the transfer was
 * cancelled. fromUri and timestamp describe the download in progress, so a cancel request can be
 * matched against it. A Wi-Fi lock is held for the length of each transfer.
 */
package com.dralavex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * These are written by the worker thread at the start of each download and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set on the main thread, either by a matching CANCEL or by onDestroy, and checked by the
     * worker once downloadFile returns.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; its own cancelled flag is the one HttpDownloader sees through
     * onProgress.
     */
    ProgressReporter downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags means the reporter's next onProgress call returns true for a transfer
        // that is still running.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.dralavex.FileDownloader.action.CANCEL")) {
                final String intentFromUri = intent.getStringExtra("com.dralavex.extra.FROM_URI");
                final long intentTimestamp = intent.getLongExtra("com.dralavex.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches anything; a cancel stamped 100 against a
                // download stamped 150 is older and is ignored.
                final boolean notOlder = intentTimestamp == 0 || this.timestamp == 0 || intentTimestamp >= this.timestamp;
                // Without a URI the current download is cancelled; otherwise the URI must match and the request must not be older.
                if (intentFromUri == null || intentFromUri.length() > 0 && intentFromUri.equals(fromUri) && notOlder) {
                    // && binds tighter than ||, so a null URI cancels regardless of notOlder,
                    // while an empty URI never matches.
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    // The CANCELLED broadcast names the current download's URI but copies the
                    // extras of the cancel intent.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is handled in onStartCommand; super still queues it, and it is ignored here.
        if ("com.dralavex.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored before the transfer starts so that a CANCEL arriving meanwhile can be compared
        // against it.
        fromUri = intent.getStringExtra("com.dralavex.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dralavex.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.dralavex.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.dralavex.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dralavex.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing target file is overwritten.
        final boolean overwrite = intent.getBooleanExtra("com.dralavex.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled flag is checked before the result, so a cancelled transfer reports
            // CANCELLED even if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                // Just notify them we downloaded the file.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dralavex.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.dralavex.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dralavex.extra.TO_PATH", file.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Here fromUri may be null, and the broadcast then carries a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file on success or when it exists and overwrite is false, and returns
     * null after broadcasting an ERROR for an IOException. An IllegalArgumentException from the
     * filename check propagates to the caller.
     */
    private File downloadFile(String fromFile, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File result = null;

        if (fromFile != null && toFile != null) {
            File tf = new File(toFile);

            if (tf.isDirectory()) {
                final String fName = URLUtil.guessFileName(fromFile, null, null);
                if (fName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                tf = new File(tf, fName);
            }

            // An existing file is returned without any download or DOWNLOADING broadcast, and the
            // caller then sends DOWNLOADED for it.
            if (!overwrite && tf.exists()) {
                return tf;
            }

            WifiManager.WifiLock wifiLock = null;
            try {
                // WiFi lock for downloads.
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally fully undoes this
                    // acquire.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                final String strFile = tf.getAbsolutePath();
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dralavex.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra("com.dralavex.extra.FROM_URI", fromFile);
                broadcast.putExtra("com.dralavex.extra.TO_PATH", strFile);
                broadcastManager.sendBroadcast(broadcast);
                final ProgressReporter progressReporter = new ProgressReporter(fromFile, new Intent(sourceIntent));
                // Published before the transfer starts so a cancel on the main thread can reach
                // this reporter.
                downloadListener = progressReporter;
                HttpDownloader.download(fromFile, tf, acceptHeader, unacceptableMimeTypes, progressReporter);
                result = tf;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromFile, e.getMessage(), sourceIntent);
            } finally {
                // The finally block releases the lock after success, after an IOException, or
                // after any other exception.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    private void broadcastCancelled(String sourceUrl, Intent sourceIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralavex.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.dralavex.extra.FROM_URI", sourceUrl);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String sourceUrl, String message, Intent sourceIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dralavex.FileDownloader.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.dralavex.extra.FROM_URI", sourceUrl);
        broadcast.putExtra("com.dralavex.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    final class ProgressReporter implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Returns the larger of 5% of the total and 2 MiB. For example, a 100 MiB total gives
            // 5 MiB, a 10 MiB total gives 2 MiB, and a total of 0 (before setTotalBytes) gives 2
            // MiB.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the returned true signals
            // the downloader to stop.
            if (!this.cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return this.cancelled;
        }

        private void broadcastProgress(String sourceUrl, long progressBytes, long totalBytes, Intent sourceIntent) {
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dralavex.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory("android.intent.category.DEFAULT");
            if (sourceIntent != null) {
                broadcast.putExtras(sourceIntent.getExtras());
            }
            broadcast.putExtra("com.dralavex.extra.FROM_URI", sourceUrl);
            broadcast.putExtra("com.dralavex.extra.PROGRESS_BYTES", progressBytes);
            broadcast.putExtra("com.dralavex.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
}
