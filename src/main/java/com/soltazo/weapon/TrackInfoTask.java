package com.soltazo.weapon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

// Reads a sound file's tags off the main thread and hands them to its callback on it.
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    // Takes the results of the info tasks as calls for the kind of track it asked about.
    public abstract static class Listener implements TrackLoader.Listener, Callback {
        public void onTrackInfoLoaded(ShoutcastInfo info) {
        }

        public void onTrackInfoLoaded(String title, String artist, String album, String year) {
        }

        public void onInfoFailed() {
        }

        public void onInfoFailed(String url) {
        }

        @Override
        public void onTrackLoaded(ShoutcastInfo result) {
            onTrackInfoLoaded(result);
        }

        @Override
        public void onLoadError(String url, int status) {
            onInfoFailed(url);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            if (trackInfo != null) {
                onTrackInfoLoaded(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year);
            } else {
                onInfoFailed();
            }
        }
    }

    final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    // The tags of the file the retriever was set to.
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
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
        callback.onTrackInfo((TrackInfo) result);
    }
}
