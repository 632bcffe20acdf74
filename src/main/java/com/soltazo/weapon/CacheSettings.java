package com.soltazo.weapon;

// Whether audio is kept in the cache, and whether queued downloads start again by themselves.
public class CacheSettings {
    /**
     * Both flags default to true and are plain statics without synchronization.
     */
    static boolean cachingEnabled = true;

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    static boolean autoDownloadEnabled = true;

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
