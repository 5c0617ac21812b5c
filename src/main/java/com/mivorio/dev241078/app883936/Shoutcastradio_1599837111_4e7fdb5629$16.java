/*
 * Fills the outer screen's track-info fields for one audio item when track details arrive, then
 * shows dialog 2. Dialog 3 is removed and the state saved first. A null info blanks artist, album
 * and year instead of leaving the previous track's values, while the title and description come
 * from the item.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837111_4e7fdb5629$16 implements TrackInfoCallback {
    final Shoutcastradio_1599837111_4e7fdb5629 outer;
    final AudioItem item;

    Shoutcastradio_1599837111_4e7fdb5629$16(Shoutcastradio_1599837111_4e7fdb5629 aInstance, AudioItem aAudioItem) {
        outer = aInstance;
        item = aAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.saveState();
        outer.trackInfoTitle = item.title;

        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlaying();
        outer.showingTrackInfo = true;
        outer.restoreScroll();
        outer.showDialog(2);
    }
}
