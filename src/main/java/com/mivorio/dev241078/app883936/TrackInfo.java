package com.mivorio.dev241078.app883936;

import android.media.MediaMetadataRetriever;

/** An audio file's tags; each is null when the file has none. */
public final class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** The genre tag: the decoder reads no comment tag, the genre is the file's line about itself. */
    public final String description;

    /** The tags of the file that {@code retriever} has open. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
