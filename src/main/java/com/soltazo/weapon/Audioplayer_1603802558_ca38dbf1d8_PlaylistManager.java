/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile status field and in shared preferences, so other components can poll it through the
 * static getStatus helpers without talking to the service. The current playlist lives in the
 * static loadedPlaylist, which outlives any one service instance: loading and expanding replace
 * it, and saving and expanding read it. A cancel intent is caught in onStartCommand on the calling
 * thread, where it flags the file or expander that the worker is using.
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

public class Audioplayer_1603802558_ca38dbf1d8_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix hands out so receivers can
	 * match every broadcast of this service; extras use the shorter EXTRA_NS.
	 */
	private static final String ACTION_NS =
		"com.soltazo.weapon.Audioplayer_1603802558_ca38dbf1d8.PlaylistManager.";

	private static final String EXTRA_NS = "com.soltazo.weapon.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_NS + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_NS + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_NS + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_NS + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_NS + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_NS + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NS + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NS + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_NS + "extra.STATUS";

	private static final String BROADCAST_NS = ACTION_NS + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NS + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NS + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NS + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NS + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_NS + "ERROR";

	private static final String PREFS_NAME =
		"com.soltazo.weapon.Audioplayer_1603802558_ca38dbf1d8.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist survives the service stopping and starting again; other code reads
	 * it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because it is set on the main thread by a cancel intent and read by the worker;
	 * once true it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the file and expander the worker is using, so onStartCommand and onDestroy can flag
	 * them as cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1603802558_ca38dbf1d8_PlaylistManager() {
		super(Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTION_NS;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; an intent without this
	 * extra would get the one-day default in onHandleIntent instead.
	 */
	static Intent newLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1603802558_ca38dbf1d8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Reads the status persisted by saveStatus, so it works even when no service instance is
	 * running, and gives UNKNOWN when nothing was stored. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

		if (settings != null && settings.contains(PREFS_STATUS)) {
			String status = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.LOADING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);

		return (playlistStatus == PlaylistStatus.SAVING) ||
				(playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the file is left alone, so a save under way is not flagged as
		// cancelled; in any other state a loading or saving file is flagged.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filePath = intent.getStringExtra(EXTRA_FILENAME);

				// The default when the extra is absent is 86,400,000 ms, which is one day.
				long maxAgeMillisec = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

				Playlist playlist = loadPlaylist(filePath, maxAgeMillisec);

				// Cancellation wins over a result: even when loadPlaylist returned a playlist and
				// already passed it to AudioService, the outcome is reported as CANCELLED_LOADING
				// and no loaded broadcast is sent.
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);

				} else if (playlist != null) {
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filePath);
					}

				} else {
					// Carries the status that loadPlaylist left behind, so receivers can tell
					// STALE apart from NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				// the shared playlist may be replaced while expanding, so work on the current one
				Playlist sourcePlaylist = loadedPlaylist;

				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					String filePath;
					boolean save = false;

					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException for the default 0, so all four extras are
					// needed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filePath = intent.getStringExtra(EXTRA_FILENAME);

					if (!"".equals(filePath)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);

								// Copies the source's metadata, so the expanded playlist keeps the
								// same id, name, description, image, author and base URI.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUri = sourcePlaylist.imageUri;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.baseUri = sourcePlaylist.baseUri;
								playlist =
									playlistExpander.addTracks(files, titles, descriptions, trackTypes).build(this);
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						// EXPANDED is stored before the broadcast, and broadcastPlaylistExpanded
						// replaces loadedPlaylist. A requested save then moves the status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (save) {
							savePlaylist(playlist, filePath);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever loadedPlaylist holds at this moment; if it holds nothing, the
				// result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reports ERROR_SAVING for a missing playlist or file name, or when save throws IOException;
	 * otherwise it reports SAVED and sends a saved broadcast. Keeping the file in playlistFile
	 * lets a cancel reach it.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePath, null);
	}

	/**
	 * Accepts the file as FRESH only when maxAgeMillis is 0 or less, or when its timestamp lies
	 * between now minus maxAgeMillis and now. Example: now 10,000 and timestamp 4,000 give a delta
	 * of 6,000, so a limit of 5,000 yields STALE and null, and a limit of 0 yields FRESH. A
	 * timestamp later than now gives a negative delta, which counts as STALE unless the limit is 0
	 * or less. A cancelled or failed file leaves the status unchanged and returns null.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// now is taken before load, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filePath);

				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long timeDelta = now - playlistFile.timestamp;

					if (maxAgeMillis <= 0 || (timeDelta >= 0 && timeDelta <= maxAgeMillis)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);

					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		saveStatus(PREFS_STATUS, newStatus);
	}

	/**
	 * Attaches whichever of the file name and playlist id is known; EXTRA_STATUS carries the
	 * status set just before the call.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Publishes the playlist before sending, so a receiver that calls getLoadedPlaylist gets
		// this one.
		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filePath);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows; mode 0 is MODE_PRIVATE.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings == null) {
			return;
		}

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}

		editor.putString(name, status.name());
		editor.commit();
	}
}
