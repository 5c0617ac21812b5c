package com.mivorio.dev241078.app883936;

import android.os.Environment;

/**
 * Whether the audio cache can be used. Cached files live on external storage (see
 * AudioCacheMap.getDirectory), so the cache works only while that storage is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** True when cached files can be written and trusted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when downloads left queued may be started again: whenever the cache can be used. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
