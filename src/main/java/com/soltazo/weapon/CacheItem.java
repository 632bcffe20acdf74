package com.soltazo.weapon;

// One entry of the audio cache: where a URL's file is, whether it is complete, and its status.
public class CacheItem {
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * Starts empty rather than null.
     */
    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Returns a new instance on each call, so entries never share state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
