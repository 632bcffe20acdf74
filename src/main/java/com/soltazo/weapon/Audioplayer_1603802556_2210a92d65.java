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
 * An activity for playing a playlist of audio files using a background audio service.
 */
public class Audioplayer_1603802556_2210a92d65 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Set when cacheConnection connects and handed to the adapter by syncCache; CacheSyncTask
     * reads it from its background thread, and the context-menu actions fall back to start intents
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only from onRetainCustomNonConfigurationInstance until the next onPause; onDestroy and
     * onUserLeaveHint leave playback running while it is set.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    /**
     * Null whenever the options menu has no refresh item, in which case startRefreshIndicator
     * records the request in startProgressWhenReady instead of showing progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-progress request made before the menu existed, so that onCreateOptionsMenu
     * can start the indicator once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand; it selects the load path in onCreate and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is meant to be open; it is saved across recreation and read
     * by onPrepareDialog before filling the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Set to false in onCreate; while true, the first service connection or list refresh with both
     * playlist and service present plays track 0 and then clears it.
     */
    private boolean resumePlayback;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * whichever of onServiceConnected or refreshList first sees both playlist and service plays it
     * once and resets it to -1.
     */
    private int autoPlayTrackIndex;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved in onSaveInstanceState and rendered
     * by onPrepareDialog; an empty or null value hides that section of the dialog, except the
     * title, which then shows a placeholder.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up for the progress dialog; it is saved as a
     * parcelable, so a screen recreated mid-lookup sets needShowTrackInfo and starts the lookup
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URI that onPrepareDialog does not query again, saved and restored under the
     * "LastBad7Html" key; it is volatile, so a write from another thread is seen by the next read.
     */
    volatile String lastBadStreamUri;
    /**
     * On connection, this screen's playlist is offered to the player: an empty service queue takes
     * it, an equivalent queue replaces this screen's copy so list and player share one object, and
     * any other queue is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioQueue = audioService.getPlaylist();
                if (audioQueue == null || audioQueue.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                } else if (playlist.isSamePlaylist(audioQueue)) {
                    playlist = audioQueue;
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioQueue);
                    }
                }
                // A pending auto-play index takes precedence over resumePlayback, and both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }
            // The cache sync runs even without a playlist; CacheSyncTask then finds nothing to do
            // and reports no change.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    private boolean serviceBound;
    private boolean serviceStartRequested;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private int pendingRequestType;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private AudioService audioService;
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    private int toolbarSwatch;
    int toolbarColor;
    /**
     * Binds the cache service, which must select its cache file before merging this screen's cache
     * file into it; only then are the rows synced against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1603802556_2210a92d65_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops the track-info loader.
            trackInfoLoader = null;
        }
    };
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean currentTimeVisible;
    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that builds
     * the activity.
     */
    final Handler handler;
    /**
     * Copies the player position into the seek bar and time label, then reschedules itself every
     * 1000 ms only while the service reports playing, so the loop ends once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 is passed to the seek bar as is, while the label is reset to "0:00"
            // rather than formatting -1.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(currentPosition));
                }
            } else {
                seekBar.setProgress(currentPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private TrackInfoLoader trackInfoLoader;
    private CacheSyncTask cacheSyncTask;
    private BlinkController blinkController;
    private Toast toast;
    private int unsetPosition;
    private int unsetDuration;
    /**
     * Display rotation captured in onCreate, -1 until then; onPause compares against it.
     */
    private int lastRotation;
    private static boolean isFirstRun = true;
    private String statusText;
    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Sets -1 in the pending request, track and auto-play fields as the "nothing pending" marker
     * that later checks test for.
     */
    public Audioplayer_1603802556_2210a92d65() {
        super();
        this.toolbarColor = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.unsetPosition = -536870913;
        this.unsetDuration = -536870913;
        this.serviceBound = false;
        this.serviceStartRequested = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        this.currentTimeVisible = false;
        this.handler = new Handler();
        // Each run first applies the stored visibility and then flips the flag, so with the flag
        // starting false the first run hides the current-time label and the next shows it.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (currentTimeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    currentTimeVisible = !currentTimeVisible;
                }
            }
        });
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
    }

    /**
     * Builds the share text for a track from its title followed by whichever of album, artist and
     * year are non-empty, in that order and comma-separated inside parentheses; with only an
     * artist "Band" and title "Intro" the text becomes "Intro (Band)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                if (gotAlbum || gotArtist || gotYear) {
                    description += " (";
                    if (gotAlbum) {
                        description += album;
                        if (gotArtist) {
                            description += ", " + artist;
                        }
                        if (gotYear) {
                            description = description + ", " + year;
                        }
                    } else if (gotArtist) {
                        description += artist;
                        if (gotYear) {
                            description = description + ", " + year;
                        }
                    } else if (gotYear) {
                        description += year;
                    }
                    description += ")";
                }
                // URL tracks also append their URI after a space, so the shared text carries a
                // link to the stream.
                if (item.isUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The pending fields are written first because every exit path below either finishes the
     * action here or leaves them for the permission dialog or system callback to finish or clear.
     */
    private void setSoundWithPermission(int type, int item) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = item;
        // A result other than PERMISSION_GRANTED means storage write access is still missing.
        // The pending type and track stay stored so the permission callback can finish the action.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than positive clears the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the permission request code, which
                                // onRequestPermissionsResult maps back to ringtone, notification
                                // or alarm.
                                ActivityCompat.requestPermissions(Audioplayer_1603802556_2210a92d65.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialoginterface){
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Without a rationale to show, the system prompt is requested at once with the
                // menu type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type );
                return;
            }
        }
        // Menu types 1, 2 and 3 map to the ringtone, notification and alarm types that
        // soundTypeName accepts, so type 3 must never be passed through unchanged.
        switch (type) {
            case 1:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only with permission already granted, so the pending request is done and
        // cleared.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * in milliseconds; callers use 86400000, one day, or 0. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent startIntent = new Intent("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1603802556_2210a92d65_PlaylistManager.class);
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", "Audioplayer_1603802556_2210a92d65_playlist.json");
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Completion point of a track-info lookup: clears the task and pending item, then on the
     * handler thread dismisses the progress dialog and opens the info dialog with the new text.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream metadata is used only when present and not the shared empty instance,
                    // compared by reference; the song title is then added below the item title
                    // after a blank line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status block as separate lines: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so only title, stream status and
                    // description sections can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Explains the need for system-settings write access and, on OK, opens the system screen for
     * this package with request code 50; the pending fields stay set only on that path so
     * onActivityResult can resume.
     */
    private void requestWriteSettings(int type, int item) {
        this.pendingRequestType = type;
        this.pendingTrackIndex = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soltazo.weapon"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and onCreate can show it
     * again after recreation.
     */
    private void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the position as current in this screen's playlist, then plays it through the service
     * when the adapter has an item there; with no service only the index changes.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlayNext(false);
            // The play intent targets the service's own class and play action, carrying the track
            // index for the service to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", position);
            startService(playIntent);
            // The title view is looked up again on the next showStatus instead of using a cached
            // reference.
            trackTitleView = null;
            // A play while unbound also binds, so the connection callback later fills
            // audioService.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for a ringtone, that the device has telephony; only then
     * does SetRingtoneService receive the item, its folder and the RingtoneManager type.
     */
    private void setAsSound(int item, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem;
            if (playlist.isValidIndex(item)) {
                audioItem = playlist.getItem(item);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.soltazo.weapon.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name used in the error toasts.
     */
    private String soundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid here. Any other value throws, so
                // callers must translate menu types first.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }


    /**
     * Installs an empty playlist with this screen's id, modes and owner as the manager's loaded
     * playlist, then asks the manager to fill it from the four track resource arrays and save it.
     * The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs meanwhile.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1603802556_2210a92d65_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audioplayer_1603802556_2210a92d65/playlist_1";
        playlistBuilder.creationMode = Playlist.CreationMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1603802556_2210a92d65_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1603802556_2210a92d65_track_files);
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1603802556_2210a92d65_track_titles);
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1603802556_2210a92d65_track_descriptions);
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1603802556_2210a92d65_track_types);
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", "Audioplayer_1603802556_2210a92d65_playlist.json");
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshIndicator();
    }

    /**
     * Starts the cache sync anew, so that the rows show the cache's and the player's latest state.
     */
    private void syncCache() {
        // Cancelling the previous task keeps at most one sync running, so an older result cannot
        // overwrite a newer one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The adapter always gets the current cache service reference, which is null while
        // unbound.
        AudioListAdapter adapter = recyclerView != null ? (AudioListAdapter) recyclerView.getAdapter() : null;
        if (adapter != null) {
            adapter.cacheService = audioCacheService;
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position and resyncs cache states. It then may start a pending auto-play or
     * resume.
     */
    private void refreshList() {
        RecyclerView.Adapter adapter = null;
        if (recyclerView != null) {
            adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1603802556_2210a92d65));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            syncCache();
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    Playlist audioQueue = audioService.getPlaylist();
                    boolean queueChanged = playlist.isSamePlaylist(audioQueue);
                    // As && binds tighter than ||, playback starts when the service is stopped, or
                    // when it is paused and isSamePlaylist reports the service's queue as
                    // different from this playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !queueChanged) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (resumePlayback) {
                    Playlist audioQueue = audioService.getPlaylist();
                    boolean queueChanged = playlist.isSamePlaylist(audioQueue);
                    if (audioService.isStopped() || audioService.isPaused() && !queueChanged) {
                        playTrack(0);
                    }
                }
                // Both pending starts are cleared only when playlist and service are present;
                // otherwise they wait for onServiceConnected.
                resumePlayback = false;
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track
     * selected when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When a service playlist exists and is a different instance, it is checked for
        // equivalence first; a non-equivalent playlist makes the method return without handing
        // anything over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (audioServicePlaylist != loadedPlaylist) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while the item at that index is
                    // still the service's current item; otherwise the current item is looked up in
                    // the loaded playlist, first by indexOf and then by URI.
                    int activeIndex = audioServicePlaylist.getCurrentIndex();
                    if (activeIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeIndex = loadedPlaylist.indexOf(activeItem);
                            if (activeIndex == -1) {
                                activeIndex = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the loaded playlist's index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(activeIndex)) {
                        loadedPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The playback position is copied whenever the service had a playlist, so the
                // handover resumes at the same point.
                loadedPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1603802556_2210a92d65_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static helper for the "material"
        // style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. With access now granted the pending
        // action is retried through setSoundWithPermission, which still checks the storage
        // permission; a refusal clears the pending request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons: play, pause and stop send service actions, prev and next defer
     * to the service only when it is playing this playlist and otherwise move this playlist's
     * index and redraw the rows, and the repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service before starting it, so a service holding
                // another playlist switches to this one.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // When there is no playlist or no current track, track 0 is requested.
                    int currentTrack = playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0;
                    intent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, previous and next only move the
                // highlighted track here without starting playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast for the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the track index as item id and the action as group id; an item id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean requestedWriteSettings = false;
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        int trackIndex = item.getItemId();
        AudioItem trackItem;
        switch (item.getGroupId()) {
            // Groups 1 to 3 are ringtone, notification and alarm; without system-settings write
            // access the write-settings dialog runs first, otherwise the storage permission is
            // checked next.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                return true;
            // Group 4 shares the track description as plain text, falling back to the app name
            // when the description is empty.
            case 4:
                if (showShareMenu) {
                    Intent startIntent = null;
                    trackItem = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String text = describeItem(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, toolbarColor));
                            }
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                return true;
            // Group 6 stores the track and opens the progress dialog, whose onPrepareDialog starts
            // the details lookup.
            case 6:
                trackItem = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Group 11 downloads a cacheable, non-live track and then plays it, with the play
            // request wrapped in a PendingIntent for the cache service to fire once the download
            // completes.
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        String title;
                        // Each NotificationIds.next call gives a fresh request code, so the load
                        // and play PendingIntents do not share one.
                        int requestCode = NotificationIds.next();
                        Playlist playlistForPlay = playlist;
                        title = trackItem.title;
                        Intent playIntent = new Intent("com.soltazo.weapon.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                        if (playlistForPlay != null) {
                            playIntent.putExtra("com.soltazo.weapon.extra.PLAYLIST_ID", playlistForPlay.id);
                        }
                        playIntent.putExtra("com.soltazo.weapon.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1603802556_2210a92d65_PlaylistManager.getPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.soltazo.weapon.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent to reload this screen's
                        // playlist file, along with the playlist id and manager prefix.
                        Intent loadIntent = Audioplayer_1603802556_2210a92d65_PlaylistManager.createLoadIntent(this, "Audioplayer_1603802556_2210a92d65_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                        playIntent.putExtra("com.soltazo.weapon.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the autoplay extras starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltazo.weapon.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.soltazo.weapon.extra.AUTOPLAY", true);
                                intent.putExtra("com.soltazo.weapon.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Group 12 downloads without playing, either directly or through a DOWNLOAD intent
            // whose AUTOPLAY extra is false.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.soltazo.weapon.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.soltazo.weapon.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Group 13 cancels a download only while the cache service is bound.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both start playback of the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                return true;
            // Groups 16 and 17 pause or stop only when the chosen track is the current one in the
            // playlist the service is playing; the flag here only records that match.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        requestedWriteSettings = true;
                    }
                    if (requestedWriteSettings) {
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        requestedWriteSettings = true;
                    }
                    if (requestedWriteSettings) {
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Group 18 releases the player when the chosen track is the current one in the
            // service's playlist, resets its saved progress to 0 when the cache service is bound,
            // and redraws the rows if either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        requestedWriteSettings = true;
                    }
                    if (requestedWriteSettings) {
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        requestedWriteSettings = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        requestedWriteSettings = true;
                    }
                    if (requestedWriteSettings) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached copy, directly when bound and otherwise through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.soltazo.weapon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.soltazo.weapon.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(trackItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Restores dialog, status and menu flags from saved state, reads the auto-play index from the
     * launching intent and obtains a playlist: an expandable playlist is requested from the
     * playlist manager unless a load is already running, and any other playlist is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean needShowTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1603802556_2210a92d65_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarColor == -1) {
            toolbarColor = ThemeHelper.getThemeColor(this);
        }
        if (savedInstanceState != null) {
            needShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needShowTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the screen was destroyed counts as a dialog to show,
            // which shortens the playlist maximum age below.
            if (pendingTrackItem != null) {
                needShowTrackInfo = true;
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
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        resumePlayback = false;
        // A load already running is not started again; on a fresh start the expandable flags are
        // computed here, and the indicator shows if the manager is expanding.
        if (Audioplayer_1603802556_2210a92d65_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603802556_2210a92d65_track_types,
                        R.array.Audioplayer_1603802556_2210a92d65_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1603802556_2210a92d65_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603802556_2210a92d65_track_types,
                    R.array.Audioplayer_1603802556_2210a92d65_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be 86400000 ms, one day, old, or must be reloaded
                // regardless of age (0) when the track-info dialog is open or pending.
                long expiryDuration = 86400000;
                if (showingTrackInfo || needShowTrackInfo) {
                    expiryDuration = 0;
                }
                loadPlaylist(expiryDuration);
            } else {
                // A non-expandable playlist is built synchronously from the track files, titles,
                // descriptions and types arrays with the stored shuffle and repeat modes, and
                // shown at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audioplayer_1603802556_2210a92d65/playlist_1";
                Playlist.Builder trackBuilder = playlistBuilder.addTracks(this, R.array.Audioplayer_1603802556_2210a92d65_track_files,
                        R.array.Audioplayer_1603802556_2210a92d65_track_titles,
                        R.array.Audioplayer_1603802556_2210a92d65_track_descriptions,
                        R.array.Audioplayer_1603802556_2210a92d65_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation stored here lets onPause tell a pause with an unchanged rotation from one
        // with a changed rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details, and both OK and cancel clear showingTrackInfo so it is not
        // reopened after recreation.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the indeterminate progress shown during a lookup; cancelling it cancels
            // the task and drops the pending item, but only while a task exists.
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only for an
     * expandable playlist; a refresh requested before the menu existed starts its indicator here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item = null;
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                // Share always sits in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped when the screen is destroyed, except while an instance is being retained
     * across a configuration change.
     */
    @Override
    public void onDestroy() {
        if (!(audioService == null || retainingInstance || !audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * A handled item returns true; other items, including both shuffle items, fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The go-to-current-track item only ever shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                result = true;
                break;
            case R.id.repeat_mode_all:
                // Each repeat item is handled only when a playlist exists; its mode is set without
                // a toast.
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's now-playing text unless it is empty or equals the
                // no_track string, adding the URI for a URL stream; without a current service
                // track it describes this playlist's current item, and the app name is the last
                // fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (!(trackName == null || trackName.length() <= 0 || trackName.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + streamItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, toolbarColor));
                }
                Intent startIntent = new Intent(Intent.ACTION_SEND);
                startIntent.setType("text/plain");
                startIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(startIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Playback is stopped on pause only while the display rotation equals the value stored in
     * onCreate; with a changed rotation the service keeps playing.
     */
    @Override
    public void onPause() {
        Display display;
        super.onPause();
        if (!(audioService == null || !audioService.isPlaying())) {
            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null && lastRotation == display.getRotation()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        saveScrollPosition();
        // Clearing the flag here means only a retain that follows this pause protects playback in
        // onDestroy.
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the title and shows each optional section with its heading and divider only
     * when its text is non-empty; dialog 3 starts the matching lookup for the pending track or
     * dismisses itself when none is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int visibility;
        TextView textView;
        View heading;
        View line;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        visibility = View.GONE;
                        if (heading != null) {
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            line.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // Live streams are queried for stream metadata, assets through a file
                    // descriptor from the app's assets, and other tracks by their URI, each task
                    // reporting back to a listener or callback for this track.
                    if (trackItem.type.isLiveStream()) {
                        // A live stream that equals lastBadStreamUri is not queried again. It gets an
                        // empty-info dialog right away.
                        if (!isNotLastBadStreamUri(trackItem.uri)) {
                            handler.post(new Audioplayer_1603802556_2210a92d65_ItemDetailsDisplay(this, trackItem));
                            return;
                        }
                        pendingTrackItem = trackItem;
                        // Streams whose info could not be read are remembered, so they are not queried again.
                        TrackLoader.Listener streamListener = new Audioplayer_1603802556_2210a92d65_StreamInfoListener(this, trackItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                        return;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new Audioplayer_1603802556_2210a92d65_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = trackItem.uri;
                            // A lookup restored before the playlist is back finds no asset, and its wait ends.
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins a non-empty playlist folder and the file name:
                            // folder "sounds" with "a.mp3" opens "sounds/a.mp3", and a null or
                            // empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetInfoTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1603802556_2210a92d65_TrackInfoFailure(this));
                            }
                            return;
                        }
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(trackItem.uri);
                    return;
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks the repeat submenu entry for the current repeat mode, defaulting to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed by setSoundWithPermission; a grant finishes
     * the action with the matching RingtoneManager type, and a refusal or empty result drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including codes handled by the
        // superclass.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, an EXPANDED status leads to another expansion and
     * a SAVED status to a load with a one-day maximum age; other statuses reload nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus runningStatus = Audioplayer_1603802556_2210a92d65_PlaylistManager.readStatus(this);
            if (runningStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (runningStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being carried across a configuration change so onDestroy leaves
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int y = 0;
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a previous bind is connected or still pending; onStop clears
        // both flags.
        if (!(this.serviceBound || this.serviceStartRequested)) {
            this.serviceStartRequested = true;
            Intent startIntent = new Intent("com.soltazo.weapon.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
            // The bind targets SoundboardService with player type 1, and onServiceConnected takes
            // its binder as the AudioService.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // Set at once, so a screen stopped before the connection arrives still unbinds.
            cacheBound = true;
        }
        // Each receiver is created and registered at most once per start and unregistered and
        // cleared in onStop, so start and stop stay paired.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.soltazo.weapon.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.soltazo.weapon.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache sync,
     * releases both service bindings and all four receivers, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1603802556_2210a92d65_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            // The bind is released on every stop, also one still waiting for its connection. Both
            // flags are reset so onStart can bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 leaves the stored toolbar swatch unchanged.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    /**
     * Leaving the screen on the user's own action stops playback unless an instance is being
     * retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and to this playlist and stores its enum name under
     * "REPEAT_MODE", which getRepeatMode reads back first. One toast object is reused, so quick
     * repeats replace its text rather than queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.soltazo.weapon.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", mode.name());
                prefs.commit();
            }
        }
        if (!(message == null || message.length() <= 0 || message == null || message.length() <= 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins; because it defaults to the OFF name, the playlist and service
     * fallbacks apply only when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getSharedPreferences("com.soltazo.weapon.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            return Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row index saved under "listIndex" in this screen's own preferences, row 0
     * when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollItem);
            }
        }
    }

    /**
     * Saves the first fully visible row; when no row is fully visible the result -1 is stored as
     * 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItemPosition);
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's playlist is equivalent to the one the service holds; transport
     * buttons and the player receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, so only a device reporting no phone radio is treated as
     * lacking telephony; a missing TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a progress view in the refresh item, or records the request until onCreateOptionsMenu
     * finds that item.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The current playlist is handed to the manager before the SAVE intent is sent, so the service
     * writes that instance to this screen's playlist file.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1603802556_2210a92d65_PlaylistManager.class);
        startIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", "Audioplayer_1603802556_2210a92d65_playlist.json");
        Audioplayer_1603802556_2210a92d65_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
     * the dialog otherwise goes to the cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A null URI returns false, so it is treated like the remembered stream and gets no metadata
     * query.
     */
    private boolean isNotLastBadStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (trackIndex< 0) {
            return;
        }
        playTrack(trackIndex);
    }

    /**
     * Each entry stores the row position as its item id and its action as group id, which
     * onContextItemSelected decodes; the ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltazo.weapon.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.soltazo.weapon.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces this one, a missing
     * saved playlist triggers expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            PlaylistStatus status;
            if ("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service should take the new
                // playlist when it has none or holds one equivalent to the old playlist.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1603802556_2210a92d65_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The delivered playlist takes the stored repeat and shuffle modes, not the
                    // ones it was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again right away, while an expanded one was
                    // already saved by the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1603802556_2210a92d65_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshIndicator();
            }  else if ("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.soltazo.weapon.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra names no
                    // PlaylistStatus.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts are applied only while the service plays this screen's playlist; state
     * changes redraw and resync the rows, position changes move the seek bar, and errors show
     * their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.soltazo.weapon.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The rows' cache states follow the player too.
                syncCache();
            } else if ("com.soltazo.weapon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position is read from the SEEK_POSITION extra, 0 when absent.
                    int position = intent.getIntExtra("com.soltazo.weapon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.soltazo.weapon.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.soltazo.weapon.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.soltazo.weapon.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatus(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        // Each change from the cache service is shown in the rows, which are then brought in line again.
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            syncCache();
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and the player's state, off the
     * main thread, reading the owner's fields directly; it returns whether any record changed so
     * onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audioplayer_1603802556_2210a92d65 owner;

        CacheSyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (owner.playlist != null) {
                if (owner.audioCacheService != null) {
                    boolean cachingEnabled = CacheSettings.isCachingEnabled();
                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    if (owner.audioService != null) {
                        // Outside this playlist the empty item stands in as the playing item, and
                        // isPlayingPlaylist also gates the playing marks below.
                        boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                        AudioItem audioItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                        int numberOfItems = owner.playlist.size();
                        // Cancellation is checked before each item, so syncCache's cancel(true)
                        // stops the loop between items.
                        for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String key = item.uri;
                                boolean isCurrentlyPlaying = item.isSameAs(audioItem);
                                if (owner.audioCacheService.isTracked(key)) {
                                    CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                    // A cached entry whose file is gone, or any entry while
                                    // caching is disabled, loses its complete mark.
                                    if (cacheItem.cached) {
                                        boolean isLoaded = cachingEnabled
                                                && owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(cacheItem.fileName).exists();
                                        if (!isLoaded) {
                                            owner.audioCacheService.setComplete(key, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isLoaded = cachingEnabled
                                                && owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && (cacheItem.fileName.length() > 0)
                                                && new File(cacheItem.fileName).exists();
                                        if (isLoaded) {
                                            owner.audioCacheService.setComplete(key, true);
                                        } else {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState cacheItemState = cacheItem.state;
                                    // With auto-download on, a QUEUED cacheable non-live item is
                                    // downloaded now; otherwise a PLAYING or STREAMING entry that
                                    // is not the current item of the playing playlist is marked
                                    // STOPPED.
                                    if (!autoDownload || cacheItemState != CacheItem.CacheState.QUEUED) {
                                        if (cacheItemState == CacheItem.CacheState.PLAYING 
                                            || cacheItemState == CacheItem.CacheState.STREAMING) {
                                            if (!isPlayingPlaylist
                                                || !isCurrentlyPlaying) {
                                                owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                                changed = true;
                                            }
                                        }
                                    } else if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                // The current item is marked whether or not the cache tracks it:
                                // STREAMING or PLAYING while playing, PAUSED while paused, and
                                // left as is when stopped.
                                if (isPlayingPlaylist && isCurrentlyPlaying) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        return changed;
                    }
                    // Without a player only the file checks run, as no item can be current.
                    int numberOfItems = owner.playlist.size();
                    for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean isLoaded = cachingEnabled
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(cacheItem.fileName).exists();
                                    if (!isLoaded) {
                                        owner.audioCacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isLoaded = cachingEnabled
                                            && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(cacheItem.fileName).exists();
                                    if (isLoaded) {
                                        owner.audioCacheService.setComplete(key, true);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when something changed, the task was not cancelled and the list still
            // exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
