/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, saves and loads that map
 * under a named cache file, and runs downloads into it. Requests come in as onStartCommand actions
 * or as calls through the bound binder. Work is handed to separate services (AudioCacheSaver,
 * AudioCacheLoader, FileDownloader, AudioCacheUpdater) started by intent, and their results return
 * as local broadcasts to the four inner receivers, which update the map and send AudioCache
 * broadcasts. Shared state ties this together: currentFile names the active map, savingFile and
 * loadingFile stop duplicate saves and loads, and pendingKeys with activeDownloads keep the
 * service in the foreground until every accepted download has finished.
 */
package com.ralnofen.doalengkapharian;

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

public class AudioCacheService extends Service implements AudioCacheHost {

    /**
     * Name of the cache file whose map is in cacheMap, set by selectFile. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no name is given, and enqueueDownload sends it as
     * AUDIO_CACHE_FILENAME so FileDownloaderReceiver can tell whether a result belongs to the
     * current map.
     */
    String currentFile = "";

    // Currently loading file
    private String loadingFile;
    /**
     * Name of the file being saved, or empty when no save is running; startSaving will not start a
     * second save of the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;

    // Next file selected is stored here to be loaded after saving is done
    private String pendingFile = "";

    // The latest change to any items in the cache map is in this field
    private long lastChangeTime;

    // The last time the map was saved
    private long lastSaveTime;

    /**
     * Each receiver is created and registered in onCreate and unregistered in onDestroy; all of
     * them listen only on LocalBroadcastManager, so only broadcasts sent in this process through
     * it reach them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests accepted by enqueueDownload and not yet released; while it is
     * above zero the service stays in the foreground with the download notification.
     */
    private int activeDownloads;

    /**
     * Keys whose download is in flight. The set is created on first use and set back to null once
     * emptied; isPending uses it both to skip a repeated request and to decide whether an end
     * broadcast should release a download slot.
     */
    private Set<String> pendingKeys;

    /**
     * Turns the map's report of a file deletion into a DELETED broadcast on success or an ERROR
     * broadcast carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    private AudioCacheHost.StatusListener statusListener;

    /**
     * Every status change in the map passes through here: it stamps lastChangeTime so isChanged
     * turns true, broadcasts STATUS_CHANGE with the status name and key, then forwards to the
     * optional statusListener.
     */
    private AudioCacheHost.StatusListener mapStatusListener = new AudioCacheHost.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.ralnofen.doalengkapharian.extra.STATUS", status.name());
            i.putExtra("com.ralnofen.doalengkapharian.extra.FILE", key);
            broadcaster.sendBroadcast(i);
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    LocalBroadcastManager broadcaster;

    /**
     * Static registry from cache file name to its map, shared by every instance in the process. It
     * stays null until the first registerMap call, and findMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // Get the notification manager and create the notification channel for Android 26+
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A notification channel is needed on Android 8.0 and later; its id "audio_cache" must
        // match the id used in getNotificationBuilder. Low importance with no badge, lights or
        // vibration keeps download progress quiet.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing or EMPTY map with a fresh one and attaches the status listener, so
        // changes to the map mark it changed and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralnofen.doalengkapharian.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralnofen.doalengkapharian.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralnofen.doalengkapharian.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralnofen.doalengkapharian.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starting with an empty savingFile means startSaving sees no save in progress for
                // any name.
                savingFile = "";
            }

        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Same for loads: an empty loadingFile lets startLoading accept the first request.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnofen.doalengkapharian.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralnofen.doalengkapharian.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()

        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond making sure the service is running; every action
        // returns START_NOT_STICKY.
        if (action.equals("com.ralnofen.doalengkapharian.AudioCache.action.START")) {

        } else if (action.equals("com.ralnofen.doalengkapharian.AudioCache.action.SAVE_CACHE")) {

            String sFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty the request
            // does nothing, because startSaving needs a nonempty name.
            if ((sFile == null || sFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                sFile = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change happened after the
            // last successful save.
            boolean bOnlyIfChanged = intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.ONLY_IF_CHANGED", false);
            if (!bOnlyIfChanged || isChanged()) {
                saveCache(sFile);
            }

        } else if (action.equals("com.ralnofen.doalengkapharian.AudioCache.action.LOAD_CACHE")) {

            String sFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
            if ((sFile == null || sFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                sFile = currentFile;
            }
            startLoading(sFile);

        } else if (action.equals("com.ralnofen.doalengkapharian.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ralnofen.doalengkapharian.AudioCache.action.DOWNLOAD")) {

            // The download key is the source URI; the same string is the key in the cache map and
            // in pendingKeys.
            String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.OVERWRITE", false);
            boolean bAutoplay = intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY_INTENT");
            enqueueDownload(aKey, bOverwrite, bAutoplay, autoplayIntent);

        } else if (action.equals("com.ralnofen.doalengkapharian.AudioCache.action.DELETE")) {

            // The key is read from the same FROM_URI extra as in DOWNLOAD.
            String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
            deleteCached(aKey);

        }
        
        // Do not restart the service if it is killed
        return START_NOT_STICKY;
    }

    /**
     * Called when the last download slot is released and from onDestroy; it saves the map under
     * currentFile, and nothing happens when currentFile is empty.
     */
    private void saveIfChanged() {
        // check if the cache map has been changed since the last save
        if (!isChanged()) return;
        // save the cache map in the background
        System.currentTimeMillis();
        startSaving(currentFile, cacheMap);
    }

