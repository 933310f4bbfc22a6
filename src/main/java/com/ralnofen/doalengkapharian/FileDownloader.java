/*
 * Runs queued download requests one at a time on the IntentService worker thread, writing each
 * source URI to a target path. It announces DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR
 * as local broadcasts that carry the request's extras plus the service's own. onHandleIntent reads
 * the extras, records fromUri and timestamp, and calls startDownload. startDownload resolves the
 * target file, holds a Wi-Fi lock and runs Downloader.download with a DownloadProgressListener.
 * Cancellation is a flag: onStartCommand sets it on the main thread for a matching ACTION_CANCEL
 * intent, onDestroy sets it unconditionally, and both copy it into the current listener, whose
 * progress callback hands it back to Downloader.
 */
package com.ralnofen.doalengkapharian;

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
 * This service is responsible for downloading a file from the specified location.
 */
public class FileDownloader extends IntentService {

    public static final String BROADCAST_DOWNLOADING = "com.ralnofen.doalengkapharian.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.ralnofen.doalengkapharian.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.ralnofen.doalengkapharian.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.ralnofen.doalengkapharian.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ralnofen.doalengkapharian.FileDownloader.broadcast.ERROR";

    public static final String ACTION_CANCEL = "com.ralnofen.doalengkapharian.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.ralnofen.doalengkapharian.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralnofen.doalengkapharian.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralnofen.doalengkapharian.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralnofen.doalengkapharian.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ralnofen.doalengkapharian.extra.OVERWRITE";

    private static final String EXTRA_ERROR_MESSAGE = "com.ralnofen.doalengkapharian.extra.ERROR_MESSAGE";
    private static final String EXTRA_TOTAL_BYTES = "com.ralnofen.doalengkapharian.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralnofen.doalengkapharian.extra.PROGRESS_BYTES";

    private static final String EXTRA_TIMESTAMP = "com.ralnofen.doalengkapharian.extra.TIMESTAMP";

    /**
     * Timestamp of the request being handled. It is written on the worker thread and read in
     * onStartCommand on the main thread, hence volatile. A value of 0 means the request carried
     * none.
     */
    private volatile long timestamp;

    /**
     * URI of the request being handled. Cancel intents that name a URI must match it exactly.
     */
    private volatile String fromUri;

    /**
     * Set by a matching cancel or by onDestroy. It is checked after the download returns and
     * copied into progressListener.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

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
        // Marks any running download as cancelled, so its next progress callback sends nothing and
        // reports the cancellation.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = cancelled;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                final String intentFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ignore cancel requests that are older than a started handler invocation.
                boolean isOlderCancelRequest = false;
                // Example: with the running request stamped 200, a cancel stamped 150 is older and
                // ignored, while one stamped 250 or 0 is not. A zero on either side disables the
                // check.
                if ((intentTimestamp != 0) && (timestamp != 0) && (intentTimestamp < timestamp)) {
                    isOlderCancelRequest = true;
                }
                // A cancel without a URI extra stops whatever is running. One with a URI must name
                // the current download, and an empty URI matches nothing.
                if ((intentFromUri == null)
                        || ((intentFromUri.length() > 0) && intentFromUri.equals(fromUri) && !isOlderCancelRequest)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = cancelled;
                    }
                    broadcastCancelled(fromUri, intent);
                    this.stopSelf();
                }
            }
        }
        // Every intent, cancel requests included, still goes to IntentService's own handling,
        // which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Recorded before the download starts, so a cancel arriving meanwhile can be matched
        // against it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPathname = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing target file is overwritten.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPathname != null)) {
            final File result = startDownload(fromUri, toPathname, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins: CANCELLED is sent even if a file came back. A null result means
            // ERROR was already broadcast, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (result != null) {
                broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File startDownload(
            final String fromUri, final String toPathname, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {

        File result = null;

        if ((fromUri != null) && (toPathname != null)) {

            File file = new File(toPathname);
            // A directory target gets a file name, guessed from the URI, appended. If no name can be
            // determined, the method throws.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            // With overwrite false and the file already present, the existing file is returned
            // untouched, and onHandleIntent then reports it as downloaded.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock =
                        ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    try {
                        if (wifiLock != null) {
                            // Not reference counted, so the single release in the finally block
                            // frees it however often acquire was called.
                            wifiLock.setReferenceCounted(false);
                            try {
                                wifiLock.acquire();
                            } catch (final UnsupportedOperationException e) {
                                // Carry on without the lock if it cannot be acquired.
                                e.printStackTrace();
                            }
                        }

                        String pathname = file.getAbsolutePath();
                        // Sent with the resolved absolute path, which includes the guessed file
                        // name when the target was a directory.
                        broadcastDownloading(fromUri, pathname, intent);

                        // Replaced for each download and given a copy of the intent, so progress
                        // broadcasts carry the request's extras. A cancel that came before it
                        // existed carries over.
                        progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                        progressListener.cancelled = cancelled;
                        Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                        // Reached only when download returns normally. An IOException leaves
                        // result null.
                        result = file;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        // The exception message becomes the error extra and may be null.
                        broadcastError(fromUri, e.getMessage(), intent);
                    }

                } finally {
                    // The lock is not held if acquire threw above. This finally block runs for any
                    // exception, not only IOException.
                    if ((wifiLock != null) && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = file;
            }
        }
        return result;
    }

    /**
     * Replaced for each download. onStartCommand and onDestroy push the cancel flag into it from
     * the main thread while the worker thread reads it.
     */
    DownloadProgressListener progressListener;

    /**
     * Turns Downloader's callbacks for one request into progress broadcasts and carries the cancel
     * flag back to Downloader.
     */
    private final class DownloadProgressListener implements Downloader.ProgressCallback {

        private long totalBytes = 0;
        private String fromUri;
        boolean cancelled;
        private Intent originalIntent;

        DownloadProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2097152. For example, 100,000,000 total
            // bytes give 5,000,000, while 10,000,000 give 500,000, which is raised to 2097152. It
            // also stays at 2097152 while the total is still 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no more progress broadcasts go out. The flag is returned so
            // Downloader sees the cancellation.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

    }

    private void broadcastDownloading(final String fromUri, final String toPathname, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // The request's extras are copied first, so the service's own values below replace any
            // same-named extras. Each broadcast helper follows this order.
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPathname);

        // LocalBroadcastManager delivers only to receivers registered with it in this process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPathname, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPathname);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // Stays 0 until Downloader calls setTotalBytes.
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
