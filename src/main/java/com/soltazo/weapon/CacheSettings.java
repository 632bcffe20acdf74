package com.soltazo.weapon;

// Whether audio is kept in the cache.
public class CacheSettings {
    static boolean cachingEnabled = true;

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }
}
