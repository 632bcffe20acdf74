/*
 * Parameterized over three screen classes, each with its four expected track titles; the
 * constructor loads each screen and its "_PlaylistManager" service by name. setUp fakes media
 * playback, captures the shadow of each new player, creates the soundboard and cache services,
 * binds the app to them and starts the screen. Robolectric records started services without
 * running them, so runStartedServices dispatches each recorded start to the right service and
 * idles the looper between starts. The tests then drive the screen through taps, options menus and
 * context items, and check the player, the rows, dialogs and downloads.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

// The other soundboards: the same jobs as SoundboardTest's screen, each through its own code, data and manager.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OtherSoundboardsTest {
    /**
     * The "{0}" name labels each run with its screen class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1603802555_6ab8e6edae", List.of("Chirp", "Hum", "big bell", "small bell")},
                {"Audioplayer_1603802556_2210a92d65", List.of("Beep", "Buzz", "high click", "low click")},
                {"Audioplayer_1603886609_a10e1accb2", List.of("Whistle", "Siren", "kick", "snare")}});
    }

    final Class<? extends AppCompatActivity> screenClass;
    final String name;
    final Class<? extends IntentService> managerClass;
    final List<String> tracks;
    Application app = RuntimeEnvironment.getApplication();
    SoundboardService player;
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; the
     * player-error test raises its error through it.
     */
    ShadowMediaPlayer sound;
    ServiceController<AudioCacheService> cacheController;
    AudioCacheService cache;
    ActivityController<? extends AppCompatActivity> controller;
    AppCompatActivity screen;
    /**
     * Suffix after the last dot of each action sent to the manager, in the order sent, such as
     * LOAD then EXPAND.
     */
    final List<String> managerActions = new ArrayList<>();

    public OtherSoundboardsTest(String name, List<String> tracks) throws ClassNotFoundException {
        this.name = name;
        screenClass = Class.forName("com.soltazo.weapon." + name).asSubclass(AppCompatActivity.class);
        managerClass = Class.forName("com.soltazo.weapon." + name + "_PlaylistManager").asSubclass(IntentService.class);
        this.tracks = tracks;
    }

    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and no preparation delay, so any track can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sound = shadow);
        player = Robolectric.buildService(SoundboardService.class).create().get();
        // Binding to SoundboardService returns this instance's binder, so the screen drives the
        // same player the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.onBind(null));
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // The cache is bound by intent, so a screen asking for AudioCacheService gets this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        start();
    }

    @After
    public void tearDown() {
        // The screen is taken down in lifecycle order before the cache service it binds to.
        controller.pause().stop().destroy();
        cacheController.destroy();
    }

    void start() {
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        runStartedServices();
    }

    // Plays the system's part: runs each service the app started, then delivers the broadcasts.
    void runStartedServices() {
        while (true) {
            // Idling first lets callbacks and broadcasts from the previous start run, and those
            // may start further services; the loop ends only when no start is left.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            try {
                if (name.equals(managerClass.getName())) {
                    managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                    // onHandleIntent is protected in IntentService, so it is reached by
                    // reflection; a new manager is built for every start, so no instance state
                    // carries over between calls.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(managerClass).create().get(), next);
                } else if (name.endsWith("SoundboardService")) {
                    // The started command goes to the shared player rather than a new one, so it
                    // lands on the instance the screen is bound to.
                    player.onStartCommand(next, 0, 1);
                } else if (name.endsWith("SetRingtoneService")) {
                    Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(next);
                } else if (name.endsWith("FileDownloader")) {
                    Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(next);
                } else if (name.endsWith("AudioCacheLoader")) {
                    Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next);
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure here fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    void idleUntil(BooleanSupplier done) {
        // Polls for up to 20 seconds while work finishes on other threads; it does not fail on
        // timeout, which leaves that to the assertion that follows.
        long until = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
        }
    }

    RecyclerView list() {
        return SoundboardTest.list(screen);
    }

    List<String> rows() {
        return SoundboardTest.rows(screen);
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    void contextItem(int group, int row) {
        // The tests pass the menu choice as the group and the row index as the item id, so (6,
        // tracks.size()) targets a row just appended after the four tracks.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, "item"));
        runStartedServices();
    }

    Menu optionsMenu() {
        // A real MenuBuilder keeps checked states, and preparing after creating it lets the screen
        // mark the current repeat mode.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void theTracksAreExpandedOnceThenLoadedFromTheSavedPlaylist() {
        assertEquals(tracks, rows());
        // The first start loads, finds no saved playlist and expands the tracks; after a restart
        // only LOAD is expected, because the playlist was saved.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions.subList(0, 2));
        controller.pause().stop().destroy();
        managerActions.clear();
        start();
        assertEquals(tracks, rows());
        assertTrue(managerActions.contains("LOAD"));
        assertTrue(!managerActions.contains("EXPAND"));
    }

    @Test
    public void playStartsTheFirstTrackAndTheRowsDriveThePlayer() {
        tap(R.id.play);
        assertEquals(tracks.get(0), player.getCurrentItem().title);
        list().getChildAt(1).performClick();
        runStartedServices();
        assertEquals(tracks.get(1), player.getCurrentItem().title);
        assertTrue(player.isPlaying());
        tap(R.id.pause);
        assertTrue(player.isPaused());
    }

    @Test
    public void aCancelledExpandReportsOnce() throws Exception {
        // The manager's broadcasts and actions carry the screen's own name in their prefix.
        String prefix = "com.soltazo.weapon." + name + ".PlaylistManager.";
        List<String> statuses = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.soltazo.weapon.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        // The expand is taken straight from the queue rather than through runStartedServices, so
        // the cancel can be delivered before it runs.
        Intent expand = shadowOf(app).getNextStartedService();
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The expand is handled after the cancel, and exactly one CANCELLED_EXPANDING status is
        // expected on the ERROR broadcast.
        handle.invoke(manager, expand);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("CANCELLED_EXPANDING"), statuses);
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        list().getChildAt(1).performClick();
        runStartedServices();
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        runStartedServices();
        assertEquals(tracks, rows());
        // After a refresh row 1 must still be marked and playing, and next then moves on to track
        // 2.
        assertTrue(list().getChildAt(1).isActivated());
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals(tracks.get(2), player.getCurrentItem().title);
    }

    @Test
    public void shareAndAPlayerErrorShowTheTrack() {
        list().getChildAt(1).performClick();
        runStartedServices();
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to " + tracks.get(1), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Error code 1 is MediaPlayer's unknown error; the screen is then expected to show the
        // unable-to-play text with the track title.
        sound.invokeErrorListener(1, 0);
        runStartedServices();
        assertEquals(app.getString(R.string.unable_to_play, tracks.get(1)),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void repeatAllIsTheCheckedRepeatMode() {
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_all));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void aRowIsSetAsAnAlarm() {
        // Setting an alarm needs mounted external storage and the write permission, so both are
        // granted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aSoundFilesTagsAndABrokenStreamAskedOnce() throws Exception {
        // Every file descriptor maps to the key "asset", so the artist registered under it applies
        // to the first track; with no album set, the album line stays hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        contextItem(6, 0);
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility() == View.VISIBLE);
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Tone Maker", artist.getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        try (TestServer broken = new TestServer()) {
            player.getPlaylist().items.add(Playlist.item(broken.url("/stream"), "Broken", "", "stream"));
            for (int ask = 0; ask < 2; ask++) {
                // Removing the managed dialog makes the next ask build it again, so each loop
                // waits for a fresh title.
                screen.removeDialog(2);
                contextItem(6, tracks.size());
                idleUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)) != null
                        && "Broken".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText()));
                assertEquals("Broken", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            }
            // Two asks about the broken stream lead to a single request to the server.
            assertEquals(1, broken.statusRequests.get());
        }
    }

    @Test
    public void aLookupRestoredBeforeThePlaylistIsBackEndsItsWait() throws Exception {
        // The lookup is started and its state saved without running services, so the recreated
        // screen restores it before any playlist exists.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, 0, 0, "item"));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screenClass).setup(state);
        screen = controller.get();
        // The system prepares the restored wait dialog again, here before the playlist has loaded.
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        prepare.setAccessible(true);
        prepare.invoke(screen, 3, new ProgressDialog(screen));
        runStartedServices();
        assertEquals(tracks, rows());
    }

    @Test
    public void aScreenStoppedBeforeItsServicesAnswerLetsThemGoAndBindsAgain() {
        controller.pause().stop().destroy();
        // Created, started and stopped before any service answers; no binding may remain, and the
        // restart must bind again so play still works.
        controller = Robolectric.buildActivity(screenClass).create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        screen = controller.get();
        runStartedServices();
        tap(R.id.play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aDownloadShowsOnItsRow() throws Exception {
        try (TestServer server = new TestServer()) {
            String url = server.url("/track.mp3");
            player.getPlaylist().items.add(Playlist.item(url, "Web tone", "", "url"));
            list().getAdapter().notifyDataSetChanged();
            // Choice 12 on the appended web row downloads it through the cache.
            contextItem(12, tracks.size());
            assertTrue(cache.isCached(url));
            // The expected status is the saved-state format filled with the cache_states entry at
            // the index of DOWNLOADED.
            String saved = app.getString(R.string.cache_state_saved,
                    app.getResources().getStringArray(R.array.cache_states)[CacheItem.CacheState.DOWNLOADED.ordinal()]);
            idleUntil(() -> saved.contentEquals(((TextView) list().getChildAt(tracks.size()).findViewById(R.id.row_status)).getText()));
            assertEquals(saved, ((TextView) list().getChildAt(tracks.size()).findViewById(R.id.row_status)).getText().toString());
            assertTrue(new File(cache.getFilePath(url)).exists());
        }
    }
}
