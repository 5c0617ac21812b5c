/*
 * Reads the tags of a remote audio file in the background: doInBackground points a
 * MediaMetadataRetriever at the URL passed as the first parameter and builds a TrackInfo from it,
 * and onPostExecute hands the result to the callback, which gets null when the source could not be
 * read.
 */
package com.mivorio.dev241078.app883936;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file: executed with its URL. */
public final class RemoteInfoTask extends TrackInfoTask<TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so each retriever is freed before its result
                // leaves.
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
