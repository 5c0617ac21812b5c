/*
 * Handles fetched TrackInfo for one AudioItem by closing dialog 3 and the progress circle, copying
 * title, description, artist, album and year to the outer screen, refreshing its view and showing
 * dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Shoutcastradio_1599835545_af4d719968 outer;
    final AudioItem item;
    TrackInfoCallbackImpl(Shoutcastradio_1599835545_af4d719968 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo trackInfo) {
        // Close the progress dialog
        outer.removeDialog(3);
        // Turning off progress circle
        outer.stopProgressBar();
        // Set up track info
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so an earlier
        // track's values are not shown.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is blank whether or not TrackInfo arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Flag that we are showing track info
        outer.showingTrackInfo = true;
        outer.resetCountdownTimer();
        // Show the dialog
        outer.showDialog(2);
    }
}
