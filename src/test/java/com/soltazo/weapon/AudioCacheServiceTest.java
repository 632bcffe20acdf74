/*
 * Robolectric tests of AudioCacheService: each test creates the service, takes the instance from
 * its binder and drives it by direct calls or start commands. runStartedServices then runs the
 * worker services it starts, on the test thread. Outcomes are read from cache item states, files
 * on disk, the local broadcasts that receiver collects and the broadcasts of the autoplay
 * PendingIntent. The cache-map registry is static, so tearDown clears the two index names the
 * tests use, and the restarts in the index tests clear them to force a reload from disk.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Suffixes of the broadcasts to watch; setUp puts com.soltazo.weapon.AudioCache.broadcast. in
     * front of each.
     */
    static final String[] ACTIONS = {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"};

    Application app = RuntimeEnvironment.getApplication();
    TestServer server;
    final List<String> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after the last dot, so ...broadcast.DOWNLOADED is recorded as
            // DOWNLOADED.
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast." + action);
        }
        // Without this category in the filter, a broadcast that carries the default category would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created so none of its broadcasts are missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCache();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the receiver goes, and the static registry entries are
        // cleared so the next test starts with no index loaded.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.registerCacheMap("a.dat", null);
        AudioCacheService.registerCacheMap("b.dat", null);
        server.close();
    }

    void startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // create runs without a start; the ServiceBinder holds the service weakly, but the
        // controller still holds it, so get returns the live instance.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).service.get();
    }

    void command(String action, Intent extras) {
        // The action is prefixed, so DELETE becomes com.soltazo.weapon.AudioCache.action.DELETE;
        // it is sent with flags 0 and start id 1, and then the services it starts are run.
        controller.withIntent(extras.setAction("com.soltazo.weapon.AudioCache.action." + action)).startCommand(0, 1);
        runStartedServices();
    }

    // Plays the system's part: runs each service the app started, on this thread, then delivers the broadcasts.
    void runStartedServices() {
        Intent next;
        while (true) {
            // Idling first runs posted main-thread work, which may start more services; the loop
            // ends only when no start is left.
            ShadowLooper.idleMainLooper();
            // getNextStartedService takes the start off the queue, so a start of a class not named
            // below is dropped and not run.
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.endsWith("FileDownloader")) {
                // A fresh service is built for each start and onHandleIntent is called directly,
                // so its work is done before the next check.
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("AudioCacheUpdater")) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(next);
            }
        }
    }

    Intent downloadOf(String url) {
        return new Intent().putExtra("com.soltazo.weapon.extra.FROM_URI", url);
    }

    PendingIntent play() {
        // Every call gives the same test.PLAY broadcast; a test counts each send of it as a play.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean played() {
        return plays() > 0;
    }

    int plays() {
        int plays = 0;
        // The shadow records every broadcast sent, including those fired through the
        // PendingIntent, so repeats are counted.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                plays++;
            }
        }
        return plays;
    }

    void idleUntil(java.util.function.BooleanSupplier done) {
        // Waits up to 20 seconds of real time for work on other threads; on timeout it just
        // returns and the asserts that follow fail.
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
        String url = server.url("/track.mp3");
        // Only the start command runs here, not the downloader, so the item is still QUEUED and
        // the service is in the foreground.
        controller.withIntent(downloadOf(url).setAction("com.soltazo.weapon.AudioCache.action.DOWNLOAD")
                .putExtra("com.soltazo.weapon.extra.AUTOPLAY", true)
                .putExtra("com.soltazo.weapon.extra.AUTOPLAY_INTENT", play())).startCommand(0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        // A download of a url that is already queued still returns true.
        assertTrue(cache.download(url));

        runStartedServices();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        File file = new File(cache.getFilePath(url));
        // The file goes into the audio folder under the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(received.contains("DOWNLOADED"));
        assertTrue(played());
        // Once the queue has emptied, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainButStillPlays() {
        String url = server.url("/track.mp3");
        cache.download(url);
        runStartedServices();
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.startDownload(url, false, true, play()));
        // A cached url starts no downloader, yet the ALREADY_IN_CACHE broadcast and the autoplay
        // arrive once the main looper idles.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        assertTrue(played());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadFailuresAndCancelsAreReported() {
        String missing = server.url("/missing.mp3");
        cache.download(missing);
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertFalse(cache.isCached(missing));
        assertTrue(received.contains("ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        String url = server.url("/track.mp3");
        cache.download(url);
        // Takes the download start off the queue so that the next one read is the cancel, which
        // goes to FileDownloader with the url.
        Intent queued = shadowOf(app).getNextStartedService();
        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.CANCEL_ACTION, cancel.getAction());
        assertEquals(url, cancel.getStringExtra(FileDownloader.FROM_URI_EXTRA));
        assertNotNull(queued);
    }

    @Test
    public void aDownloadCancelledWhileQueuedIsDropped() {
        String slow = server.url("/slow.mp3");
        String url = server.url("/track.mp3");
        cache.download(slow);
        cache.download(url);
        cache.cancelDownload(url);
        // One downloader takes the starts as the system hands them on; its queue runs on its own thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // All three starts go through startCommand, so the downloader's own queue handles the
        // cancel of a url that has not begun.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            downloader.withIntent(next).startCommand(0, 1);
        }
        // The slow download is cancelled after its start has been handed on, and this cancel goes
        // in with start id 2.
        cache.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idleUntil(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED
                && cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        // No file is left for the cancelled url, and it is never reported as downloaded.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(received.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        downloader.destroy();
    }

    @Test
    public void aDownloadForAnotherIndexThatTheActiveOneTracksPlaysOnce() {
        String url = server.url("/track.mp3");
        cache.selectFile("b.dat");
        runStartedServices();
        // The download starts while b.dat is selected; a.dat is selected before it runs, and the
        // item is set back to QUEUED by hand.
        cache.startDownload(url, false, true, play());
        Intent queued = shadowOf(app).getNextStartedService();
        cache.selectFile("a.dat");
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        // The queued start is run directly; the autoplay must fire exactly once even though the
        // index changed between the start and the finish.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(queued);
        runStartedServices();
        assertTrue(cache.isCached(url));
        assertEquals(1, plays());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = server.url("/track.mp3");
        cache.download(url);
        runStartedServices();
        File file = new File(cache.getFilePath(url));

        // The delete finishes off the test thread, so the main looper is idled until DELETED
        // arrives or 10 seconds pass.
        command("DELETE", downloadOf(url));
        long until = System.currentTimeMillis() + 10000;
        while (!received.contains("DELETED") && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // A deleted track's item is READY again, and a second delete of it returns false.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertTrue(received.contains("DELETED"));
        assertFalse(cache.deleteCache(url));

        // Selecting a first index keeps what the service already tracks; a delete marks the index it began on.
        cache.selectFile("b.dat");
        runStartedServices();
        assertTrue(cache.isTracked(url));
        cache.download(url);
        runStartedServices();
        received.clear();
        cache.deleteCache(url);
        cache.selectFile("a.dat");
        idleUntil(() -> received.contains("DELETED"));
        // a.dat was selected before the delete finished, yet the track is gone from b.dat's map.
        assertFalse(AudioCacheService.getCacheMap("b.dat").isCached(url));
    }

    @Test
    public void deletingATrackLoadedFromTheIndexReachesTheSavedIndex() throws Exception {
        String url = server.url("/track.mp3");
        cache.selectFile("a.dat");
        runStartedServices();
        cache.download(url);
        runStartedServices();
        command("SAVE_CACHE", new Intent());
        controller.destroy();
        // Clearing the registry entry makes the new service read a.dat from disk rather than reuse
        // the map in memory.
        AudioCacheService.registerCacheMap("a.dat", null);

        startCache();
        cache.selectFile("a.dat");
        runStartedServices();
        // A track loaded from the index comes back as READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        command("SAVE_CACHE", new Intent());
        received.clear();
        Thread.sleep(5);
        cache.deleteCache(url);
        idleUntil(() -> received.contains("DELETED"));
        // With ONLY_IF_CHANGED the save still happens, so the delete counted as a change to the
        // index.
        command("SAVE_CACHE", new Intent().putExtra("com.soltazo.weapon.extra.ONLY_IF_CHANGED", true));
        assertTrue(received.contains("SAVED"));

        controller.destroy();
        AudioCacheService.registerCacheMap("a.dat", null);
        startCache();
        cache.selectFile("a.dat");
        runStartedServices();
        // After reloading the saved index, the track is still tracked but no longer cached.
        assertTrue(cache.isTracked(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theIndexIsSavedAndSurvivesARestart() {
        String url = server.url("/track.mp3");
        cache.selectFile("a.dat");
        runStartedServices();
        cache.download(url);
        runStartedServices();
        String path = cache.getFilePath(url);

        command("SAVE_CACHE", new Intent());
        assertTrue(received.contains("SAVED"));
        // The index file lands in the app's files directory under its own name.
        assertTrue(app.getFileStreamPath("a.dat").exists());

        controller.destroy();
        AudioCacheService.registerCacheMap("a.dat", null);
        startCache();
        // Until the index is selected and loaded, the new service knows nothing of the url.
        assertFalse(cache.isTracked(url));
        cache.selectFile("a.dat");
        runStartedServices();
        assertTrue(received.contains("LOADED"));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getFilePath(url));
    }

    @Test
    public void loadAndMergeTakesAnotherIndexInAndDeletesIt() {
        String url = server.url("/track.mp3");
        cache.selectFile("b.dat");
        runStartedServices();
        cache.download(url);
        runStartedServices();
        command("SAVE_CACHE", new Intent());
        controller.destroy();
        AudioCacheService.registerCacheMap("b.dat", null);

        startCache();
        cache.selectFile("a.dat");
        runStartedServices();
        // Merging b.dat into the selected a.dat makes the url cached there.
        cache.loadAndMerge("b.dat");
        runStartedServices();
        assertTrue(cache.isCached(url));
        long until = System.currentTimeMillis() + 10000;
        // The loop allows up to 10 seconds for the merged index file to be deleted.
        while (app.getFileStreamPath("b.dat").exists() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("b.dat").exists());
    }
}
