/*
 * Exercises the download service by calling its intent handler directly and recording every local
 * broadcast it sends. setUp registers one receiver for the five action names under the service's
 * broadcast prefix and builds the service. Each test runs a request, then reads the action
 * suffixes in the order they were sent, while TestServer serves the files until tearDown closes
 * it. The cases cover a successful transfer with progress, a folder as the target, keeping an
 * existing file, three kinds of error, and a cancel sent while a download runs on a second thread.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Only the text after the last dot of each action; actions() reduces received intents to the
     * same short names.
     */
    static final String[] ACTIONS = {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"};

    Application app = RuntimeEnvironment.getApplication();
    TestServer server;
    /**
     * Kept synchronized because the cancel test involves a second thread alongside the main
     * looper.
     */
    final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.soltazo.weapon.FileDownloader.broadcast." + action);
        }
        // Every category an intent carries must appear in the filter for it to match, so DEFAULT
        // is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /**
     * Every request carries timestamp 5 and refuses text/html, which is what turns the /page case
     * in failuresAreReportedAsErrors into an error.
     */
    Intent download(String url, File to) {
        return new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.FROM_URI_EXTRA, url)
                .putExtra(FileDownloader.TO_PATH_EXTRA, to.getPath())
                .putExtra(FileDownloader.TIMESTAMP_EXTRA, 5L)
                .putStringArrayListExtra(FileDownloader.UNACCEPTABLE_MIME_TYPES_EXTRA, new ArrayList<>(Collections.singletonList("text/html")));
    }

    List<String> actions() {
        // LocalBroadcastManager delivers on the main looper, so it must be idled before the list
        // is complete; a name such as "com.soltazo.weapon.FileDownloader.broadcast.PROGRESS" is
        // then cut to "PROGRESS".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadsTheUrlToThePathAndReportsEachStep() throws Exception {
        File to = new File(app.getCacheDir(), "track.mp3");
        controller.get().onHandleIntent(download(server.url("/track.mp3"), to));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(to.toPath()));
        // Index 1 is the single PROGRESS broadcast; for a file this small both the bytes done and
        // the total equal the whole file length.
        Intent progress = received.get(1);
        assertEquals(TestServer.AUDIO.length, progress.getLongExtra(FileDownloader.PROGRESS_BYTES_EXTRA, 0));
        assertEquals(TestServer.AUDIO.length, progress.getLongExtra(FileDownloader.TOTAL_BYTES_EXTRA, 0));
        assertEquals(to.getAbsolutePath(), received.get(2).getStringExtra(FileDownloader.TO_PATH_EXTRA));
    }

    @Test
    public void aFileIntoAFolderTakesItsNameFromTheUrl() {
        // The target is the cache folder itself, so the file name "track.mp3" has to come from the
        // last part of the URL.
        controller.get().onHandleIntent(download(server.url("/track.mp3"), app.getCacheDir()));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertTrue(new File(app.getCacheDir(), "track.mp3").exists());
    }

    @Test
    public void anExistingFileIsKeptUnlessOverwriting() throws Exception {
        File to = new File(app.getCacheDir(), "kept.mp3");
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        // With overwrite off and the target already present, the expected broadcasts are
        // DOWNLOADED alone, with no DOWNLOADING or PROGRESS, and the three bytes stay unchanged.
        controller.get().onHandleIntent(download(server.url("/track.mp3"), to).putExtra(FileDownloader.OVERWRITE_EXTRA, false));
        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals(3, to.length());
    }

    @Test
    public void failuresAreReportedAsErrors() {
        File to = new File(app.getCacheDir(), "x.mp3");
        controller.get().onHandleIntent(download(server.url("/missing.mp3"), to));
        controller.get().onHandleIntent(download(server.url("/page"), to));
        // This intent has no target path, so the expected result is an invalid-parameters ERROR
        // with no DOWNLOADING before it.
        controller.get().onHandleIntent(new Intent().putExtra(FileDownloader.FROM_URI_EXTRA, server.url("/track.mp3")));
        // Traced: the 404 gives DOWNLOADING then ERROR, the HTML page gives DOWNLOADING then
        // ERROR, and the missing path gives ERROR alone, so the messages sit at indexes 1, 3 and
        // 4.
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
        assertTrue(received.get(1).getStringExtra(FileDownloader.ERROR_MESSAGE_EXTRA).contains("404"));
        assertTrue(received.get(3).getStringExtra(FileDownloader.ERROR_MESSAGE_EXTRA).contains("text/html"));
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(4).getStringExtra(FileDownloader.ERROR_MESSAGE_EXTRA));
        assertFalse(to.exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnce() throws Exception {
        File to = new File(app.getCacheDir(), "slow.mp3");
        Intent slow = download(server.url("/slow.mp3"), to);
        Thread worker = new Thread(() -> controller.get().onHandleIntent(slow));
        worker.start();
        long until = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds until the ".part" file appears, so the cancel arrives while
        // the transfer is actually writing.
        while (!new File(to.getPath() + ".part").exists() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        Intent cancel = new Intent(FileDownloader.CANCEL_ACTION)
                .putExtra(FileDownloader.FROM_URI_EXTRA, server.url("/slow.mp3"))
                .putExtra(FileDownloader.TIMESTAMP_EXTRA, 6L);
        // Delivered through startCommand as the system would deliver it, carrying timestamp 6,
        // later than the request's 5.
        controller.withIntent(cancel).startCommand(0, 2);
        worker.join(20000);
        // The cancel also reaches the service's queue, where it starts no download.
        controller.get().onHandleIntent(cancel);
        List<String> actions = actions();
        assertEquals("DOWNLOADING", actions.get(0));
        assertEquals("CANCELLED", actions.get(actions.size() - 1));
        // Exactly one CANCELLED is expected even though the cancel reaches the service twice, and
        // neither the target nor its ".part" file may remain.
        assertEquals(1, Collections.frequency(actions, "CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        assertFalse(to.exists() || new File(to.getPath() + ".part").exists());
    }
}
