/*
 * Opens a metadata retriever on an asset descriptor's byte range and hands it to the inherited tag
 * reader. The callback goes to the base task.
 */
package com.soltazo.weapon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

// Reads the tags of a sound file in the app's assets.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Offset and length are needed because an asset may
            // sit inside the packaged app file rather than in a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
