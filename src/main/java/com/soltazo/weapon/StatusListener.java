package com.soltazo.weapon;

// Told of every status change of a cache entry.
public interface StatusListener {
    /**
     * status is the state the entry has just entered.
     */
    void onStatusChanged(String file, CacheItem.CacheState status);
}
