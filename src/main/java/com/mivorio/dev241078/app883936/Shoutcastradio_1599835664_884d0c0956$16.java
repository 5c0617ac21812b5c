/*
 * A callback that, when track info arrives for an item, closes dialog 3, clears the pending
 * request fields, fills the activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835664_884d0c0956$16
        implements TrackInfoCallback {
    final Shoutcastradio_1599835664_884d0c0956 radio;
    final AudioItem item;

    Shoutcastradio_1599835664_884d0c0956$16(Shoutcastradio_1599835664_884d0c0956 shoutcastradio, AudioItem audioitem) {
        radio = shoutcastradio;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // When trackinfo is null, the artist, album and year become empty strings, so the dialog
        // shows only the item's own title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and the scroll position goes back to the top for
        // each new dialog.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
