/*
 * Runs playlist loading, template expansion and saving on the IntentService worker thread, one
 * request at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in a private preferences file, so the static status
 * helpers can answer queries from any context without binding to the service. A load reads a
 * playlist file and makes it the shared current playlist. An expand builds a new playlist from
 * that current playlist and four resource string arrays, and can then save it; a save writes the
 * current playlist. A cancel request is handled in onStartCommand on the main thread, where it
 * flags the running loader and expander and stops the service.
 */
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
 * A service that loads, expands and saves playlists in the background.
 *
 */

public class Audioplayer_1603886609_a10e1accb2_PlaylistManager extends IntentService {

    /**
     * Every action string starts with this prefix, and the name of the status preferences file is
     * this prefix without its trailing dot.
     */
    private static final String ACTION_PREFIX=
            "com.soltazo.weapon.Audioplayer_1603886609_a10e1accb2.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.soltazo.weapon.PlaylistManager.extra.";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager, each with the default category
     * added.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            ACTION_PREFIX+"broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+"PLAYLIST_ID";

    // For expanding a playlist.
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    /**
     * Holds status.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * Key under which setStatus stores the status name in the preferences file.
     */
    private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel request; onHandleIntent checks it after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Name of the preferences file that holds the status.
	private final static String PLAYLIST_MANAGER_PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	/**
	 * Static, so it outlives a single service instance: set after a successful load or expand,
	 * read as the template for expand and as the source for save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1603886609_a10e1accb2_PlaylistManager() {
		super("Audioplayer_1603886609_a10e1accb2_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status name and returns UNKNOWN when the preferences file has no entry,
	 * so it reflects the last write even after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
			Audioplayer_1603886609_a10e1accb2_PlaylistManager.PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
	
	// The currentPlaylist should only be updated by this class
	// or classes in this package.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

	/**
	 * True while the persisted status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status =
				Audioplayer_1603886609_a10e1accb2_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, while a load intent with no
	 * max-age extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1603886609_a10e1accb2_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read; only
	 * the last three cases set a status here. The loader is kept in a field so that a cancel
	 * request can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the time spent loading is not counted in the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			long ageMillis = now - loader.timestamp;
			// With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
			// exceeds the limit and the result is STALE. A negative age, from a timestamp later
			// than now, is also treated as stale.
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				// The data is stale, so set status to STALE and return.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the loader, so a write that has
		// started can finish.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is read from the field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is updated before the
	 * next step or broadcast.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(STATUS_KEY, playlistStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast method uses this manager, and it is set before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is loading, or saving under a status other than SAVING, is flagged CANCELLED,
	 * and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// The file operation is not cancelled while the playlist is being saved.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the limit defaults to one day (1000 * 60 * 60 * 24 =
			// 86,400,000 ms).
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				1000 * 60 * 60 * 24);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a cancel that arrives during the read reports
			// CANCELLED_LOADING even if a playlist was read. An expander left by an earlier expand
			// on this instance also counts.
			if (cancelled ||
				((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// when the loader reported a failure.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a current playlist as its template. Without one, the result is
			// ERROR_EXPANDING with no filename or id in the broadcast.
			Playlist templatePlaylist = currentPlaylist;
			if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String templateId = templatePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, so a save can be requested with a null filename;
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				// We should save only if we actually have a non-empty filename.
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			// Need to expand the playlist.
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.id);
				return;
			} else if (templatePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is kept in the field so that a cancel request can reach it
					// while it builds.
					expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
					if (expander != null) {
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypeResId);
						// Copy the template's tag lists to the expander.
						expander.description = templatePlaylist.description;
						expander.imageUri = templatePlaylist.imageUri;
						expander.author = templatePlaylist.author;
						expander.baseUri = templatePlaylist.baseUri;
						// addTracks returns the expander itself, so build runs on the same
						// expander with all four arrays added.
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build(this);
					}
				}
			}
			// Checked after build, so a cancel that arrives during expansion discards the new
			// playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templateId);
				return;
			}
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and the expanded
				// broadcast is sent.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent createdIntent = new Intent();
					createdIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					createdIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					createdIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(createdIntent);
				}
				// The save runs after the expanded broadcast and moves the status on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, templateId);
			}
 		} else if (ACTION_SAVE.equals(action)) {
 			setStatus(PlaylistStatus.SAVING);
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
 			// reports an error.
 			savePlaylist(currentPlaylist, filename);
 		} else if (ACTION_CANCEL.equals(action)) {
 			// Cancelling is handled in onStartCommand().
 		}
 	}

 	/**
 	 * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
 	 * expansion still running on the worker thread.
 	 */
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
 		if (intent != null) {
	        String action = intent.getAction();
    	    if (ACTION_CANCEL.equals(action)) {
        	    cancelled = true;
        	    // Cancel the file operation
        	    if (loader != null) {
            		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        	    }
        	    // Tell the playlist expander to stop expanding
        	    if (expander != null) {
            		expander.cancel();
        	    }
        	    stopSelf();
        	}
 		}
 		// The cancel intent is still queued here, and onHandleIntent ignores it.
 		return super.onStartCommand(intent, flags, startId);
 	}

}
