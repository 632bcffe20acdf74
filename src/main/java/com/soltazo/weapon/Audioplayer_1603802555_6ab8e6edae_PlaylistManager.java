/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in a private SharedPreferences file, so
 * static helpers such as readStatus and isBusy can query progress from other components. A load
 * reads a file through Playlist.PlaylistFile and may reject it as too old; the result is kept in
 * the static loadedPlaylist and announced to AudioService and to local broadcast receivers. An
 * expand needs loadedPlaylist set first (by a load or setPendingPlaylist), builds a larger
 * playlist from string-array resources, replaces loadedPlaylist and can then save it. A cancel is
 * handled in onStartCommand rather than in the queue, so it can reach the work already in
 * progress.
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

public class Audioplayer_1603802555_6ab8e6edae_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Assigned on the worker thread during an expand; cancelled from onStartCommand or onDestroy
     * on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by onStartCommand when an ACTION_CANCEL intent arrives, before that intent is queued;
     * onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it for EXTRA_STATUS, and onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast goes through it, so notifications stay inside this
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The most recently loaded or expanded playlist
    private static Playlist loadedPlaylist;

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL is also intercepted in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.action.SAVE";

    /**
     * Result actions; receivers tell requests apart by EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.soltazo.weapon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.soltazo.weapon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.soltazo.weapon.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.weapon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.weapon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.weapon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the status as the enum constant's name under STATUS_KEY.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREF_FILENAME = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Default maximum age of a loaded playlist is one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;    // 1000 milliseconds (1 second) * 60 seconds * 60 minutes * 24 hours

    private static final String PREFIX = "com.soltazo.weapon.Audioplayer_1603802555_6ab8e6edae.PlaylistManager.";
    public static String getPrefix()
    {
        return PREFIX;
    }

    public Audioplayer_1603802555_6ab8e6edae_PlaylistManager()
    {
        // IntentService takes this name for its worker thread.
        super("Audioplayer_1603802555_6ab8e6edae_PlaylistManager");
    }

    // Builds an intent that starts the service to load the playlist
    static Intent getLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603802555_6ab8e6edae_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
        // intent accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist, or null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
     * Example: timestamp 1,000, now 90,000,000 and maxAge 86,400,000 give an age of 89,999,000,
     * which is more than maxAge, so the result is STALE. If the file reports cancelled or failed
     * without throwing, it returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Status reported when an IOException other than FileNotFoundException is caught.
        PlaylistStatus loadStatus = PlaylistStatus.ERROR_LOADING;

        // Stored in the field before load starts so that onStartCommand can mark it cancelled
        // mid-read.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null)
        {
            try
            {
                // Time is taken before the read, so the time the read takes does not add to the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load(this, fileName);

                if ((playlistFile.isCancelled() == false) && (playlistFile.isFailed() == false))
                {
                    // A negative age means the timestamp is in the future; the check below treats
                    // that as stale too.
                    long fileAgeMillis = currentTimeMillis - playlistFile.timestamp;

                    // If the maximum age of the playlist has been specified
                    if (maxAgeMillisecs > 0)
                    {
                        // if the playlist is too 'old'
                        if ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillisecs))
                        {
                            loadStatus = PlaylistStatus.STALE;
                            setStatus(loadStatus);
                            return playlist;
                        }
                    }

                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before the caller updates loadedPlaylist
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }

                // Returning here skips the setStatus(loadStatus) below, so FRESH is not
                // overwritten by the error default.
                return playlist;
            }
            catch (FileNotFoundException fnfe)
            {
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }


            setStatus(loadStatus);
        }

        return playlist;
    }

    // Reads the current status of the playlist manager from the shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_FILENAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_KEY)))
        {
            // valueOf throws on a name that is not a constant; only saveStatus writes this key,
            // and it always stores status.name().
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on without reading a file.
     */
    static void setPendingPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty name; otherwise, or on an IOException, it falls
     * through to ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field while status is SAVING, which onDestroy checks so it does not
            // cancel this write.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);

                    // Success returns here so the error report below runs only on failure.
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        // Report an error if saving did not succeed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the preferences together. commit() writes synchronously, so the value
     * is stored before this returns and readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String fileName)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current field, so callers set the error status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the stored status, not the field, so it can be called without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (Audioplayer_1603802555_6ab8e6edae_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isStarted(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1603802555_6ab8e6edae_PlaylistManager.readStatus(context);
        // Only LOADING and EXPANDING count as started; SAVING does not.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1603802555_6ab8e6edae_PlaylistManager.readStatus(context);
        // SAVING and EXPANDING count as busy; LOADING does not.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a handle to the local broadcast manager so that we can broadcast notifications to clients
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets the state straight to CANCELLED rather than through a method, unless a save is running,
     * so a save is allowed to finish; a running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Unless saving, cancel a file operation that is still running
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null)
            {
                if ((playlistFile.isLoading() == true) || (playlistFile.isSaving() == true))
                {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if ((expander.isRunning() == true) || (expander.isPending() == true))
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called once we are ready to start processing requests
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        String filename;
        boolean saveAfterExpanding;

        if (intent != null)
        {
            action = intent.getAction();

            // Load the playlist
            if (ACTION_LOAD.equals(action))
            {
                // Set before validating the filename so that isStarted reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default max age for a loaded playlist is 1 day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing name fails at once with ERROR_LOADING and an error
                // broadcast.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Stop if loading or expanding was cancelled
                if ((cancelled == true) || ((playlistFile != null) && (playlistFile.isCancelled() == true))
                        || ((expander != null) && (expander.isCancelled() == true)))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    // Broadcast to anyone who's listening that the playlist has been loaded
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced before sending, so a receiver that calls
                        // getPlaylist gets the new playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Broadcast to everyone who's listening that the load failed
                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the file failed or
                    // was cancelled without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }

                return;
            }

            // Expand the loaded playlist
            if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field so that a setPendingPlaylist during the
                // expand does not change the base playlist.
                Playlist initialPlaylist = loadedPlaylist;

                if (initialPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String initialPlaylistId = initialPlaylist.id;

                // A missing extra defaults to 0, which is not a valid resource id, so
                // getStringArray would throw; a caller must supply all four extras.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // If we are supposed to cancel what we're doing
                if (cancelled == true)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                }
                else if (initialPlaylist != null)
                {
                    Resources r = getResources();

                    if (r != null)
                    {
                        // Kept in the field so that onStartCommand or onDestroy can cancel the
                        // build while it runs.
                        expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);

                        if (expander != null)
                        {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            expander.description = initialPlaylist.description;
                            expander.imageUri = initialPlaylist.imageUri;
                            expander.author = initialPlaylist.author;

                            expander.baseUri = initialPlaylist.baseUri;
                            // addTracks returns the expander, so the tracks are added and the
                            // playlist is built in one chain.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build(this);
                        }
                    }
                }

                // Stop if expanding was cancelled
                if ((expander != null) && (expander.isCancelled() == true))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylistId);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Order: EXPANDED status, AudioService notice, loadedPlaylist swap with
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast to anyone who's listening that the playlist has been expanded
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding == true)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    }
                }

                return;
            }

            // Save the loaded playlist
            if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds now; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
                return;
            }

            // Cancel loading or expanding
            if (ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread; it marks
        // the file and expander in use as cancelled, sets the flag and stops the service. The
        // intent is still passed to super, which queues it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;

            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
