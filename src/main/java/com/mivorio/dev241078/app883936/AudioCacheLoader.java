/*
 * Loads a saved cache index on the IntentService's worker thread and reports the outcome by local
 * broadcast. The action starts as ERROR and changes only when the file exists or parses. load is
 * also called by AudioCacheUpdater when no map is registered under the name.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's cache index file named by EXTRA_FILENAME, registers the map under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND or ERROR. Each broadcast
 * echoes the name and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        // A null or empty name skips the file check, so the broadcast is ERROR and echoes that
        // name.
        if (cacheName != null && cacheName.length() > 0) {
            if (!getFileStreamPath(cacheName).exists()) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    // registerCache runs only after the whole read succeeds, so a failed read
                    // changes no registration.
                    AudioCacheService.registerCache(cacheName, load(this, cacheName));
                    action = BROADCAST_LOADED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
        // The merge flag is passed back unchanged, false when absent, for the receiver to act on.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Reads the index that AudioCacheSaver.save wrote under that name. */
    static AudioCacheMap load(Context context, String cacheName) throws IOException {
        // The stream closes even when read throws, and a truncated file or unknown state arrives
        // as IOException, which becomes ERROR.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(cacheName))))) {
            return AudioCacheMap.read(in);
        }
    }
}
