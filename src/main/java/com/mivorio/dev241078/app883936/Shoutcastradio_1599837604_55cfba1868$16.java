/*
 * Track-info callback for one audio item that removes dialog 3, fills the outer instance's
 * track-info fields and opens dialog 2. Title and description come from the item, while artist,
 * album and year come from trackInfo, or are blank when it is null. The list position is saved
 * before the UI update and restored after it.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837604_55cfba1868$16 implements TrackInfoCallback {
    final Shoutcastradio_1599837604_55cfba1868 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.saveListPosition();
        outer.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.updateNowPlayingUi();
        outer.showingTrackInfo = true;
        outer.restoreListPosition();
        outer.showDialog(2);
    }
    Shoutcastradio_1599837604_55cfba1868$16(Shoutcastradio_1599837604_55cfba1868 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
}
