/*
 * Drives the soundboard screen end to end under Robolectric, with the real player, cache and
 * playlist manager services. setUp creates the player and cache services and registers their
 * binders as the answers to bindService, then starts the screen. From then on runStartedServices
 * plays the system's part: it drains the started-service intents and hands each to the matching
 * service until no more are started. Tests act through clicks, options menu items and context
 * items, then read the list rows, player state, toasts, dialogs and local broadcasts. Local
 * TestServer instances and a silent socket serve the stream and download tracks.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The soundboard as the home screen starts it, with its player and playlist manager run as the system would.
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    /**
     * The titles in list order, so a row number is an index into this list; for example, row 3 is
     * "falling sweep".
     */
    static final List<String> TRACKS = List.of("Low tone", "Mid tone", "High tone", "falling sweep", "rising sweep");

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The instance the screen binds to, which lets tests check playback state on it directly.
     */
    SoundboardService player;
    ServiceController<AudioCacheService> cacheController;
    AudioCacheService cache;
    AudioService downloadPlayer;
    /**
     * The create listener points this at the newest media player's shadow, so it changes each time
     * the player makes a new MediaPlayer.
     */
    ShadowMediaPlayer sound;
    /**
     * Holds the last segment of each action sent to the playlist manager, in start order, for
     * example "LOAD" then "EXPAND".
     */
    final List<String> managerActions = new ArrayList<>();
    ActivityController<Audioplayer_1603802557_b71183d7c4> controller;
    Audioplayer_1603802557_b71183d7c4 screen;

    @Before
    public void setUp() {
        // The playlist is static, so clearing it makes each test's screen load or expand it again.
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(null);
        // Every data source reports a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sound = shadow);
        player = Robolectric.buildService(SoundboardService.class).create().get();
        // The screen's bindService then receives this instance's binder instead of creating
        // another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.onBind(null));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Registered for this exact intent, so only binds made with a matching intent get the
        // cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start();
    }

    // A screen or service left running would go on taking the next tests' broadcasts.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        cacheController.destroy();
        // Only set if a test started an AudioService.
        if (downloadPlayer != null) {
            downloadPlayer.onDestroy();
        }
    }

    void start() {
        // setup runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(Audioplayer_1603802557_b71183d7c4.class).setup();
        screen = controller.get();
        // The screen's startup requests, including the playlist LOAD and EXPAND that the first
        // test checks, run here.
        runStartedServices();
    }

    // Plays the system's part: runs each service the app started, then delivers the broadcasts.
    void runStartedServices() {
        // Idles before each poll, so broadcasts and work posted by the last service can start more
        // services. The loop ends when an idle leaves nothing started.
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                // For example, an action ending in ".EXPAND" is recorded as "EXPAND".
                managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                // A new instance per intent, handled synchronously.
                Robolectric.buildService(Audioplayer_1603802557_b71183d7c4_PlaylistManager.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("SoundboardService")) {
                // The same instance that answers the binds, so started and bound calls reach one
                // service.
                player.onStartCommand(next, 0, 1);
            } else if (name.endsWith("SetRingtoneService")) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
            } else if (name.endsWith(".AudioService")) {
                // Created on first use and then kept, so later starts reach the same player.
                if (downloadPlayer == null) {
                    downloadPlayer = Robolectric.buildService(AudioService.class).create().get();
                }
                downloadPlayer.onStartCommand(next, 0, 1);
            } else if (name.endsWith("AudioCacheService") && next.getAction() != null) {
                // (Robolectric lists a bind among the starts; the bind has no action.)
                cache.onStartCommand(next, 0, 1);
            } else if (name.endsWith("FileDownloader")) {
                Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("AudioCacheSaver")) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("AudioCacheLoader")) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
            }
        }
    }

    // A soundboard's list, laid out, and its rows' titles; OtherSoundboardsTest reads its screens the same way.
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measures with an unspecified spec, then lays out 4000 pixels tall so every row becomes a
        // child and child i is row i.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            titles.add(((TextView) list(screen).getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    RecyclerView list() {
        return list(screen);
    }

    List<String> rows() {
        return rows(screen);
    }

    void tap(int id) {
        // Runs whatever the click started, so the asserts see its effects.
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    void playRow(int row) {
        list().getChildAt(row).performClick();
        runStartedServices();
    }

    Menu optionsMenu() {
        // Both create and prepare are called, so checked and visible states are the ones the
        // screen sets.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        runStartedServices();
    }

    @Test
    public void theTracksAreExpandedOnceThenLoadedFromTheSavedPlaylist() {
        assertEquals(TRACKS, rows());
        // Nothing is saved at first start, so the manager gets a LOAD and then an EXPAND.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions.subList(0, 2));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1603802557_b71183d7c4_PlaylistManager.getStoredStatus(app));

        controller.pause().stop().destroy();
        managerActions.clear();
        // The second start finds the saved file, so it loads and does not expand.
        start();
        assertEquals(TRACKS, rows());
        assertFalse(managerActions.contains("EXPAND"));
        assertTrue(managerActions.contains("LOAD"));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsDriveThePlayer() {
        playRow(1);
        assertTrue(player.isPlaying());
        assertEquals("Mid tone", player.getCurrentItem().title);
        // The playing row is marked as activated.
        assertTrue(list().getChildAt(1).isActivated());

        tap(R.id.pause);
        assertTrue(player.isPaused());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals("High tone", player.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals("Mid tone", player.getCurrentItem().title);
        tap(R.id.stop);
        assertTrue(player.isStopped());

        playRow(0);
        select(optionsMenu(), R.id.stop);
        assertTrue(player.isStopped());

        playRow(0);
        // Pausing the screen stops playback.
        controller.pause();
        runStartedServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void playWhilePausedResumesOnlyTheSameTrack() {
        playRow(0);
        // Keeps the first player's shadow. Resuming reuses it, but playing another row makes a new
        // player and releases this one, which then reports END.
        ShadowMediaPlayer first = sound;
        tap(R.id.pause);
        tap(R.id.play);
        assertSame(first, sound);
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());

        tap(R.id.pause);
        playRow(1);
        assertNotSame(first, sound);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
        assertEquals("Mid tone", player.getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhenNothingPlays() {
        // With no playlist in the player, two nexts leave row 1 selected and one prev goes back to
        // row 0, and nothing plays.
        player.setPlaylist(null);
        tap(R.id.next);
        tap(R.id.next);
        assertTrue(list().getChildAt(1).isActivated());
        tap(R.id.prev);
        assertTrue(list().getChildAt(0).isActivated());
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatCyclesIsStoredAndDecidesWhatPlaysNext() {
        playRow(4);
        // Each tap moves the repeat mode on one step, from one track to all tracks to off, and a
        // toast names the new mode.
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Ends the track by hand. In one-track mode the same track, row 4, plays again.
        sound.invokeCompletionListener();
        runStartedServices();
        assertEquals("rising sweep", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // In all-tracks mode the end of the last row wraps around to row 0.
        sound.invokeCompletionListener();
        runStartedServices();
        assertEquals("Low tone", player.getCurrentItem().title);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // With repeat off, the end of a track stops the player.
        sound.invokeCompletionListener();
        runStartedServices();
        assertTrue(player.isStopped());

        select(optionsMenu(), R.id.repeat_mode_single);
        // The mode is stored by its enum name under REPEAT_MODE, and a new screen reads it back
        // into both the menu and the player.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltazo.weapon.SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        controller.pause().stop().destroy();
        start();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenRow() {
        playRow(2);
        select(optionsMenu(), R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to High tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        // For context items, the group selects the command and the item id the row; here group 4
        // shares row 1 even though row 2 is playing.
        screen.onContextItemSelected(new RoboMenu(screen).add(4, 1, 0, "Share"));
        assertEquals("Listening to Mid tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        managerActions.clear();
        screen.onOptionsItemSelected(refresh);
        // A spinner action view is shown while the expand runs and is removed once it is done.
        assertNotNull(refresh.getActionView());
        runStartedServices();
        assertEquals("EXPAND", managerActions.get(0));
        assertNull(refresh.getActionView());
        assertEquals(TRACKS, rows());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        playRow(1);
        // After a refresh during playback, row 1 is still activated and playing, and next moves on
        // to row 2.
        select(optionsMenu(), R.id.refresh);
        assertTrue(list().getChildAt(1).isActivated());
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals("High tone", player.getCurrentItem().title);
    }

    @Test
    public void playOnAFreshScreenStartsTheFirstTrack() {
        // On a fresh screen, play starts row 0.
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Low tone", player.getCurrentItem().title);
    }

    /**
     * The group picks the command and the item id the row; for example, (14, 3) plays row 3.
     */
    void contextItem(int group, int row) {
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, "item"));
        runStartedServices();
    }

    @Test
    public void aRowIsSetAsEachKindOfSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.soltazo.weapon.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // Without leave to change settings the system page is asked for first, and the request carries on from it.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 1 asks to set row 0 as the ringtone. Settings access is denied, so the rationale
        // dialog comes first.
        contextItem(1, 0);
        Intent settings = settingsPage();
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result comes back, so the pending request goes on and sets
        // the ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runStartedServices();
        // Each pair is a context group and the RingtoneManager type it sets. Group n uses row n-1,
        // so group 3 sets row 2, "High tone", as the alarm.
        int[][] kinds = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION}, {3, RingtoneManager.TYPE_ALARM}};
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        for (int[] kind : kinds) {
            contextItem(kind[0], kind[0] - 1);
            ShadowLooper.idleMainLooper();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, kind[1]));
        }
        // Four broadcasts: one from the request that resumed after the settings page and three
        // from the loop.
        assertEquals(4, results.size());
        try (InputStream alarm = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            // The alarm is row 2, so the stored sound must match the high tone asset byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audioplayer_1603802557_b71183d7c4/high_tone.wav").toPath()),
                    alarm.readAllBytes());
        }
    }

    /**
     * Sets the write-settings app op for this app's uid and package. MODE_ERRORED denies it and
     * MODE_ALLOWED grants it.
     */
    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    // The rationale dialog's OK leads to the system page for this app's settings access.
    Intent settingsPage() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        // The page is opened for this package only.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", page.intent.getAction());
        assertEquals("package:com.soltazo.weapon", page.intent.getDataString());
        assertEquals(50, page.requestCode);
        return page.intent;
    }

    @Test
    public void refusedPermissionsSetNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(2, 0);
        // The settings page is cancelled, so storage permission is never requested.
        shadowOf(screen).receiveResult(settingsPage(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        contextItem(2, 0);
        // Once settings access is allowed, the storage permission is requested next.
        assertTrue(shadowOf(screen).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Request code 2 with a denied result, so no notification sound is set.
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        runStartedServices();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aFailingCheckShowsItsToast() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the toast names the kind of sound that could not be set, and
        // nothing is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(3, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    // Asks for row's info through the context menu, then waits for the info dialog.
    View trackInfo(int row) {
        // A dialog still open from an earlier lookup is closed first with its OK button.
        if (screen.showingTrackInfo) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Robolectric prepares a managed dialog only when it creates it.
            screen.removeDialog(2);
        }
        // Group 6 asks for info on the row.
        contextItem(6, row);
        // The info is gathered by a task, so the main looper is idled until the dialog shows or 20
        // seconds pass.
        long until = System.currentTimeMillis() + 20000;
        while (!screen.showingTrackInfo && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    String shown(View info, int id) {
        View view = info.findViewById(id);
        // Hidden fields return null, so tests can assert that an empty field is hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void aStreamsInfoComesFromItsServersStatusPage() throws Exception {
        try (TestServer station = new TestServer(); TestServer broken = new TestServer()) {
            // The asserts below read 12 and 9 into the listeners line, 128 as the bitrate and the
            // last field as the song title.
            station.statusPage = "<html><body>12,1,40,100,9,128,Some Song</body></html>";
            // Added after the five tracks, so these rows are 5 and 6.
            player.getPlaylist().items.add(Playlist.item(station.url("/stream"), "Radio", "Live", "stream"));
            player.getPlaylist().items.add(Playlist.item(broken.url("/stream"), "Broken", "", "stream"));
            View info = trackInfo(5);
            assertEquals(1, station.statusRequests.get());
            // The row title and the song title are joined by two line separators.
            assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Some Song", shown(info, R.id.title_text));
            assertTrue(shown(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(shown(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
            assertEquals("Live", shown(info, R.id.description_text));
            assertNull(shown(info, R.id.artist_text));
            assertNull(shown(info, R.id.album_text));

            // A stream whose status page fails shows what the row holds, and is not asked again.
            info = trackInfo(6);
            assertEquals("Broken", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertNull(shown(info, R.id.description_text));
            info = trackInfo(6);
            assertEquals("Broken", shown(info, R.id.title_text));
            // Asking about the broken stream again made no second status request.
            assertEquals(1, broken.statusRequests.get());
        }
    }

    @Test
    public void aSoundFilesTagsAreShownAndTheEmptyOnesHidden() {
        // Every file-descriptor source maps to the key "asset", so the tags added below apply to
        // whichever asset track is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        View info = trackInfo(1);
        assertEquals("Mid tone", shown(info, R.id.title_text));
        assertEquals("Tone Maker", shown(info, R.id.artist_text));
        assertEquals("2020", shown(info, R.id.year_text));
        assertNull(shown(info, R.id.album_text));
        // When the album is empty, its heading is hidden along with it.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("A steady 440 Hz tone", shown(info, R.id.description_text));
    }

    @Test
    public void cancellingTheWaitCancelsTheInfoTask() throws Exception {
        // A station that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 binds any free port, and a backlog of 1 lets the connection be accepted while
            // nothing ever replies.
            player.getPlaylist().items.add(Playlist.item("http://127.0.0.1:" + silent.getLocalPort() + "/stream", "Radio", "", "stream"));
            // Called without idling, so the task is still waiting when it is read.
            screen.onContextItemSelected(new RoboMenu(screen).add(6, 5, 0, "Info"));
            TrackInfoTask task = screen.trackInfoTask;
            assertTrue(task instanceof StreamInfoTask);
            // Cancelling the wait dialog cancels the task and clears the screen's reference to it.
            ShadowDialog.getLatestDialog().cancel();
            ShadowLooper.idleMainLooper();
            assertTrue(task.isCancelled());
            assertNull(screen.trackInfoTask);
            assertFalse(screen.showingTrackInfo);
        }
    }

    @Test
    public void aScreenStoppedBeforeItsServicesAnswerLetsThemGoAndBindsAgain() {
        controller.pause().stop().destroy();
        // The screen is created, started and stopped without resuming, so its binds are let go
        // before any answer arrives.
        controller = Robolectric.buildActivity(Audioplayer_1603802557_b71183d7c4.class).create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Restarting and resuming binds again, and play then works.
        controller.restart().resume();
        screen = controller.get();
        runStartedServices();
        tap(R.id.play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aLookupRestoredBeforeThePlaylistIsBackEndsItsWait() {
        // Starts a lookup on row 0, then saves state while its wait dialog is open.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "Info"));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audioplayer_1603802557_b71183d7c4.class).setup(state);
        screen = controller.get();
        // The system prepares the restored wait dialog again, here before the playlist has loaded.
        screen.onPrepareDialog(3, new ProgressDialog(screen));
        // The playlist loads after the restored dialog was prepared, and all five rows still
        // appear.
        runStartedServices();
        assertEquals(TRACKS, rows());
    }

    // A track on the web, added to the screen's playlist (the one the player holds).
    String addWebTrack(TestServer server) {
        String url = server.url("/track.mp3");
        // Given the type "url", unlike the asset rows.
        player.getPlaylist().items.add(Playlist.item(url, "Web tone", "", "url"));
        // Refreshes the adapter so the new row appears as row 5.
        list().getAdapter().notifyDataSetChanged();
        return url;
    }

    // What a row says of its cache entry, once the sync has brought it in line; null when it says nothing.
    String rowStatus(int row, String expected) {
        // The status comes through the cache sync, so this polls for up to 20 seconds.
        long until = System.currentTimeMillis() + 20000;
        String shown;
        do {
            ShadowLooper.idleMainLooper();
            TextView status = list().getChildAt(row).findViewById(R.id.row_status);
            shown = status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
        } while (!java.util.Objects.equals(shown, expected) && System.currentTimeMillis() < until);
        return shown;
    }

    String state(int index) {
        // The cache_states array is indexed by the enum ordinal.
        return app.getResources().getStringArray(R.array.cache_states)[index];
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistAndPlaysTheCachedFile() throws Exception {
        try (TestServer server = new TestServer()) {
            String url = addWebTrack(server);
            // Saves the playlist, including the web row, under the player's playlist file name
            // before the download starts.
            new Playlist.PlaylistFile(player.getPlaylist()).save(app, "Audioplayer_1603802557_b71183d7c4_playlist.json");
            // Group 11 on row 5 downloads the track and then plays it, running the downloader,
            // cache and AudioService.
            contextItem(11, 5);
            assertTrue(cache.isCached(url));
            assertTrue(downloadPlayer.isPlaying());
            assertEquals("Web tone", downloadPlayer.getCurrentItem().title);
            // The player was given the cached file's path, not the web URL.
            assertEquals(DataSource.toDataSource(cache.getFilePath(url)), sound.getDataSource());
            // The row shows the saved-state text around the DOWNLOADED state name.
            String saved = app.getString(R.string.cache_state_saved, state(CacheItem.CacheState.DOWNLOADED.ordinal()));
            assertEquals(saved, rowStatus(5, saved));
        }
    }

    @Test
    public void aDownloadIsQueuedCancelledFetchedAndDeleted() throws Exception {
        try (TestServer server = new TestServer()) {
            String url = addWebTrack(server);
            // Called without running services, so the download stays queued and its intent can be
            // taken next.
            screen.onContextItemSelected(new RoboMenu(screen).add(12, 5, 0, "Download"));
            assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
            assertEquals(state(CacheItem.CacheState.QUEUED.ordinal()), rowStatus(5, state(CacheItem.CacheState.QUEUED.ordinal())));
            // The cancel reaches the downloader as a start carrying CANCEL_ACTION and the track's
            // URL.
            screen.onContextItemSelected(new RoboMenu(screen).add(13, 5, 0, "Cancel"));
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.CANCEL_ACTION, cancel.getAction());
            assertEquals(url, cancel.getStringExtra(FileDownloader.FROM_URI_EXTRA));

            // The queued download is then run by hand, and its file ends up at the cache path.
            Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
            runStartedServices();
            File file = new File(cache.getFilePath(url));
            assertTrue(file.exists());

            // Group 19 deletes the download: the row goes back to READY and the file and the cache
            // mark are gone.
            contextItem(19, 5);
            assertEquals(state(CacheItem.CacheState.READY.ordinal()), rowStatus(5, state(CacheItem.CacheState.READY.ordinal())));
            assertFalse(file.exists());
            assertFalse(cache.isCached(url));
        }
    }

    @Test
    public void theSyncUnmarksACachedTrackWhoseFileIsGone() throws Exception {
        try (TestServer server = new TestServer()) {
            String url = addWebTrack(server);
            // Group 12 with services run downloads the track, whose file is then deleted behind
            // the cache's back.
            contextItem(12, 5);
            assertTrue(new File(cache.getFilePath(url)).delete());
            // Stopping and starting the screen triggers the sync.
            controller.pause().stop();
            controller.start();
            runStartedServices();
            // The entry is unmarked, and then, as a download with no file, dropped to no download.
            assertEquals(state(CacheItem.CacheState.NONE.ordinal()), rowStatus(5, state(CacheItem.CacheState.NONE.ordinal())));
            assertFalse(cache.isCached(url));
        }
    }

    @Test
    public void theRowHandlersDriveThePlayer() {
        // Group 14 plays a row, 15 resumes, 17 stops, and 18 stops and resets the entry's
        // progress. Group 16 on row 2 leaves the player playing, while 16 on the playing row 3
        // pauses it.
        contextItem(14, 3);
        assertEquals("falling sweep", player.getCurrentItem().title);
        assertEquals(state(CacheItem.CacheState.PLAYING.ordinal()), rowStatus(3, state(CacheItem.CacheState.PLAYING.ordinal())));
        contextItem(16, 2);
        assertTrue(player.isPlaying());
        contextItem(16, 3);
        assertTrue(player.isPaused());
        contextItem(15, 3);
        assertTrue(player.isPlaying());
        contextItem(17, 3);
        assertTrue(player.isStopped());
        playRow(1);
        contextItem(18, 1);
        assertTrue(player.isStopped());
        // The cache entry for the playing asset row shows progress back at 0.
        assertEquals(0, cache.getItem("mid_tone.wav").progress);
    }

    @Test
    public void aPlayerErrorIsShownAsTheStatus() {
        playRow(3);
        // A player error (what 1, extra 0) stops playback and shows "unable to play" with the
        // track's title in the title view.
        sound.invokeErrorListener(1, 0);
        runStartedServices();
        View status = screen.findViewById(R.id.track_title);
        assertEquals(app.getString(R.string.unable_to_play, "falling sweep"), ((TextView) status).getText().toString());
        assertTrue(player.isStopped());
    }
}
