/*
 * Persists one registered AudioCacheMap to its file on IntentService's worker thread, then tells
 * local listeners how it went. Each start puts the service in the foreground before the intent is
 * queued, and onDestroy cancels a save in progress through the shared token. The result broadcast
 * repeats the request's extras plus the filename, with its action set to saved, cancelled or
 * error.
 */
package com.ralnofen.doalengkapharian;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * An {@link IntentService} that saves the cache map registered under FILENAME on a separate
 * handler thread. AudioCacheService starts it with startForegroundService, so it shows a
 * notification on the "audio_cache" channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ACTION_PREFIX = "com.ralnofen.doalengkapharian.AudioCacheSaver.";

    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.SAVED";

    private static final String BROADCAST_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ralnofen.doalengkapharian.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;

    /**
     * Created on the worker thread and cancelled from the main thread in onDestroy, like
     * AudioCacheLoader's.
     */
    private volatile CancelToken cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a save still running on the worker thread; save checks the token between items
        // and stops.
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so every start calls startForeground, as
        // startForegroundService requires.
        startSavingInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shows the "saving" notification on the "audio_cache" channel for a service that was started
     * with startForegroundService; AudioCacheUpdater uses it too.
     */
    static void startSavingInForeground(Service service) {
        // Both services use the same notification id, so their foreground notifications replace
        // each other instead of stacking.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR when no map is registered under the filename or the save throws.
        String action = BROADCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.findMap(filename);
        if (cacheMap != null) {
            CancelToken token = new CancelFlag();
            // Stored before saving so that onDestroy can reach this token.
            cancelToken = token;
            try {
                cacheMap.save(this, filename, token);
                // save returns normally when cancelled, so the token is checked afterwards to tell
                // CANCELLED from SAVED.
                action = token.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent listeners = new Intent();
        listeners.setAction(action);
        // Receivers must list CATEGORY_DEFAULT in their filter to match.
        listeners.addCategory(Intent.CATEGORY_DEFAULT);
        listeners.putExtras(intent.getExtras());
        // Put after the request's extras are copied, so it names the file that was actually looked
        // up.
        listeners.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(listeners);
    }
}
