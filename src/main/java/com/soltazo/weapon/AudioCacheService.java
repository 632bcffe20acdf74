package com.soltazo.weapon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
	extends Service
	implements TrackInfoLoader
{
	/**
	 * Filename-to-map registry shared by every instance and by the saver and loader services
	 * started from here. It is created lazily as a ConcurrentHashMap, and entries live until they
	 * are removed with registerCacheMap(filename, null).
	 */
	private static Map<String, AudioCacheMap>
		cacheMaps;

	private NotificationCompat.Builder
		notificationBuilder;
	private NotificationManager
		notificationManager;
	/* the local broadcast manager instance */
	LocalBroadcastManager localBroadcastManager;
	private String
		currentFilename = "";
	private String
		pendingFilename = "";
	/**
	 * Name of the file the AudioCacheSaver is writing, or "" when no save is outstanding. A second
	 * save request for the same name is ignored until a SAVED, CANCELLED or ERROR broadcast for
	 * that name clears this field.
	 */
	private String
		savingFilename;
	/**
	 * Name of the file the AudioCacheLoader is reading, or "" when idle. It blocks duplicate load
	 * requests for the same name and is cleared only by a loader broadcast for that name.
	 */
	private String
		loadingFilename;
	private AudioCacheSaverReceiver
		saverReceiver;
	private AudioCacheLoaderReceiver
		loaderReceiver;
	private AudioCacheUpdaterReceiver
		updaterReceiver;
	private FileDownloaderReceiver
		downloaderReceiver;
	/* external listener for item status changes */
	private StatusListener
		statusListener;
	/* the timestamp of the last change made to the item info */
	private long
		lastChangeTime;
	/* the timestamp of the last successful save of the item info */
	private long
		lastSaveTime;
	/* the timestamp at which the outstanding save started */
	private long
		savingTime;
	/*
	** set of URLs that are being downloaded that are directly tied to
	** the data in the active AudioCacheMap
	*/
	private Set<String>
		pendingUrls;
	/* the number of active downloads being performed by the service */
	private int
		activeDownloads;


	/**
	 * Starting capacity for every AudioCacheMap this service creates.
	 */
	static int
	defaultCapacity()
	{
		return 1024;
	}

	/**
	 * Turns the map's delete result into a DELETED broadcast, or an ERROR broadcast carrying a
	 * readable message. The map reports the URL and the file it tried to remove.
	 */
	private AudioCacheMap.DeleteListener
		mapListener = new AudioCacheMap.DeleteListener()
			{
				@Override
				public final void
				onDeleted(String mapUrl, String mapFile, boolean deleted)
				{
					if (deleted)
					{
						broadcastDeleted(mapUrl, mapFile);
					}
					else
					{
						broadcastErrorWithMessage(
								mapUrl,
								getString(
										R.string.unable_to_delete_file,
										mapFile));
					}
				}
			};

	/* the active AudioCacheMap instance in use */
	private AudioCacheMap
		cacheMap = new AudioCacheMap(
				AudioCacheService.defaultCapacity(),
				this.mapListener );

	/**
	 * Installed on every map that becomes active. Each status change stamps lastChangeTime, so
	 * isDirty() turns true and the next saveIfChanged() writes the file. The change is also
	 * rebroadcast locally and forwarded to statusListener when one is set.
	 */
	private StatusListener
		itemStatusListener = new StatusListener( )
			{
				@Override
				public final void
				onStatusChanged(String file, CacheItem.CacheState status)
				{
					AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
					Intent intent = new Intent();

					intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.STATUS_CHANGE" );
					intent.addCategory(Intent.CATEGORY_DEFAULT );
					intent.putExtra("com.soltazo.weapon.extra.STATUS", status.name() );
					intent.putExtra("com.soltazo.weapon.extra.FILE", file );
					AudioCacheService.this.localBroadcastManager.sendBroadcast( intent );
					if (AudioCacheService.this.statusListener != null)
					{
						AudioCacheService.this.statusListener.onStatusChanged(file, status );
					}
				}
			};

	/**
	 * Every call raises activeDownloads by one; startDownload calls it only for a download it
	 * queues. The download receivers lower the count and call stopForeground only when it reaches
	 * zero.
	 */
	private void
	startForegroundNotification(Notification notification)
	{
		this.activeDownloads++;
		this.startForeground(
				R.id.audio_download_notification,
				notification );
	}

	/*
	** Registers the AudioCacheMap instance as the AudioCacheMap instance
	** for the given filename.  If <map> is null, then removes the
	** registration for the given filename.
	**
	** If the <filename> value is null or zero length, then the
	** call has no effect.
	*/
	static public void
	registerCacheMap(String filename, AudioCacheMap map)
	{
		// A null or empty name leaves the registry untouched. This includes not creating it, so
		// getCacheMap keeps returning null.
		if ((filename != null) && (filename.length() > 0))
		{
			if (AudioCacheService.cacheMaps == null)
			{
				AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					Map<String, AudioCacheMap> maps = AudioCacheService.cacheMaps;
					maps.put( filename, map );
				}
				else
				{
					Map<String, AudioCacheMap> maps = AudioCacheService.cacheMaps;
					maps.remove( filename );
				}
			}
		}
	}

	/*
	** Returns the AudioCacheMap instance that is registered for the
	** given filename.  If the value for <filename> is null or zero
	** length, then null is returned.
	*/
	static public AudioCacheMap
	getCacheMap(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (AudioCacheService.cacheMaps != null))
		{
			return AudioCacheService.cacheMaps.get( filename );
		}
		return null;
	}

	/*
	** Marks the given filename as not found in any persistent storage.
	** This allows future checks to return early without having to hit
	** any I/O-related functions.
	*/
	static private void
	markNotFound(Context context, String filename)
	{
		// Writes "notfound_<filename>" = true into the "AudioCacheService" preferences.
		// loadAndMerge reads this key and skips the loader for that name from then on. Nothing
		// shown here clears the key.
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", 0 );

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean( ("notfound_" + filename), true );
					// apply() commits in the background, so the receiver does not block on disk
					// I/O.
					editor.apply();
				}
			}
		}
	}

	private void
	startSaving(String filename, AudioCacheMap map)
	{
		// The map is registered before the saver starts, so AudioCacheSaver can fetch it by
		// filename. A request whose name equals savingFilename is dropped. For example, two
		// SAVE_CACHE intents for "a.cache" start one save until the first one reports back.
		if ((filename != null) && (filename.length() > 0) &&
			(map != null) && (filename.equals( this.savingFilename ) == false))
		{
			Intent intent = new Intent( this, AudioCacheSaver.class );

			/* register the map to be used for saving the data */
			AudioCacheService.registerCacheMap(filename, map);

			intent.putExtra(
					"com.soltazo.weapon.extra.FILENAME",
					filename );

			/* start the service to perform the saves */
			this.savingFilename = filename;
			this.savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(
					this,
					intent );
		}
	}

	/**
	 * Makes the map registered for filename the active one. If none is registered, the active map
	 * (a fresh empty one when not merging) is registered under the name and the file is loaded
	 * asynchronously. When merge is true, the entries of the previous active map are merged into
	 * the registered map before it replaces it. Both listeners are reattached, so status changes and deletions from the new map
	 * reach this service.
	 */
	private void
	switchFile(String filename, boolean merge)
	{
		AudioCacheMap
			map;

		/* use the registered map for the file if there is one */
		map = AudioCacheService.getCacheMap( filename );
		if (map == null)
		{
			/* create a new map (or keep the active one to merge) and load the file into it */
			if (!merge || (this.cacheMap == null))
			{
				this.cacheMap = new AudioCacheMap(
						AudioCacheService.defaultCapacity(),
						this.mapListener );
			}
			this.cacheMap.statusListener = this.itemStatusListener;
			AudioCacheService.registerCacheMap(
					filename,
					this.cacheMap );
			this.loadFile( filename );
		}
		else if (map != null)
		{
			map.deleteListener = this.mapListener;
			map.statusListener = this.itemStatusListener;
			// Merging a map into itself is skipped.
			if (merge && (this.cacheMap != null) && (map != this.cacheMap))
			{
				map.merge( this.cacheMap );
			}
			this.cacheMap = map;
		}
		// Set last, so the load results that FileDownloaderReceiver and AudioCacheLoaderReceiver
		// match against currentFilename refer to the newly selected file.
		this.currentFilename = filename;
	}

	private void
	saveIfChanged()
	{
		// Saves to currentFilename only when a change is newer than the last confirmed save. With
		// an empty currentFilename, startSaving does nothing.
		if (this.isDirty())
		{
			long current = System.currentTimeMillis();

			this.startSaving(
					this.currentFilename,
					this.cacheMap );
		}
	}

	private void
	broadcastAlreadyInCache(String key, String value)
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.FROM_URI", key );
		intent.putExtra( "com.soltazo.weapon.extra.TO_PATH", value );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	private boolean
	isDirty()
	{
		// True when the last item change is later than the start of the last save confirmed by a
		// SAVED broadcast for savingFilename. For example, a change at 1000 ms and a save started
		// at 900 ms gives true. A save started at 1200 ms gives false until the next change.
		return (this.lastChangeTime > this.lastSaveTime);
	}

	private NotificationCompat.Builder
	getNotificationBuilder()
	{
		// One builder is reused for the service's lifetime. Each progress update mutates it and
		// builds a new Notification with the same id, so the shown notification is replaced rather
		// than stacked.
		if (this.notificationBuilder == null)
		{
			/* create the download notification */
			this.notificationBuilder =
					new NotificationCompat.Builder(
							this.getApplicationContext(), "audio_cache" )
							.setContentTitle( this.getString(R.string.status_downloading ))
							.setCategory( NotificationCompat.CATEGORY_SERVICE )
							.setSmallIcon( android.R.drawable.stat_sys_download )
							.setTicker("")
							.setOnlyAlertOnce( true )
							.setOngoing( true )
							.setShowWhen(false );
		}
		return this.notificationBuilder;
	}

	private void
	saveCacheTo(String value)
	{
		this.startSaving(value, this.cacheMap);
	}

	private void
	addPendingUrl(String url)
	{
		if (this.pendingUrls == null)
		{
			// Created on first use. The receivers set the field back to null when the set empties,
			// so every reader must check for null.
			this.pendingUrls = new ArraySet<String>();
		}
		this.pendingUrls.add( url );
	}

	final void
	loadFile(String filename)
	{
		// A request for the name already in loadingFilename is ignored until the loader reports
		// back. Starting a load for pendingFilename consumes it.
		if ((filename != null) && (filename.length() > 0) &&
			(filename.equals( this.loadingFilename ) == false))
		{
			Intent intent = new Intent( this, AudioCacheLoader.class );

			intent.putExtra(
					"com.soltazo.weapon.extra.FILENAME",
					filename);
			this.loadingFilename = filename;
			this.startService( intent );
			if (filename.equals( this.pendingFilename ))
			{
				this.pendingFilename = "";
			}
		}
	}

	public final void
	setProgress(String file, int progress)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setProgress( file, progress );
		}
	}

	public final void
	setProgressWithStatus(String file, int progress, CacheItem.CacheState status)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setProgress( file, progress, status );
		}
	}

	public final void
	setStatus(String file, CacheItem.CacheState status)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setStatus( file, status );
		}
	}

	final void
	broadcastDownloaded(String key, String value)
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.FROM_URI", key );
		intent.putExtra( "com.soltazo.weapon.extra.TO_PATH", value );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	public final void
	setComplete(String file, boolean complete)
	{
		if (this.cacheMap != null)
		{
			this.cacheMap.setCached( file, complete );
		}
	}

	public final boolean
	startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URL already queued or downloading counts as started, so no second FileDownloader job
		// is issued.
		if (this.isPending( url ))
		{
			return true;
		}

		if ((this.cacheMap != null) && (url != null) && (url.length() > 0))
		{
			String
				linkPath;
			File
				fileDest;

			// Without overwrite, an item marked cached whose file still exists is reported through
			// ALREADY_IN_CACHE and not fetched again. If the file has vanished from disk, the item
			// is downloaded again.
			if ((overwrite == false) && this.cacheMap.isCached( url ))
			{
				/* check for the download file */
				linkPath = this.cacheMap.getFilePath( url );
				fileDest = new File( linkPath );
				if (fileDest.exists())
				{
					this.cacheMap.setStatus( url, CacheItem.CacheState.READY );
					this.broadcastAlreadyInCache( url, linkPath );
					if (autoplay && (autoplayIntent != null))
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							/* do nothing */
						}
					}
					return true;
				}
			}
			// With caching disabled the method returns false.
			if (CacheSettings.isCachingEnabled())
			{
				Intent intent;

				/* set up the download */
				this.cacheMap.setStatus(
						url,
						CacheItem.CacheState.QUEUED );

				/* make sure the cache directory exists */
				fileDest = new File( this.cacheMap.getDirectory() );
				// mkdirs() returns false when the directory already exists, so its result is not
				// checked.
				fileDest.mkdirs();
				// The path is stored in the map before the intent is built. The TO_PATH extra
				// below reads it back from the map.
				linkPath = this.cacheMap.createFilePath( url );
				this.cacheMap.setFilePath(url, linkPath);

				/* queue the file download */
				intent = new Intent( this, FileDownloader.class );
				intent.putExtra(
						"com.soltazo.weapon.extra.FROM_URI",
						url );
				intent.putExtra(
						"com.soltazo.weapon.extra.TO_PATH",
						this.cacheMap.getFilePath( url ) );
				intent.putExtra(
						"com.soltazo.weapon.extra.ACCEPT_HEADER",
						"audio/*" );

				/* set if the file should be played after download */
				intent.putExtra(
						"com.soltazo.weapon.extra.AUTOPLAY",
						autoplay );

				/*
				** set the local filename to use for broadcasts to make sure
				** that the download status is updated for the correct cache file.
				 */
				intent.putExtra(
						"com.soltazo.weapon.extra.AUDIO_CACHE_FILENAME",
						this.currentFilename );

				/* set the timestamp for the download checking */
				intent.putExtra(
						"com.soltazo.weapon.extra.TIMESTAMP",
						System.currentTimeMillis( ));

				/* check if there is an autoplay intent */
				if (autoplayIntent != null)
				{
					/* set the autoplay intent to send when finished */
					intent.putExtra(
							"com.soltazo.weapon.extra.AUTOPLAY_INTENT",
							autoplayIntent );
				}

				/* an existing file is fetched again only when overwriting */
				intent.putExtra(
						"com.soltazo.weapon.extra.OVERWRITE",
						overwrite );

				/* set a list of the unacceptable mime types and download */
				ArrayList<String> unaccepted = new ArrayList<String>();

				// A server answering with an HTML page (such as an error or login page) is treated
				// as a failed download rather than stored as audio.
				unaccepted.add( "text/html" );
				intent.putStringArrayListExtra(
						"com.soltazo.weapon.extra.UNACCEPTABLE_MIME_TYPES",
						unaccepted );
				this.startService( intent );

				/*
				 ** create a notification to notify the user that the application is
				 ** downloading stuff
				 */
				this.startForegroundNotification(
						this.getNotificationBuilder()
								.setContentText( "" )
								.setProgress( 0, 0, false )
								.build());

				/* add the pending URL for tracking the download */
				this.addPendingUrl( url );
				return true;
			}
		}
		return false;
	}

	public final String
	getCacheDirectory()
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getDirectory();
		}
		return "";
	}

	/*
	** Broadcasts an intent that informs all interested parties that the
	** cached file for the given URL has been deleted.
	*/
	final void
	broadcastDeleted(String url, String filename)
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.DELETED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.FROM_URI", url );
		intent.putExtra( "com.soltazo.weapon.extra.TO_PATH", filename );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	/*
	** Broadcasts an intent that informs all interested parties that an
	** error occurred somewhere in the AudioCacheService.
	*/
	final void
	broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.ERROR" );
		intent.addCategory(Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.FILE", "" );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	/**
	 * Merges a stored cache file into the active map through the loader, which deletes that file
	 * afterwards. Names already marked not-found and the current file are skipped, so repeated
	 * calls cost no I/O once a file has been merged.
	 */
	public final void
	loadAndMerge(String filename)
	{
		boolean
			notFound = false;

		if (filename.length() > 0)
		{
			if ((filename != null) && (filename.length() > 0))
			{
				/* get the preferences for AudioCacheService */
				SharedPreferences prefs = this.getSharedPreferences(
						"AudioCacheService", 0 );

				if (prefs != null)
				{
					notFound = prefs.getBoolean(
							("notfound_" + filename), false );
				}
			}
			if ((notFound == false) &&
				(filename.equals(this.currentFilename) == false))
			{
				Intent
					intent = new Intent( this, AudioCacheLoader.class );

				intent.putExtra(
						"com.soltazo.weapon.extra.FILENAME",
						filename );
				// MERGE_AND_DELETE makes AudioCacheLoaderReceiver merge the loaded map into the
				// active one and delete the file, instead of switching to it.
				intent.putExtra(
						"com.soltazo.weapon.extra.MERGE_AND_DELETE",
						true );
				this.startService( intent );
			}
		}
	}

	final void
	broadcastErrorWithMessage(String page, String message)
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.ERROR_MESSAGE", message );
		intent.putExtra( "com.soltazo.weapon.extra.FILE", page );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	/*
	** Makes the requested file the active cache file.  If another cache
	** file is active, it is saved first; otherwise the current contents
	** are merged into the requested file.
	*/
	public final void
	selectFile(String file)
	{
		if (file.length() > 0)
		{
			boolean
				merge = true;

			if (this.cacheMap != null)
			{
				if (file.equals( this.currentFilename ))
				{
					return;
				}
				if ((this.currentFilename != null) && (this.currentFilename.length() > 0))
				{
					/* register the current cache map */
					AudioCacheService.registerCacheMap(
							this.currentFilename,
							this.cacheMap );

					merge = false;

					/* save the current list */
					this.saveCacheTo( this.currentFilename );
				}
			}
			this.switchFile(file, merge);
		}
	}

	final boolean
	isPending(String url)
	{
		return ((this.pendingUrls != null) &&
				(url != null) &&
				this.pendingUrls.contains( url ));
	}

	/*
	** Downloads the contents of the given URL into the cache directory
	** without overwriting an existing cached file and without autoplay.
	** Returns false if the download could not be started.
	*/
	public final boolean
	download(String url)
	{
		return this.startDownload(
				url,
				false,
				false,
				null);
	}

	/*
	** Cancels any queued or running download for the given URL.  If <url>
	** is null or has a length of zero, then the call has no effect.
	*/
	public final void
	cancelDownload(String url)
	{
		if ((this.cacheMap != null) && (url != null) && (url.length() > 0))
		{
			// Only queued or running items are cancelled. The outcome comes back later as a
			// FileDownloader CANCELLED broadcast, not from this call.
			CacheItem.CacheState status = this.cacheMap.getStatus(url);

			if ((status == CacheItem.CacheState.QUEUED) ||
				(status == CacheItem.CacheState.DOWNLOADING))
			{
				Intent intent = new Intent(
						"com.soltazo.weapon.FileDownloader.action.CANCEL",
						null,
						this.getApplicationContext(),
						FileDownloader.class);

				intent.putExtra( "com.soltazo.weapon.extra.FROM_URI", url );
				intent.putExtra( "com.soltazo.weapon.extra.TIMESTAMP", System.currentTimeMillis() );
				intent.putExtra( "com.soltazo.weapon.extra.AUDIO_CACHE_FILENAME", this.currentFilename );
				this.startService( intent );
			}
		}
	}

	/*
	** Removes the file cached from the specified url from local storage
	** and marks the item as no longer cached.  If <url> is null, is a
	** zero length string, or is not cached, then the call has no effect
	** and false is returned.
	*/
	public final boolean
	deleteCache(final String url)
	{
		// Returns true whenever the item is cached and caching is enabled, before the asynchronous
		// delete has finished. Success or failure is reported later by broadcast.
		if ((this.cacheMap != null) && (url != null) && (url.length() > 0))
		{
			if (CacheSettings.isCachingEnabled() && this.cacheMap.isCached( url ))
			{
				/* get the cached file for the URL */
				final String filePath = this.cacheMap.getFilePath( url );
				// The callback marks the map that the delete began on, even if another is active by then.
				final AudioCacheMap map = this.cacheMap;

				if ((filePath != null) && (filePath.length() > 0))
				{
					File file = new File( filePath );

					// An entry whose file is already gone from disk is simply marked uncached,
					// without a DELETED broadcast.
					if (file.exists())
					{
						/* remove the file from disk */
						DeleteTask task = new DeleteTask(
								new DeleteTask.DeleteCallback( )
								{
									@Override
									public final void
									onComplete(boolean success)
									{
										if (success == true)
										{
											// The item stays tracked in the map. It is only marked
											// uncached and READY, so it can be downloaded again.
											map.setCached( url, false );
											map.setStatus(
													url,
													CacheItem.CacheState.READY );
											AudioCacheService.this.broadcastDeleted(
													url,
													filePath );
										}
										else
										{
											/* get the string reporting the error in deleting the file */
											String error = AudioCacheService.this.getString(
													R.string.unable_to_delete_file,
													filePath );

											AudioCacheService.this.broadcastErrorWithMessage(
													url,
													error );
										}
									}
								} );

						task.execute( filePath );
					}
					else
					{
						this.cacheMap.setCached( url, false );
						this.cacheMap.setStatus( url, CacheItem.CacheState.READY );
					}
				}
				return true;
			}
		}
		return false;
	}

	public final CacheItem
	getItem(String url)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getItem( url );
		}
		// With no active map, callers receive CacheItem.empty() rather than null.
		return CacheItem.empty();
	}

	public final boolean
	isTracked(String url)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.contains( url );
		}
		return false;
	}

	public final boolean
	isCached(String url)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.isCached( url );
		}
		return false;
	}

	public final String
	getFilePath(String url)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getFilePath( url );
		}
		return "";
	}

	public final String
	getPartialPath(String url)
	{
		if (this.cacheMap != null)
		{
			return this.cacheMap.getPartialPath( url );
		}
		return "";
	}

	/*
	** Broadcasts an intent that informs all interested parties that the
	** given cache file has been loaded.
	*/
	final void
	broadcastLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.LOADED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.FILENAME", filename );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	/*
	** Broadcasts an intent that informs all interested parties that the
	** given file's loading or saving has been cancelled.
	*/
	final void
	broadcastCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction( "com.soltazo.weapon.AudioCache.broadcast.CANCELLED" );
		intent.addCategory(Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.soltazo.weapon.extra.FILENAME", filename );
		this.localBroadcastManager.sendBroadcast( intent );
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>( this );
	}

	@Override
	public void onCreate()
	{
		IntentFilter
			filter;

		super.onCreate();
		// Must come before anything that broadcasts or registers receivers below.
		this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
		AudioCacheMap.setDirectory( this );
		this.notificationManager = (NotificationManager)this.getSystemService( NOTIFICATION_SERVICE );

		/*
		** set up the notification channel if the android version is
		** high enough to support notification channels
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel
				channel;

			/* create the notification channel */
			channel = new NotificationChannel(
					"audio_cache",
					this.getString( R.string.audio_manager_notification_channel ),
					NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			this.notificationManager.createNotificationChannel( channel );
		}

		/* check that there is an active AudioCacheMap instance */
		if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY))
		{
			this.cacheMap = new AudioCacheMap(
					AudioCacheService.defaultCapacity(),
					this.mapListener );
		}
		this.cacheMap.statusListener = this.itemStatusListener;

		if (this.downloaderReceiver == null)
		{
			filter = new IntentFilter("com.soltazo.weapon.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soltazo.weapon.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.soltazo.weapon.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soltazo.weapon.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soltazo.weapon.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver( );
			// A constructor never returns null, so this test always holds.
			if (this.downloaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
						this.downloaderReceiver,
						filter);
			}
		}
		if (this.saverReceiver == null)
		{
			filter = new IntentFilter("com.soltazo.weapon.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.soltazo.weapon.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.soltazo.weapon.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver( );
			if (this.saverReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
						this.saverReceiver,
						filter);
				// Cleared on registration so no save result from before this receiver existed is
				// awaited.
				this.savingFilename = "";
			}
		}
		if (this.loaderReceiver == null)
		{
			filter = new IntentFilter("com.soltazo.weapon.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.soltazo.weapon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.soltazo.weapon.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.soltazo.weapon.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver( );
			if (this.loaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
						this.loaderReceiver,
						filter);
				this.loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null)
		{
			filter = new IntentFilter("com.soltazo.weapon.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.soltazo.weapon.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.soltazo.weapon.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver( );
			if (this.updaterReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(
						this.updaterReceiver,
						filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		/* shutdown the file downloader receiver */
		if (this.downloaderReceiver != null)
		{
			// Receivers are unregistered before saveIfChanged() below. The saver's SAVED result
			// therefore never reaches this instance, and lastSaveTime is not updated by that final
			// save.
			this.localBroadcastManager.unregisterReceiver( this.downloaderReceiver );
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver( this.saverReceiver );
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver( this.loaderReceiver );
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver( this.updaterReceiver );
			this.updaterReceiver = null;
		}

		this.saveIfChanged();

		if (this.cacheMap != null)
		{
			// Detached so a map still held in the static registry no longer calls back into this
			// destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Every start intent must carry an action. An unknown action only returns
		// START_NOT_STICKY.
		final String action = intent.getAction();

		if (action.equals( "com.soltazo.weapon.AudioCache.action.START" ))
		{
		}
		else if (action.equals( "com.soltazo.weapon.AudioCache.action.SAVE_CACHE"))
		{
			String
			filename = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");

			// An empty or missing FILENAME falls back to the active file. If both are empty,
			// saveCacheTo reaches startSaving, which ignores the empty name.
			if ((filename == null) || (filename.length( ) == 0))
			{
				/* fall back to the current cache file */
				if ((this.currentFilename != null) &&
					(this.currentFilename.length( ) > 0))
				{
					filename = this.currentFilename;
				}
			}
			// ONLY_IF_CHANGED=true saves only when isDirty(). Without the extra, the save always
			// runs.
			if ((intent.getBooleanExtra("com.soltazo.weapon.extra.ONLY_IF_CHANGED", false) == false) ||
				this.isDirty())
			{
				this.saveCacheTo(filename);
			}
		}
		else if (action.equals("com.soltazo.weapon.AudioCache.action.LOAD_CACHE"))
		{
			String
				cacheFile = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");

			if ((cacheFile == null) || (cacheFile.length( ) == 0))
			{
				if ((this.currentFilename != null) &&
					(this.currentFilename.length( ) > 0))
				{
					/* fall back to the current cache file */
					cacheFile = this.currentFilename;
				}
			}
			this.loadFile(cacheFile);
		}
		else if (action.equals( "com.soltazo.weapon.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals( "com.soltazo.weapon.AudioCache.action.DOWNLOAD"))
		{
			/* get the download URL */
			String url = intent.getStringExtra("com.soltazo.weapon.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra(
					"com.soltazo.weapon.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra(
					"com.soltazo.weapon.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.soltazo.weapon.extra.AUTOPLAY_INTENT" );

			this.startDownload(
					url,
					overwrite,
					autoplay,
					autoplayIntent);
		}
		else if (action.equals("com.soltazo.weapon.AudioCache.action.DELETE"))
		{
			String url = intent.getStringExtra(
					"com.soltazo.weapon.extra.FROM_URI" );

			this.deleteCache(url);
		}
		// The system does not restart the service after it is killed, so no null intent is
		// delivered here.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Handles results from AudioCacheUpdater, which writes downloads into a cache file that was
	 * not active when they finished. A pending URL is released and the download count lowered. A
	 * URL not pending here only produces the DOWNLOADED broadcast.
	 */
	public class
	AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soltazo.weapon.AudioCacheUpdater.broadcast.SAVED".equals( action ))
			{
				String url = intent.getStringExtra("com.soltazo.weapon.extra.KEY" );
				String file;

				if ((url != null) && (url.length() > 0))
				{
					/* check if the file has to be played */
					file = intent.getStringExtra("com.soltazo.weapon.extra.PATH");
					if (intent.getBooleanExtra("com.soltazo.weapon.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(
								"com.soltazo.weapon.extra.AUTOPLAY_INTENT" );

						if (autoplayIntent != null)
						{
							try
							{
								// A PendingIntent cancelled by its creator throws. The autoplay is
								// then simply skipped.
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								/* do nothing */
							}
						}
					}

					if (AudioCacheService.this.isPending(url))
					{
						if (AudioCacheService.this.pendingUrls != null)
						{
							/* remove the URL from the pending set */
							AudioCacheService.this.pendingUrls.remove( url );

							/* drop the set once it is empty */
							if (AudioCacheService.this.pendingUrls.isEmpty( ))
							{
								/* remove the set */
								AudioCacheService.this.pendingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(url, file);

						/*
						** stop the notification if no other active downloads
						** are occurring
						*/
						AudioCacheService.this.activeDownloads--;
						// The count is clamped at zero, because finish broadcasts can outnumber
						// the increments (for example, results for downloads started before this
						// instance existed). Stopping the foreground state is preceded by a save,
						// so the last change is written once downloads go idle.
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							/* save the data if it is dirty */
							AudioCacheService.this.saveIfChanged();

							/* stop the foreground notification */
							AudioCacheService.this.stopForeground(true );
						}
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(url, file);
					}
				}
			}
			else if ("com.soltazo.weapon.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
			{
				String url = intent.getStringExtra("com.soltazo.weapon.extra.KEY");

				if ((url != null) && (url.length() > 0) &&
					AudioCacheService.this.isPending( url ))
				{
					if (AudioCacheService.this.pendingUrls != null)
					{
						/* remove the URL from the pending set */
						AudioCacheService.this.pendingUrls.remove( url );

						/* drop the set once it is empty */
						if (AudioCacheService.this.pendingUrls.isEmpty( ))
						{
							/* remove the set */
							AudioCacheService.this.pendingUrls = null;
						}
					}
					/*
					** stop the notification if no other active downloads
					** are occurring
					*/
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0)
					{
						AudioCacheService.this.activeDownloads = 0;

						/* save the data if it is dirty */
						AudioCacheService.this.saveIfChanged();

						/* stop the foreground notification */
						AudioCacheService.this.stopForeground(true );
					}
				}
			}
			else if ("com.soltazo.weapon.AudioCacheUpdater.broadcast.ERROR".equals( action ))
			{
				String url = intent.getStringExtra("com.soltazo.weapon.extra.KEY");

				if ((url != null) && (url.length() > 0) &&
					AudioCacheService.this.isPending( url ))
				{
					if (AudioCacheService.this.pendingUrls != null)
					{
						/* remove the URL from the pending set */
						AudioCacheService.this.pendingUrls.remove( url );

						/* drop the set once it is empty */
						if (AudioCacheService.this.pendingUrls.isEmpty( ))
						{
							/* remove the set */
							AudioCacheService.this.pendingUrls = null;
						}
					}
					/*
					** stop the notification if no other active downloads
					** are occurring
					*/
					AudioCacheService.this.activeDownloads--;
					if (AudioCacheService.this.activeDownloads <= 0)
					{
						AudioCacheService.this.activeDownloads = 0;

						/* save the data if it is dirty */
						AudioCacheService.this.saveIfChanged();

						/* stop the foreground notification */
						AudioCacheService.this.stopForeground(true );
					}
				}
			}
		}
	}

	/**
	 * Maps FileDownloader broadcasts onto the active map. A broadcast is acted on when it names
	 * the current cache file, or when the active map already tracks the URL. The DOWNLOADED case
	 * also forwards completions for other cache files to AudioCacheUpdater.
	 */
	public class
	FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(
					"com.soltazo.weapon.extra.AUDIO_CACHE_FILENAME");
			boolean current;

			/*
			** track if the broadcast is for the active cache file or not
			** so that only the active file's items are updated directly
			*/
			if (filename != null)
			{
				current = filename.equals( AudioCacheService.this.currentFilename );
			}
			else
			{
				current = false;
			}

			if ("com.soltazo.weapon.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				/* get the destination path and the link for the item */
				String linkPath = intent.getStringExtra("com.soltazo.weapon.extra.FROM_URI");

				if ((linkPath != null) && (linkPath.length() > 0))
				{
					if (current || AudioCacheService.this.cacheMap.contains(linkPath))
					{
						String filePath = intent.getStringExtra("com.soltazo.weapon.extra.TO_PATH");
						Intent downloading;

						/* update the cache item information */
						AudioCacheService.this.cacheMap.setStatus(
								linkPath,
								CacheItem.CacheState.DOWNLOADING);

						/* add the pending URL */
						AudioCacheService.this.addPendingUrl(linkPath);

						/*
						** create a broadcast message to output that the file
						** downloading has started
						 */
						downloading = new Intent();
						downloading.setAction( "com.soltazo.weapon.AudioCache.broadcast.DOWNLOADING" );
						downloading.addCategory( Intent.CATEGORY_DEFAULT );
						downloading.putExtra( "com.soltazo.weapon.extra.FROM_URI", linkPath );
						downloading.putExtra( "com.soltazo.weapon.extra.TO_PATH", filePath );
						AudioCacheService.this.localBroadcastManager.sendBroadcast( downloading );
					}
				}
			}
			// This starts a new if chain, not an else-if, so a DOWNLOADING broadcast is also
			// tested against the branches below. None of them match it.
			if ("com.soltazo.weapon.FileDownloader.broadcast.DOWNLOADED".equals( action ))
			{
				String linkPath = intent.getStringExtra("com.soltazo.weapon.extra.FROM_URI");


				if ((linkPath != null) && (linkPath.length() > 0))
				{
					if (current || AudioCacheService.this.cacheMap.contains( linkPath ))
					{
						boolean update;
						String filePath = intent.getStringExtra( "com.soltazo.weapon.extra.TO_PATH" );

						/* update the cache item information */
						AudioCacheService.this.cacheMap.setCached( linkPath, true);
						AudioCacheService.this.cacheMap.setStatus(
								linkPath,
								CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.soltazo.weapon.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(
									"com.soltazo.weapon.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									/* do nothing */
								}
							}
						}

						// Computed before the URL is removed from pendingUrls, because removal
						// would make isPending false. Only the current file's downloads or pending
						// ones lower activeDownloads.
						update = current || AudioCacheService.this.isPending( linkPath );
						if (AudioCacheService.this.pendingUrls != null)
						{
							/* remove the URL from the pending set */
							AudioCacheService.this.pendingUrls.remove( linkPath );

							/* drop the set once it is empty */
							if (AudioCacheService.this.pendingUrls.isEmpty( ))
							{
								/* remove the set */
								AudioCacheService.this.pendingUrls = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(
								linkPath,
								filePath);

						if (update)
						{
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;

								/* save the data if it is dirty */
								AudioCacheService.this.saveIfChanged();

								/* stop the foreground notification */
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// Runs even when the block above has already updated the active map. For
					// another cache file, AudioCacheUpdater records the download in that file. All
					// original extras are copied, and the key fields are then overwritten with
					// checked values.
					if (current == false)
					{
						String filePath = intent.getStringExtra("com.soltazo.weapon.extra.TO_PATH");

						/* check that the data is valid */
						if ((filename != null) && (filename.length() > 0) &&
							(linkPath != null) && (linkPath.length() > 0) &&
							(filePath != null) && (filePath.length() > 0))
						{
							/* update the cache file the download belongs to */
							Intent updaterIntent = new Intent(
									"com.soltazo.weapon.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									AudioCacheService.this.getApplicationContext(),
									AudioCacheUpdater.class);

							// The receiver never delivers a null intent, so this test always
							// holds.
							if (intent != null)
							{
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra( "com.soltazo.weapon.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra( "com.soltazo.weapon.extra.KEY", linkPath );
							updaterIntent.putExtra( "com.soltazo.weapon.extra.PATH", filePath );
							// A download that the active map tracks has been played above already.
							if (AudioCacheService.this.cacheMap.contains( linkPath ))
							{
								updaterIntent.putExtra( "com.soltazo.weapon.extra.AUTOPLAY", false );
							}
							ContextCompat.startForegroundService(
									AudioCacheService.this,
									updaterIntent );
						}
					}
				}
			}
			else if ("com.soltazo.weapon.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String url = intent.getStringExtra("com.soltazo.weapon.extra.FROM_URI");

				/*
				** update the download notification with the progress if the
				** download belongs to the active cache file or is tracked by it
				*/
				if ((url != null) && (url.length() > 0))
				{
					if (current || AudioCacheService.this.cacheMap.contains(url))
					{
						// Both sizes default to 0 when absent. The builder's progress API takes
						// ints, so the byte counts are narrowed.
						long progress = intent.getLongExtra( "com.soltazo.weapon.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra( "com.soltazo.weapon.extra.TOTAL_BYTES", 0);
						String name;
						String path = intent.getStringExtra( "com.soltazo.weapon.extra.TO_PATH" );
						Notification notification;

						/* get the name of the file from the path */
						if (path != null)
						{
							int slash;

							name = path;
							// Shows only the last path component. For example,
							// "/data/cache/song.mp3" gives "song.mp3". Backslash separators are
							// tried only when no '/' is present, and a path with neither is shown
							// whole.
							slash = path.lastIndexOf('/');
							if (slash < 0)
							{
								slash = path.lastIndexOf('\\');
							}
							if (slash >= 0)
							{
								name = path.substring(slash + 1);
							}
						}
						else
						{
							name = "";
						}

						/*
						** create the notification object and send the progress
						** to the notification for the download
						 */
						notification = AudioCacheService.this.getNotificationBuilder()
								.setContentText(name)
								.setProgress(
										(int)total,
										(int)progress,
										false )
								.build();

						/* output the notification with the current progress */
						AudioCacheService.this.notificationManager.notify(
								R.id.audio_download_notification,
								notification );
					}
				}
			}
			else if ("com.soltazo.weapon.FileDownloader.broadcast.CANCELLED".equals( action ))
			{
				String url = intent.getStringExtra( "com.soltazo.weapon.extra.FROM_URI" );

				if ((url != null) && (url.length() > 0))
				{
					if (current || AudioCacheService.this.cacheMap.contains(url))
					{
						boolean update;

						AudioCacheService.this.cacheMap.setStatus(
								url,
								CacheItem.CacheState.CANCELLED);
						update = current || AudioCacheService.this.isPending( url );
						if (AudioCacheService.this.pendingUrls != null)
						{
							/* remove the URL from the pending set */
							AudioCacheService.this.pendingUrls.remove( url );

							/* drop the set once it is empty */
							if (AudioCacheService.this.pendingUrls.isEmpty( ))
							{
								/* remove the set */
								AudioCacheService.this.pendingUrls = null;
							}
						}
						if (update)
						{
							/*
							** stop the notification if no other active downloads
							** are occurring
							*/
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;

								/* save the data if it is dirty */
								AudioCacheService.this.saveIfChanged();

								/* stop the foreground notification */
								AudioCacheService.this.stopForeground(true );
							}
						}
					}
				}
			}
			else if ("com.soltazo.weapon.FileDownloader.broadcast.ERROR".equals( action ))
			{
				String url = intent.getStringExtra("com.soltazo.weapon.extra.FROM_URI");

				if ((url != null) && (url.length() > 0))
				{
					if (current || AudioCacheService.this.cacheMap.contains( url ))
					{
						boolean update;

						/* update the cache item information */
						AudioCacheService.this.cacheMap.setStatus(
								url,
								CacheItem.CacheState.ERROR);

						/* check if an error message can be displayed to the user interface */
						String message = intent.getStringExtra(
								"com.soltazo.weapon.extra.ERROR_MESSAGE");

						if ((message != null) && (message.length() > 0))
						{
							AudioCacheService.this.broadcastErrorWithMessage(
									url,
									message);
						}
						else
						{
							AudioCacheService.this.broadcastError();
						}
						update = current || AudioCacheService.this.isPending( url );
						if (AudioCacheService.this.pendingUrls != null)
						{
							/* remove the URL from the pending set */
							AudioCacheService.this.pendingUrls.remove( url );

							/* drop the set once it is empty */
							if (AudioCacheService.this.pendingUrls.isEmpty( ))
							{
								/* remove the set */
								AudioCacheService.this.pendingUrls = null;
							}
						}
						if (update)
						{
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;

								/* save any changes to disk */
								AudioCacheService.this.saveIfChanged();

								/* stop the foreground notification */
								AudioCacheService.this.stopForeground(true );
							}
						}
					}
				}
			}
		}
	}

	public class
	AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A merge load merges the loaded map into the active one, re-registers the result
			// under currentFilename, deletes the source file, and marks its name not-found so
			// loadAndMerge skips it later. A plain load is acted on only if the file is still the
			// current one. An older load for a file the user has left is ignored.
			if ("com.soltazo.weapon.AudioCacheLoader.broadcast.LOADED".equals( action ))
			{
				/* get the filename that was loaded */
				String file = intent.getStringExtra( "com.soltazo.weapon.extra.FILENAME" );

				if (file != null && (file.length( ) > 0))
				{
					if (intent.getBooleanExtra("com.soltazo.weapon.extra.MERGE_AND_DELETE", false))
					{
						boolean
							success = false;

						if ((file != null) &&
							(file.length( ) > 0) &&
							(file.equals( AudioCacheService.this.currentFilename ) == false))
						{
							/* get the cache map for the filename */
							AudioCacheMap map = AudioCacheService.getCacheMap( file );

							if (map != null)
							{
								if (map != null)
								{
									map.deleteListener = AudioCacheService.this.mapListener;
									map.statusListener = AudioCacheService.this.itemStatusListener;
									if (map != AudioCacheService.this.cacheMap)
									{
										if (AudioCacheService.this.cacheMap != null)
										{
											map.merge( AudioCacheService.this.cacheMap );
										}
									}
									// The merged map becomes the active one. The loaded file's own
									// registration is dropped below, so only currentFilename
									// refers to it.
									AudioCacheService.this.cacheMap = map;
									AudioCacheService.registerCacheMap(
											AudioCacheService.this.currentFilename,
											AudioCacheService.this.cacheMap );
								}

								/* the data can be deleted from disk */
								File cacheFile = AudioCacheService.this.getFileStreamPath( file );
								final String filePath = cacheFile.getAbsolutePath();

								if (cacheFile.exists())
								{
									DeleteTask task = new DeleteTask(
											new DeleteTask.DeleteCallback()
											{
												@Override
												public final void
												onComplete(boolean success)
												{
													/* nothing to do once the merged file is deleted */
												}
											});

									task.execute(filePath);
								}
								// The merge counts as done once the maps are combined. The file
								// delete runs asynchronously and its result is ignored.
								success = true;

								/* add a marker to track that the file has been merged before */
								AudioCacheService.markNotFound( AudioCacheService.this, file );

								/* remove the registration of the merged file's map */
								AudioCacheService.registerCacheMap( file, null );
							}
						}
						if (success)
						{
							// Stamping the change time makes the merged entries dirty, so they
							// reach disk with the next saveIfChanged().
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							/* broadcast the successful load broadcast message */
							AudioCacheService.this.broadcastLoaded(file);
						}
					}
					else if (file.equals(AudioCacheService.this.currentFilename))
					{
						// The loader has registered the loaded map under this name, so switchFile
						// picks it up and merges in entries added while loading.
						AudioCacheService.this.switchFile(file, true);

						if (file.equals( AudioCacheService.this.pendingFilename ))
						{
							AudioCacheService.this.pendingFilename = "";
						}
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(file);

						/* clean up */
						AudioCacheService.this.loadingFilename = "";
					}
					else if (file.equals( AudioCacheService.this.loadingFilename ))
					{
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
			else if ("com.soltazo.weapon.AudioCacheLoader.broadcast.CANCELLED".equals( action ))
			{
				String file = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");

				if ((file != null) && file.equals( AudioCacheService.this.loadingFilename ))
				{
					AudioCacheService.this.broadcastCancelled( file );

					/* clean up */
					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.soltazo.weapon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ))
			{
				String file = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");

				// For a merge, a missing file is only recorded, so later loadAndMerge calls skip
				// it. Nothing is broadcast, because the user did not ask for that file.
				if (intent.getBooleanExtra("com.soltazo.weapon.extra.MERGE_AND_DELETE", false))
				{
					/* mark the filename as not found */
					AudioCacheService.markNotFound( AudioCacheService.this, file );
				}
				else if ((file != null) && (file.equals( AudioCacheService.this.loadingFilename )))
				{
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.loadingFilename = "";
				}
			}
			else if ("com.soltazo.weapon.AudioCacheLoader.broadcast.ERROR".equals( action ))
			{
				String file = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");

				// Merge loads fail silently. Only a failing load of the file being awaited
				// produces an ERROR broadcast.
				if ((intent.getBooleanExtra("com.soltazo.weapon.extra.MERGE_AND_DELETE", false) == false) &&
					(file != null) && (file.equals( AudioCacheService.this.loadingFilename )))
				{
					AudioCacheService.this.broadcastError();

					/* clean up */
					AudioCacheService.this.loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Saver results are accepted only for the file in savingFilename. Each outcome clears that
	 * field and then starts any load that was waiting on the save.
	 */
	public class
	AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		@Override
		public void
		onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soltazo.weapon.AudioCacheSaver.broadcast.SAVED".equals( action ))
			{
				/* get the filename that was saved */
				String file = intent.getStringExtra( "com.soltazo.weapon.extra.FILENAME" );

				if (file != null && file.equals( AudioCacheService.this.savingFilename ))
				{
					Intent local;

					// This time is what isDirty() compares against: the save's start, so a change made
					// while it ran is still saved. It is recorded only for the save this instance is
					// waiting on.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;

					/* a save has occurred */
					local = new Intent();
					local.setAction( "com.soltazo.weapon.AudioCache.broadcast.SAVED" );
					local.addCategory( Intent.CATEGORY_DEFAULT );
					local.putExtra( "com.soltazo.weapon.extra.FILENAME", file );
					AudioCacheService.this.localBroadcastManager.sendBroadcast( local );

					/* reset the current save */
					AudioCacheService.this.savingFilename = "";

					/* check if there was a file that was delayed by a save */
					if ((AudioCacheService.this.pendingFilename != null) &&
						(AudioCacheService.this.pendingFilename.length() > 0))
					{
						// Loaded before clearing, because loadFile itself clears pendingFilename
						// when the names match.
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.soltazo.weapon.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
			{
				/* broadcast that the saving operation has been cancelled */
				String file = intent.getStringExtra( "com.soltazo.weapon.extra.FILENAME" );

				if (file != null && file.equals( AudioCacheService.this.savingFilename ))
				{
					/* broadcast that the save has been cancelled */
					AudioCacheService.this.broadcastCancelled(file);

					/* reset the saving filename */
					AudioCacheService.this.savingFilename = "";

					/* check if there was a file that was delayed by a save */
					if ((AudioCacheService.this.pendingFilename != null) &&
						(AudioCacheService.this.pendingFilename.length() > 0))
					{
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.soltazo.weapon.AudioCacheSaver.broadcast.ERROR".equals( action ))
			{
				/* get the error filename */
				String file = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");

				if (file != null && file.equals( AudioCacheService.this.savingFilename ))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";

					/* check if there was a file that was delayed by a save */
					if ((AudioCacheService.this.pendingFilename != null) &&
						(AudioCacheService.this.pendingFilename.length() > 0))
					{
						AudioCacheService.this.loadFile(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}
}
