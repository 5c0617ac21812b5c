/*
 * onHandleIntent reads the item, asset folder and sound type from the intent, and lets store copy
 * the audio into a new MediaStore entry. Only then does it make that entry the default for the
 * type. Any IOException or RuntimeException along the way leaves the action at ERROR. Exactly one
 * local broadcast is sent for each intent, whether it succeeds or fails.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio (an asset under the
 * AUDIO_FOLDER, or a remote file) through the MediaStore into the shared folder for that sound type
 * (Environment.getExternalStoragePublicDirectory), marked as that type only, and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives -1, which directory rejects with an IllegalArgumentException, so
        // the intent ends with ERROR.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // Stays ERROR unless both the copy and setting the default return normally.
        String action = BROADCAST_ERROR;
        if (item != null && !item.type.isLiveStream()) {
            try {
                // store runs first, so a failed copy never changes the current default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The shared folder for a RingtoneManager type. */
    private static String directory(int type) {
        // Example: TYPE_ALARM maps to DIRECTORY_ALARMS. Any value other than the three single
        // types throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown ringtone type " + type);
        }
    }

    /**
     * Adds a MediaStore entry for the item's audio in the type's folder and writes the audio into
     * it: an asset (folder + "/" + uri, or the uri alone without a folder) or a remote audio file.
     * An entry whose copy fails is removed again.
     *
     * @return the entry's content uri
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Resolved before any stream or connection opens, so an unknown type fails without
        // touching storage.
        final String directory = directory(type);
        HttpURLConnection connection = null;
        final InputStream in;
        final String name;
        String mimeType = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            // Only the last path segment is kept: "tones/bell.mp3" gives "bell.mp3".
            name = new File(item.uri).getName();
        } else {
            connection = DownloadUtil.openConnection(item.uri, "audio/*", null, 30000, 60000);
            // The connection is closed here because the finally block below is not reached yet.
            if (DownloadUtil.hasUnacceptableContentType(connection, Collections.singleton("text/html"))) {
                connection.disconnect();
                throw new IOException("Not audio: " + item.uri);
            }
            in = connection.getInputStream();
            mimeType = connection.getContentType();
            name = URLUtil.guessFileName(item.uri, null, mimeType);
        }
        // Assets never set mimeType, so they always fall back to the file extension, as does a
        // remote reply whose type is not audio. The name is encoded first because the extension is
        // parsed from it as from a URL.
        if (mimeType == null || !mimeType.startsWith("audio/")) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        if (mimeType != null) {
            // Parameters are dropped: "audio/mpeg; charset=x" is stored as "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType.split(";")[0].trim());
        }
        // Exactly one of the three flags is true, so the entry counts only as the requested kind
        // of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= 29) {
            // The MediaStore names the file in the folder and keeps it hidden until it is written.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // On older versions the file path is given directly, and any entry already at that
            // path is deleted first so the insert creates a fresh row.
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            final String path = new File(dir, name).getAbsolutePath();
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        }

        Uri uri = null;
        // Closes the input stream whether or not the copy finishes.
        try (InputStream source = in) {
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException | RuntimeException e) {
            // An entry whose copy failed is deleted, so no empty or partial file stays listed. The
            // rethrow makes onHandleIntent report ERROR.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            // Runs after the input stream has been closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Clearing IS_PENDING makes the file visible only after it is fully written. The values
        // are cleared so that this update changes no other column.
        if (Build.VERSION.SDK_INT >= 29) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        return uri;
    }
}
