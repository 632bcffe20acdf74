/*
 * Acts only on the SET_DOWNLOADED action. It takes the map registered for the named index file,
 * else reads the file, else starts an empty map. It then marks the URL downloaded at the given
 * path, writes the whole file back and broadcasts SAVED or ERROR.
 */
package com.soltazo.weapon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache index file other than the active one.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is shown before super queues the intent for the worker
        // thread.
        AudioCacheSaver.showWorking(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.soltazo.weapon.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.soltazo.weapon.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.soltazo.weapon.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // With no registered map the file is read fresh. When it does not exist yet, an empty
            // map at the default capacity is used, so the first recorded download creates the
            // file.
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // setFilePath adds the entry when it is missing. In a full map that evicts the oldest
            // entry and deletes its file.
            map.setFilePath(url, intent.getStringExtra("com.soltazo.weapon.extra.PATH"));
            map.setCached(url, true);
            map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
            // The file is written even when the map is registered, and writeTo replaces it through
            // a temporary file.
            map.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // reported as ERROR
        }
        // The download's extras go back with the result: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.soltazo.weapon.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent.getExtras()));
    }
}
