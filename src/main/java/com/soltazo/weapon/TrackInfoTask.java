package com.soltazo.weapon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Reads a track's details off the main thread and hands them to the screen on it: a sound file's tags
// to a TrackInfoCallback here, a live stream's figures to a TrackLoader.Listener in StreamInfoTask.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Set once at construction; onPostExecute calls it without a check, so it must not be null.
     */
    final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    // The tags of the file the retriever was set to.
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // A key the file lacks leaves its field null, as extractMetadata returns null for it.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Failures while freeing are swallowed, so releasing the retriever never throws to the
        // caller.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A subclass whose result is not a TrackInfo or null must override this, or the cast
        // throws ClassCastException.
        callback.onTrackInfo((TrackInfo) result);
    }
}
