package com.soltazo.weapon;

// Takes the tags read off a track's sound file, or null when they could not be read.
public interface TrackInfoCallback {
    /**
     * Called on the main thread from TrackInfoTask.onPostExecute, so it may touch views.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
