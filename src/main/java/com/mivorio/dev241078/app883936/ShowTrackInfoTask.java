/*
 * Fills the radio's track info fields from one audio item, then removes dialog 3 and shows dialog
 * 2, setting showingTrackInfo first.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoTask implements Runnable {
    final Radio248462 radio;
    final AudioItem item;

    ShowTrackInfoTask(Radio248462 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio248462.access$5200(radio);
        Radio248462.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Only title and description come from the item; artist, album, year and shoutcast are
        // blanked so values from an earlier track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio248462.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
