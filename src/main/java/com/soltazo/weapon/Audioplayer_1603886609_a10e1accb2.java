/*
 * Shows a fixed list of audio tracks, drives playback through a bound audio service, and keeps
 * each row's download state in line with a bound cache service. The playlist is either built
 * directly from resource arrays or comes from a playlist manager service, whose load, expand and
 * error results return as local broadcasts. Each new playlist passes through
 * mergeWithServicePlaylist and then refreshList, which rebinds the adapter, restores the scroll
 * row and starts a CacheSyncTask. Services are bound and receivers registered in onStart, and all
 * of that is undone in onStop, so the service fields can be null and callers check them first. Row
 * menus set a track as ringtone, notification or alarm sound after a write-settings step and a
 * storage permission request, resuming through the pending type and position fields. Playback is
 * stopped on pause, on leaving and on destroy, unless a rotation is under way.
 */
package com.soltazo.weapon;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item and context-menu listener
 * for the rows of AudioListAdapter. The row position travels as the menu item id and the chosen
 * action as the group id.
 */
public class Audioplayer_1603886609_a10e1accb2 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean autoStartEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Name of the shared preferences file that holds the repeat mode. The list scroll position is
     * stored separately, in the store returned by getPreferences.
     */
    private static final String ACTIVITY_KEY = "com.soltazo.weapon.SoundBoardActivity";
    private static final String EVENT_TYPE = "Soundboard";

    /**
     * The stored value is the enum constant's name, read back with valueOf. Renaming a RepeatMode
     * constant therefore makes older stored values throw when read.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Dialog ids used with showDialog. onCreateDialog builds each dialog and onPrepareDialog fills
     * it or starts its work; the wait dialog is removed once its result is shown.
     */
    static final int SHOW_TRACK_INFO = 2;
    static final int GET_SHOUTCAST_INFO = 3;

    /**
     * Main cache file, selected on the cache service when it connects and before this screen's own
     * cache file is merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Playlist file handed to the playlist manager for load, expand and save, and to the recreate
     * intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1603886609_a10e1accb2_playlist.json";
    /**
     * Id given to every playlist this screen builds, whether from resource arrays or as the seed
     * for an expand.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1603886609_a10e1accb2/playlist_4";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager. It decides
     * whether onCreate loads through the manager, whether onStop saves and whether onRestart
     * reloads. Kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the audio service exist. Whichever
     * of onServiceConnected and refreshList finds both first consumes the request.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause, which runs before it. onDestroy and onUserLeaveHint skip stopping playback while it
     * is true.
     */
    private boolean configurationChanging;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so that
     * onCreateOptionsMenu can show it. Kept in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. When false, the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * The list the rows show. A manager broadcast can replace it, and so can the service's own
     * instance when both hold the same playlist, so code must read the field again instead of
     * keeping a copy.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with the local
     * broadcast manager: onStart registers and onStop unregisters and clears it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh item of the current options menu. It is null before the menu is built or when the
     * item was removed, and the spinner helpers leave the menu alone while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last status or error text put in the title view; saved and restored so a recreated screen
     * shows it again.
     */
    private String statusText;
    /**
     * Row waiting on a permission step, or -1 when there is none. It is set together with
     * permissionRequestCode, and both are cleared together when the step ends.
     */
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for repeat-mode messages, so quick taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int previousFlags = -536870913;
    /**
     * serviceStarting is set when a bind is requested and serviceBound when the connection
     * arrives. onStop unbinds when either is set, because a requested bind must be undone even
     * before it connects.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Visibility that the blink runnable applies next to the current-time view; it flips on every
     * run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; the track info code posts
     * through it to touch dialogs.
     */
    final Handler handler = new Handler();
    /**
     * Bound services. Both are null before a connection arrives, so callers check them before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * View references looked up lazily. onStop and playTrack clear some of them so the next use
     * finds the view in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Toolbar text color reported by the base activity; a report of -1 leaves it unchanged.
     */
    private int swatchColor;
    /**
     * On connect, reconciles this screen's playlist with the one the service holds, then runs any
     * pending auto-play and a cache sync.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service object. The cast expects the bound service to hand
            // out a ServiceBinder that wraps an AudioService.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Until the playlist is built there is nothing to reconcile; in that case refreshList
            // runs auto-play later, when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An idle service receives this screen's playlist. A service holding a different
                // playlist keeps it, and only auto-play below, through playTrack, can replace it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's instance makes the rows show the service's current
                    // index and state. The adapter is repointed so it stops drawing the old
                    // object.
                    playlist = currentPlaylist;

                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-play here skips the stopped-or-paused test that refreshList applies, and it
                // clears both requests so it happens only once. Example: an AutoPlayTrack extra of
                // 2 plays row 2 and resets the index to -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Row cache states depend on the service's current item, so they are brought in line
            // once the service can be reached.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * On connect, loads the cache files into the cache service and starts a sync, so the rows show
     * their stored download states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            // The main file is selected first and this screen's own file is merged into it; only
            // then are the rows synchronized against the merged entries.
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.loadAndMerge("Audioplayer_1603886609_a10e1accb2_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag lets the next onStart bind again; the loader reference is dropped
            // at the same time.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Receives the ringtone service's success and error broadcasts while the screen is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.soltazo.weapon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soltazo.weapon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A load or an expand replaces the playlist but keeps this
     * screen's repeat and shuffle modes. A missing saved list starts an expand from the resource
     * arrays, and an expand error only hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Set only when the service holds no playlist or this same one, so a service busy with
            // another playlist keeps that playlist.
            boolean pushToService = false;

            if ("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    //Was current playlist or no current playlist (yet)?
                    Playlist currentPlaylist = audioService.getPlaylist();

                    // Must run before the field is replaced below, because it compares against the
                    // playlist the screen showed until now.
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        pushToService = true;
                    }
                }

                //Remember playback settings:
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // The manager returns its result through static state, the same slot that
                // startPlaylistExpand and savePlaylist fill. A null result means nothing usable
                // was produced, and the screen keeps its current list.
                Playlist loadedPlaylist = Audioplayer_1603886609_a10e1accb2_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list may carry other modes; this screen's modes take priority
                    // over them.
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Copies the service's index and playback position into the new object before
                    // the rows are redrawn, so the highlighted row stays on the playing track.
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    // Written back at once so the saved file matches the playlist now shown.
                    savePlaylist();

                    if (pushToService) {
                        //Push updated playlist to service:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so one is built from the resource arrays through the
                // manager; its result arrives as the expanded broadcast.
                startPlaylistExpand();
            } else if ("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    //Was current playlist or no current playlist (yet)?
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        pushToService = true;
                    }
                }

                //Remember playback settings:
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                // The steps are the same as for a load, except that no save is started here,
                // because startPlaylistExpand asked the manager to save after expanding.
                Playlist expandedPlaylist = Audioplayer_1603886609_a10e1accb2_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshList();

                    if (pushToService) {
                        //Push updated playlist to service:
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                //Update playlist menu state:
                hideRefreshAction();
            } else if ("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //
            } else if ("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant; valueOf
                // throws IllegalArgumentException for any other text.
                String errorStatus = intent.getStringExtra("com.soltazo.weapon.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    // Only a failed expand needs handling here: it ends the spinner that
                    // startPlaylistExpand showed.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    //Carries the service's current position over to a newly loaded copy of the same playlist
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list there is nothing to carry over, and the service is
        // not touched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the service has no playlist, the index work is skipped and the service simply
            // receives the new list below.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When newPlaylist is the very object the service holds, its index is already
                // right, and only the playback position is refreshed.
                if (servicePlaylist != newPlaylist) {
                    // When the service holds a different playlist, the method returns and the
                    // service keeps that playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused as it is when the item at that index is the
                    // one the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as the same item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service index is -1 while the service plays item U, and the
                    // search finds U at 4 in the new list, so 4 becomes current. If U is found
                    // neither way, the index stays -1 and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Guards against an index the new list does not have, such as 7 when the new
                    // list holds 5 items.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the object is the same, so the resume point follows the
                // service.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Builds the share text for a track: the title, then any album, artist and year in
     * parentheses, then the uri for URL items. Example: title Song, album A, no artist, year 1999
     * gives Song (A, 1999), while artist B alone gives Song (B).
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String albumText = item.album;
                String bandText = item.artist;
                String yearText = item.year;

                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasArtist = (bandText != null && bandText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += albumText;

                        if (hasArtist) {
                            title += ", "+ bandText;
                        }

                        if (hasYear) {
                            title += ", "+ yearText;
                        }
                    } else {
                        if (hasArtist) {
                            title += bandText;

                            if (hasYear) {
                                title += ", "+ yearText;
                            }
                        } else {
                            if (hasYear) {
                                title += yearText;
                            }
                        }
                    }

                    title += ")";
                }

                // URL items end with their uri, so the shared text carries the address; other
                // items do not.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // With no title, the uri is used instead, and the text stays empty when the uri is
                // empty too.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, so an item with neither title nor
        // uri still yields that string with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the set-as action for type 1 (ringtone), 2 (notification) or 3 (alarm) on the row at
     * position, once external storage may be written. Type and position are stored first, because
     * a permission answer arrives later in onRequestPermissionsResult with the type as its request
     * code.
     */
    private void setWithStoragePermission(int type, int position) {
        permissionRequestCode = type;
        pendingTrackPosition = position;

        // Without the permission, the code either explains and then asks, or asks directly when
        // the system says no explanation is needed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog gives the same listener to both buttons, so the switch on
                // which tells OK from Cancel. Cancel and back both drop the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audioplayer_1603886609_a10e1accb2.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // The request code equals the type, which onRequestPermissionsResult maps back to
                // a sound type.
                ActivityCompat.requestPermissions(Audioplayer_1603886609_a10e1accb2.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held, the action runs at once and the pending fields are
            // cleared, since no callback will follow. A type outside 1 to 3 does nothing here.
            switch (type) {
                case 1: {
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                // The alarm menu type 3 maps to the alarm sound type, which getSoundTypeName accepts.
                case 3: {
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age as an
     * extra. onCreate passes 86400000 ms, which is 24 × 60 × 60 × 1000, or one day, and passes 0
     * while track info is open or being restored. The result arrives as a loaded or not-loaded
     * broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.action.LOAD", null, Audioplayer_1603886609_a10e1accb2.this, Audioplayer_1603886609_a10e1accb2_PlaylistManager.class);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers the local broadcasts of the audio, cache, ringtone and playlist manager services to
     * the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting another.
     */
    private Audioplayer_1603886609_a10e1accb2.CacheSyncTask cacheTask;

    // Each change from the cache service is shown in the rows, which are then brought in line again.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // recyclerView is set in onCreate, before onStart registers this receiver, so it is
            // not null here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The rows are redrawn first so the broadcast change shows at once; the file checks of
            // the sync follow.
            syncCache();
        }
    }

    /**
     * Starts the cache sync anew, so that the rows show the cache's and the player's latest state.
     */
    private void syncCache() {
        // cancel(true) may interrupt the running pass. The loop checks isCancelled between items,
        // and a cancelled task does not reach onPostExecute, so its result is dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The adapter reads cache states through this reference, so it is refreshed on every sync,
        // including after the cache service connects.
        AudioListAdapter adapter = recyclerView != null ? (AudioListAdapter) recyclerView.getAdapter() : null;
        if (adapter != null) {
            adapter.cacheService = cacheService;
        }
        // An AsyncTask instance can run only once, so each sync needs a new one.
        cacheTask = new CacheSyncTask();
        // Must be set before execute, because doInBackground reads this activity's fields from the
        // background thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Receives broadcasts from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts about another playlist are ignored, and so are all broadcasts while no
         * service is bound.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            // A play, pause or stop changes row icons and cache states, so both are refreshed.
            if ("com.soltazo.weapon.broadcast.STATE_CHANGED".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' cache states follow the player too.
                syncCache();

            } else if ("com.soltazo.weapon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and drives both the seek bar and the
                    // elapsed time text.
                    int pos = intent.getIntExtra("com.soltazo.weapon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //
            } else if ("com.soltazo.weapon.broadcast.TRACK_CHANGED".equals(action)) {
                //
            } else if ("com.soltazo.weapon.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title text and are kept in statusText for
                // recreation.
                String errorMessage = intent.getStringExtra("com.soltazo.weapon.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    //Brings the cache entries in line with the files on disk and the current playback state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by syncCache before execute; the task reads this activity's playlist and both
         * services from its background thread.
         */
        Audioplayer_1603886609_a10e1accb2 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Becomes true when any entry's state was changed, which makes onPostExecute redraw
            // the rows.
            boolean updated = false;

            // Nothing is checked until both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                // Settings are read once per pass, so a change takes effect at the next sync.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the pass also adjusts play states; without it,
                // only file presence is checked.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // A placeholder that matches no row, so when another playlist is playing, no
                    // item counts as current.
                    AudioItem currentItem = AudioItem.empty();

                    if (isPlaylistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();

                    // The loop stops early once syncCache or onStop cancels the task.
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean isFileOkay;

                            // Only uris that the cache service tracks are checked against the
                            // disk.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached entry needs caching enabled and a file that exists.
                                // Example: an entry whose file was deleted, or any cached entry
                                // while caching is off, is set back to not complete and counts as
                                // an update.
                                if (cacheItem.cached) {
                                    isFileOkay = false;

                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheItem.fileName);
                                        if (file.exists()) {
                                            isFileOkay = true;
                                        }
                                    }

                                    if (!isFileOkay) {
                                        //Cache file is missing: mark as not downloaded
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    //Transient entry
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A non-cached entry marked downloaded becomes complete
                                        // when its file exists and is reset to NONE when it does
                                        // not; either way it counts as an update.
                                        isFileOkay = false;

                                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheItem.fileName);
                                            if (file.exists()) {
                                                isFileOkay = true;
                                            }
                                        }

                                        if (isFileOkay) {
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // Play states of tracked entries are reconciled next.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that cannot be cached.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // A row still marked playing or streaming is set to stopped
                                    // when it is not the service's current item or when its
                                    // playlist is not the one playing.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's state mirrors the service: streaming or playing
                            // while the service plays, paused while it is paused. This also runs
                            // for a uri the cache service does not track.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks above are repeated and play
                    // states are left as they are.
                    int size = activity.playlist.size();

                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isFileOkay;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    isFileOkay = false;

                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheItem.fileName);
                                        if (file.exists()) {
                                            isFileOkay = true;
                                        }
                                    }

                                    if (!isFileOkay) {
                                        //Cache file is missing: mark as not downloaded
                                        activity.cacheService.setComplete(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    //Transient entry
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        isFileOkay = false;

                                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheItem.fileName);
                                            if (file.exists()) {
                                                isFileOkay = true;
                                            }
                                        }

                                        if (isFileOkay) {
                                            activity.cacheService.setComplete(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Nothing to undo here: entries already changed stay changed, and the next sync handles
         * the rest.
         */
        @Override
        protected void onCancelled() {
            //
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // The rows are redrawn only after a finished pass that changed something, and only
            // while the list view exists.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Texts shown in the track info dialog; kept in instance state so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view, saved on recreation and applied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The running lookup, cancelled when the wait dialog is cancelled or the screen is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being looked up; saved in instance state so a recreated screen starts the
     * lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * Volatile, so a value written from another thread is seen by the main thread, which reads it
     * in onPrepareDialog.
     */
    volatile String lastBadStreamUri;
    /**
     * Inflated content of the track info dialog, read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Shows the result of a stream lookup. The lookup state is cleared at once, so a later cancel
     * or recreation does not start the lookup again; the dialog work is then posted to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //Dismiss wait dialog:
                    removeDialog(GET_SHOUTCAST_INFO);

                    // An info that is null, or that is the shared empty value itself, means the
                    // lookup found nothing, and only the item's own title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        String songTitle = info.getSongTitle();
                        // Example: an item titled Radio and a song title Tune give Radio, a blank
                        // line, then Tune; an empty song title leaves just Radio.
                        trackInfoTitle = (songTitle.length() > 0)? item.title +nl +nl +songTitle : item.title;

                        int status = info.status;
                        // Status 0 selects the offline text and any other value the online text.
                        // The listener, peak, maximum and bitrate lines follow, each on its own
                        // line.
                        trackInfoShoutcast = getString((status == 0)? R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so their sections stay hidden for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The wait dialog was removed first, so the info dialog takes its place.
                    showDialog(SHOW_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the stored preference, in that order.
     * It then shows message as a toast when the message is not empty; the options menu passes null
     * for no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the value before returning, so the next getRepeatMode reads the
                // new mode.
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // Created once and reused, so repeated taps replace the text.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a message with OK and Cancel, and both buttons call positiveButtonListener, which must
     * switch on which. cancelListener covers dismissal by back.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener positiveButtonListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null uri counts as bad, so no stream lookup is started for it.
     */
    private boolean isNotLastBadStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Used when the app may not yet change system settings. It stores the pending type and
     * position, then sends the user to the system write-settings screen; onActivityResult, with
     * request code 50, resumes with the storage permission step.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        this.permissionRequestCode = type;
        this.pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                //Go to Settings to grant the write settings permission to this app
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this app's own package.
                                intent.setData(Uri.parse("package:com.soltazo.weapon"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // Declining drops the pending action, and nothing is retried.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }

    /**
     * Keeps the text for instance state and shows it in the title view, which is looked up again
     * after playTrack or onStop cleared the reference.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Looks the view up once, and skips the update when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes position the current index of the playlist, then starts playback through the service
     * with the track index as an extra. Without an adapter item or a bound service, only the
     * playlist index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; with no adapter there is no item and no playback.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(position): null;

        if (item != null && audioService != null) {
            // The service receives this playlist before the play intent, so the index refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlayNext(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());

            playIntent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Cleared so that the next status update finds the view again.
            titleView = null;

            // When not yet bound, binding with the same intent delivers the connection, so
            // onServiceConnected can reconcile the playlist.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Moves the seek bar and elapsed text to the service's position, and reposts itself every 1000
     * ms while the service plays; once playback stops it is not posted again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 from the service is shown as 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Pending set-as type, 1 for ringtone, 2 for notification and 3 for alarm, or -1 when none;
     * the same value serves as the permission request code.
     */
    private int permissionRequestCode = -1;

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a toast. Otherwise the ringtone service is started with the item, the playlist
     * folder and the sound type.
     */
    private void setTrackAs(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if(item != null) {
                    //Cannot set live stream sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean ok = true;

                        // Devices without telephony cannot set a ringtone, but notification and
                        // alarm sounds still pass this check.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            ok = false;
                        }

                        if (ok) {
                            //Launch service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.soltazo.weapon.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants below.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: "+ soundType);
            }
        }

        return getString(resId);
    }

    /**
     * All start true. Each one gates a context menu entry, except shareActionEnabled, which gates
     * the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * Seeds the manager with a playlist built without tracks that carries this screen's id, modes
     * and owner class. It then asks the manager to expand that playlist from the track resource
     * arrays and save it when done; the result returns as the expanded broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1603886609_a10e1accb2_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = PLAYLIST_ID;
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Must be set before startService, because the manager works on its static current
        // playlist.
        Audioplayer_1603886609_a10e1accb2_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1603886609_a10e1accb2_track_files);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1603886609_a10e1accb2_track_titles);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1603886609_a10e1accb2_track_descriptions);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1603886609_a10e1accb2_track_types);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding is why the expanded broadcast handler starts no save of its own.
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        //Update playlist menu state:
        showRefreshAction();
    }

    /**
     * Rebinds the rows to the current playlist, scrolls to the saved row, starts a cache sync and
     * then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            // The first call creates the adapter; later calls only give the existing adapter the
            // new playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1603886609_a10e1accb2));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter)adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist != null && audioService!= null) {
            if (autoPlayIndex >= 0) {
                Playlist alreadyLoaded = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(alreadyLoaded);
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Example: paused on this playlist, the pause is kept; stopped, the
                // requested row plays. Either way the request is cleared, so it runs at most once.
                boolean shouldStartPlaying = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (shouldStartPlaying) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist alreadyLoaded = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(alreadyLoaded);
                boolean shouldStartPlaying = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

                if (shouldStartPlaying) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored preference comes first. The playlist, then the service, then OFF are used only
     * when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns OFF when nothing is stored; stored text that is not a constant name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            //Get stored preference using default as fallback:
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's private preferences, or to row 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this screen's by isSamePlaylist,
     * whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Display rotation when the screen was created; onPause compares it with the current rotation.
     */
    private int startRotation = -1;

    /**
     * Before Android M there is no runtime grant for system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? Settings.System.canWrite(this): true;
    }

    /**
     * A missing telephony manager is treated as having telephony; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasTelephony() {
        boolean telephony = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm == null) {
            //No telephony manager: assume telephony
            telephony = true;
        } else if (tm != null && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            //Has telephony
            telephony = true;
        }

        return telephony;
    }

    /**
     * Only the read-write mounted state counts; read-only media fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //====| ActionBar (Activity) |======================================================================================================

    private void showRefreshAction() {
        // With the menu built, the item shows the progress layout at once; otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even when there is no menu, so a menu built later does not start a spinner.
        progressWhenReady = false;
    }

    //====| Playlist Manager |=======================================================================

    private void savePlaylist() {
        Intent intent = new Intent("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.action.SAVE", null, Audioplayer_1603886609_a10e1accb2.this, Audioplayer_1603886609_a10e1accb2_PlaylistManager.class);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves its static current playlist, so that slot is set to this screen's list
        // before the service starts.
        Audioplayer_1603886609_a10e1accb2_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //==============================================================================================================

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Row to play on start, taken from the AutoPlayTrack extra, or -1 when none; consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayIndex = -1;

    /**
     * Builds a row's context menu: the group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back. The ringtone entry appears only on devices
     * with telephony, and an invalid position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1603886609_a10e1accb2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TYPE;
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only while it holds this playlist; otherwise they just move the
     * playlist's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    // An unset index of -1 becomes 0, so play starts at the first row.
                    int playlistIndex = (playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0;
                    playIntent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", playlistIndex);
                    playIntent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                //The new shuffle mode is computed but not applied
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        //Repeat current track setting:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);

                        applyRepeatMode(repeatMode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        //Repeat entire list setting:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);

                        applyRepeatMode(repeatMode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        //Repeat none setting:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);

                        applyRepeatMode(repeatMode, message);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id is the
     * action. An id of -1 and any unknown group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    //Ringtone
                    if (ringtoneMenuEnabled) {
                        // Sound types first need the right to change system settings and then
                        // storage permission; both paths end in setTrackAs.
                        if (canWriteSettings()) {
                            setWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    //Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    //Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                }

                case 4: {
                    //Share
                    if (shareMenuEnabled) {
                        // Shares the row's track description as plain text, or the app name when
                        // the description is empty; nothing is sent when the item is missing.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 11: {
                    //Download and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from NotificationIds,
                            // because pending intents that differ only in extras would otherwise
                            // match an existing one and keep its old extras.
                            int playIntentId = NotificationIds.next();

                            Playlist recreateList = playlist;
                            String title = audioItem.title;

                            // This play intent carries the row index, player type, playlist id,
                            // manager prefix and title. It is handed to the cache service with the
                            // download, together with a pending intent that reloads the saved
                            // playlist file.
                            Intent onFailedIntent = new Intent("com.soltazo.weapon.audio.action.PLAY", null, Audioplayer_1603886609_a10e1accb2.this, AudioService.class);

                            onFailedIntent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", position);
                            onFailedIntent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);

                            if (recreateList != null) {
                                onFailedIntent.putExtra("com.soltazo.weapon.extra.PLAYLIST_ID", recreateList.id);
                            }

                            onFailedIntent.putExtra("com.soltazo.weapon.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1603886609_a10e1accb2_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                onFailedIntent.putExtra("com.soltazo.weapon.extra.TITLE", title);
                            }

                            Intent recreateIntent = Audioplayer_1603886609_a10e1accb2_PlaylistManager.createLoadIntent(Audioplayer_1603886609_a10e1accb2.this, PLAYLIST_FILENAME);
                            onFailedIntent.putExtra("com.soltazo.weapon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audioplayer_1603886609_a10e1accb2.this, NotificationIds.next(), recreateIntent, 0));

                            PendingIntent pendingOnFailedIntent = PendingIntent.getService(Audioplayer_1603886609_a10e1accb2.this, playIntentId, onFailedIntent, 0);

                            // The download goes through the bound service when there is one, and
                            // otherwise through a start intent that carries the same pending play
                            // intent.
                            if (pendingOnFailedIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingOnFailedIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.soltazo.weapon.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.soltazo.weapon.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.soltazo.weapon.extra.AUTOPLAY_INTENT", pendingOnFailedIntent);
                                    startService(downloadIntent);
                                }

                            } else {
                                Toast.makeText(Audioplayer_1603886609_a10e1accb2.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    //Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Live streams and items that cannot be cached are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            Intent intent;

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.soltazo.weapon.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.soltazo.weapon.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    //Stop download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound cache service; without it the request is
                        // ignored.
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both play entries start the row through playTrack.
                case 14:
                case 15: {
                    //Play
                    playTrack(position);
                    break;
                }

                case 16: {
                    //Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pause and stop act only on the row the service is playing from this
                        // playlist; other rows are ignored.
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case 17: {
                    //Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case 18: {
                    //Restart
                    if (audioService != null && playlist != null) {
                        boolean updated = false;

                        // For the playing row, the player is released and its saved progress reset
                        // to 0; for any other row, only the cache progress is reset. The rows are
                        // redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlayNext(false);
                            audioService.releasePlayer();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    //Delete offline
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletion goes through the bound service or, when unbound, through a
                            // start intent.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.soltazo.weapon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltazo.weapon.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 6: {
                    //Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // The item is stored first, because onPrepareDialog for the wait
                            // dialog reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(GET_SHOUTCAST_INFO);
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now in place, the
     * pending action continues with the storage step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                    setWithStoragePermission(permissionRequestCode, pendingTrackPosition);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 means not yet read. onCreate fills it from the theme, and the share texts use it to get
     * the app name.
     */
    int themeColor = -1;

    /**
     * Builds the list, restores dialog and status state after recreation, and reads the auto-play
     * row. It then gets the playlist in one of three ways: directly from the resource arrays,
     * through a manager request, or by waiting for a load or expand the manager is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1603886609_a10e1accb2_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when the track info dialog, or a lookup for it, must come back after recreation; it
        // makes the load use a maximum age of 0.
        boolean restoringTrackInfo;

        //This restores from orientation change:
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audioplayer_1603886609_a10e1accb2_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603886609_a10e1accb2_track_types, R.array.Audioplayer_1603886609_a10e1accb2_track_files);

            if (playlistExpandable) {
                //Start service to load or expand using existing list then trigger broadcast receivers in activity:
                needRefreshAction = true;
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.id = PLAYLIST_ID;
                builder = builder.addTracks(this, R.array.Audioplayer_1603886609_a10e1accb2_track_files, R.array.Audioplayer_1603886609_a10e1accb2_track_titles, R.array.Audioplayer_1603886609_a10e1accb2_track_descriptions, R.array.Audioplayer_1603886609_a10e1accb2_track_types);
                builder.creationMode = Playlist.CreationMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these flags come from the saved state, so they are computed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603886609_a10e1accb2_track_types, R.array.Audioplayer_1603886609_a10e1accb2_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expand that is already running.
            if (Audioplayer_1603886609_a10e1accb2_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // The starting rotation lets onPause tell a rotation apart from leaving the screen.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Loads the ad again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Pins the share action when it is enabled, and keeps the refresh item only when
     * needRefreshAction is set, showing any spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the lookup item, the dialog texts and the flags. The scroll offset is read from the
     * live dialog and written only while the dialog shows; otherwise restoring falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadStreamUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio and cache services and registers the four receivers. Each step is guarded,
     * so a second onStart without an onStop in between does not repeat it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The connection casts the bound object to AudioService, so this service must hand one
            // out through its ServiceBinder.
            Intent intent = new Intent("com.soltazo.weapon.soundboard.action.START", null, Audioplayer_1603886609_a10e1accb2.this, SoundboardService.class);
            intent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set at once, so a screen stopped before the connection arrives still unbinds.
            cacheServiceBound = true;
        }

        // A non-null field means registered; onStop unregisters the receiver and clears the field,
        // so the next onStart registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.broadcast.STATE_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Any cache change redraws the rows and starts a sync.
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltazo.weapon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Stop playback unless the activity is only being rotated:
        if (audioService != null && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            if (display != null) {
                // Example: the screen started at rotation 0 and is still at 0, so playback stops.
                // After the device is turned, the rotation differs and playback continues into the
                // recreated screen.
                int currentRotation = display.getRotation();

                if (startRotation == currentRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        // Saved on every pause, so the recreated or reopened list scrolls back to this row.
        saveListPosition();

        // Cleared here because onRetainCustomNonConfigurationInstance sets it after the pause when
        // a configuration change follows.
        configurationChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Toggles the elapsed-time view each time the controller runs it; the flag holds the next
     * visibility.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync, unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1603886609_a10e1accb2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still pending, because serviceStarting is set as soon as
        // bindService is called.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Cleared so that lookups after a restart find the views of the current layout.
        titleView = null;
        seekBar = null;

        // Ends the spinner; onRestart starts a new expand when the manager status calls for one.
        hideRefreshAction();
    }

    /**
     * Creates the two managed dialogs. The first is the track info dialog, whose view is kept for
     * onPrepareDialog and for saving state; the second is an indeterminate wait dialog whose
     * cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_SHOUTCAST_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The wait dialog is removed only when a lookup was running; the lookup
                        // state is cleared along with it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GET_SHOUTCAST_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For track info, each of the five sections is shown only when its text is not empty;
     * otherwise it is hidden together with its heading and line. For the wait dialog, the lookup
     * for trackInfoItem starts here, so it starts again whenever the dialog is shown after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle: getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            //Restore the previous scroll position
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scroll = scrollView;
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling at once could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_SHOUTCAST_INFO:
                // Starts the lookup for trackInfoItem. A live stream gets a stream query unless
                // its uri is the last bad one; an asset and any other file each get their own info
                // task.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live uris already recorded in lastBadStreamUri skip the network request and
                        // show only basic info.
                        if (isNotLastBadStreamUri(item.uri)) {
                            trackInfoItem = item;
                            TrackLoader.Listener loader = new Audioplayer_1603886609_a10e1accb2_StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(loader);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            handler.post(new Audioplayer_1603886609_a10e1accb2_ItemDetailsDisplay(this, item));
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback loader = new Audioplayer_1603886609_a10e1accb2_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            trackInfoTask = task;

                            try {
                                String uri = item.uri;
                                // A lookup restored before the playlist is back finds no asset, and its wait ends.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder sounds and uri a.mp3 open sounds/a.mp3; an empty
                                // or missing folder opens a.mp3.
                                String filePath = (folder != null && !"".equals(folder))? folder +"/"+ uri: uri;

                                task.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The lookup state is cleared and the item's basic details are
                                // shown instead.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audioplayer_1603886609_a10e1accb2_ItemDetailsDisplay(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(loader);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item, as after a cancel, there is nothing to look up, so the wait
                    // dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Dismiss wait dialog:
                                removeDialog(GET_SHOUTCAST_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items left unhandled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row is saved before the expand replaces the list, so refreshList can
                // restore it.
                saveListPosition();
                startPlaylistExpand();

                handled = true;

                break;
            }

            case R.id.share: {
                String text = "";

                // Uses the service's now-playing text, skipped when it is empty or equals the
                // no-track text, plus the uri for URL tracks. Otherwise it uses the playlist's
                // current row, and as a last resort the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    //Share current service-provided track information:
                    String title = audioService.getNowPlayingText();
                    boolean addTitle = (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)));
                    text = (addTitle)? getString(R.string.listening_to, title): "";

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    //Service was null or did not have track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        //Share activity-provided playlist track information:
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat choices from the menu need a playlist and are applied without a toast.
                if (playlist != null) {
                    //Repeat none setting:
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    //Repeat entire list setting:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    //Repeat one track setting:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audioplayer_1603886609_a10e1accb2.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request codes match the setWithStoragePermission types. Code 3 sets the alarm
            // sound.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the stored row, since the callback carries only the request code.
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Both pending fields are cleared for every request code once the answer arrives.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Stops playback unless a configuration change is recreating the screen, then cancels any
     * lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        AudioService radio = audioService;

        if (radio != null && !configurationChanging) {
            if (radio.isPlaying()) {
                Intent stopIntent = new Intent(radio.getStopAction(), null, Audioplayer_1603886609_a10e1accb2.this, radio.getClass());
                startService(stopIntent);
            }
        }

        //Cancel long-running dialog task:
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * On return to the screen, an expandable list is refreshed: an expanded status starts a new
     * expand, and a saved status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audioplayer_1603886609_a10e1accb2_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                //Reload fresh playlist to update items:
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Called when the user chooses to leave, such as by pressing Home; playback stops here as it
     * does in onDestroy.
     */
    @Override
    protected void onUserLeaveHint() {
        AudioService radio = audioService;
        if (radio != null && !configurationChanging) {
            if (radio.isPlaying()) {
                Intent stopIntent = new Intent(radio.getStopAction(), null, Audioplayer_1603886609_a10e1accb2.this, radio.getClass());
                startService(stopIntent);
            }
        }
    }

    /**
     * A value of -1 means no text color and keeps the previous one.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int currentColor) {
        if (textColor != -1) {
            swatchColor = textColor;
        }
    }

    /**
     * Runs during a configuration change, between onStop and onDestroy, so the flag tells
     * onDestroy not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF and any other value check
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem subMenuItem = subMenu.findItem(itemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
