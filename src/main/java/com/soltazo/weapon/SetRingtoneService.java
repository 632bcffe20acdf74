/*
 * Each start intent carries a track, its playlist folder and a sound type as extras named with
 * PREFIX. onHandleIntent picks the folder and the media store flags from the type. From Android 10
 * on it makes the media store entry first and writes through it; before that it writes the file
 * and inserts it afterwards. The bytes come from open, and one broadcast is sent at the end
 * whatever failed.
 */
package com.soltazo.weapon;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Sets a track as the ringtone, notification or alarm sound (RingtoneManager's types 1, 2 and 4): copies
// its sound file into the public folder of that kind, adds it to the media store as that kind and makes
// it the default. The result goes out as a local RINGTONE_SET or ERROR broadcast.
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.soltazo.weapon.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE; any type other than alarm or notification
        // also goes to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless an entry is made the default; a missing item throws at item.uri and
        // ends as ERROR too.
        String result = "ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "");
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension, so song.mp3 gives audio/mpeg; an
            // unknown extension puts null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = null;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // Since Android 10 the media store writes the file into the public folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(sound);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // The path is kept in DATA so the insert after the copy can find the file and the
                // media store table it belongs to.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            // Both streams are closed when the copy ends, so the file is complete before it is
            // made the default.
            try (InputStream in = open(item, folder); OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // Only the older path reaches here with no entry; getContentUriForPath picks the table
            // for the file's location.
            if (sound == null) {
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on every outcome, with the type so a receiver can tell which sound it was; a
        // receiver's filter must list the default category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    // An asset of the playlist's folder; a file on the web is set from its copy in the audio cache.
    private InputStream open(AudioItem item, String folder) throws IOException {
        // A folder of sounds and a uri of a.mp3 open sounds/a.mp3; a null or empty folder opens
        // the uri as it stands.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap.setDirectory(this);
        // A URL maps to its file in the audio cache and anything else is taken as a file path; a
        // file that isn't there throws FileNotFoundException, which ends as ERROR.
        return new FileInputStream(item.isUrl() ? AudioCacheMap.EMPTY.createFilePath(item.uri) : item.uri);
    }
}
