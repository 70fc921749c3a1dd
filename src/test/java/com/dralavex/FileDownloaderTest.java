/*
 * Robolectric tests of the FileDownloader service against a local HTTP server that is stopped
 * after each test. Requests go in as start intents carrying the source URL, the target path and
 * the MIME types to refuse. Results come back as five broadcasts, collected from before the
 * service is created. Tests assert on the order of those broadcasts, their extras and the file on
 * disk. Cancels are separate actions sent through the same controller, so they reach the same
 * service instance as the download.
 */
package com.dralavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.dralavex.FileDownloader.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fixed target in the app's files directory; the failure tests check that it is absent
     * afterwards.
     */
    private final File target = new File(app.getFilesDir(), "track.mp3");
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADING",
            BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    /**
     * One controller per test instance; every download and cancel goes through it.
     */
    private final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
    private HttpServer server;

    @After
    public void stopServer() {
        // Every test starts a server, and this stops it at once to free the port.
        server.stop(0);
    }

    private void download(String url, String toPath, String... unacceptable) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra("com.dralavex.extra.FROM_URI", url)
                .putExtra("com.dralavex.extra.TO_PATH", toPath)
                .putStringArrayListExtra("com.dralavex.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable)));
        downloader.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void downloadReportsProgressAndWritesTheFile() throws Exception {
        // For this 10000-byte body, the test expects exactly one PROGRESS between DOWNLOADING and
        // DOWNLOADED, with TOTAL_BYTES of 10000.
        byte[] body = new byte[10000];
        Arrays.fill(body, (byte) 7);
        server = TestSupport.serve(TestSupport.body("audio/mpeg", body));
        download(TestSupport.url(server), target.getPath(), "text/html");

        Intent done = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        assertEquals(10000L, broadcasts.received.get(1).getLongExtra("com.dralavex.extra.TOTAL_BYTES", 0));
        assertEquals(target.getAbsolutePath(), done.getStringExtra("com.dralavex.extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unacceptableMimeTypeEndsInError() throws Exception {
        // The Content-Type carries a charset parameter, yet the refusal must still match the
        // listed text/html.
        server = TestSupport.serve(TestSupport.body("text/html; charset=utf-8", "<html></html>".getBytes()));
        download(TestSupport.url(server), target.getPath(), "text/html");

        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra("com.dralavex.extra.ERROR_MESSAGE").contains("text/html"));
        // The refusal must leave no file behind.
        assertFalse(target.exists());
    }

    @Test
    public void requestWithoutTargetPathEndsInError() throws Exception {
        server = TestSupport.serve(TestSupport.body("audio/mpeg", new byte[1]));
        // With a null path and no refused types, the request ends in the app's invalid-parameters
        // error.
        download(TestSupport.url(server), null);

        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra("com.dralavex.extra.ERROR_MESSAGE"));
    }

    @Test
    public void downloadIntoADirectoryIsNamedAfterTheUrl() throws Exception {
        // The target is an existing directory, so the downloader names the file inside it; for the
        // test server's URL, the name must begin with file.
        File music = new File(app.getFilesDir(), "music");
        assertTrue(music.mkdirs());
        server = TestSupport.serve(TestSupport.body("audio/mpeg", new byte[] {1}));
        download(TestSupport.url(server), music.getPath());

        File file = new File(broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra("com.dralavex.extra.TO_PATH"));
        assertEquals(music, file.getParentFile());
        assertTrue(file.getName(), file.getName().startsWith("file"));
    }

    @Test
    public void cancelRequestsStartNoDownloadAndNeedNoExtras() throws Exception {
        server = TestSupport.serve(TestSupport.body("audio/mpeg", new byte[] {1}));
        // A cancel for a URL that is not downloading must cause no error and must not stop the
        // download that follows.
        downloader.withIntent(new Intent("com.dralavex.FileDownloader.action.CANCEL")
                .putExtra("com.dralavex.extra.FROM_URI", "http://host/other.mp3")).startCommand(0, 1);
        download(TestSupport.url(server), target.getPath());
        broadcasts.await(BROADCAST + "DOWNLOADED");
        assertFalse(broadcasts.actions().toString(), broadcasts.actions().contains("ERROR"));

        // A cancel with no URL at all still answers CANCELLED.
        downloader.withIntent(new Intent("com.dralavex.FileDownloader.action.CANCEL")).startCommand(0, 3);
        broadcasts.await(BROADCAST + "CANCELLED");
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // The handler declares 20000 bytes but sends only the first half. It then holds the
        // connection until the test releases the latch or 10 seconds pass.
        server = TestSupport.serve(exchange -> {
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(new byte[10000]);
            exchange.close();
        });
        String url = TestSupport.url(server);
        download(url, target.getPath());
        // Waiting for DOWNLOADING ensures the cancel arrives mid-transfer.
        broadcasts.await(BROADCAST + "DOWNLOADING");

        downloader.withIntent(new Intent("com.dralavex.FileDownloader.action.CANCEL")
                .putExtra("com.dralavex.extra.FROM_URI", url)).startCommand(0, 2);
        // The cancel is acknowledged with the URL it named.
        assertEquals(url, broadcasts.await(BROADCAST + "CANCELLED").getStringExtra("com.dralavex.extra.FROM_URI"));
        // Releasing the server lets the stalled download return. The test then expects a second
        // CANCELLED and no DOWNLOADED.
        cancelled.countDown();

        broadcasts.await(BROADCAST + "CANCELLED", 2);
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        // The partly written file must be removed.
        assertFalse(target.exists());
    }
}
