package com.mivorio.dev241078.app883936;

/**
 * One record of the audio cache, kept by AudioCacheMap under the uri it was fetched from.
 */
public class CacheItem {

    /** Where a cached track stands, from queued download to playback. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** Path of the cached file; empty until a download target is chosen. */
    public String fileName = "";
    /** True while a complete downloaded copy is kept. */
    public boolean pinned;
    public int progress;

    /** A new record with no state, file or progress, for a uri that is not in the cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileName = fileName;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
