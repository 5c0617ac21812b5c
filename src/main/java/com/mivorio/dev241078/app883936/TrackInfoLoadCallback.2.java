/*
 * Receives fetched track info, closes the loading dialog (id 3), copies the artist, album and year
 * into the outer screen's fields, then shows the info dialog (id 2); the title and description
 * always come from the AudioItem.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final AudioItem item;
    final Shoutcastradio_1599836081_d7c78fadab outer;
    
    TrackInfoLoadCallback(Shoutcastradio_1599836081_d7c78fadab outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // 3: track info loading dialog
        outer.removeDialog(3);
        outer.clearGettingTrackInfo();
        outer.trackTitle = item.title;
        // A null result still opens the dialog, but with blank artist, album and year instead of
        // an error message.
        if (trackInfo != null) {	// null if unable to get it
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The display is refreshed before the dialog is marked as showing and opened, so it never
        // shows the previous track's values.
        outer.refreshTrackInfo();
        outer.gotTrackInfo = true;
        outer.markTrackInfoShowing();
        // 2: track info dialog
        outer.showDialog(2);
    }
}
