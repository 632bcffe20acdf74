package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

// The soundboard as the home screen starts it, with its player and playlist manager run as the system would.
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    static final List<String> TRACKS = List.of("Low tone", "Mid tone", "High tone", "falling sweep", "rising sweep");

    Application app = RuntimeEnvironment.getApplication();
    SoundboardService player;
    ShadowMediaPlayer sound;
    final List<String> managerActions = new ArrayList<>();
    ActivityController<Audioplayer_1603802557_b71183d7c4> controller;
    Audioplayer_1603802557_b71183d7c4 screen;

    @Before
    public void setUp() {
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sound = shadow);
        player = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.onBind(null));
        start();
    }

    // A screen left running would go on taking the next test's broadcasts.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    void start() {
        controller = Robolectric.buildActivity(Audioplayer_1603802557_b71183d7c4.class).setup();
        screen = controller.get();
        runStartedServices();
    }

    // Plays the system's part: runs each service the app started, then delivers the broadcasts.
    void runStartedServices() {
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                managerActions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
                Robolectric.buildService(Audioplayer_1603802557_b71183d7c4_PlaylistManager.class).create().get().onHandleIntent(next);
            } else if (name.endsWith("SoundboardService")) {
                player.onStartCommand(next, 0, 1);
            }
        }
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    void playRow(int row) {
        list().getChildAt(row).performClick();
        runStartedServices();
    }

    Menu optionsMenu() {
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
        assertEquals(List.of("LOAD", "EXPAND"), managerActions.subList(0, 2));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1603802557_b71183d7c4_PlaylistManager.getStoredStatus(app));

        controller.pause().stop().destroy();
        managerActions.clear();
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
        controller.pause();
        runStartedServices();
        assertTrue(player.isStopped());
    }

    @Test
    public void nextAndPreviousMoveTheSelectionWhenNothingPlays() {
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
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        sound.invokeCompletionListener();
        runStartedServices();
        assertEquals("rising sweep", player.getCurrentItem().title);
        assertTrue(player.isPlaying());

        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        sound.invokeCompletionListener();
        runStartedServices();
        assertEquals("Low tone", player.getCurrentItem().title);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        sound.invokeCompletionListener();
        runStartedServices();
        assertTrue(player.isStopped());

        select(optionsMenu(), R.id.repeat_mode_single);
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

        screen.onContextItemSelected(new RoboMenu(screen).add(4, 1, 0, "Share"));
        assertEquals("Listening to Mid tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        managerActions.clear();
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runStartedServices();
        assertEquals("EXPAND", managerActions.get(0));
        assertNull(refresh.getActionView());
        assertEquals(TRACKS, rows());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        playRow(1);
        select(optionsMenu(), R.id.refresh);
        assertTrue(list().getChildAt(1).isActivated());
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals("High tone", player.getCurrentItem().title);
    }

    @Test
    public void playOnAFreshScreenStartsTheFirstTrack() {
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Low tone", player.getCurrentItem().title);
    }

    @Test
    public void aPlayerErrorIsShownAsTheStatus() {
        playRow(3);
        sound.invokeErrorListener(1, 0);
        runStartedServices();
        View status = screen.findViewById(R.id.track_title);
        assertEquals(app.getString(R.string.unable_to_play, "falling sweep"), ((TextView) status).getText().toString());
        assertTrue(player.isStopped());
    }
}
