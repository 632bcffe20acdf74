/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's own extras plus the source URL. onStartCommand
 * runs on the calling thread before a request is queued. It records each download URL in queued,
 * and it turns a cancel into flags on the running download or into an entry in cancelledQueued for
 * a download that is still waiting. onHandleIntent then drops a waiting download that was
 * cancelled, checks the extras and calls downloadFile. downloadFile resolves the target file,
 * holds a Wi-Fi lock and hands the work to DownloadQueue.download with a ProgressReporter. Both
 * threads share fromUri, timestamp and cancelled, which is why those fields are volatile.
 */
package com.soltazo.weapon;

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
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Extend IntentService to download files on a background thread.
public class FileDownloader extends IntentService {
    // Constants for Intents: broadcasts and extras.
    public static final String DOWNLOADING_BROADCAST =
        "com.soltazo.weapon.FileDownloader.broadcast.DOWNLOADING";
    public static final String PROGRESS_BROADCAST =
        "com.soltazo.weapon.FileDownloader.broadcast.PROGRESS";
    public static final String DOWNLOADED_BROADCAST =
        "com.soltazo.weapon.FileDownloader.broadcast.DOWNLOADED";
    public static final String CANCELLED_BROADCAST =
        "com.soltazo.weapon.FileDownloader.broadcast.CANCELLED";
    public static final String ERROR_BROADCAST =
        "com.soltazo.weapon.FileDownloader.broadcast.ERROR";

    // url to download from
    public static final String FROM_URI_EXTRA =
        "com.soltazo.weapon.extra.FROM_URI";
    // local file or directory to download to
    public static final String TO_PATH_EXTRA =
        "com.soltazo.weapon.extra.TO_PATH";
    public static final String ACCEPT_HEADER_EXTRA =
        "com.soltazo.weapon.extra.ACCEPT_HEADER";
    // overwrite file if exists
    public static final String OVERWRITE_EXTRA =
        "com.soltazo.weapon.extra.OVERWRITE";
    public static final String UNACCEPTABLE_MIME_TYPES_EXTRA =
        "com.soltazo.weapon.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String PROGRESS_BYTES_EXTRA =
        "com.soltazo.weapon.extra.PROGRESS_BYTES";
    public static final String TOTAL_BYTES_EXTRA =
        "com.soltazo.weapon.extra.TOTAL_BYTES";
    public static final String ERROR_MESSAGE_EXTRA =
        "com.soltazo.weapon.extra.ERROR_MESSAGE";

    public static final String TIMESTAMP_EXTRA =
        "com.soltazo.weapon.extra.TIMESTAMP";

    // Constants for commands.
    public static final String CANCEL_ACTION =
        "com.soltazo.weapon.FileDownloader.action.CANCEL";

    /**
     * fromUri and timestamp identify the request onHandleIntent is handling now, so that
     * onStartCommand can match a cancel against it.
     */
    private volatile String fromUri;
    /**
     * Set by onStartCommand or onDestroy and cleared at the start of each request; after
     * downloadFile returns it decides between a CANCELLED and a DOWNLOADED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * A timestamp of 0 means none was given, and a 0 on either side lets a cancel apply whatever
     * the order.
     */
    private volatile long timestamp;
    // Downloads waiting in the queue, and the cancels (with their timestamps) that reached them there.
    private final List<String> queued = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Maps a waiting URL to its cancel's timestamp; a second cancel for the same URL replaces the
     * first, and the entry is removed when that URL reaches onHandleIntent.
     */
    private final Map<String, Long> cancelledQueued = new ConcurrentHashMap<>();

    /**
     * Reporter of the latest download, kept here so that a cancel or onDestroy on another thread
     * can reach the running transfer.
     */
    ProgressReporter progressListener;

    // Need a LocalBroadcastManager
    LocalBroadcastManager broadcastManager;

    public FileDownloader() { super("FileDownloader"); }

