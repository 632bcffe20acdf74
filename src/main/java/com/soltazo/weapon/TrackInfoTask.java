package com.soltazo.weapon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Reads a track's details off the main thread and hands them to its listener on it.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    // Each listener takes the calls for the kind of track it asked about.
    public abstract static class Listener {
        public void onTrackInfoLoaded(ShoutcastInfo info) {
        }

        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
        }

        public void onInfoFailed() {
        }

        public void onInfoFailed(String url) {
        }
    }

    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    // Title, artist, album and year of the file the retriever was set to.
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof String[]) {
            String[] tags = (String[]) result;
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onInfoFailed();
        }
    }
}
