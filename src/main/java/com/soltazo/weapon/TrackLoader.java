package com.soltazo.weapon;

// What a live stream's figures are read for: StreamInfoTask hands its result to a TrackLoader.Listener.
public final class TrackLoader {
    public interface Listener {
        /**
         * Gets the figures read from the server's status page, on the main thread.
         */
        void onTrackLoaded(ShoutcastInfo result);

        // Status -1: the server's status page could not be read; -3: the page held no figures.
        void onLoadError(String url, int status);
    }
}
