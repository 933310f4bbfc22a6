/*
 * Exercises the FileDownloader IntentService against a local HTTP server on the loopback address,
 * recording every local broadcast it sends. setUp starts the server with four endpoints (audio, an
 * HTML page, a 404 and a slow audio response) and registers the receiver. The tests then check the
 * broadcast order, the written bytes, the error paths, cancellation by URI and the no-overwrite
 * case. The slow endpoint and the cancel test share the release latch, which holds the response
 * halfway until the test lets it go.
 */
package com.ralnofen.doalengkapharian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X prefixes extra keys and B prefixes broadcast actions; actions() strips B so assertions use
     * short names like "DOWNLOADED".
     */
    static final String X = "com.ralnofen.doalengkapharian.extra.";
    static final String B = "com.ralnofen.doalengkapharian.FileDownloader.broadcast.";
    /**
     * 3000 bytes, filled with 7 in setUp; every endpoint serves this same body, so written files
     * can be compared byte for byte.
     */
    static final byte[] AUDIO = new byte[3000];

    HttpServer server;
    String base;
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh latch at count 1.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the OS choose a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> serve(ex, 200, "audio/mpeg", false));
        // The page is served with a charset parameter, while the reject list only names
        // "text/html". The error test therefore requires that bare type to match.
        server.createContext("/page", ex -> serve(ex, 200, "text/html; charset=utf-8", false));
        // The 404 still sends a full 3000-byte body, so the error must come from the status code,
        // not from an empty response.
        server.createContext("/gone.mp3", ex -> serve(ex, 404, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> serve(ex, 200, "audio/mpeg", true));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) filter.addAction(B + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The latch is counted down before the server stops, so a slow handler still waiting is
        // let go at once instead of blocking for up to 10 seconds.
        release.countDown();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Sends the bytes in two parts; a slow response waits for the test between them. */
    void serve(com.sun.net.httpserver.HttpExchange ex, int code, String type, boolean slow) throws java.io.IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The length is declared up front, which is where the 3000 in the PROGRESS TOTAL_BYTES
        // assertion comes from.
        ex.sendResponseHeaders(code, AUDIO.length);
        try (OutputStream out = ex.getResponseBody()) {
            // The first 1000 bytes are flushed before any wait, so the client has data in hand and
            // a download in progress when the test cancels it.
            out.write(AUDIO, 0, 1000);
            out.flush();
            if (slow) {
                try {
                    // On timeout the handler simply goes on and sends the remaining 2000 bytes.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            out.write(AUDIO, 1000, AUDIO.length - 1000);
        }
    }

    Intent request(String uri, File to) {
        Intent i = new Intent(context, FileDownloader.class);
        i.putExtra(X + "FROM_URI", uri);
        // With a null target the TO_PATH extra is left out entirely, which is one of the error
        // cases.
        if (to != null) i.putExtra(X + "TO_PATH", to.getPath());
        ArrayList<String> bad = new ArrayList<>(Arrays.asList("text/html"));
        i.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", bad);
        return i;
    }

    List<String> actions() {
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must be
        // idled before the got list is complete.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : got) names.add(i.getAction().substring(B.length()));
        return names;
    }

    Intent last(String action) {
        Intent found = null;
        // Returns the latest broadcast with that action, or null if none was sent.
        for (Intent i : got) if (i.getAction().equals(B + action)) found = i;
        return found;
    }

    @Test
    public void downloadsToPathWithProgress() throws Exception {
        File to = new File(context.getCacheDir(), "a.mp3");
        Intent i = request(base + "/a.mp3", to);
        // handleIntent calls onHandleIntent on the test thread, so the download has finished when
        // it returns.
        Robolectric.buildIntentService(FileDownloader.class, i).create().handleIntent();
        List<String> names = actions();
        assertEquals("DOWNLOADING", names.get(0));
        assertTrue(names.contains("PROGRESS"));
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        assertEquals(to.getAbsolutePath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(AUDIO.length, last("PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
        // No ".part" file may remain beside the finished download.
        assertFalse(new File(to.getPath() + ".part").exists());

        // When TO_PATH is an existing directory, the file must be named after the URL's last path
        // segment: music/a.mp3 here.
        File folder = new File(context.getCacheDir(), "music");
        folder.mkdirs();
        Robolectric.buildIntentService(FileDownloader.class, request(base + "/a.mp3", folder)).create().handleIntent();
        assertEquals(new File(folder, "a.mp3").getAbsolutePath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "a.mp3").toPath()));
    }

    @Test
    public void errorsAreBroadcastWithAMessage() {
        File to = new File(context.getCacheDir(), "b.mp3");
        // Three failure cases: an unacceptable content type, an HTTP 404, and no destination path.
        for (Intent i : new Intent[] {request(base + "/page", to), request(base + "/gone.mp3", to), request(base + "/a.mp3", null)}) {
            // Clearing between cases keeps actions() and last() limited to the current run.
            got.clear();
            Robolectric.buildIntentService(FileDownloader.class, i).create().handleIntent();
            assertEquals("ERROR", actions().get(actions().size() - 1));
            assertFalse(actions().contains("DOWNLOADED"));
            assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").length() > 0);
            assertFalse(to.exists());
        }
    }

    @Test
    public void cancelForTheUriStopsTheDownload() throws Exception {
        File to = new File(context.getCacheDir(), "slow.mp3");
        String uri = base + "/slow.mp3";
        Intent i = request(uri, to);
        // get() without handleIntent leaves the work to a separate thread, so the test thread
        // stays free to send the cancel.
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, i).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(i));
        worker.start();
        // Polls for up to 1000 × 5 ms = 5 s until progressListener is set, meaning the download
        // has started reading.
        for (int n = 0; n < 1000 && service.progressListener == null; n++) Thread.sleep(5);
        // Calling onStartCommand directly delivers the cancel on the test thread, instead of
        // queuing it behind the running download.
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", uri), 0, 2);
        // Releasing the server lets the worker's blocked read return, so it can notice the cancel.
        release.countDown();
        worker.join(10000);
        List<String> names = actions();
        // Exactly two CANCELLED broadcasts are expected for one cancelled download.
        assertEquals(2, Collections.frequency(names, "CANCELLED"));
        assertFalse(names.contains("DOWNLOADED"));
        assertEquals(uri, last("CANCELLED").getStringExtra(X + "FROM_URI"));
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    @Test
    public void existingFileWithoutOverwriteIsNotDownloaded() throws Exception {
        File to = new File(context.getCacheDir(), "kept.mp3");
        // A two-byte file already sits at the target before the request.
        Files.write(to.toPath(), new byte[] {1, 2});
        Intent i = request(base + "/a.mp3", to).putExtra(X + "OVERWRITE", false);
        Robolectric.buildIntentService(FileDownloader.class, i).create().handleIntent();
        // With OVERWRITE false, only DOWNLOADED is sent: no DOWNLOADING or PROGRESS, and the old
        // bytes stay.
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertNotNull(last("DOWNLOADED"));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(to.toPath()));
    }
}
