/*
 * Runnable that shows dialog 2 for an audio item without any looked-up track data. It removes
 * dialog 3, adjusts the layout and closes the playlist dialog, then blanks artist, album, year and
 * the shoutcast field. It takes title and description from the item and renders them with
 * displayTrackInfoHtml.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837604_55cfba1868$17 implements Runnable {
    final Shoutcastradio_1599837604_55cfba1868 outer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.setTrackInfoDimentionsAndPadding();
        outer.dismissPlaylistDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum =
                "";
        outer.trackInfoYear =
                "";
        outer.trackInfoShoutcast =
                "";
        outer.trackInfoDescription =
                audioItem.description;
        outer.displayTrackInfoHtml();
        outer.showingTrackInfo =
                true;
        outer.showDialog(2);
    }
    Shoutcastradio_1599837604_55cfba1868$17(Shoutcastradio_1599837604_55cfba1868 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }
}
