/*
 * Fetches tags in the background for the first URI only. http and https sources go to the
 * retriever with an empty header map, and any other string is treated as a local path. Any runtime
 * failure yields null, and the retriever is released on every path.
 */
package com.soltazo.weapon;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

// Reads the tags of a file on the device or on the web.
public class FileInfoTask extends TrackInfoTask<String> {
    public FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
