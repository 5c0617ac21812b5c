package com.mivorio.dev241078.app883936;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Radio248462 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio248462 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        Radio248462.access$5200(radio);

        // Pass values found to the Dialog
        radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared on this path, so no earlier value stays on the activity.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio248462.access$5000(radio);

        radio.showingTrackInfo = true;

        Radio248462.access$5400(radio);
        radio.showDialog(2);
    }
}
