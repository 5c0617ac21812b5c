/*
 * Finishes a track-info lookup. It closes dialog 3, clears the task and in-progress references,
 * and fills the artist, album and year fields from the result, or with empty strings when the
 * result is null. It then takes the title and description from the item, resets the scroll and
 * opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248464$16 implements TrackInfoCallback {
    final Radio248464 radio;
    final AudioItem item;

    Radio248464$16(Radio248464 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.m_trackInfoTask = null;
        this.radio.m_gettingTrackInfo = null;
        this.radio.m_trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.m_trackInfoArtist = trackInfo.artist;
            this.radio.m_trackInfoAlbum = trackInfo.album;
            this.radio.m_trackInfoYear = trackInfo.year;
        } else {
            this.radio.m_trackInfoArtist = "";
            this.radio.m_trackInfoAlbum = "";
            this.radio.m_trackInfoYear = "";
        }
        this.radio.m_trackInfoShoutcast = "";
        this.radio.m_trackInfoDescription = this.item.description;
        this.radio.m_trackInfoScrollY = 0;
        this.radio.m_showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
