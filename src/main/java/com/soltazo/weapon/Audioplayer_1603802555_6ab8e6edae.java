/*
 * Shows a list of audio tracks and drives playback through a bound player service, while a bound
 * cache service keeps download state for each track. onStart binds both services and registers
 * local broadcast receivers for player, cache, ringtone and playlist-manager events, and onStop
 * undoes each of these. The playlist is either built at once from resource arrays or, when it is
 * expandable, handed to a separate playlist manager service that loads, expands and saves it and
 * answers by broadcast. Rows are redrawn through the RecyclerView adapter, and a background pass
 * matches each row's cache state against the files on disk and the player's current item.
 * Long-press entries set a track as ringtone, notification or alarm sound after permission checks,
 * share it, show track info dialogs or control caching.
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
 * Acts as the click listener for the transport buttons and as the adapter's item and context-menu
 * listener, so row taps and long-presses come back here.
 */
public class Audioplayer_1603802555_6ab8e6edae extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that brings each tracked entry's cache state in line with
     * the files on disk and, when the player service is bound, with what the player is doing. It
     * returns Boolean true when any entry changed, and onPostExecute then redraws the rows. The
     * activity field must be set before execute, as syncCacheStates does.
     */
    final class SetCacheStateTask extends AsyncTask {
        /**
         * Set by syncCacheStates before execute, and every read in the pass goes through it.
         */
        Audioplayer_1603802555_6ab8e6edae activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist listedPlaylist = activity.playlist;
            boolean hasChanges = false;

            // Without a playlist or a bound cache service nothing is checked and the pass returns
            // false, so no redraw follows.
            if (listedPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass. With keepCache false, every cached entry
                // counts as missing and is reset below.
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The player's current item is compared only when the service holds this same
                    // playlist; otherwise the rows are compared against AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem itemPlaying = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = activity.playlist.size();

                    hasChanges = false;
                    // isCancelled is tested on every step, so a pass that syncCacheStates has
                    // replaced stops early instead of running to the end.
                    for (int n = 0; n < len && !isCancelled(); n++) {
                        AudioItem playlistItem = activity.playlist.getItem(n);

                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            boolean isPlaying = playlistItem.isSameAs(itemPlaying);

                            // Entries the cache service does not track get no file checks; only
                            // the playing-state update further down can touch them.
                            if (activity.audioCacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

                                if (cacheItem.cached) {
                                    /* the cached file may have been deleted */
                                    if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(audioUrl, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet marked cached is marked
                                    // complete when caching is on and its file is there; otherwise
                                    // its state drops back to NONE. Both outcomes count as a
                                    // change.
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                // Read from the item fetched before the updates above, so the
                                // queued and playing checks below work on that object's state.
                                CacheItem.CacheState thisCacheState = cacheItem.state;

                                // With auto-download on, a queued entry starts downloading, but
                                // only when the item is cacheable and not a live stream. Starting
                                // a download does not set hasChanges.
                                if (canDownload && thisCacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((thisCacheState == CacheItem.CacheState.PLAYING
                                        || thisCacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlaying)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item, or that belongs to a list the
                                    // service is not holding, is marked STOPPED.
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The playing row takes its state from the player: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. This runs whether
                            // or not the entry was tracked above, and neither branch fires while
                            // the player is stopped.
                            if (isCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(audioUrl,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; queued and playing
                    // entries are left as they are.
                    int len = activity.playlist.size();

                    hasChanges = false;
                    for (int n = 0; n < len && !isCancelled(); n++) {
                        AudioItem playlistItem = activity.playlist.getItem(n);

                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;

                            if (activity.audioCacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);

                                if (cacheItem.cached) {
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        // A cached entry whose file is still there while caching
                                        // is on needs no change, so continue skips setting
                                        // hasChanges.
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(audioUrl, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, so hasChanges
                                // counts only real changes.
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            return hasChanges;
        }

        /**
         * Nothing is undone on cancel: the pass changes cache entries directly as it goes, so a
         * cancelled pass keeps the changes it already made.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;

            // Redraws only for a pass that was not cancelled and found changes, and only while the
            // list view exists.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the player service as start
     * intents; prev and next either go to the service or only move this list's selection; repeat
     * moves one step around its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // This list is handed to the service before the play intent, so the requested
                    // index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Without a playlist or a current track, track 0 is requested.
                    i.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", playlist != null
                            ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                    i.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                    // The action goes through startService even though the service is bound, so it
                    // reaches the service as a start command.
                    startService(i);
                }
            } else if (id == R.id.pause) {
                // Pause and stop do nothing while the service is not connected.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service holds this same list, the service moves the track. Otherwise
                // only this list's current index moves and the rows are redrawn, with no playback
                // started.
                boolean sameList = isCurrentPlaylistPlaying();

                if (sameList) {
                    // audioService is not null here, because isCurrentPlaylistPlaying returns true
                    // only when it is set.
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    // recyclerView is set in onCreate, so it is read here without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Reached only when the service does not hold this list and there is no
                    // playlist at all.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean sameList = isCurrentPlaylistPlaying();

                if (sameList) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // MANUAL marks the advance as started by the user; how that interacts with the
                    // repeat mode is decided in Playlist.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, from ONE_TRACK the next tap gives ALL_TRACKS and shows the
                // repeating-all message; setRepeatMode updates the service, the playlist and the
                // stored preference.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    // Any other enum value leaves the mode unchanged.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's changes: each is shown in the rows, which are
     * then brought in line again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows are redrawn at once with the state the cache service now holds, then a new pass
            // runs and may redraw again if the files or the player disagree.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            syncCacheStates();
        }
    }

    /**
     * Starts the cache state pass anew, so that the rows show the cache's and the player's latest
     * state.
     */
    private void syncCacheStates() {
        // Any running pass is cancelled first, so only the newest pass can redraw the list.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
        }
        // The adapter is given the current cache service reference, which is null until
        // cacheConnection has connected.
        AudioListAdapter adapter = recyclerView != null ? (AudioListAdapter) recyclerView.getAdapter() : null;

        if (adapter != null) {
            adapter.cacheService = audioCacheService;
        }
        // An AsyncTask can be executed only once, so each sync builds a fresh task.
        cacheStateTask = new SetCacheStateTask();
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }

    /**
     * Handles the player service's broadcasts, all of which are ignored unless the service holds
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events for another list would otherwise move this screen's seek bar or change its
            // rows.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.soltazo.weapon.broadcast.STATE_CHANGED".equals(action)) {
                // A state change starts a new cache pass, because the playing row takes PLAYING,
                // STREAMING or PAUSED from the player, and the rows are also redrawn at once.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The rows' cache states follow the player too.
                syncCacheStates();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltazo.weapon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, so a broadcast without it sets the bar to
                    // 0 and shows formatTime(0).
                    int position = intent.getIntExtra("com.soltazo.weapon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = formatTime(position);

                    setCurrentTimeText(positionString);
                }
            } else if ("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.soltazo.weapon.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltazo.weapon.broadcast.ERROR".equals(action)) {
                // Only ERROR shows text: its message replaces the title line through
                // setStatusText, which also keeps it for onSaveInstanceState. TRACK_CHANGED leads
                // to no action here.
                String message = intent.getStringExtra("com.soltazo.weapon.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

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
     * Reacts to the playlist manager service. A loaded or expanded list replaces this activity's
     * playlist, a list that could not be loaded is expanded from the resource arrays, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sameList is worked out against the old playlist before it is replaced. It is
                // true when the service has no list yet or holds the same one, and only then is
                // the service given the new object.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current repeat and shuffle modes are read before the swap and copied onto
                // the incoming list, so the list takes this screen's modes rather than the ones it
                // was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audioplayer_1603802555_6ab8e6edae_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService carries the playing track's selection into the new
                    // list and hands the list to the service; a service holding a different
                    // playlist keeps its own.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded list is saved back at once. The expanded branch below does not save
                    // here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so expandPlaylist asks the manager to build the list
                // from the resource arrays and starts the refresh spinner.
                expandPlaylist();
            } else if ("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audioplayer_1603802555_6ab8e6edae_PlaylistManager.getPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (!"com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.soltazo.weapon.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status extra holds an enum constant name, and valueOf throws
                    // IllegalArgumentException for a name PlaylistStatus does not define. Only
                    // ERROR_EXPANDING stops the spinner; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds share text for an item: the title, then album, artist and year in parentheses joined
     * by commas, then the uri for url items. Without a title only the uri is used. For example,
     * title Song, no album, artist Band and year 1999 give Song (Band, 1999). The result is always
     * passed through the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String formatString = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String audioText = title;

                // Parentheses appear only when at least one of the three parts is present.
                if (hasAlbum || hasArtist || hasYear) {
                    audioText += " (";
                    if (hasAlbum) {
                        audioText += album;
                        if (hasArtist) {
                            audioText += ", " + artist;
                        }
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasArtist) {
                        audioText += artist;
                        if (hasYear) {
                            audioText += ", " + year;
                        }
                    } else if (hasYear) {
                        audioText += year;
                    }
                    audioText += ")";
                }
                // audioText already starts with the non-empty title, so a space always separates
                // it from the appended uri.
                if (item.isUrl()) {
                    if (audioText.length() > 0) {
                        audioText += " ";
                    }
                    audioText += item.uri;
                }
                formatString = audioText;
            } else {
                // Without a title only a non-empty uri is used; otherwise formatString stays
                // empty.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    formatString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, formatString);
    }

    /**
     * Static, so it is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last error message shown in the title view, saved and restored with the instance state.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the bind request in onStart until onStop unbinds; onServiceDisconnected also
     * clears it.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. Menu actions that need it fall back to sending an
     * intent to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one pass is current: syncCacheStates cancels the previous one before starting a new
     * one, and onStop cancels and clears it.
     */
    private SetCacheStateTask cacheStateTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, applied in
     * onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. setTrackInfo fills all six, and they survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so a recreated activity starts the lookup again, and it is cleared when the info
     * is shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream uri for which onPrepareDialog shows empty info without querying. Being
     * volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastBadStreamUri;
    /**
     * Whether the resource arrays need the playlist manager to expand them. It decides whether
     * onCreate builds the list directly or loads it, and whether onStop and onRestart contact the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the player connection plays track 0 once and then clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is recreated for
     * a configuration change. While it is set, onDestroy and onUserLeaveHint leave playback
     * running; onPause clears it before the next stop.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and kept null when no refresh action is needed.
     * While it is null, startRefreshProgress only sets startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, and is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up, and saved so the dialog content is rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. When the service holds the same playlist, this field is made to point at
     * the service's own object, so index changes by either side show in both.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Both views are looked up lazily. titleView is dropped in playTrack and onStop so the next
     * lookup finds the current view.
     */
    private TextView titleView;
    private int toolbarColorValue;
    /**
     * -1 means the theme color has not been read yet; onCreate fills it.
     */
    int themeId = -1;
    /**
     * The sound type waiting for a permission answer (1 ringtone, 2 notification, 3 alarm) and the
     * track index it applies to; -1 means none. The type also serves as the permission request
     * code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast is reused for repeat-mode messages, with each call setting its text anew.
     */
    private Toast toast = null;
    /** Indicates whether {@link AudioService} is bound. */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the player service has been requested but may not have connected yet.
     * onStart uses it to avoid binding twice, and onStop uses it to know an unbind is due.
     */
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which long-press entries are offered and handled; the ringtone entry also
     * needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinking time label takes on the next blink run.
     */
    private boolean labelVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * that thread.
     */
    final Handler handler = new Handler();
    /**
     * Display rotation at onCreate. onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int initialRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * both the list and the service are present, then reset to -1.
     */
    private int autoPlayTrackValue = -1;
    /**
     * On connection the service's own list wins when it is the same playlist, so the rows show the
     * service's current track, and an empty service is given this list. A pending auto-play or
     * refresh then starts playback, and cache states are synced again.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // audioService can still be null after get(), so the branch below checks it again.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // A service with no list or an empty list is given this one; a non-empty list for
                // a different playlist is left in the service untouched.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        // Adopting the service's object keeps this screen and the player on one
                        // list, so the current index the service moves is the one the rows show.
                        playlist = oldPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                }
                // Auto-play takes precedence and returns before the syncCacheStates call below;
                // refreshPending is cleared because a track has already been started.
                if (autoPlayTrackValue >= 0) {
                    playTrack(autoPlayTrackValue);
                    autoPlayTrackValue = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this activity's own cache file is
            // merged in, so the pass that follows sees the merged entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1603802555_6ab8e6edae_cache.dat");
            syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible. labelVisible holds the
     * state to apply next and starts false, so the first run hides the label.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView text = currentTimeView;

                if (labelVisible) {
                    text.setVisibility(View.VISIBLE);
                } else {
                    text.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });
    /**
     * Shows the player's position on the seek bar and time label, and posts itself again every
     * 1000 ms while the service is playing. Once playback stops the chain ends, and it must be
     * posted again to resume.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                SeekBar seeker = seekBar;
                int position = audioService.getCurrentPosition();

                // A position of -1 shows 0:00 in the label instead of a formatted time.
                if (position != -1) {
                    seeker.setProgress(position);
                    String timeStamp = formatTime(position);

                    setCurrentTimeText(timeStamp);
                } else {
                    seeker.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seeker.postDelayed(progressTask, 1000L);
                }
            }
        }
    };

    /**
     * Stores the type and track first, so the permission callbacks know what to set. If
     * write-storage permission is already granted, the sound is set at once and the pending state
     * cleared; otherwise permission is requested, with a rationale dialog first when the platform
     * says one is due. Types 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private void requestStoragePermissionForSound(final int type, final int newIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = newIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before asking again.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, matching the cases
                                        // in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audioplayer_1603802555_6ab8e6edae.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining forgets the pending request, so a later result
                                        // does not replay it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Unknown types set nothing but still clear the pending state.
            switch (type) {
                case 1:
                    setTrackAsSound(newIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(newIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(newIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list from its json file, passing how old the
     * stored copy may be in milliseconds. PlaylistManagerReceiver handles the manager's loaded and
     * not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1603802555_6ab8e6edae_PlaylistManager.class);

        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME",
                "Audioplayer_1603802555_6ab8e6edae_playlist.json");
        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to onCancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder =
                new android.support.v7.app.AlertDialog.Builder(this);

        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Takes the result of a lookup. The lookup state is cleared at once, and the dialog swap is
     * posted to the handler so it runs on the UI thread: progress dialog 3 is removed and info
     * dialog 2 is shown from the top, filled by onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the dialog texts from the item and optional stream metadata. Artist, album and year
     * are always cleared here, so the dialog hides those sections. With metadata, the stream's
     * song title goes two line breaks under the item title, and online state, listener counts and
     * bitrate make up the extra text.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String infoText;

        // An empty metadata object, compared by reference, counts the same as no metadata.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title +
                        newLine +
                        newLine +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online and zero as offline.
            infoText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE,
     * where loadRepeatMode reads it back. A null or empty message shows no toast, which is how the
     * options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.soltazo.weapon.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An empty or null name never counts as existing, and neither does any file while the cache
     * service is unbound; otherwise the file at that path, the one the cache entry holds, must exist.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Only compares the uri with lastBadStreamUri and records nothing, so the same uri keeps
     * counting as not the last bad one.
     */
    private boolean isNotLastBadStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the app may not change system settings. After the user agrees, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * resumes the pending request from there.
     */
    private void requestWriteSettingsForSound(final int type, final int newIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = newIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings entry for this app only.
                                writeSettingsIntent.setData(Uri.parse("package:com.soltazo.weapon"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /* Hands the new playlist to the service, keeping the selection of the playing track */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A service holding a different playlist keeps it and nothing is set. For the same
        // playlist under another object, the playing index is carried across: the old list's
        // current index is used if it still matches the service's current item, otherwise that
        // item is looked up in the new list by item, then by uri. For example, old index 3 with
        // the item now at 5 gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playingIndex = oldPlaylist.getCurrentIndex();

                    if (playingIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The playback position is copied even when both lists are the same object.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Gives the manager, through setPendingPlaylist, a playlist built with no tracks, carrying
     * this activity's id and current modes, then sends the resource array ids so the manager can
     * fill it and asks it to save the result to the json file. The spinner starts at once;
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1603802555_6ab8e6edae_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // The same id onCreate gives the list it builds directly from the resource arrays.
        builder.id = "Audioplayer_1603802555_6ab8e6edae/playlist_0";
        builder.creationMode = Playlist.CreationMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1603802555_6ab8e6edae_PlaylistManager.setPendingPlaylist(builder.build());

        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1603802555_6ab8e6edae_track_files);
        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1603802555_6ab8e6edae_track_titles);
        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1603802555_6ab8e6edae_track_descriptions);
        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1603802555_6ab8e6edae_track_types);
        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME",
                "Audioplayer_1603802555_6ab8e6edae_playlist.json");
        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshProgress();
    }

    /**
     * The text is kept for onSaveInstanceState even when the title view cannot be found.
     */
    private void setStatusText(String statusString) {
        statusText = statusString;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        TextView view = titleView;

        if (view != null) {
            view.setText(statusString);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Shows the refresh_progress layout as the refresh item's action view. Before
     * onCreateOptionsMenu has run it only sets startProgressWhenReady, which that method acts on.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            /* the menu item is not created yet, start once it is */
            startProgressWhenReady = true;
        }
    }


    /**
     * Moves this list's current index, then hands the list to the service and asks it to play that
     * index. Nothing is sent when the adapter has no item at that index or the service is not
     * connected. If the service object is known but no longer bound, it is bound again with the
     * same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set even when no play request follows.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlayNext(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            i.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", index);
            startService(i);
            // Dropped so the next status text looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(i, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use, or else gives it the current playlist, then restores the
     * saved scroll row and starts a new cache pass. With both list and service present it plays a
     * pending auto-play track, or track 0 when refreshPending is set, but only if the service is
     * stopped, or paused on another list, so a list already playing is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,  // itemListener
                    this,  // contextListener
                    playlist,
                    R.layout.audio_list_row_audioplayer_1603802555_6ab8e6edae));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        syncCacheStates();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackValue >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackValue);
                }
                // The auto-play index is used at most once, whether or not it started playback.
                autoPlayTrackValue = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Also clears a deferred start, so a menu created later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1603802555_6ab8e6edae_activity_title);
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony when a ringtone is asked for, with each failure showing its own toast.
     * When all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int itemNum, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index, including the -1 a cleared pending track holds, gives no
                // item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemNum) ? playlist.getItem(itemNum) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony, only notification and alarm sounds can be set.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);

                            i.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.soltazo.weapon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.soltazo.weapon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers pass one of those.
     */
    private String getSoundTypeName(int type) {
        int stringResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF. valueOf throws if the stored name
     * is not a RepeatMode constant, and null is returned only when getSharedPreferences gives
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getSharedPreferences(
                "com.soltazo.weapon.SoundBoardActivity",
                Context.MODE_PRIVATE);

        repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    /**
     * The stored mode comes first, then the playlist's, then the service's, and OFF last.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            repeatMode = playlist != null
                    ? playlist.repeatMode
                    : (audioService != null
                    ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : (audioService != null
                    ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences, key listIndex, and starts at row 0 when nothing is
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, the -1 result is stored as
     * 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped; the playback state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isSameList = false;

        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isSameList = true;
            }
        }
        return isSameList;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 there is no write-settings grant to check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored, so only a real row starts playback.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
    }

    /**
     * Builds the long-press menu. The group id carries the action (1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
     * back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id; an item id of -1
     * and any unknown group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();

        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        // Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup for
        // it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(pos);

                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When the app may write system settings the storage permission step follows;
                    // otherwise the write-settings screen is asked for first, and its result
                    // resumes this same request.
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, pos);
                    } else {
                        requestWriteSettingsForSound(1, pos);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, pos);
                    } else {
                        requestWriteSettingsForSound(2, pos);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, pos);
                    } else {
                        requestWriteSettingsForSound(3, pos);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);

                        if (item != null) {
                            // The share text for the long-pressed track is built by
                            // formatNowPlaying, with the app name used when it comes back empty.
                            String nowPlaying = formatNowPlaying(item);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ThemeHelper.getAppName(this, themeId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;

            // Download then play. The play intent for this track is wrapped in a PendingIntent and
            // passed with the download request with autoplay set. If the cache service is not
            // bound, the same request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Fresh request codes matter: with flags 0, a PendingIntent matching an
                        // earlier one by action, target and code would be returned with the
                        // earlier extras.
                        int audioRequestCode = NotificationIds.next();
                        Playlist listedPlaylist = playlist;
                        String title = item.title;
                        Intent i = new Intent("com.soltazo.weapon.audio.action.PLAY",
                                null, this, AudioService.class);

                        i.putExtra("com.soltazo.weapon.extra.TRACK_INDEX", pos);
                        i.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
                        if (listedPlaylist != null) {
                            i.putExtra("com.soltazo.weapon.extra.PLAYLIST_ID", listedPlaylist.id);
                        }
                        i.putExtra("com.soltazo.weapon.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1603802555_6ab8e6edae_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            i.putExtra("com.soltazo.weapon.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audioplayer_1603802555_6ab8e6edae_PlaylistManager.getLoadIntent(
                                this, "Audioplayer_1603802555_6ab8e6edae_playlist.json");

                        i.putExtra("com.soltazo.weapon.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0));
                        PendingIntent autoplay = PendingIntent.getService(this, audioRequestCode, i, 0);

                        if (autoplay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoplay);
                            } else {
                                Intent download = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.soltazo.weapon.extra.FROM_URI", item.uri);
                                download.putExtra("com.soltazo.weapon.extra.AUTOPLAY", true);
                                download.putExtra("com.soltazo.weapon.extra.AUTOPLAY_INTENT", autoplay);
                                startService(download);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);

                    // Only cacheable items that are not live streams are downloaded; other items
                    // are ignored without a message.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.soltazo.weapon.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.soltazo.weapon.extra.FROM_URI", item.uri);
                            i.putExtra("com.soltazo.weapon.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; with it unbound the entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(pos);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the track from the start of the selection path that playTrack
                // uses for row taps.
                playTrack(pos);
                break;

            case 16:
                // Pause applies only when this row is the service's current track in this same
                // list.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlayNext(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Resets the track's stored progress to 0; if it is the service's current track, the
            // player is released first. The rows are redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean hasChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlayNext(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                        }
                        hasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                        hasChanged = true;
                    }
                    if (hasChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);

                    if (item != null) {
                        // With the cache service unbound, deletion is sent as a DELETE intent
                        // instead of a direct call.
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.soltazo.weapon.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.soltazo.weapon.extra.FROM_URI", item.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the item as consumed.
        return true;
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
    protected boolean isToolbarEnabled() {
        return true;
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
        return materialChecker.isParentReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. If the grant is now given, the
        // pending request continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionForSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and status state, reads the auto-play index, then gets the
     * playlist. When the manager service has not started, an expandable list is loaded through it,
     * or else the list is built at once from the resource arrays and shown. When the manager has
     * started, the list is left to arrive by its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1603802555_6ab8e6edae_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean hadData;

        if (savedInstanceState != null) {
            // hadData is true when the info dialog was showing or a lookup was in progress; it
            // makes the load below pass a max age of 0 instead of one day.
            hadData = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hadData;
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                hadData = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadData = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackValue = intent.getIntExtra("AutoPlayTrack", -1);
        }
        refreshPending = false;
        if (!Audioplayer_1603802555_6ab8e6edae_PlaylistManager.isStarted(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1603802555_6ab8e6edae_track_types, R.array.Audioplayer_1603802555_6ab8e6edae_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is one day in milliseconds, that is 86,400,000.
                loadPlaylist(hadData || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1603802555_6ab8e6edae/playlist_0";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1603802555_6ab8e6edae_track_files,
                        R.array.Audioplayer_1603802555_6ab8e6edae_track_titles,
                        R.array.Audioplayer_1603802555_6ab8e6edae_track_descriptions,
                        R.array.Audioplayer_1603802555_6ab8e6edae_track_types);
                tracksBuilder.creationMode = Playlist.CreationMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // After a recreation these flags come from the saved state, so they are worked out
            // again only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1603802555_6ab8e6edae_track_types, R.array.Audioplayer_1603802555_6ab8e6edae_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Rejoins an expansion already running by showing the spinner.
            if (Audioplayer_1603802555_6ab8e6edae_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        /* Controls user volume-raising ability, *not* the media stream volume! */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            // The rotation at creation is kept for onPause's stop decision.
            initialRotationValue = d.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info view, built once and filled by onPrepareDialog each time it
     * shows. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup and
     * removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = alertBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar when showShareAction is set. The refresh item exists only
     * when needRefreshAction is set, and a spinner requested earlier starts now that the item is
     * there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareOption = menu.findItem(R.id.share);

            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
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

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change; the lookup
     * is cancelled and its references dropped along with the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(i);
            }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList can restore it when the
                // new list arrives.
                saveScrollPosition();
                expandPlaylist();
                result = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item is passed on to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(i);
                }
                result = true;
                break;

            // With a current track in the service, shares the service's now-playing text unless it
            // equals the no_track string, plus the uri for url items. Otherwise the list's current
            // item is formatted, and with nothing at all the app name is shared.
            case R.id.share:
                String nowPlaying = "";
                boolean initialized = audioService != null && audioService.hasCurrentTrack();

                if (initialized) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    String url;
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            url = currentItem.uri;
                            nowPlaying += url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    nowPlaying = formatNowPlaying(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ThemeHelper.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Playback stops when leaving the screen at the rotation it was created with, while a
     * different rotation is taken as a configuration change and playback continues. The scroll row
     * is saved, and retainingInstance is cleared until onRetainCustomNonConfigurationInstance sets
     * it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (d != null) {
                int rotation = d.getRotation();

                /* keep playing across a rotation, stop otherwise */
                if (initialRotationValue == rotation) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(i);
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream metadata, description) shows its
     * heading, divider and text only when its text is non-empty, otherwise all three are GONE. For
     * dialog 3 it starts the lookup that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;
                View headingView;
                View lineView;

                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String titleText = trackInfoTitle != null
                            && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    view.setText(titleText);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the newly visible description has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Set by the long-press entry or restored from saved state.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams query stream metadata unless the uri equals lastBadStreamUri, in which
                // case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadStreamUri(item.uri)) {
                        trackInfoItem = item;
                        TrackLoader.Listener callback = new Audioplayer_1603802555_6ab8e6edae_StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);

                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        handler.post(new Audioplayer_1603802555_6ab8e6edae_ItemDetailsDisplay(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audioplayer_1603802555_6ab8e6edae_TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors under the playlist folder. An asset
                    // that cannot be opened clears the lookup and shows the item's own details
                    // instead.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // A lookup restored before the playlist is back finds no asset, and its wait ends.
                            String playDirectory = playlist != null ? playlist.folder : null;

                            if (playDirectory != null && !"".equals(playDirectory)) {
                                // For example, folder sounds and uri a.mp3 open sounds/a.mp3.
                                path = playDirectory + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1603802555_6ab8e6edae_ItemDetailsDisplay(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their uri by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(callback);

                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed; posting lets the
                // current show finish first.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode; OFF and any other value check
     * the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        int checkedItemId;
        MenuItem item;
        SubMenu repeatGroup;

        item = menu.findItem(R.id.repeat_mode);
        repeatGroup = item != null ? item.getSubMenu() : null;
        if (repeatGroup != null) {
            checkedItemId = R.id.repeat_mode_off;
            repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK:
                    checkedItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }
            item = repeatGroup.findItem(checkedItemId);
            if (item != null) {
                item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types set in requestStoragePermissionForSound. A grant sets
     * the pending track, while an empty result or a denial sets nothing. The pending state is
     * cleared in every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning to a stopped screen with an expandable list: a list the manager reports EXPANDED
     * is expanded again, a SAVED one is reloaded with the one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audioplayer_1603802555_6ab8e6edae_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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
     * Runs when the activity is recreated for a configuration change; the flag keeps onDestroy and
     * onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every field onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player through SoundboardService with a START action, binds the cache service,
     * then registers the four local receivers. Each step is guarded by a flag or null check, so a
     * second onStart without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // serviceStartRequested is set before the connection arrives, so a repeated onStart does
        // not bind again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent i = new Intent("com.soltazo.weapon.soundboard.action.START",
                    null, this, SoundboardService.class);

            i.putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", 1);
            bindService(i, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
            // Set at once, so a screen stopped before the connection arrives still unbinds.
            cacheServiceBound = true;
        }
        if (audioServiceReceiver == null) {
            // Receivers are created per start and dropped in onStop, so a null field means none is
            // registered.
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.broadcast.STATE_CHANGED");

            filter.addAction("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltazo.weapon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audioplayer_1603802555_6ab8e6edae.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltazo.weapon.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new Audioplayer_1603802555_6ab8e6edae.AudioCacheServiceReceiver();
            localBroadcastManager
                    .registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltazo.weapon.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.soltazo.weapon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audioplayer_1603802555_6ab8e6edae.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audioplayer_1603802555_6ab8e6edae.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager reports busy, cancels the cache pass, unbinds
     * both services and unregisters all four receivers, undoing onStart. The view references are
     * dropped and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1603802555_6ab8e6edae_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceStartRequested) {
            // The unbind also covers a request that never connected, which serviceStartRequested
            // marks.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Hands the current list to the manager through setPendingPlaylist, then asks it to save to
     * the same json file loadPlaylist reads; the list is set before the intent is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1603802555_6ab8e6edae_PlaylistManager.class);

        i.putExtra("com.soltazo.weapon.PlaylistManager.extra.FILENAME",
                "Audioplayer_1603802555_6ab8e6edae_playlist.json");
        Audioplayer_1603802555_6ab8e6edae_PlaylistManager.setPendingPlaylist(playlist);
        startService(i);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // A value of -1 keeps the previous color.
        if (mutedColor != -1) {
            this.toolbarColorValue = mutedColor;
        }
    }

    /**
     * Leaving by the user's own navigation, such as Home, stops playback unless the activity is
     * being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                startService(i);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
