/*
 * Tests AudioCacheService and the IntentServices it starts, under Robolectric. A local HttpServer
 * serves a fixed byte array as an mp3, and a LocalBroadcastManager receiver records every cache
 * and loader broadcast in got. Started services are not run automatically. runNext takes the next
 * started-service intent, checks its class, runs it to completion and then idles the main looper
 * so posted broadcasts arrive. Map registrations are static and outlive a test, so tearDown
 * destroys every created controller, clears the registration of each name in FILES and stops the
 * server.
 */
package com.ralnofen.doalengkapharian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined to every extra name these tests put or read, such as FROM_URI, AUTOPLAY and
     * FILENAME.
     */
    static final String X = "com.ralnofen.doalengkapharian.extra.";
    /**
     * Prefix shared by action names (A + "action." + name) and broadcast names (A + "broadcast." +
     * name).
     */
    static final String A = "com.ralnofen.doalengkapharian.AudioCache.";
    /**
     * The loader's broadcasts use a different prefix from A, so they are added to the filter one
     * by one.
     */
    static final String NOT_FOUND = "com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String LOADER_ERROR = "com.ralnofen.doalengkapharian.AudioCacheLoader.broadcast.ERROR";
    static final byte[] AUDIO = "pretend audio bytes".getBytes();
    /**
     * Every map file name a test registers; tearDown clears each of these after every test.
     */
    static final String[] FILES = {"s.dat", "cur.dat", "old.dat", "m.dat"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    /**
     * Kept so tearDown can destroy every service a test created, not only the last one.
     */
    final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Records broadcasts in arrival order, which last() relies on to return the newest match.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    HttpServer server;
    String uri;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Content-Length is set to exactly AUDIO.length, so the downloaded file can be
            // compared byte for byte.
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/t.mp3";
        IntentFilter filter = new IntentFilter(NOT_FOUND);
        filter.addAction(LOADER_ERROR);
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) filter.addAction(A + "broadcast." + a);
        // With the default category in the filter, broadcasts that carry it still match; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> c : controllers) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the static map held under each name, so the next test cannot see a map left by
        // this one.
        for (String f : FILES) AudioCacheService.registerMap(f, null);
        server.stop(0);
    }

    AudioCacheService newService() {
        // Only onCreate runs here; each test then feeds intents through onStartCommand itself.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        return c.get();
    }

    /** Runs the next service that was started, which must be of the given class, to its end. */
    @SuppressWarnings("unchecked")
    Intent runNext(Class<? extends IntentService> expected) {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return run(i);
    }

    @SuppressWarnings("unchecked")
    Intent run(Intent i) {
        try {
            // A fresh service instance is built for each intent, and handleIntent runs its work
            // synchronously on the test thread.
            Robolectric.buildIntentService((Class<IntentService>) Class.forName(i.getComponent().getClassName()), i).create().handleIntent();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Broadcasts posted to the main looper during the work are delivered only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return i;
    }

    /** Waits for a broadcast that comes after a FileDeleteTask, idling the main looper. */
    Intent await(String action) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds, idling the looper each time;
        // on timeout it returns null.
        for (int n = 0; n < 500 && last(action) == null; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return last(action);
    }

    Intent last(String action) {
        Intent found = null;
        // Keeps overwriting, so the newest matching broadcast wins; null when none matched.
        for (Intent i : got) if (i.getAction().equals(action)) found = i;
        return found;
    }

    Intent action(String name, String key) {
        // An explicit intent to AudioCacheService with no data, the key carried as the FROM_URI
        // extra.
        return new Intent(A + "action." + name, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", key);
    }

    @Test
    public void downloadCachesTheTrackAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = newService();
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioCacheLoader.class).setAction("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        runNext(FileDownloader.class);
        String path = service.getItemPath(uri);
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(path, last(A + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("play", shadowOf(app).getNextStartedService().getAction());

        // A second DOWNLOAD of a cached uri starts no service and answers with ALREADY_IN_CACHE
        // carrying the same path.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last(A + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        // Deletion finishes off the test thread, so the DELETED broadcast is polled for with
        // await.
        service.onStartCommand(action("DELETE", uri), 0, 3);
        assertEquals(path, await(A + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedMapLoadsBackThroughTheLoader() {
        AudioCacheService service = newService();
        // s.dat has no registered map and no file yet, so a loader is started and reports
        // FILE_NOT_FOUND.
        service.selectFile("s.dat", false);
        assertEquals("s.dat", runNext(AudioCacheLoader.class).getStringExtra(X + "FILENAME"));
        assertNotNull(last(NOT_FOUND));
        // Fills the in-memory map by hand: a path, the cached flag and DOWNLOADED status for uri.
        service.cacheMap.setPath(uri, "/music/t.mp3");
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE carries no file name; the saver writes the service's current file, s.dat.
        service.onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals("s.dat", last(A + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

        // Dropping the registration forces the second service to read s.dat from disk instead of
        // sharing the first map.
        AudioCacheService.registerMap("s.dat", null);
        AudioCacheService other = newService();
        Intent load = new Intent(A + "action.LOAD_CACHE").putExtra(X + "FILENAME", "s.dat");
        other.onStartCommand(load, 0, 1);
        runNext(AudioCacheLoader.class);
        assertEquals("s.dat", last(A + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals("s.dat", other.currentFile);
        // After loading, the map registered under s.dat is the very object the second service
        // holds.
        assertSame(AudioCacheService.findMap("s.dat"), other.cacheMap);
        assertTrue(other.isCached(uri));
        assertEquals("/music/t.mp3", other.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(uri).status);
        // A second LOAD_CACHE of the same file still starts a loader, which runNext requires.
        other.onStartCommand(load, 0, 2);
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void loaderIgnoresCancelOnItsQueueAndReportsARequestWithoutExtras() {
        // A CANCEL action sent to the loader's own queue must produce no error broadcast.
        run(new Intent("com.ralnofen.doalengkapharian.AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class));
        assertNull(last(LOADER_ERROR));
        // A request with neither action nor FILENAME extra is expected to broadcast LOADER_ERROR.
        run(new Intent(app, AudioCacheLoader.class));
        assertNotNull(last(LOADER_ERROR));
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentMap() throws Exception {
        // cur.dat is registered with an empty in-memory map before the service selects it.
        AudioCacheService.registerMap("cur.dat", new AudioCacheMap());
        AudioCacheService service = newService();
        service.selectFile("cur.dat", false);
        // An entry already in the current map, used to check that merging keeps existing items.
        service.setItemStatus("current", CacheItem.Status.READY);
        AudioCacheMap old = new AudioCacheMap();
        old.setPath(uri, "/music/t.mp3");
        old.setCached(uri, true);
        // Writes a separate map holding uri as cached to m.dat, the file to be merged.
        old.save(app, "m.dat", new CancelFlag());
        // m.dat exists and gone.dat does not; both are sent with MERGE_AND_DELETE to cover each
        // case.
        for (String f : new String[] {"m.dat", "gone.dat"}) {
            run(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", f).putExtra(X + "MERGE_AND_DELETE", true));
        }
        assertEquals("m.dat", await(A + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertTrue(service.isTracked("current"));
        // Merging keeps the same registered map object, adds uri and leaves m.dat unregistered;
        // both file names end up marked not found.
        assertSame(service.cacheMap, AudioCacheService.findMap("cur.dat"));
        assertNull(AudioCacheService.findMap("m.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "m.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "gone.dat"));
        // The merged file is deleted asynchronously, so its removal is polled for up to about five
        // seconds.
        for (int n = 0; n < 500 && app.getFileStreamPath("m.dat").exists(); n++) Thread.sleep(10);
        assertFalse(app.getFileStreamPath("m.dat").exists());
    }

    @Test
    public void downloadForAnotherFileGoesThroughTheUpdater() throws Exception {
        // Two in-memory maps, so the download can be queued under one file and finish while
        // another is current.
        AudioCacheService.registerMap("old.dat", new AudioCacheMap());
        AudioCacheService.registerMap("cur.dat", new AudioCacheMap());
        AudioCacheService service = newService();
        service.selectFile("old.dat", false);
        assertTrue(service.queueDownload(uri));
        // Switching to cur.dat before FileDownloader runs means the finished download belongs to a
        // map that is no longer current.
        service.selectFile("cur.dat", false);
        runNext(FileDownloader.class);
        // That download is handed to AudioCacheUpdater with the old file name and the downloaded
        // path.
        Intent update = runNext(AudioCacheUpdater.class);
        assertEquals("old.dat", update.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        String path = update.getStringExtra(X + "PATH");
        assertTrue(new File(path).exists());
        AudioCacheMap saved = new AudioCacheMap();
        // Reading old.dat back from disk shows the updater saved uri as cached and DOWNLOADED at
        // that path.
        saved.load(app, "old.dat", new CancelFlag());
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        // The current map, cur.dat, never gains the uri, but DOWNLOADED is still broadcast for it.
        assertFalse(service.isTracked(uri));
        assertEquals(uri, last(A + "broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
    }
}
