/*
 * Fills the Radio248457 track-info fields from the item's title and description and the callback's
 * artist, album and year. It then removes dialog 3, refreshes and prepares the track info, and
 * shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248457$16 implements TrackInfoCallback {
    final Radio248457 radio;
    final AudioItem item;

    Radio248457$16(Radio248457 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio248457.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so the dialog never shows
        // an earlier track's values.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio248457.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio248457.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
