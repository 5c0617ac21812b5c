package com.mivorio.dev241078.app883936;

/**
 * A running audio cache (AudioCacheService) as the screens hold it.
 */
public interface CacheSession {

    /** Told of each state change of a cache record. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
