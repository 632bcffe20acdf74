/*
 * Tests the playlist manager service by calling its intent handler directly and recording the
 * local broadcasts it sends in reply. Before each test the static current playlist is cleared and
 * one receiver is registered for the five broadcast actions. The receiver turns each broadcast
 * into "ACTION" or "ACTION STATUS" text, so a whole reply can be compared as a list. Each request
 * runs synchronously, and then the main looper is idled so the queued broadcasts arrive before the
 * results are read. The stored status is read back through the manager's static getter between
 * steps.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both kinds of action share this prefix: requests are PREFIX + "action.X" and replies are
     * PREFIX + "broadcast.X".
     */
    static final String PREFIX = "com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix, which does not include the generated class name that
     * PREFIX carries.
     */
    static final String EXTRA = "com.soltazo.weapon.PlaylistManager.extra.";
    static final String FILE = "test_playlist.json";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver. handle clears it before each request, so a returned list holds only
     * that request's broadcasts.
     */
    final List<String> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Strips PREFIX + "broadcast." and appends any STATUS extra. For example, PREFIX +
            // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND", and a broadcast with no STATUS gives just "PLAYLIST_LOADED".
            received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
    };
    Audioplayer_1603802557_b71183d7c4_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static, so without this a playlist left by an earlier test would
        // still be loaded.
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // A filter must list every category that an intent carries, so this lets broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only onCreate runs here; the tests call onHandleIntent themselves, so no worker thread
        // is involved.
        manager = Robolectric.buildService(Audioplayer_1603802557_b71183d7c4_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Sets the action on the caller's intent, changing it in place, and returns the same live list
     * the receiver fills, which stays valid only until the next call.
     */
    List<String> handle(String action, Intent extras) {
        received.clear();
        manager.onHandleIntent(extras.setAction(PREFIX + "action." + action));
        // Local broadcasts are delivered through the main looper, so they reach the list only
        // after this idle.
        ShadowLooper.idleMainLooper();
        return received;
    }

    /**
     * maxAge is in milliseconds. 86400000 is one day, so a file just written counts as fresh,
     * while a max age of 1 after a 5 ms sleep counts as stale.
     */
    Intent file(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Builds an EXPAND request from the four track resource arrays and asks for a save to FILE
     * afterwards. It also sets a new template as the current playlist, so each call replaces
     * whatever is loaded.
     */
    Intent expand() {
        // A template made without a Builder, as a manager started on its own gets one: the folder
        // track is listed from the service's own assets.
        Playlist template = new Playlist();
        template.id = "Audioplayer_1603802557_b71183d7c4/playlist_2";
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(template);
        return new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    PlaylistStatus status() {
        return Audioplayer_1603802557_b71183d7c4_PlaylistManager.getStoredStatus(app);
    }

    @Test
    public void expandSavesAndALaterLoadReadsTheFileBack() throws Exception {
        // Nothing has been saved yet, so the first load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle("LOAD", file(86400000L)));

        // With SAVE_AFTER_EXPANDING the reply is EXPANDED first and SAVED second.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle("EXPAND", expand()));
        Playlist expanded = Audioplayer_1603802557_b71183d7c4_PlaylistManager.getCurrentPlaylist();
        // Five tracks come from the resource arrays. Index 3 is the fourth track, the falling
        // sweep.
        assertEquals(5, expanded.size());
        assertEquals("Sweeps/falling_sweep.wav", expanded.getItem(3).uri);
        assertEquals(PlaylistStatus.SAVED, status());

        // A player on this playlist keeps its track in the playlist that a second expand builds.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The index is set before the playlist is handed to a player, and the second expand is
        // expected to keep index 3.
        expanded.setCurrentIndex(3);
        player.get().setPlaylist(expanded);
        handle("EXPAND", expand());
        assertEquals(3, Audioplayer_1603802557_b71183d7c4_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        player.destroy();

        // Clearing the playlist makes the LOAD read the file instead of keeping the in-memory
        // playlist.
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle("LOAD", file(86400000L)));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1603802557_b71183d7c4_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals("Audioplayer_1603802557_b71183d7c4", loaded.folder);

        // The 5 ms sleep makes the file older than the 1 ms max age used next.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle("LOAD", file(1)));
    }

    @Test
    public void aFileThatIsNoPlaylistIsNotLoaded() throws Exception {
        // Mode 0 is private mode; it overwrites FILE with text that is not JSON.
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes());
        }
        // Even with a max age of 0, the expected status is ERROR_LOADING and not STALE.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle("LOAD", file(0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void missingInputsEndInErrorStatuses() {
        // An empty intent has no FILENAME. Each action then ends in a generic ERROR broadcast
        // whose status names the failed step.
        assertEquals(List.of("ERROR ERROR_LOADING"), handle("LOAD", new Intent()));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle("EXPAND", new Intent()));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A file name is given, but setUp left no current playlist to save.
        assertEquals(List.of("ERROR ERROR_SAVING"), handle("SAVE", file(0)));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aCancelStopsTheNextExpandOnce() {
        // The cancel goes through the start path on the same instance before the expand is
        // handled, so the expand that follows is reported as cancelled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle("EXPAND", expand()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
