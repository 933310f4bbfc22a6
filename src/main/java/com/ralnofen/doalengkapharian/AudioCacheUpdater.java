/*
 * Records a finished download in a cache file other than the current one. It works on the live
 * registered map when there is one, or else on a map loaded from the file, and then saves it.
 * Requests with any other action are dropped without a broadcast.
 */
package com.ralnofen.doalengkapharian;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that marks a downloaded track as cached in another cache file than the
 * current one: the map registered under AUDIO_CACHE_FILENAME, else the one saved in that file (a
 * new map when there is none), is updated and saved. AudioCacheService starts it with
 * startForegroundService, so it shows a notification on the "audio_cache" channel.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_PREFIX = "com.ralnofen.doalengkapharian.AudioCacheUpdater.";

    public static final String ACTION_SET_DOWNLOADED = ACTION_PREFIX + "action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralnofen.doalengkapharian.extra.AUDIO_CACHE_FILENAME";

    public static final String EXTRA_KEY = "com.ralnofen.doalengkapharian.extra.KEY";

    public static final String EXTRA_PATH = "com.ralnofen.doalengkapharian.extra.PATH";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's foreground notification, because this service is also started with
        // startForegroundService.
        AudioCacheSaver.startSavingInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap cacheMap = AudioCacheService.findMap(filename);
            // A file that is not registered is read into a new map, which has no listeners
            // attached.
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap();
                try {
                    // Only FileNotFoundException is caught here; other read errors, such as a
                    // malformed line, reach the outer catch and nothing is saved.
                    cacheMap.load(this, filename, new CancelFlag());
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it.
                }
            }
            // The path is set first, so a different old path has its file deleted before the item
            // is marked cached.
            cacheMap.setPath(key, path);
            cacheMap.setCached(key, true);
            // Goes through setStatus, so the statusListener of a registered map hears about it.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // This CancelFlag is referenced nowhere else, so the save always runs to the end.
            cacheMap.save(this, filename, new CancelFlag());
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent listeners = new Intent();
        listeners.setAction(action);
        listeners.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners get the key, path and filename back through the copied extras.
        listeners.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(listeners);
    }
}
