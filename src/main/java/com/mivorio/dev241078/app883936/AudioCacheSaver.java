package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index registered under the EXTRA_FILENAME name (AudioCacheService.getCache) to
 * the app's file of that name, then broadcasts SAVED, or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(cacheName);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                save(this, cacheName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The notice the cache workers show while they run in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Writes a temporary file first, so a failed write leaves the old index whole. One save runs at
     * a time, as the saver and the updater may write the same index.
     */
    static synchronized void save(Context context, String cacheName, AudioCacheMap cache) throws IOException {
        final File file = context.getFileStreamPath(cacheName);
        final File tempFile = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tempFile))) {
            cache.write(out);
        }
        if (!tempFile.renameTo(file)) {
            tempFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
