package com.mivorio.dev241078.app883936;

final class Radio248464$16 implements TrackInfoCallback {
    final Radio248464 radio;
    final AudioItem item;

    Radio248464$16(Radio248464 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * On load, dialog 3 is removed and the track fields are refilled. Dialog 2 is shown only after
     * every field is set.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio248464.clearTrackInfoSources(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always reset to empty on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio248464.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        Radio248464.prepareTrackInfoFields(this.radio);
        this.radio.showDialog(2);
    }
}