    /**
     * Each broadcast helper copies every extra of the incoming request first and then sets its own
     * extras over them, so receivers can match a broadcast to their request by any extra they
     * sent, such as TIMESTAMP_EXTRA.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent incomingIntent) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null)
            intent.putExtras(incomingIntent.getExtras());
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent incomingIntent) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null)
            intent.putExtras(incomingIntent.getExtras());
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent incomingIntent) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null)
            intent.putExtras(incomingIntent.getExtras());
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener that DownloadQueue calls during a transfer; it relays progress as broadcasts, and
     * its own cancelled flag is set separately from the service's.
     */
    final class ProgressReporter implements DownloadQueue.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * totalBytes stays 0 until this is called, and getBufferSize then gives the 2 MB floor; at
         * 100 MB (104857600 bytes) it gives 5242880, and any total under 40 MB gets the floor.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out, and the flag is handed back to
            // DownloadQueue's call as the return value.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(PROGRESS_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null)
                    intent.putExtras(this.intent.getExtras());
                intent.putExtra(FROM_URI_EXTRA, fromUri);
                intent.putExtra(PROGRESS_BYTES_EXTRA, progressBytes);
                intent.putExtra(TOTAL_BYTES_EXTRA, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        // 5% of the total size, at least 2 MB.
        @Override
        public final int getBufferSize() { return Math.max((int)(0.05*((double)totalBytes)), 2*1024*1024); }
    }

    // Needed by service.
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so nothing can be broadcast before
        // onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a running transfer see the cancel at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Returns the target file after a download, or when it exists and overwrite is false; returns
     * null for missing arguments or after an IOException has been broadcast as ERROR.
     */
    private File downloadFile(
            String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent incomingIntent)
    {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For a directory target the file name is guessed from the URL; if none can be found, the
        // IllegalArgumentException goes up to the caller.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }
        // An existing file kept this way sends no DOWNLOADING broadcast, and onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;
        // Get wifi lock during download.
        WifiManager.WifiLock wifiLock;
        // The lock is not reference counted, so the single release in finally undoes the acquire;
        // if acquire throws UnsupportedOperationException, the error is logged and the download
        // goes on without the lock.
        wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppKit-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException rx) {
                    rx.printStackTrace();
                }
            }
            String toFilePath = toFile.getAbsolutePath();

            // The broadcast carries the resolved absolute path, which differs from TO_PATH_EXTRA
            // when a directory was given.
            broadcastDownloading(fromUri, toFilePath, incomingIntent);

            progressListener = new ProgressReporter(fromUri, new Intent(incomingIntent));
            // toFile is returned even when the transfer was cancelled; onHandleIntent tells the
            // two cases apart by the cancelled flag.
            DownloadQueue.download(fromUri, toFile, acceptHeader,
                                   unacceptableMimeTypes,
                                   progressListener);
            return toFile;

        } catch (IOException ix) {
            ix.printStackTrace();
            broadcastError(fromUri, ix.getMessage(), incomingIntent);

        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    // IntentService requires this.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it only passes through the queue.
        if (CANCEL_ACTION.equals(intent.getAction()))
            return;
        // From this point on, cancels arriving in onStartCommand are matched against this
        // request's URL and timestamp.
        cancelled = false;
        fromUri = intent.getStringExtra(FROM_URI_EXTRA);
        timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
        // Taking the URL out of queued sends later cancels down the running-download path instead.
        queued.remove(fromUri);
        // A download cancelled while it waited is dropped, under the same timestamp rule as a running one.
        Long cancelledAt = fromUri != null ? cancelledQueued.remove(fromUri) : null;
        // Example: a request stamped 1000 is dropped by a cancel stamped 1200 but kept after one
        // stamped 900; a 0 on either side always drops it.
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
        String acceptHeader = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
        boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, true);
        // Missing URL or path gives an ERROR broadcast and no DOWNLOADING broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence; a null file here means downloadFile already sent ERROR.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent incomingIntent) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null)
            intent.putExtras(incomingIntent.getExtras());
        intent.putExtra(FROM_URI_EXTRA, fromUri);
        intent.putExtra(TO_PATH_EXTRA, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips all bookkeeping and is passed straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CANCEL_ACTION)) {
                String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
                long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
                boolean timestampOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel without a URL stops whatever download is running; otherwise it must
                // name the running URL and pass timestampOK.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                } else if (fromUri != null && queued.contains(fromUri)) {
                    cancelledQueued.put(fromUri, timestamp);
                }
            } else {
                // Every download request adds its URL, duplicates as separate entries, and
                // onHandleIntent removes one entry per request.
                queued.add(intent.getStringExtra(FROM_URI_EXTRA));
            }
        }
        // Cancel intents still reach the IntentService queue, which skips them; the cancel itself is
        // handled here on the calling thread, and the stopped or dropped download reports CANCELLED once.
        return super.onStartCommand(intent, flags, startId);
    }
}
