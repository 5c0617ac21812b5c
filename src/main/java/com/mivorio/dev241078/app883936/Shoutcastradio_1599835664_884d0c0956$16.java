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
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        if (trackinfo != null) {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfo();
        // This flag is set before updateInfoDisplay so the display can reflect it.
        radio.showingTrackInfo = true;
        radio.updateInfoDisplay();
        radio.showDialog(2);
    }
}
