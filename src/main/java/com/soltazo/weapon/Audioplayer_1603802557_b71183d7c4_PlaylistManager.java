package com.soltazo.weapon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audioplayer_1603802557_b71183d7c4_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name below is built from this prefix, so changing it breaks any
   * receiver or caller that matches the full action strings.
   */
  private static final String ACTION_PREFIX =
    "com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager.";

  /**
   * These are public, so callers build intents and match broadcasts with these exact strings.
   */
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Extra keys use a shorter prefix without the class name, shared by every extra sent and
   * received here.
   */
  public static final String EXTRA_FILENAME = "com.soltazo.weapon.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.soltazo.weapon.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.soltazo.weapon.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used when a load intent carries no max-age
   * extra.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both touch these fields.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set once by a cancel and never cleared in this class, so later requests on the same instance
   * also see it.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist outlives each service instance and can be read through
   * getCurrentPlaylist by other code.
   */
  private static Playlist currentPlaylist;
  /**
   * Set in onCreate; every broadcast from this service goes through it.
   */
  private LocalBroadcastManager broadcastManager;


  public Audioplayer_1603802557_b71183d7c4_PlaylistManager() {
    super("Audioplayer_1603802557_b71183d7c4_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to load the given playlist file
   */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent naming this service, so the action is delivered only here.
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audioplayer_1603802557_b71183d7c4_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started here accepts
    // a file of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * @param context the context whose shared preferences are read
   * @return the {@link PlaylistStatus} value stored in the shared preferences, or
   *         {@link PlaylistStatus#UNKNOWN} if none is stored
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    // Stays UNKNOWN when the prefs are missing or hold no status.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The file name and key must match the ones in saveStatus exactly, or stored statuses are
    // never found.
    SharedPreferences pref = context.getSharedPreferences(
      "com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager",
      android.content.Context.MODE_PRIVATE);
    if (pref != null && pref.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored string matches no PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * @return a string that is used as prefix for all actions used in broadcasts and
   *          intents
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @return the contents of this service's static field, {@link #currentPlaylist}
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param newPlaylist a reference to the passed new current {@link Playlist} instance
   */
  static void setCurrentPlaylist(Playlist newPlaylist) {
    Audioplayer_1603802557_b71183d7c4_PlaylistManager.currentPlaylist = newPlaylist;
  }

  /**
   * Saves the playlist to the given file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // The status is set before broadcastError because the broadcast reads the status field for
    // EXTRA_STATUS.
    if (playlist == null || filename == null || "".equals(filename)) {
      // If no filename is provided or playlist info is missing...
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // We've been asked to save the playlist.
    setStatus(PlaylistStatus.SAVING);
    // Kept in the field so onDestroy can see the write; onDestroy leaves it alone while the status
    // is SAVING.
    loader = new Playlist.PlaylistFile(playlist);
    if (loader == null) {
      // If we cannot create the playlist file instance.
      return;
    }

    try {
      // Sets SAVED and broadcasts only when save returns without throwing; any IOException becomes
      // ERROR_SAVING plus an error broadcast.
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * @param filename the playlist file name
   * @return the loaded playlist
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Stored in the field before loading, so a cancel from the main thread can mark it CANCELLED
    // during the read.
    loader = new Playlist.PlaylistFile();
    if (loader == null) {
      // If we cannot create the playlist file instance.
      return null;
    }
    Playlist playlist = null;
    try {
      // The time is taken before loading, so a slow load does not make the file look older than it
      // is.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      // Data is read only when the load was not cancelled; a cancelled load returns null with the
      // status left unchanged, and a file that can't be read throws to the error statuses below.
      if (!loader.isFailed() && !loader.isCancelled()) {
        // Playlist file was successfully loaded.
        long fileAge = now - loader.timestamp;
        // A negative age means the modified time is in the future, and that file is treated as
        // stale as well. For example, with maxAge 86,400,000 a file 90,000,000 ms old is rejected.
        if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
          // The playlist is too old for use in this instance and we need to start over.
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // Reached when the maximum age is 0 or less, or when the age is within the limit. For
        // example, 3,600,000 ms is within the 86,400,000 ms default.
        playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
      }
    }
    catch (FileNotFoundException e) {
      // Caught before IOException, its superclass, so a missing file is reported as NOT_FOUND and
      // not as ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * @param status the {@link PlaylistStatus} object to be set
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first, so broadcastError reads the new status even if the prefs write is
    // skipped.
    this.status = status;
    // Persisting the status lets other components read it through getStoredStatus without binding
    // to the service.
    saveStatus("STATUS", status);
  }

  /**
   * Persists the given status under the given key in this service's shared preferences.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences pref = getSharedPreferences(
      "com.soltazo.weapon.Audioplayer_1603802557_b71183d7c4.PlaylistManager",
      android.content.Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a caller of getStoredStatus sees the new status once
        // setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * @return <b>true</b> if this service is expanding the current playlist; <b>false</b> otherwise
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, not the field, so it works from any context in the app.
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * @return <b>true</b> if this service is loading or expanding a playlist; <b>false</b>
   *         otherwise
   */
  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @return <b>true</b> if this service is saving or expanding a playlist; <b>false</b>
   *         otherwise
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Broadcasts an intent to indicate that a playlist file is successfully saved
   */
  private void broadcastPlaylistSaved(String filename) {
    // We want to broadcast that playlist has been saved locally.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Broadcasts an intent with an error code to indicate that a playlist file could not be
   * loaded, expanded or saved
   */
  private void broadcastError(String filename, String playlistId) {
    // We want to broadcast the current error status.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to run when the service is destroyed; only loads are marked
    // cancelled here.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status is.
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Cancel is handled here instead of in onHandleIntent because IntentService queues intents
      // and would only reach a cancel after the current work ends.
      if (ACTION_CANCEL.equals(action)) {
        // Set before the loader and expander are marked, so a request between steps sees it at its
        // next check.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop; onDestroy then cancels whatever loader or expander is still
        // active.
        stopSelf();
      }
    }
    // The super call still queues the intent, CANCEL included, so onHandleIntent also receives it
    // and ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so isBusy reports true for the whole load, even
        // when an early return follows.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);

        // A missing or empty filename fails before any loader is created.
        if (filename == null || "".equals(filename)) {
          // If no filename is provided...
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // An expander cancelled during an earlier expand also makes this load count as cancelled,
        // because the expander field is kept between intents.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            // We want to broadcast that playlist has been loaded.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only on a successful, uncancelled load.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // We want to broadcast that there was an error loading the playlist.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // EXTRA_STATUS carries the reason the load failed, such as STALE, NOT_FOUND or
          // ERROR_LOADING, as set by loadPlaylist.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }

      else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING makes isBusy, isExpanding and isSavingOrExpanding all report true until a
        // final status is set.
        setStatus(PlaylistStatus.EXPANDING);
        // Read once so the whole expand works on one playlist even if the static field is replaced
        // meanwhile.
        Playlist playlist = currentPlaylist;
        String playlistId;
        Resources res;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename;
        boolean saveAfterExpanding;
        if (playlist != null) {
          playlistId = playlist.id;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The default of 0 is not a valid resource id, so getStringArray throws
        // Resources.NotFoundException if an extra is missing.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename gives null here, and null is not equal to "", so saving can still be
        // requested; savePlaylist then reports ERROR_SAVING.
        saveAfterExpanding = (!"".equals(filename) &&
          intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false));

        // A cancel received before this point ends the expand before any resource is read.
        if (!cancelled && playlist != null)
          res = getResources();
        else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }

        final Playlist expandedPlaylist;
        if (playlist != null && res != null) {
          // Stored in the field before building, so a cancel from the main thread can reach it.
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (expander != null) {
            // Load the track arrays from the resources given in the intent
            final String[] descriptions, files, titles, types;
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            types = res.getStringArray(trackTypesResId);
            // The expander takes the current playlist's details, then addTracks takes in the arrays
            // read from resources.
            expander.description = playlist.description;
            expander.imageUri = playlist.imageUri;
            expander.author = playlist.author;
            expander.baseUri = playlist.baseUri;
            expandedPlaylist = expander.
              addTracks(files, titles, descriptions, types)
              .build(this);
          }
          else expandedPlaylist = null;
        }
        else expandedPlaylist = null;
        // Checked before the result, so a cancelled expand is never stored, broadcast or saved.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the current playlist is replaced and before the broadcast
          // goes out.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          // We want to broadcast that playlist has been expanded in memory.
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before broadcasting, so receivers calling getCurrentPlaylist get the
            // expanded playlist.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs after the EXPANDED broadcast, so receivers see the expansion even if
          // saving then fails.
          if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
        }
        else {
          // In case we are here, the playlist was not expanded.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }

      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING or ERROR_SAVING itself; setting it here as well marks the state
        // before the playlist and filename are checked.
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at this moment; a null playlist gives ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }

      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
}
