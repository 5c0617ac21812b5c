/*
 * Shows details for an item without fetched metadata: after removing dialog 3, it rebuilds the
 * display data, keeps only the item's title and description, blanks the other fields, and builds
 * the dialog before setting showingTrackInfo and showing dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837111_4e7fdb5629$17 implements Runnable {
    final Shoutcastradio_1599837111_4e7fdb5629 outer;
    final AudioItem item;

    Shoutcastradio_1599837111_4e7fdb5629$17(Shoutcastradio_1599837111_4e7fdb5629 aInstance, AudioItem aAudioItem) {
        outer = aInstance;
        item = aAudioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.createTrackInfoDisplayData();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.createTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
