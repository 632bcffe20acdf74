package com.soltazo.weapon;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map that AudioCacheService registered under a file name to that index file.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes into the foreground before the intent is queued for onHandleIntent.
        showWorking(this);
        return super.onStartCommand(intent, flags, startId);
    }

    // The cache's index services are started as foreground services, so they show a notification while they work.
    static void showWorking(Service service) {
        // Each call takes a fresh notification id on the "audio_cache" channel.
        service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.soltazo.weapon.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        try {
            // A file name with no registered map is reported as ERROR, and nothing is written.
            if (map != null) {
                map.writeTo(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        // The result is always broadcast, as SAVED or ERROR, with the file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.soltazo.weapon.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.soltazo.weapon.extra.FILENAME", filename));
    }
}
