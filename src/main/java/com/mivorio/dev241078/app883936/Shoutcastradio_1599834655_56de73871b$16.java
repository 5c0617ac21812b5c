/*
 * Handles a finished track-info lookup for one audio item. It removes dialog 3, clears the pending
 * request, fills the activity's track-info fields, refreshes the dialog, cancels the timeout and
 * shows dialog 2. Title and description always come from the item, and the shoutcast field is
 * always cleared.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834655_56de73871b$16 implements TrackInfoCallback {
    final Shoutcastradio_1599834655_56de73871b activity;
    final AudioItem item;

    Shoutcastradio_1599834655_56de73871b$16(final Shoutcastradio_1599834655_56de73871b activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Shoutcastradio_1599834655_56de73871b.clearTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1599834655_56de73871b.refreshTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        Shoutcastradio_1599834655_56de73871b.cancelTrackInfoTimeout(this.activity);
        this.activity.showDialog(2);
    }
}
