/*
 * Presents a list of audio tracks, named by resource arrays, in a RecyclerView; it plays them
 * through a bound audio service and shows each row's download state through a bound cache service.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes all
 * of it in turn. The playlist is either built directly from the arrays in onCreate or obtained
 * from the playlist manager service, whose broadcasts replace the playlist field, pass it to the
 * audio service and refresh the list. Every change in player or cache state restarts
 * CacheSyncTask, which reconciles each row's cache status in the background and redraws the list
 * when something changed. Context-menu actions set a track as ringtone, notification or alarm
 * sound after permission steps, share a description, or drive download, pause, stop, reset and
 * delete for a single row.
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
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so a row tap or menu choice comes back here with the row index.
 */
public class Audioplayer_1603802557_b71183d7c4 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Receives broadcasts from the cache service; each change is shown in the rows, which are then
     * brought in line again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and
         * LOADED actions. It redraws at once so the rows reflect the broadcast, then restarts the
         * background sync so that any later corrections to cache states are drawn as well.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // syncCache cancels the sync already running before it starts a new one, so bursts of
            // broadcasts leave at most one task doing work.
            syncCache();
        }
    }

    /**
     * Reconciles the cache service's per-URI state with the files on disk and with what the player
     * is doing, one playlist row at a time. The activity field must be set before execute, which
     * syncCache does. The result tells onPostExecute whether any state was changed and a redraw is
     * needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean>
    {
        Audioplayer_1603802557_b71183d7c4 activity;

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a sync superseded by
         * a newer one ends without redrawing.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Set whenever any cache entry's state or completion flag is written; downloads
            // started here do not set it.
            boolean updated = false;
            // With no playlist or no bound cache service there is nothing to compare against, so
            // the task returns false and the list is not redrawn.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both settings are read once per run, so every row in this pass is judged by the
                // same values.
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The current track is only taken from the service when the service holds this
                    // same playlist; otherwise selectedTrack is AudioItem.empty() and the
                    // PLAYING/PAUSED marking further down is skipped because isPlaylistPlaying is
                    // false.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // isCancelled is checked on every step, so a superseded run stops part-way;
                    // rows already changed in that run keep their new state.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uriString = audioItem.uri;
                            boolean isSelected = audioItem.isSameAs(selectedTrack);
                            // Untracked URIs get no cache corrections, but the block at the end of
                            // the loop can still give them a playing or paused state.
                            if (activity.audioCacheService.isTracked(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // An entry marked complete is demoted when caching is off or its
                                // file no longer exists. For example, keepCache false with the
                                // file present still calls setComplete(uri, false).
                                if (cacheItem.cached)
                                {
                                    if (!(keepCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setComplete(uriString, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not yet marked complete is confirmed if
                                    // its file exists and caching is on, otherwise reset to NONE;
                                    // either way the row changed.
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setComplete(uriString, true);
                                    else
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when auto-download is on
                                // and the item is cacheable and not a live stream.
                                if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                                        activity.audioCacheService.download(audioItem.uri);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) && ((!isPlaylistPlaying) || (!isSelected)))
                                {
                                    // A row left in PLAYING or STREAMING that is no longer the
                                    // current track of the playing playlist becomes STOPPED.
                                    // Example: track 2 was playing and track 5 is started; the
                                    // next sync sets track 2 to STOPPED.
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track of the playing playlist is marked from the
                            // player's live state; when the player is neither playing nor paused,
                            // no state is written here.
                            if ((isPlaylistPlaying) && (isSelected))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the cached files are checked
                    int playlistCount = activity.playlist.size();
                    // Without the player nothing can be playing or stopped, so only the on-disk
                    // checks of the first branch are repeated.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uriString = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.cached)
                                {
                                    // A complete entry whose file is still there and allowed is
                                    // left alone, and the continue also skips setting updated.
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setComplete(uriString, false);
                                }
                                else
                                {
                                    // States other than DOWNLOADED need no disk check, so those
                                    // rows are skipped without counting as changes.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setComplete(uriString, true);
                                    else
                                        activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean changedResult)
        {
            // Runs on the main thread; the list is redrawn only for a run that was not cancelled,
            // did change something and still has its RecyclerView.
            if ((!isCancelled()) && changedResult && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service holds this activity's
     * playlist, so playback started from another screen does not move this screen's seek bar or
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // A player state change alters the row icons and the rows' cache states, so the list
            // is redrawn and the sync restarted.
            if ("com.soltazo.weapon.broadcast.STATE_CHANGED".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // The rows' cache states follow the player too.
                syncCache();
                return;
            }
            if ("com.soltazo.weapon.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position arrives in the SEEK_POSITION extra, defaulting to 0, and is
                    // shown both on the seek bar and as formatted time; nothing happens while
                    // seekBar is null.
                    int position = intent.getIntExtra("com.soltazo.weapon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // The now-playing text change is consumed here with no effect on this screen.
            if ("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            // Of the two remaining actions only ERROR does anything here: its ERROR_MESSAGE, when
            // present, replaces the status text shown in the track title view and kept in saved
            // state.
            if (!"com.soltazo.weapon.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltazo.weapon.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.soltazo.weapon.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand and save requests that this
     * activity sends, and installs each playlist that arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // playing is worked out before the playlist field is replaced: it is true when the
            // service has no playlist yet or holds one that matches the current playlist, so the
            // service is moved onto the new object.
            boolean playing = false;
            if ("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)))
                    playing = true;
                // The repeat and shuffle modes are taken before the swap, from preferences or the
                // old playlist, and copied onto the loaded playlist so the user's choice survives
                // a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result back through a static current playlist rather than
                // in the broadcast itself.
                Playlist loadedPlaylist = Audioplayer_1603802557_b71183d7c4_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's current track and playback
                    // position before the list is rebuilt and the playlist saved again under
                    // PLAYLIST_FILENAME.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so one is built afresh from the resource
                // arrays by an expand request.
                expandPlaylist();
                return;
            }
            // Same install steps as for a loaded playlist, minus the save, since expandPlaylist
            // already asked the manager to save after expanding; the refresh spinner is stopped
            // here.
            if ("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)))
                    playing = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1603802557_b71183d7c4_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this; its STATUS extra is turned into a
                // PlaylistStatus with valueOf, which throws IllegalArgumentException for a name
                // the enum lacks. Only ERROR_EXPANDING has an effect, stopping the refresh
                // spinner.
                String statusName = intent.getStringExtra("com.soltazo.weapon.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.soltazo.weapon.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.soltazo.weapon.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * The file name the playlist manager uses for loading, expanding and saving this screen's
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1603802557_b71183d7c4_playlist.json";
    /**
     * Cache records kept for this screen, merged into the cache service's data each time it
     * connects.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1603802557_b71183d7c4_cache.dat";
    /**
     * Shared preferences file holding the repeat mode, read and written through
     * getSharedPreferences under this name; the list position is kept instead in this activity's
     * own getPreferences file.
     */
    private static final String PREFS_NAME = "com.soltazo.weapon.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_POSITION = "listIndex";
    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate; each value must
     * be read under the same key it was written with.
     */
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION_BUTTON = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static boolean enabled;
    /**
     * Used by isParentReachable to decide whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker;
    /**
     * -1 until onCreate asks ThemeHelper for the theme colour; it is also passed to ThemeHelper
     * when building share text.
     */
    int themeStyle;
    private int toolbarColor;
    /**
     * Set when the player service connects and cleared in onDestroy; the UI can be used before
     * binding completes, so every use checks for null.
     */
    private AudioService audioService;
    /**
     * True from the moment bindService is called in onStart, not only after the connection
     * arrives, so onStop always unbinds what was bound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync is live, since syncCache cancels the previous task before it starts a new
     * one; onStop cancels and drops it.
     */
    private Audioplayer_1603802557_b71183d7c4.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track whose details are being looked up while progress dialog 3 is up; it is saved in
     * instance state so the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown by track-info dialog 2; they are filled by setTrackInfo and kept across
     * recreation through saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running details lookup; cancelling progress dialog 3 or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private PlayerType playerType;
    private String statusText;
    /**
     * Both -1 when nothing is pending. While a permission dialog or the system settings screen is
     * open, they hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the row
     * index, and every exit path resets them to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast;
    private int seekPosition;
    private int seekProgress;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once connected;
     * onStop unbinds if either is set, and playTrack binds again when serviceBound is false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags, all true from the constructor, decide which context-menu entries are offered
     * and whether the chosen entry is acted on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Flipped by each blink, so the current-time label alternates between visible and invisible.
     */
    private boolean timeVisible;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; when a spinner is asked for before
     * that, startProgressWhenReady records the request instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track arrays name content that the playlist manager must expand; it enables
     * loading, saving, refresh and restart reloads.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; results from the track-info lookups reach the dialogs through it.
     */
    final Handler handler;
    private boolean startPlaybackPending;
    /**
     * A row index from the launching intent's AutoPlayTrack extra, or -1; it is played once,
     * either when the service connects or when the list is built, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Rotation recorded in onCreate and compared in onPause to tell a rotation from the user
     * leaving.
     */
    private int displayRotation;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so onDestroy and
     * onUserLeaveHint do not stop playback during a configuration change.
     */
    private boolean retainingInstance;
    /**
     * volatile because the stream-info listener may record a failing URI from another thread,
     * while onPrepareDialog reads it on the main thread.
     */
    volatile String lastBadStreamUri;
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioService = ((AudioService)((ServiceBinder)binder).service.get());
            serviceBound = true;
            // When the service already has a non-empty playlist that matches ours, the activity
            // switches to the service's object, so both share one current index and the rows show
            // the service's position. A different non-empty playlist is left playing untouched; an
            // empty or missing one is replaced by ours.
            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                }
                // A pending auto-play track is started once and cleared; the early return also
                // skips the syncCache call at the end of this method.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cache service is bound in onStart, with the player service.
            audioCacheService = ((AudioCacheService)((ServiceBinder)iBinder).service.get());
            cacheBound = true;
            // The service first selects its shared cache file and then merges this screen's
            // records into it, after which the rows are re-synced.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Dropping the loader ties its lifetime to the cache service connection.
            trackInfoLoader = null;
        }
    };

    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current-time label; for example, with timeVisible false the label
            // becomes INVISIBLE and the next run makes it VISIBLE.
            if (currentTimeView != null)
            {
                if (timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Updates the seek bar and time label from the service's position and posts itself
            // again after 1000 ms while the player is playing, so it stops by itself once playback
            // stops. A position of -1 is written to the bar as is, with the label showing 0:00.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    static
    {
        // Class-wide setup run once when the class loads.
        enabled = true;
        parentChecker = new AndromoActivity.ActivityHelper();
    }

    public Audioplayer_1603802557_b71183d7c4()
    {
        // The -1 values below mean none: no theme resolved yet, no permission request pending, no
        // auto-play track and no rotation recorded.
        themeStyle = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        seekPosition = -536870913;
        seekProgress = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        timeVisible = false;
        autoPlayTrack = -1;
        displayRotation = -1;
        handler = new Handler();
    }

    /**
     * Builds the share text for one item. Example: title Bell, no album, artist Band, year 1999
     * gives Bell (Band, 1999); a URL item gets a space and its URI appended. With no title the URI
     * alone is used, and with neither an empty string goes into the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    if (hasAlbum) {
                        details = album;
                    }
                    if (hasArtist) {
                        details = details.length() > 0 ? details + ", " + artist : artist;
                    }
                    if (hasYear) {
                        details = details.length() > 0 ? details + ", " + year : year;
                    }
                    title = title + " (" + details + ")";
                }
                if (audioItem.isUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request, then either dispatches at once when storage permission is held, or
     * asks for it. When Android says a rationale is due, a dialog explains first; otherwise the
     * system prompt opens directly with the type as its request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void dispatchWithStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only the positive button asks for the permission; any other choice
                            // drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1603802557_b71183d7c4.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also drops the pending request, so a
                // later result cannot act on a stale row.
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The type doubles as request code, so cases 1 to 3 of onRequestPermissionsResult map
            // straight back to ringtone, notification and alarm.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission is already held, so the sound is set right away; any type outside 1 to 3 is
        // ignored.
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the cache sync anew, so that the rows show the cache's and the player's latest state.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // Each sync also gives the adapter the current cache service reference, which is null
        // until that service connects.
        AudioListAdapter adapter = recyclerView != null ? (AudioListAdapter) recyclerView.getAdapter() : null;
        if (adapter != null) {
            adapter.cacheService = audioCacheService;
        }
        // An AsyncTask can run only once, so every sync uses a new task with its back-reference
        // set before execute.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit with it;
     * the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent loadPlaylistIntent = new Intent("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1603802557_b71183d7c4_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * Called with a lookup's result, possibly off the main thread, so the dialog work is posted.
     * The progress dialog is removed first, the texts filled, the scroll reset, and then dialog 2
     * is shown, whose onPrepareDialog reads those texts.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the track-info texts from the item and, for a stream, its server statistics. With
     * statistics, the title gets the server's song title after two line breaks, and the statistics
     * text lists online or offline status, current and unique listeners, peak, maximum and
     * bitrate, one per line. Year, album and artist are always cleared, so those sections are
     * hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The empty info is recognised by identity with ShoutcastInfo.empty(), not by content.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : audioItem.title;
            int statusId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText = new StringBuilder()
                    .append(getString(statusId)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoYear = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the mode to the service and the playlist and stores it in preferences, so
     * getRepeatMode returns it later. commit writes synchronously. One Toast is reused, so rapid
     * taps replace the message instead of queueing several.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
            audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
            playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at that
     * path, the one the cache entry holds.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private boolean isNotLastBadStreamUri(String uri)
    {
        // A null URI counts as bad, so no stream lookup is started for it.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Needed before a system sound can be set. The positive button opens the system's
     * write-settings screen for this package, which returns with request code 50 to
     * onActivityResult, which then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.soltazo.weapon"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Passes a new playlist object to the service while keeping playback on the same track. When
     * the service holds no playlist the new one is handed over directly; when it holds a different
     * playlist this returns and the service is left alone. Example: the service is at index 4 on
     * item X and the new list has X at index 6, so the new list's current index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The service already holds this very playlist, so no index needs carrying over.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while it still points at its current
                    // item; otherwise the item is searched for in the new list, first as an item
                    // and then by URI, and -1 means not found.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback position is copied in both the identical and the matching
                // case, so resuming starts where it was.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The text is kept in statusText for saved state, and the view is looked up lazily because
     * onStop and playTrack clear the cached reference.
     */
    private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

    /**
     * The playlist's current index is set even when nothing can play yet. Playback starts only
     * when the adapter has an item at that index and the service is connected: the service gets
     * the playlist, a play intent carries the index, and the service is bound again if the earlier
     * binding was dropped.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlayNext(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next status update finds the title view anew.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone. Each failure shows its own long toast; success passes
     * the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soltazo.weapon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }


    /**
     * Seeds the manager's static current playlist with an empty playlist carrying this screen's id
     * and modes, then asks it to fill that playlist from the four resource arrays and save it
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1603802557_b71183d7c4_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1603802557_b71183d7c4/playlist_2";
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1603802557_b71183d7c4_track_files);
        expandIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1603802557_b71183d7c4_track_titles);
        expandIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1603802557_b71183d7c4_track_descriptions);
        expandIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1603802557_b71183d7c4_track_types);
        expandIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use and afterwards only swaps its playlist, restores the scroll
     * position and restarts the cache sync. Then a pending auto-play track is started only when
     * the service is stopped, or paused on another playlist. Example: AutoPlayTrack is 3 and the
     * service is playing another list, so nothing starts, but autoPlayTrack is still reset to -1.
     */
    private void updateList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1603802557_b71183d7c4));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        syncCache();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending start the method ends here, since there is nothing to clear.
                if (!startPlaybackPending)
                    return;
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Preferences win. loadRepeatMode returns OFF when nothing is stored, so the playlist and
     * service fallbacks apply only when no preferences object is obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
                mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

    /**
     * Always yields SEQUENTIAL, so every playlist this screen builds or adopts is given sequential
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

    private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

    private void setCurrentTimeText(String text) {
        // Looked up lazily, because the view can be missing when a position broadcast arrives.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void restoreListPosition() {
		// Read from this activity's own preferences file, defaulting to the top row.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int index = settings.getInt(PREF_LIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

    private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example while the list is empty, so the top
			// row is saved instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_POSITION, index);
					editor.commit();
				}
			}
		}
	}

    private boolean isPlayingPlaylist()
    {
        // True only when the service holds a playlist that matches this screen's, which gates the
        // receiver and the prev and next buttons.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) write-settings access is not granted at runtime, so it
		// counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
		}

		return true;
	}

    private boolean hasTelephony() {
		TelephonyManager tManager = (TelephonyManager)getSystemService("phone");
		// 0 is TelephonyManager.PHONE_TYPE_NONE, so only a device that reports no phone radio is
		// treated as having no telephony; a missing manager counts as having one.
		return (tManager == null) || (tManager.getPhoneType() != 0);
	}

    private static boolean isExternalStorageMounted()
    {
        // Compares with the value of Environment.MEDIA_MOUNTED, so storage that is read-only or
        // absent fails the check.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // When the menu does not exist yet, only the request is recorded, and onCreateOptionsMenu
        // starts the spinner once the refresh item is found.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        // Also clears a recorded spinner request, so a menu created later shows no spinner.
        startProgressWhenReady = false;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.action.SAVE", null, this, Audioplayer_1603802557_b71183d7c4_PlaylistManager.class);
        intent.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static current playlist before the
        // SAVE intent is sent, the same handoff used by expand and read back after load.
        Audioplayer_1603802557_b71183d7c4_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry carries the action in its group id and the row index in its item id;
        // onContextItemSelected reads both back. The ringtone entry appears only on devices with
        // telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1603802557_b71183d7c4_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        // parentChecker decides reachability of the parent screen with the material style name.
        return parentChecker.isParentReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If access is now granted and a
        // request is pending, the flow moves on to the storage permission; if not, the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    dispatchWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play gives the service this playlist and asks it to play the current index, falling back
        // to 0.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist or no current track.
                intent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                intent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                startService(intent);
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
            // While this playlist is the one playing, the service moves to the previous track;
            // otherwise only the playlist's own index moves and the rows are redrawn, with nothing
            // started.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            // Same as prev: without playback of this list only the index advances, with MANUAL as
            // the reason.
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateItemContextMenu; -1 means the entry is not
        // one of those.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens track info: the progress dialog's onPrepareDialog starts the lookup for
        // trackInfoItem, and the result replaces it with dialog 2.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 set a system sound, going through the write-settings screen first when
        // access is missing and then through the storage permission.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        dispatchWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        dispatchWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        dispatchWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // Falls back to naming the app when no description could be built.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                        // Each download gets its own request codes from NotificationIds.
                        // PendingIntents that differ only in extras would otherwise match and,
                        // with flags 0, keep the first one's TRACK_INDEX, so a later row's
                        // download would auto-play the wrong track.
                        int operationId = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String songTitle = audioItem.title;

                        Intent intent = new Intent("com.soltazo.weapon.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", index);
                        intent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.soltazo.weapon.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.soltazo.weapon.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1603802557_b71183d7c4_PlaylistManager.getActionPrefix());
                        if ((songTitle != null) && !songTitle.isEmpty()) {
                            intent.putExtra("com.soltazo.weapon.extra.TITLE", songTitle);
                        }
                        // The play intent also carries a PendingIntent that reloads this playlist,
                        // so the service can get the playlist back when the download finishes
                        // after this screen is gone.
                        Intent loadIntent = Audioplayer_1603802557_b71183d7c4_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        intent.putExtra("com.soltazo.weapon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, operationId, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download
                            // goes through a DOWNLOAD intent that starts the service with the same
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.soltazo.weapon.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.soltazo.weapon.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.soltazo.weapon.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                        // Group 12 only downloads; unlike group 11 it asks for no playback
                        // afterwards.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soltazo.weapon.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.soltazo.weapon.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the row through playTrack.
                playTrack(index);
                break;
            case 16:
                // Pause and stop act only on the current track of this playlist while the service
                // holds it; any other row is ignored.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // Group 18 rewinds a row: on the current playing track the player is released
                    // as well, and in both cases the cache service's stored progress for that URI
                    // is set to 0 and the rows are redrawn.
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
                        if (localAdapter != null) {
                            localAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting works whether or not the cache service is bound, falling back
                        // to a DELETE intent.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.soltazo.weapon.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soltazo.weapon.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed by onStart's receiver registration, so it is fetched
        // before anything else.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1603802557_b71183d7c4_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeStyle == -1) {
            themeStyle = ThemeHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        // After recreation the track-info state is restored; a saved lookup item means the
        // progress dialog will restart its lookup, which also forces the playlist reload below to
        // take no age limit.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack is consumed in onServiceConnected or in updateList, whichever finds
            // both the playlist and the service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;

        // When the manager is idle, an expandable playlist is requested from it and arrives by
        // broadcast, while a plain one is built here from the four arrays. When it is busy, a
        // result is already on its way, so only the expandability flag and the spinner are set up.
        if (!Audioplayer_1603802557_b71183d7c4_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1603802557_b71183d7c4_track_types,
                    R.array.Audioplayer_1603802557_b71183d7c4_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only reload a day-old playlist when no track info is being restored
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1603802557_b71183d7c4/playlist_2";
                Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1603802557_b71183d7c4_track_files,
                        R.array.Audioplayer_1603802557_b71183d7c4_track_titles,
                        R.array.Audioplayer_1603802557_b71183d7c4_track_descriptions,
                        R.array.Audioplayer_1603802557_b71183d7c4_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1603802557_b71183d7c4_track_types,
                        R.array.Audioplayer_1603802557_b71183d7c4_track_files);
            }
            if (Audioplayer_1603802557_b71183d7c4_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation lets onPause tell rotation apart from leaving.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; closing it clears showingTrackInfo. Dialog 3 is the indeterminate
        // progress dialog; cancelling it cancels the lookup and removes the dialog so the next
        // showDialog(3) builds a new one.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is promoted to an always-visible action with its own icon, or removed entirely
        // when turned off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    @Override
    public void onDestroy() {
        // Playback stops when the activity really ends; during a configuration change
        // retainingInstance keeps it going.
        if ((audioService != null) && (!retainingInstance) && (audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry only ever shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded playlist rebuilds the
                // list and restores it.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text unless it is the no-track
                // text, then appends the URI for URL items. Example: text Song A and URL item u
                // gives the listening_to text for Song A, a space, then u. Without a current
                // service track, the playlist's current item is described instead.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0) &&
                            (!serviceText.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeStyle));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the base class.
        return handled ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped when the activity pauses at the rotation it was created with; a
        // pause during a rotation keeps playing, since the recreated activity records the new
        // rotation in onCreate.
        if ((audioService != null) && (audioService.isPlaying())) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Keep playing when the pause only comes from a screen rotation
                if (displayRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListPosition();
        // Cleared so later destroy and leave events stop playback again.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five sections shows its heading, divider and text only when the text is
            // non-empty; all three are hidden together otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a post, once the text has been
						// laid out and can actually scroll.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		} else if (id == 3) {
			// Dialog 3 starts the lookup for the item that triggered it, picking the task by item
			// type; a missing item shows an error instead.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// A live stream's statistics are fetched from its URI unless that URI already
				// failed; then the plain item details are shown at once.
				if (audioItem.type.isLiveStream()) {
					if (isNotLastBadStreamUri(audioItem.uri)) {
						trackInfoItem = audioItem;
						// A failing URI is stored in lastBadStreamUri, so it is not fetched again, and kept
						// across restarts in onSaveInstanceState.
						TrackLoader.Listener streamInfoListener = new Audioplayer_1603802557_b71183d7c4_StreamInfoListener(this, audioItem);
						StreamInfoTask shoutcastLoader = new StreamInfoTask(streamInfoListener);
						trackInfoTask = shoutcastLoader;
						shoutcastLoader.execute(audioItem.uri);
						return;
					}
					handler.post(new Audioplayer_1603802557_b71183d7c4_ItemDetailsDisplay(this, audioItem));
					return;
				}

				trackInfoItem = audioItem;
				TrackInfoCallback fileInfoListener = new Audioplayer_1603802557_b71183d7c4_TrackInfoCallback(this, audioItem);

				// Packaged assets are opened through the asset manager, with an IOException ending
				// the wait through the failure runnable; other items are read from their URI by
				// FileInfoTask.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(fileInfoListener);
					trackInfoTask = task;
					try {
						String fileName = audioItem.uri;
						// A lookup restored before the playlist is back finds no asset, and its wait ends.
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when present: folder sounds and file
						// a.mp3 give sounds/a.mp3, while an empty or missing folder leaves a.mp3.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(getAssets().openFd(assetPath));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Audioplayer_1603802557_b71183d7c4_TrackInfoFailure(this));
						}
						return;
					}
				}

				FileInfoTask task = new FileInfoTask(fileInfoListener);
				trackInfoTask = task;
				task.execute(audioItem.uri);
				return;
			}

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audioplayer_1603802557_b71183d7c4.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the repeat submenu entry that matches getRepeatMode, with OFF as the default
		// choice.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code carries only the sound type, so the row comes from pendingTrackIndex; a
        // denial does nothing, and pending state is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes it: an expanded one is expanded again, a
        // saved one is reloaded if it is more than a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1603802557_b71183d7c4_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, so onDestroy and onUserLeaveHint leave playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadStreamUri);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows, so a closed dialog
        // keeps its last stored offset.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION_BUTTON, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound through SoundboardService's START action with player type 1; the
        // binding flags stop a second bind while the first is still pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.soltazo.weapon.soundboard.action.START", null, this,
                    SoundboardService.class);
            playIntent.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
            bindService(playIntent, audioServiceConnection, 1);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
            // Set at once, so a screen stopped before the connection arrives still unbinds.
            cacheBound = true;
        }

        // Each receiver is created and registered only if none exists, and onStop unregisters it
        // and sets it back to null, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.broadcast.STATE_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltazo.weapon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if ((playlistExpandable) && (!Audioplayer_1603802557_b71183d7c4_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        // The sync is cancelled before the services are unbound, because it reads both service
        // references.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are forgotten and the spinner stopped, so they are found and shown again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // -1 means no swatch colour was found, so the current toolbar colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
	}

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home button stops playback, except during a configuration change.
        if ((audioService != null) && (!retainingInstance) && (audioService.isPlaying())) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
