/*
 * Drives a second generated playlist manager through the same intent protocol, using the action
 * prefix from its getActionPrefix and its static loaded-playlist accessors. Each request builds
 * and creates a new service instance, calls its handler synchronously, then idles the main looper
 * so local broadcasts reach the receiver's list. One test chains an expand with a save, a load of
 * that file through newLoadIntent, a load of a file that does not exist, and an expand cancelled
 * beforehand.
 */
package com.soltazo.weapon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

// The manager with no screen of its own, reached by its intents alone.
@RunWith(RobolectricTestRunner.class)
public class SharedPlaylistManagerTest {
    /**
     * Taken from the class itself, so the request actions and the length the receiver strips both
     * follow this manager's prefix.
     */
    static final String PREFIX = Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.getActionPrefix();
    /**
     * The extra keys use the same prefix as the other manager's tests.
     */
    static final String EXTRA = "com.soltazo.weapon.PlaylistManager.extra.";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered inside the test. handle clears it before each request.
     */
    final List<String> received = new ArrayList<>();

    List<String> handle(String action, Intent extras) {
        received.clear();
        // A new instance per request, so anything one request leaves for the next has to live
        // outside the instance, as the static loaded playlist does here.
        Robolectric.buildService(Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.class).create().get()
                .onHandleIntent(extras.setAction(PREFIX + "action." + action));
        ShadowLooper.idleMainLooper();
        return received;
    }

    @Test
    public void expandsFromTheNamedArraysSavesAndLoadsTheFileBack() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS "NOT_FOUND" is recorded
                // as "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
            }
        }, filter);

        // A template made without a Builder: the expander lists the folder track from the service's own assets.
        Playlist template = new Playlist();
        // The id names the first player's folder, which matches the resource arrays passed below.
        template.id = "Audioplayer_1603802557_b71183d7c4/shared";
        Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.setLoadedPlaylist(template);
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1603802557_b71183d7c4_track_types)
                .putExtra(EXTRA + "FILENAME", "shared.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The reply is EXPANDED first, then SAVED to shared.json.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle("EXPAND", expand));
        Playlist expanded = Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.getLoadedPlaylist();
        assertEquals(5, expanded.size());
        // Index 4 is the fifth and last track.
        assertEquals("Sweeps/rising_sweep.wav", expanded.getItem(4).uri);

        // Clearing the static playlist makes the following LOAD read shared.json.
        Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.setLoadedPlaylist(null);
        // newLoadIntent supplies the extras for loading the named file. handle then sets the LOAD
        // action on that intent.
        assertEquals(List.of("PLAYLIST_LOADED"), handle("LOAD", Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.newLoadIntent(app, "shared.json")));
        assertTrue(Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.getLoadedPlaylist().matches(expanded));
        // The status is read through getStatus with the application as the context.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.getStatus(app));

        // none.json was never written, so both the broadcast and the stored status say NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle("LOAD", Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.newLoadIntent(app, "none.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.getStatus(app));

        // A cancel that comes before the expand begins ends it once, as cancelled.
        Audioplayer_1603802558_ca38dbf1d8_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.class).create().get();
        // The cancel reaches this instance through onStartCommand before its handler runs.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // Cleared by hand because handle, which normally clears the list, is not used here.
        received.clear();
        // The expand intent still carries the EXPAND action that handle set on it earlier, so it
        // is passed as it is.
        manager.onHandleIntent(expand);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received);
    }
}
