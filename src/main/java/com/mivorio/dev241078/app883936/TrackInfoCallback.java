package com.mivorio.dev241078.app883936;

/** Receives the tags that an {@link AssetInfoTask} or a {@link RemoteInfoTask} read, on the main thread. */
public interface TrackInfoCallback {

    /** @param trackInfo the file's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo trackInfo);
}
