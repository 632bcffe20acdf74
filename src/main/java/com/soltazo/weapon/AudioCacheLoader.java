/*
 * Takes the index file name from the start intent, loads it on the service's worker thread and
 * reports by local broadcast. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR and
 * carries the file name back.
 */
package com.soltazo.weapon;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache index file and registers its map with AudioCacheService under the file's name.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is not used here; it is passed back, false when absent, so the receiver
        // can decide what to do with the loaded map.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.soltazo.weapon.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.soltazo.weapon.extra.FILENAME", filename)
                        .putExtra("com.soltazo.weapon.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.soltazo.weapon.extra.MERGE_AND_DELETE", false)));
    }
}
