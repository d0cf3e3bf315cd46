/*
 * Exercises AudioCacheService end to end through AudioCacheStart against an HttpServer on
 * 127.0.0.1. The tests cover downloads, the cache hit that skips a second request, cancelling,
 * failures, deleting, and saving and loading the index. Each test waits with finish() until every
 * started service and background task is done, and only then checks broadcasts, files and the
 * service's map.
 */
package com.eldanix.englishfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of AudioCacheService, run through the start against files served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every intent extra key the app uses.
     */
    private static final String EXTRA = "com.eldanix.englishfree.extra.";
    /**
     * Prefix of FileDownloader's own broadcasts, as opposed to the AudioCache broadcasts.
     */
    private static final String DOWNLOADER = "com.eldanix.englishfree.FileDownloader.broadcast.";
    /**
     * Each read takes at most 8192 bytes, so 20000 bytes need at least three reads and therefore
     * at least three progress broadcasts.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final AudioCacheStart start = new AudioCacheStart();
    private final AtomicInteger audioRequests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // A nonzero last byte makes a zero-filled file of the right length fail the comparison.
        AUDIO[AUDIO.length - 1] = 7;
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            switch (exchange.getRequestURI().getPath()) {
                // Requests are counted so tests can prove that a cache hit made none.
                case "/audio.mp3":
                    audioRequests.incrementAndGet();
                    respond(exchange, 200, "audio/mpeg", AUDIO);
                    break;
                // A 200 with an HTML media type trips the downloader's content-type check.
                case "/page.mp3":
                    respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
                    break;
                case "/slow.mp3": // 1 MiB at 1 KiB each 20 ms, until the client goes
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // Sending 1024 chunks at 20 ms each takes about 20 seconds, which leaves time
                    // for the cancel to arrive mid-transfer.
                    exchange.sendResponseHeaders(200, 1 << 20);
                    try (OutputStream out = exchange.getResponseBody()) {
                        for (int i = 0; i < 1024; i++) {
                            out.write(new byte[1024]);
                            out.flush();
                            Thread.sleep(20);
                        }
                    } catch (IOException | InterruptedException gone) {
                        // Writing fails once the client disconnects on cancel, which ends the
                        // response here.
                        exchange.close();
                    }
                    break;
                // Any other path, such as /none.mp3, gets a 404.
                default:
                    respond(exchange, 404, "text/plain", "missing".getBytes());
            }
        });
        // A thread per exchange keeps the slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Builds a fresh service for each test.
        start.create();
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the newest broadcast whose action starts with the given prefix, or null.
     */
    private Intent last(String action) {
        List<Intent> found = AudioCacheStart.broadcasts(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Sends one action and blocks until it, and everything it started, is done.
     */
    private void download(String uri) throws InterruptedException {
        start.send("DOWNLOAD", uri);
        start.finish();
    }

    /**
     * Runs the start as from the command line. It then checks the printed DOWNLOADED line, the
     * file contents, the map, the final progress, a cache hit, and a download into a folder.
     */
    @Test
    public void downloadFromTheStartCachesTheFile() throws Exception {
        String uri = url("/audio.mp3");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("actions", "DOWNLOAD=" + uri);
        // print() writes to System.out, so the output is captured here and restored in finally,
        // along with the property.
        System.setOut(new PrintStream(printed, true));
        try {
            start.run();
        } finally {
            System.setOut(console);
            System.clearProperty("actions");
        }
        // run() created its own service, so the service is read from the start only after run
        // returns.
        AudioCacheService service = start.service;
        String path = service.getPath(uri);
        // Extras print in key order, each key cut after its last dot, hence AUTOPLAY, FROM_URI,
        // TO_PATH.
        assertTrue(printed.toString(), printed.toString().contains(AudioCacheStart.BROADCAST
                + "DOWNLOADED AUTOPLAY=false FROM_URI=" + uri + " TO_PATH=" + path + "\n"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(AudioStatus.DOWNLOADED, service.getStatus(uri));
        Intent progress = last(DOWNLOADER + "PROGRESS");
        // The last progress reports 20000 of 20000 bytes, because the server sends a
        // Content-Length.
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));

        download(uri);
        assertEquals(path, last(AudioCacheStart.BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // The cache hit was answered from the index, so the server still saw only one request.
        assertEquals(1, audioRequests.get());

        File folder = new File(service.getAudioCacheDir()); // a folder as TO_PATH takes the URI's file name
        // Starts FileDownloader directly rather than through an AudioCache action, so deliver()
        // must hand the intent over before finish().
        service.startService(new Intent(service, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", folder.getPath()));
        start.deliver();
        start.finish();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "audio.mp3").toPath()));
    }

    /**
     * Cancels the slow download mid-transfer and checks that the download queued behind it still
     * completes.
     */
    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        start.send("DOWNLOAD", uri);
        start.send("DOWNLOAD", url("/audio.mp3")); // queued behind it
        // The transfer runs on FileDownloader's worker thread, so the test polls, running the main
        // looper, until the first progress broadcast appears.
        while (last(DOWNLOADER + "PROGRESS") == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle lets the DOWNLOADING status reach the map.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioStatus.DOWNLOADING, start.service.getStatus(uri));

        start.service.cancelDownload(uri);
        start.deliver();
        start.finish();
        assertEquals(AudioStatus.CANCELLED, start.service.getStatus(uri));
        // The partial file is deleted once the transfer is aborted.
        assertFalse(new File(start.service.getPath(uri)).exists());
        // A cancel is not reported as an error.
        assertEquals(null, last(AudioCacheStart.BROADCAST + "ERROR"));
        assertEquals(AudioStatus.DOWNLOADED, start.service.getStatus(url("/audio.mp3")));
    }

    /**
     * Covers a wrong content type, an HTTP 404, an empty URI and a FileDownloader intent that
     * lacks TO_PATH.
     */
    @Test
    public void failedDownloadsEndInError() throws Exception {
        for (String[] failure : new String[][] {{"/page.mp3", "Unacceptable content-type."}, {"/none.mp3", "HTTP 404"}}) {
            String uri = url(failure[0]);
            download(uri);
            assertEquals(AudioStatus.ERROR, start.service.getStatus(uri));
            assertFalse(new File(start.service.getPath(uri)).exists());
            Intent error = last(AudioCacheStart.BROADCAST + "ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            // The 404 message starts with "HTTP 404", as HttpUtil.openConnection builds it.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith(failure[1]));
        }

        int downloaderBroadcasts = AudioCacheStart.broadcasts(DOWNLOADER).size();
        // An empty URI produces no FileDownloader broadcast at all.
        download("");
        assertEquals(downloaderBroadcasts, AudioCacheStart.broadcasts(DOWNLOADER).size());

        // With FROM_URI but no TO_PATH, the downloader reports invalid parameters.
        start.service.startService(new Intent(start.service, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/audio.mp3")));
        start.deliver();
        start.finish();
        assertEquals(start.service.getString(R.string.error_invalid_parameters),
                last(DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // None of the failures, including the missing TO_PATH, ever requested /audio.mp3.
        assertEquals(0, audioRequests.get());
    }

    /**
     * After a download, DELETE removes the file, broadcasts its URI and path, and leaves the entry
     * uncached and READY.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/audio.mp3");
        download(uri);
        String path = start.service.getPath(uri);

        start.send("DELETE", uri);
        start.finish();
        assertFalse(new File(path).exists());
        Intent deleted = last(AudioCacheStart.BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(start.service.isCached(uri));
        assertEquals(AudioStatus.READY, start.service.getStatus(uri));
    }

    /**
     * DELETE of a URI the index never saw sends no AudioCache broadcast and leaves other files in
     * place.
     */
    @Test
    public void deleteOfAnUnknownUriDoesNothing() throws Exception {
        download(url("/audio.mp3"));
        int broadcasts = AudioCacheStart.broadcasts(AudioCacheStart.BROADCAST).size();
        start.send("DELETE", url("/other.mp3"));
        start.finish();
        assertEquals(broadcasts, AudioCacheStart.broadcasts(AudioCacheStart.BROADCAST).size());
        assertTrue(new File(start.service.getPath(url("/audio.mp3"))).exists());
    }

    /**
     * Saves under the default name and under a given name, adds an ERROR entry, destroys the
     * service, then loads the file into a second start.
     */
    @Test
    public void savedIndexLoadsIntoANewService() throws Exception {
        String uri = url("/audio.mp3");
        download(uri);
        String path = start.service.getPath(uri);
        // An empty file name falls back to the default name checked below.
        start.send("SAVE_CACHE", "");
        start.finish();
        assertEquals("com.eldanix.englishfree_cache.dat",
                last(AudioCacheStart.BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        start.send("SAVE_CACHE", "lessons.dat");
        start.finish();
        assertEquals("lessons.dat", last(AudioCacheStart.BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Adds an entry whose status must come back as ERROR.
        download(url("/none.mp3")); // saved under the last name when the service goes
        // onDestroy starts a save, whose intent deliver() hands over and finish() waits for.
        start.service.onDestroy();
        start.deliver();
        start.finish();

        // The second start has its own service with an empty index, so everything found comes from
        // the file.
        AudioCacheStart next = new AudioCacheStart();
        next.create();
        next.send("LOAD_CACHE", "lessons.dat");
        next.finish();
        assertEquals("lessons.dat", last(AudioCacheStart.BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(next.service.isCached(uri));
        assertEquals(path, next.service.getPath(uri));
        assertEquals(AudioStatus.ERROR, next.service.getStatus(url("/none.mp3")));
    }

    /**
     * Loading a file that was never saved gives exactly one AudioCache ERROR broadcast and leaves
     * the service not loading.
     */
    @Test
    public void loadOfAnUnsavedNameBroadcastsError() throws Exception {
        start.send("LOAD_CACHE", "never.dat");
        start.finish();
        assertEquals(1, AudioCacheStart.broadcasts(AudioCacheStart.BROADCAST + "ERROR").size());
        assertFalse(start.service.loading);
    }
}
