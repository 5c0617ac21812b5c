package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache index other than the service's current one: marks
 * EXTRA_KEY downloaded to EXTRA_PATH in the index named by EXTRA_AUDIO_CACHE_FILENAME (the
 * registered map, else the saved file, else a new index), writes that index and broadcasts SAVED,
 * or ERROR, with all the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_ERROR;
        if (cacheName != null && cacheName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(cacheName);
                if (cache == null) {
                    cache = getFileStreamPath(cacheName).exists()
                            ? AudioCacheLoader.load(this, cacheName)
                            : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
                cache.setFilePath(key, path);
                cache.setPinned(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, cacheName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