    private void startSaving(String aFile, AudioCacheMap aMap) {
        // A save starts only for a nonempty name, a non-null map and a name not already being
        // saved. The map is registered under the name first because the saver gets only the file
        // name in its intent. ContextCompat uses startForegroundService on Android 8.0 and later
        // and startService before that.
        if (aFile != null && aFile.length() > 0 && aMap != null && !aFile.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(aFile, aMap);
            i.putExtra("com.ralnofen.doalengkapharian.extra.FILENAME", aFile);
            savingFile = aFile;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    final void saveCache(String aFile) {
        // Run a background task to save the cache map to a file
        startSaving(aFile, cacheMap);
    }

    /**
     * Sends CANCELLED for a save or load of aFile that the worker reported as cancelled.
     */
    final void broadcastCancelled(String aFile) {
        Intent i = new Intent();
        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralnofen.doalengkapharian.extra.FILENAME", aFile);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Sends LOADED once a loaded file has been selected or merged.
     */
    final void broadcastLoaded(String aFile) {
        Intent i = new Intent();
        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralnofen.doalengkapharian.extra.FILENAME", aFile);
        broadcaster.sendBroadcast(i);
    }

    final void startLoading(String aFile) {
        // A repeated request for the file already loading is ignored. If the loaded file was
        // waiting in pendingFile, it is cleared there so the saver receiver does not load it
        // again.
        if (aFile != null && aFile.length() > 0 && !aFile.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.ralnofen.doalengkapharian.extra.FILENAME", aFile);
            loadingFile = aFile;
            startService(i);
            if (aFile.equals(pendingFile)) pendingFile = "";
        }
    }

    /**
     * Stores aMap under aFile, or removes the entry when aMap is null; an empty or null name is
     * ignored. The registry is a ConcurrentHashMap and is created on the first call.
     */
    public static void registerMap(String aFile, AudioCacheMap aMap) {
        if (aFile != null && aFile.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                if (aMap != null) cacheRegistry.put(aFile, aMap);
                else cacheRegistry.remove(aFile);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap findMap(String aFile) {
        if (aFile != null && aFile.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(aFile);
        }
        return null;
    }

    /**
     * Makes aFile the current file. With no map registered under it, a fresh map is registered and
     * loading starts. Otherwise the registered map gets this service's listeners and, when
     * bExisting is true and it is a different object, merge is called on it with the current map
     * before it becomes current. For example, a LOADED broadcast for "a" calls selectFile("a",
     * true).
     */
    final void selectFile(String aFile, boolean bExisting) {

        AudioCacheMap theMap = findMap(aFile);

        if (theMap == null) {

            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerMap(aFile, cacheMap);

            startLoading(aFile);

        } else {
            theMap.deleteListener = mapDeleteListener;
            theMap.statusListener = mapStatusListener;
            if (bExisting && cacheMap != null && theMap != cacheMap) {
                theMap.merge(cacheMap);
            }
            cacheMap = theMap;
        }
        
        currentFile = aFile;

    }

    /**
     * True only when the last status change came strictly after the last successful save. Both
     * times start at zero, so a new service reports no change until the first status change.
     * lastSaveTime is set only on SAVED, so a cancelled or failed save leaves the map marked
     * changed.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String aKey) {
        // ArraySet keeps a small set of keys compact; duplicates are ignored.
        if (pendingKeys == null) pendingKeys = new ArraySet<String>();
        pendingKeys.add(aKey);
    }

    final boolean isPending(String aKey) {
        return pendingKeys != null && aKey != null && pendingKeys.contains(aKey);
    }

    private void removePendingKey(String aKey) {
        if (pendingKeys != null) {
            pendingKeys.remove(aKey);
            // Going back to null keeps the rule that an empty set is stored as null, which
            // isPending checks first.
            if (pendingKeys.isEmpty()) pendingKeys = null;
        }
    }

    /**
     * The count is clamped at zero so an extra release cannot make it negative. With two
     * downloads, the first release leaves one and keeps the notification. The second reaches zero,
     * starts a save if the map changed, and stopForeground(true) removes the notification.
     */
    private void releaseDownloadSlot() {
        // Decrement the active download count; when none are left, save the changed map and leave the foreground
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Stores a boolean flag under "notfound_" plus the file name in the "AudioCacheService"
     * preferences; apply writes it in the background. An empty or null name stores nothing.
     */
    private static void markNotFound(Context aContext, String aKey) {
        if (aKey != null && aKey.length() > 0) {
            // Store a marker of the key with a value true
            SharedPreferences p = aContext.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + aKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, defaulting to false. aKey must not be null because
     * its length is read first.
     */
    static boolean isMarkedNotFound(Context aContext, String aKey) {
        if (aKey.length() > 0) {
            // Retrieve a marker of the key with a default value false
            SharedPreferences p = aContext.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) return p.getBoolean("notfound_" + aKey, false);
        }
        return false;
    }

    /**
     * Folds another cache file into the current one. The file must have a nonempty name, differ
     * from currentFile and have a registered map. That map gets this service's listeners, merge is
     * called on it with the current map, and it becomes the current map under currentFile. The
     * stored file is then deleted from app storage, marked not found, and removed from the
     * registry. Returns false when any condition fails, so the caller sends no LOADED.
     */
    private boolean mergeAndDelete(String aKey) {

        if (aKey != null && aKey.length() > 0 && !aKey.equals(currentFile)) {

            AudioCacheMap cm = AudioCacheService.findMap(aKey);
            if (cm != null) {

                cm.deleteListener = AudioCacheService.this.mapDeleteListener;
                cm.statusListener = AudioCacheService.this.mapStatusListener;
                if (cm != cacheMap && cacheMap != null) {
                    cm.merge(cacheMap);
                }
                cacheMap = cm;
                // Reregister the merged map to the current file
                AudioCacheService.registerMap(currentFile, cacheMap);

                File f = AudioCacheService.this.getFileStreamPath(aKey);
                String aPath = f.getAbsolutePath();
                if (f.exists()) {
                    // The deletion result is not acted on; the file is marked not found whether or
                    // not the delete succeeds.
                    FileDeleteTask.FileDeleteCallback cb = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onSuccess(boolean bSuccess) {
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(cb);
                    task.execute(aPath);
                }

                AudioCacheService.markNotFound(AudioCacheService.this, aKey);
                if (aKey != null && aKey.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(aKey);
                }

                return true;

            }

        }

        return false;
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater with
     * action SET_DOWNLOADED. It does nothing unless the file name, key and path are all nonempty.
     * The original broadcast's extras are copied first, so the three explicit extras replace any
     * of the same name.
     */
    private void startUpdater(String aCurrentFile, String aKey, String aPath, Intent origIntent) {
        if (aCurrentFile != null && !aCurrentFile.isEmpty()) {
            if (aKey != null && !aKey.isEmpty()) {
                if (aPath != null && !aPath.isEmpty()) {
                    Intent uIntent = new Intent("com.ralnofen.doalengkapharian.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (origIntent != null) uIntent.putExtras(origIntent.getExtras());
                    uIntent.putExtra("com.ralnofen.doalengkapharian.extra.AUDIO_CACHE_FILENAME", aCurrentFile);
                    uIntent.putExtra("com.ralnofen.doalengkapharian.extra.KEY", aKey);
                    uIntent.putExtra("com.ralnofen.doalengkapharian.extra.PATH", aPath);
                    ContextCompat.startForegroundService(this, uIntent);
                }
            }
        }
    }

    /**
     * Returns the text after the last '/'; only when there is no '/' does it split on '\'. For
     * example "/cache/song.mp3" gives "song.mp3", "dir\a.mp3" gives "a.mp3", a name with no
     * separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String aPath) {
        if (aPath == null) return "";
        int i = aPath.lastIndexOf('/');
        if (i < 0) i = aPath.lastIndexOf('\\');
        if (i >= 0) return aPath.substring(i + 1);
        else return aPath;
    }

    public final boolean queueDownload(String aKey) {
        return enqueueDownload(aKey, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the foreground notification and later progress updates change
        // the same notification instead of making new ones.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A key already pending returns true without counting a slot. Otherwise a slot is counted and
     * the service goes to the foreground before any check, so every path must release it or leave
     * it to a later broadcast. A cached key whose file exists is set READY, announced with
     * ALREADY_IN_CACHE and released. When ConnectivityChecker.isAvailable is true the key is set
     * QUEUED, FileDownloader is started and the key is added to pending. In every other case the
     * slot is released and false is returned.
     */
    public final boolean enqueueDownload(String aKey, boolean bOverwrite, boolean bAutoplay, PendingIntent autoplayIntent) {

        if (isPending(aKey)) return true;

        // Update and show notification for download requests, increment the active download count
        Notification n = getNotificationBuilder().setContentText("").build();
        activeDownloads++;

        // Display notification as foreground
        startForeground(R.id.audio_download_notification, n);

        if (cacheMap != null) {
            if (aKey != null && aKey.length() > 0) {
                // bOverwrite only decides whether this cached-file check is skipped. A key marked
                // cached whose file is missing from disk falls through and is downloaded again.
                if (!bOverwrite && cacheMap.isCached(aKey)) {

                    String aPath = cacheMap.getPath(aKey);
                    if (new File(aPath).exists()) {

                        cacheMap.setStatus(aKey, CacheItem.Status.READY);

                        Intent i = new Intent();
                        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", aKey);
                        i.putExtra("com.ralnofen.doalengkapharian.extra.TO_PATH", aPath);
                        broadcaster.sendBroadcast(i);

                        releaseDownloadSlot();
                        return true;
                    }

                }

                if (ConnectivityChecker.isAvailable()) {

                    // Start a download task to fetch the file using the given uri
                    // and save it at the path in the cache map

                    cacheMap.setStatus(aKey, CacheItem.Status.QUEUED);

                    // The cache directory is created first so FileDownloader can write to the new
                    // path.
                    new File(cacheMap.getDirectory()).mkdirs();

                    // The path is made by the map and stored on the item before the downloader
                    // starts, so the DOWNLOADING and DOWNLOADED broadcasts carry the same TO_PATH
                    // the map holds.
                    String aPath = cacheMap.createPath(aKey);
                    cacheMap.setPath(aKey, aPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", aKey);
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.TO_PATH", cacheMap.getPath(aKey));
                    // The request asks for audio, and text/html is listed as unacceptable. The
                    // downloader gets OVERWRITE false whatever bOverwrite was.
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY", bAutoplay);
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) intent.putExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.ralnofen.doalengkapharian.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ralnofen.doalengkapharian.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);

                    // The key is added to pending only after the download is started, so a
                    // repeated enqueue for it returns true without counting a second slot.
                    addPending(aKey);
                    return true;

                }
            }
        }
        releaseDownloadSlot();
        return false;
    }

    /**
     * Returns true only for a cached key while ConnectivityChecker.isAvailable is true, whatever
     * happens to the file. An empty stored path changes nothing. An existing file is deleted in
     * the background, and the callback then clears the cached flag, sets READY and broadcasts
     * DELETED, or broadcasts an ERROR with the path. A missing file just has its flag cleared and
     * status set READY.
     */
    public final boolean deleteCached(String aKey) {
        if (cacheMap != null) {
            if (aKey != null && aKey.length() > 0) {
                if (ConnectivityChecker.isAvailable()) {

                    if (cacheMap.isCached(aKey)) {

                        String aPath = cacheMap.getPath(aKey);
                        if (aPath != null && aPath.length() > 0) {
                            if ((new File(aPath)).exists()) {
                                FileDeleteTask.FileDeleteCallback cb = new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onSuccess(boolean bResult) {
                                        if (bResult) {
                                            cacheMap.setCached(aKey, false);
                                            cacheMap.setStatus(aKey, CacheItem.Status.READY);
                                            broadcastDeleted(aKey, aPath);
                                        } else {
                                            broadcastErrorMessage(aKey, getString(R.string.unable_to_delete_file, aPath));
                                        }
                                    }
                                };
                                FileDeleteTask task = new FileDeleteTask(cb);
                                task.execute(aPath);
                            } else {
                                cacheMap.setCached(aKey, false);
                                cacheMap.setStatus(aKey, CacheItem.Status.READY);
                            }
                        }
                        return true;

                    }

                }
            }
        }
        return false;
    }

    /**
     * After onDestroy cacheMap is null, so these accessors return CacheItem.empty(), false, "" or
     * do nothing.
     */
    public final CacheItem getItem(String aKey) {
        if (cacheMap != null) return cacheMap.getItem(aKey);
        return CacheItem.empty();
    }

    public final boolean isTracked(String aKey) {
        if (cacheMap != null) return cacheMap.contains(aKey);
        return false;
    }

    public final boolean isCached(String aKey) {
        if (cacheMap != null) return cacheMap.isCached(aKey);
        return false;
    }

    public final void setItemFlag(String aKey, boolean bValue) {
        if (cacheMap != null) cacheMap.setCached(aKey, bValue);
    }

    public final void setItemProgress(String aKey, int iProgress) {
        if (cacheMap != null) cacheMap.setProgress(aKey, iProgress);
    }

    public final void setItemStatus(String aKey, CacheItem.Status aStatus) {
        if (cacheMap != null) cacheMap.setStatus(aKey, aStatus);
    }

    public final String getItemPath(String aKey) {
        if (cacheMap != null) return cacheMap.getPath(aKey);
        return "";
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (downloaderReceiver != null) {
            // Receivers are unregistered first so no late broadcast changes the map while it is
            // being saved and detached.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save has to start before cacheMap is set to null, since saveIfChanged saves
        // cacheMap. The map stays in the static registry under currentFile.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The user has removed your application's Activity from the
        // stack of recent tasks
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return new LocalServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onLowMemory() {
        // Called when the system is running low on memory
        super.onLowMemory();
    }

    final void broadcastDownloaded(String aKey, String aPath) {
        Intent i = new Intent();
        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", aKey);
        i.putExtra("com.ralnofen.doalengkapharian.extra.TO_PATH", aPath);
        broadcaster.sendBroadcast(i);
    }

    final void broadcastDeleted(String aKey, String aPath) {
        Intent i = new Intent();
        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", aKey);
        i.putExtra("com.ralnofen.doalengkapharian.extra.TO_PATH", aPath);
        broadcaster.sendBroadcast(i);
    }

    /**
     * This error broadcast carries an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralnofen.doalengkapharian.extra.FILE", "");
        broadcaster.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String aFile, String aMessage) {
        Intent i = new Intent();
        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ralnofen.doalengkapharian.extra.ERROR_MESSAGE", aMessage);
        i.putExtra("com.ralnofen.doalengkapharian.extra.FILE", aFile);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Acts only on broadcasts for the file in savingFile, so results of older or other saves are
     * ignored. Each outcome clears savingFile and then starts loading pendingFile if one is set.
     * Only SAVED updates lastSaveTime, so a cancelled or failed save leaves isChanged true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralnofen.doalengkapharian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                if (aFile != null && aFile.equals(savingFile)) {
                    // Setting lastSaveTime makes isChanged false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.ralnofen.doalengkapharian.extra.FILENAME", aFile);
                    broadcaster.sendBroadcast(i);
                    savingFile = "";
                    // Load the selected file if any
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                if (aFile != null && aFile.equals(savingFile)) {
                    broadcastCancelled(aFile);
                    savingFile = "";
                    // Load the selected file if any
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                if (aFile != null && aFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // Load the selected file if any
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds the loaded file into the current one through
     * mergeAndDelete. A plain LOADED is accepted only for the current or loading file and makes it
     * current through selectFile. Both paths stamp lastChangeTime, so the next saveIfChanged
     * writes the result. CANCELLED, FILE_NOT_FOUND and ERROR clear loadingFile only when they
     * match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Notify listeners of update

                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                // If the file was not for real caching but just to merge into the current
                // file and remove it from the storage, just merge it and delete the file.
                if (intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.MERGE_AND_DELETE", false)) {
                    if (aFile != null && aFile.length() > 0) {
                        boolean bResult = mergeAndDelete(aFile);
                        if (bResult) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(aFile);
                        }
                    }
                } else if (aFile != null && aFile.length() > 0 && (aFile.equals(currentFile) || aFile.equals(loadingFile))) {
                    // loadingFile still holds aFile here, so if selectFile finds no registered map
                    // for the file being loaded, its startLoading call is skipped instead of
                    // restarting the same load; loadingFile is cleared only after this.
                    selectFile(aFile, true);
                    if (aFile != null && aFile.equals(pendingFile)) pendingFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(aFile);
                    loadingFile = "";
                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                if (aFile != null && aFile.equals(loadingFile)) {
                    broadcastCancelled(aFile);
                    loadingFile = "";
                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                // In merge mode a missing file only gets its not-found marker, and an ERROR in
                // merge mode is ignored.
                if (intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this file was not found
                    markNotFound(AudioCacheService.this, aFile);
                } else if (aFile != null && aFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String aFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FILENAME");
                if (!intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.MERGE_AND_DELETE", false)
                        && aFile != null && aFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache file was
     * current. SAVED may fire the autoplay intent and always broadcasts DOWNLOADED. On any outcome
     * a download slot is released only when the key is still pending, which keeps one download
     * from being released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralnofen.doalengkapharian.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.KEY");
                if (aKey != null && aKey.length() > 0) {
                    String aPath = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.PATH");

                    boolean bAutoplay = intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY", false);
                    if (bAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled autoplay PendingIntent is ignored; the download still
                            // counts as finished.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPending(aKey)) {
                        removePendingKey(aKey);
                        broadcastDownloaded(aKey, aPath);
                        releaseDownloadSlot();
                    } else {
                        broadcastDownloaded(aKey, aPath);
                    }

                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.KEY");

                if (aKey != null && aKey.length() > 0 && isPending(aKey)) {
                    removePendingKey(aKey);
                    releaseDownloadSlot();
                }
            } else if ("com.ralnofen.doalengkapharian.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.KEY");

                if (aKey != null && aKey.length() > 0 && isPending(aKey)) {
                    removePendingKey(aKey);
                    releaseDownloadSlot();
                }
            }
        }
    }

    /**
     * bCurrent is true when the download was requested while the same cache file was current.
     * Every event is handled only when bCurrent holds or the current map contains the key; other
     * events are dropped, except that DOWNLOADED is still passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Get the source file for the downloads
            String aCurrentFile = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.AUDIO_CACHE_FILENAME");
            // If the file was in the current file's table
            boolean bCurrent = (aCurrentFile != null && aCurrentFile.equals(currentFile));
            if ("com.ralnofen.doalengkapharian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
                if (aKey != null && aKey.length() > 0) {
                    if (bCurrent || cacheMap.contains(aKey)) {
                        String aPath = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.TO_PATH");
                        cacheMap.setStatus(aKey, CacheItem.Status.DOWNLOADING);

                        // Adding the key here also covers downloads not started through
                        // enqueueDownload, so their end broadcast can find it pending.
                        addPending(aKey);

                        Intent i = new Intent();
                        i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.ralnofen.doalengkapharian.extra.FROM_URI", aKey);
                        i.putExtra("com.ralnofen.doalengkapharian.extra.TO_PATH", aPath);
                        broadcaster.sendBroadcast(i);
                    }
                }
            }
            // This is a separate if rather than else-if; since the action is only one string, at
            // most one branch runs.
            if ("com.ralnofen.doalengkapharian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
                if (aKey != null && aKey.length() > 0) {
                    if (bCurrent || cacheMap.contains(aKey)) {
                        String aPath = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.TO_PATH");
                        cacheMap.setCached(aKey, true);
                        cacheMap.setStatus(aKey, CacheItem.Status.DOWNLOADED);

                        boolean bAutoplay = intent.getBooleanExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY", false);
                        if (bAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnofen.doalengkapharian.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before removePendingKey, because after removal isPending
                        // would be false and the slot would never be released.
                        boolean bReleaseSlot = bCurrent || isPending(aKey);

                        removePendingKey(aKey);
                        broadcastDownloaded(aKey, aPath);
                        if (bReleaseSlot) releaseDownloadSlot();
                    }
                    // When the download was made for another cache file, the updater records it in
                    // that file. If the current map also contains the key, both blocks run.
                    if (!bCurrent) {
                        String aPath = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.TO_PATH");
                        startUpdater(aCurrentFile, aKey, aPath, intent);
                    }
                }
            } else if ("com.ralnofen.doalengkapharian.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
                if (aKey != null && aKey.length() > 0) {
                    if (bCurrent || cacheMap.contains(aKey)) {
                        // Update progress
                        long iProgress = intent.getLongExtra("com.ralnofen.doalengkapharian.extra.PROGRESS_BYTES", 0L);
                        long iTotal = intent.getLongExtra("com.ralnofen.doalengkapharian.extra.TOTAL_BYTES", 0L);
                        String theContentText = "";
                        String aPath = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.TO_PATH");
                        if (aPath != null) theContentText = fileNameOf(aPath);
                        // Build and show the progress notification
                        Notification n = getNotificationBuilder().setContentText(theContentText).setProgress((int)iTotal, (int)iProgress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.ralnofen.doalengkapharian.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
                if (aKey != null && aKey.length() > 0) {
                    if (bCurrent || cacheMap.contains(aKey)) {
                        cacheMap.setStatus(aKey, CacheItem.Status.CANCELLED);

                        // The slot is released for current-file downloads or pending keys, and the
                        // key is removed first so a later broadcast for it cannot release again.
                        if (bCurrent || isPending(aKey)) {
                            removePendingKey(aKey);
                            releaseDownloadSlot();
                        }
                    }
                }
            } else if ("com.ralnofen.doalengkapharian.FileDownloader.broadcast.ERROR".equals(action)) {
                String aKey = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.FROM_URI");
                if (aKey != null && aKey.length() > 0) {
                    if (bCurrent || cacheMap.contains(aKey)) {
                        cacheMap.setStatus(aKey, CacheItem.Status.ERROR);
                        String aMessage = intent.getStringExtra("com.ralnofen.doalengkapharian.extra.ERROR_MESSAGE");
                        // A nonempty ERROR_MESSAGE is passed on with the key; otherwise the plain
                        // broadcastError goes out.
                        if (aMessage != null && aMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.ralnofen.doalengkapharian.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.ralnofen.doalengkapharian.extra.ERROR_MESSAGE", aMessage);
                            i.putExtra("com.ralnofen.doalengkapharian.extra.FILE", aKey);
                            broadcaster.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        if (bCurrent || isPending(aKey)) {
                            removePendingKey(aKey);
                            releaseDownloadSlot();
                        }
                    }
                }
            }
        }
    }

}
