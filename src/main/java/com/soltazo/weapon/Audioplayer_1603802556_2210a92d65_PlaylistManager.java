/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome by
 * local broadcast, and stores the current phase in shared preferences so other components can poll
 * it through readStatus and the is* helpers. A load reads a file through Playlist.PlaylistFile,
 * rejects it if older than the requested age, and keeps the result in the static loadedPlaylist.
 * An expand needs that loaded playlist and rebuilds it with tracks from four string-array
 * resources, optionally saving it afterwards; a save writes loadedPlaylist to a file. Cancel
 * intents are caught in onStartCommand, on the main thread, while onHandleIntent works through the
 * other intents one at a time on the worker thread.
 */
package com.soltazo.weapon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603802556_2210a92d65_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.soltazo.weapon.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.soltazo.weapon.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = "com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.soltazo.weapon.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_ID = "com.soltazo.weapon.Audioplayer_1603802556_2210a92d65.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used when a load intent carries no age extra: 24 * 3600 * 1000 = 86,400,000 ms.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE_HOURS = 24;

	/**
	 * Mirrors the persisted value; every broadcast that carries EXTRA_STATUS reads it from here,
	 * so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives each service instance; expand and save read it, and load and
	 * expand replace it only on success.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread flag these while the worker
	 * thread is using them.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public static String getPrefix() { return ACTION_PREFIX; }
	public Audioplayer_1603802556_2210a92d65_PlaylistManager() { super("Audioplayer_1603802556_2210a92d65_PlaylistManager"); }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	/**
	 * EXPANDING counts as both loading and saving, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; stored values are enum names written by
	 * persistStatus, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus from another component right after
				// sees the new phase.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A cancel has to be handled here because onHandleIntent would only reach it after the current
	 * job finished; the intent is still queued by super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while a save is underway so the file write can finish;
		// otherwise an active load or save is flagged as cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it is fresh; status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the loader reports cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The clock is read before loading so load time does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					long age = now - loader.timestamp;

					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs <= 0L 
							|| (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast goes out
						// from onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_HOURS * 3600L * 1000L);

				if (filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins even when a playlist was
					// read, in which case loadedPlaylist is not replaced.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static field, so the rest of the expand works on one
				// playlist even if the field is replaced meanwhile.
				final Playlist source = loadedPlaylist;

				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel that arrived before this job started stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the source's id, name and metadata; the
								// four arrays are passed together to addTracks.
								Playlist.PlaylistExpander builder = expander;
								builder.description = source.description;
								builder.imageUri = source.imageUri;
								builder.author = source.author;
								builder.baseUri = source.baseUri;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build(this);
							}
						}
					}

					// A cancelled expander takes precedence over a playlist that was built anyway,
					// so a cancelled result is never published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Order here: status, AudioService, broadcast, then the optional save,
						// which moves status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here covers the null and empty checks
				// that report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by ACTION_SAVE and save-after-expand; any missing argument ends in ERROR_SAVING and
	 * an error broadcast, without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with a writer for this playlist, so onDestroy sees the save but
			// skips cancelling it while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent finished = new Intent();
		finished.setAction(BROADCAST_PLAYLIST_SAVED);
		finished.addCategory(Intent.CATEGORY_DEFAULT);
		finished.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(finished);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers have to check for their
	 * presence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting any
	 * age, so a load started this way never ends STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603802556_2210a92d65_PlaylistManager.class);
		intent.putExtra(Audioplayer_1603802556_2210a92d65_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1603802556_2210a92d65_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
