/*
 * Holds one MediaPlayer at a time. PLAY builds a player in PREPARING, the prepared callback moves
 * to PLAYING, PAUSE moves to PAUSED, and releasing the player returns to STOPPED; each change is
 * broadcast with the player type. Current index and repeat mode live on the playlist, so the
 * service reads and moves them there. Static hooks reach the running instance through a weak
 * reference, so a playlist's new version keeps the current track. A PLAY for a playlist not held
 * waits for its manager's load broadcast.
 */
package com.soltazo.weapon;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer, one at a time. It takes its actions as start
 * intents (see get*Action) and reports as local broadcasts: STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (each second while playing) and ERROR.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * PREPARING lasts from prepareAsync until onPrepared; only PLAYING can pause and only PAUSED
     * can resume in place.
     */
    private enum State {STOPPED, PREPARING, PLAYING, PAUSED}

    /**
     * Weak, so the static hooks do not keep a destroyed service alive. It is set in onCreate and
     * cleared in onDestroy.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);
    // The playlist that a playlist manager loaded last.
    private static volatile Playlist loaded;

    /**
     * Taken from PLAY's PLAYER_TYPE extra, keeping the old value when absent, and sent with every
     * STATE_CHANGED so listeners can tell which player changed.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    // The track that the player holds, which a paused player resumes.
    private AudioItem playerItem;
    private State state = State.STOPPED;
    private boolean autoPlayNext = true;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    // A PLAY for another playlist's track waits here while that playlist's manager loads it.
    private Intent pendingPlay;
    /**
     * Handles the first of the three watched broadcasts and unregisters itself at once. The track
     * plays only after PLAYLIST_LOADED whose loaded playlist has the requested id. Otherwise an
     * ERROR names the title that could not play.
     */
    private final BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastManager.unregisterReceiver(this);
            Intent play = pendingPlay;
            pendingPlay = null;
            if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED") && loaded != null
                    && loaded.id.equals(play.getStringExtra("com.soltazo.weapon.extra.PLAYLIST_ID"))) {
                playlist = loaded;
                play(play.getIntExtra("com.soltazo.weapon.extra.TRACK_INDEX", 0));
            } else {
                broadcast(new Intent("com.soltazo.weapon.broadcast.ERROR").putExtra("com.soltazo.weapon.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play, play.getStringExtra("com.soltazo.weapon.extra.TITLE"))));
            }
        }
    };
    /**
     * Reposts itself every 1000 ms only while PLAYING, so pausing or stopping ends the chain.
     */
    private final Runnable positionReporter = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                broadcast(new Intent("com.soltazo.weapon.broadcast.POSITION_CHANGED")
                        .putExtra("com.soltazo.weapon.extra.SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    // A loaded or expanded playlist that the service is playing keeps its place in the new version.
    public static void onPlaylistLoaded(Playlist playlist) {
        loaded = playlist;
        keepPlace(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        keepPlace(playlist);
    }

    /**
     * The current track's URI is looked up in the new version, so its place holds even if tracks
     * were added or reordered.
     */
    private static void keepPlace(Playlist playlist) {
        AudioService service = running.get();
        AudioItem current = service != null ? service.getCurrentItem() : null;
        // current is non-null only when the service has a playlist, so service.playlist cannot be
        // null here.
        if (current != null && service.playlist.isSamePlaylist(playlist)) {
            playlist.setCurrentIndex(playlist.indexOfUri(current.uri));
        }
    }

    // The actions are named after the service, so that each player service takes its own.
    protected String getActionPrefix() {
        return "com.soltazo.weapon.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("com.soltazo.weapon.extra.PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra("com.soltazo.weapon.extra.PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra("com.soltazo.weapon.extra.PLAYLIST_LOAD_INTENT");
            // The load path needs an id and a load intent, and a playlist other than the held one.
            // A PLAY without an id plays the held playlist.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist's track, as sent after a download: its manager loads that playlist first.
                loadAndPlay(intent, load);
                return START_NOT_STICKY;
            }
            // Without TRACK_INDEX the current track plays, which resumes it when paused.
            play(intent.getIntExtra("com.soltazo.weapon.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0));
        } else if (getPauseAction().equals(action)) {
            // A PAUSE during PREPARING or STOPPED is ignored.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            releasePlayer();
        } else if (getPreviousAction().equals(action)) {
            // When previous() or advance() gives null, the move is refused and playback is left as
            // it is.
            if (playlist != null && playlist.previous() != null) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != null) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not restarted just to get an empty intent, though
        // the null check above still covers one.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver is registered exactly while pendingPlay is set.
        if (pendingPlay != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        releasePlayer();
        running.clear();
        super.onDestroy();
    }

    private void loadAndPlay(Intent play, PendingIntent load) {
        // A newer request replaces one still waiting; unregistering first keeps the receiver from
        // being registered twice.
        if (pendingPlay != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        pendingPlay = play;
        // With the prefix "p." the watched actions are "p.broadcast.PLAYLIST_LOADED",
        // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
        String broadcasts = play.getStringExtra("com.soltazo.weapon.extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcasts + "PLAYLIST_LOADED");
        filter.addAction(broadcasts + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcasts + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent counts as the manager's ERROR. That unregisters the receiver
            // and reports that the track cannot play.
            loadReceiver.onReceive(this, new Intent(broadcasts + "ERROR"));
        }
    }

    private void play(int index) {
        // An index outside the playlist, or no playlist, does nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // A paused player holding the same track (same URI and title) resumes where it stopped
        // instead of starting over.
        if (state == State.PAUSED && AudioItem.areSame(playerItem, playlist.getItem(index))) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        // The old player goes first, so its state drops to STOPPED before the new track's
        // broadcasts.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playerItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent("com.soltazo.weapon.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.soltazo.weapon.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        try {
            if (item.isAsset()) {
                // Assets are found relative to the playlist folder: folder "sounds" and uri
                // "a.mp3" open "sounds/a.mp3".
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor file = getAssets().openFd(path);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                // A file on the web plays from its copy in the audio cache when there is one.
                AudioCacheMap.setDirectory(this);
                File cached = new File(AudioCacheMap.EMPTY.createFilePath(item.uri));
                // A web URL without a cached copy, and any other non-asset URI, goes straight to
                // the player.
                player.setDataSource(item.isUrl() && cached.exists() ? cached.getPath() : item.uri);
            }
            setState(State.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(item);
        }
    }

    private void failed(AudioItem item) {
        releasePlayer();
        broadcast(new Intent("com.soltazo.weapon.broadcast.ERROR")
                .putExtra("com.soltazo.weapon.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.PLAYING);
        // Starts the once-a-second position reports for the newly prepared track.
        handler.post(positionReporter);
    }

    // One track repeats it, all tracks go on round the list; otherwise the next track plays only when playing on is set.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With three tracks, index 2 ending under ALL_TRACKS finds no index 3 and plays 0. Under
        // OFF with autoPlayNext false it releases the player.
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(index);
        } else if (playlist.isValidIndex(index + 1) && (autoPlayNext || repeatMode == Playlist.RepeatMode.ALL_TRACKS)) {
            play(index + 1);
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(0);
        } else {
            releasePlayer();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed(getCurrentItem() != null ? getCurrentItem() : AudioItem.empty());
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // Broadcast on every call, even when the state is unchanged.
        broadcast(new Intent("com.soltazo.weapon.broadcast.STATE_CHANGED")
                .putExtra("com.soltazo.weapon.extra.STATE", state.name())
                .putExtra("com.soltazo.weapon.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    // Stops playback and lets go of the player.
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Skips a second STOPPED broadcast when nothing was playing.
        if (state != State.STOPPED) {
            setState(State.STOPPED);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        // True only while PLAYING a track of type "stream".
        return isPlaying() && getCurrentItem().type.isLiveStream();
    }

    // The position in the current track in milliseconds, or -1 when no track is under way.
    public int getCurrentPosition() {
        // Only PLAYING or PAUSED give a position; during PREPARING the player may not yet have
        // one.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    public long getPlaybackPosition() {
        // The -1 of no track becomes 0.
        return Math.max(getCurrentPosition(), 0);
    }

    // Whether the next track plays when one ends.
    public void setAutoPlayNext(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Repeat and shuffle are kept on the playlist, so they travel with it. With no playlist
        // they read OFF and SEQUENTIAL, and setting repeat is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
