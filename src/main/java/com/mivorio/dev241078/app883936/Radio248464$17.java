/*
 * Shows track info without any lookup data. After closing dialog 3 and resetting the activity's
 * track-info sources and fields, it sets the title and description from the item, leaves the other
 * fields blank, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248464$17 implements Runnable {
    final Radio248464 radio;
    final AudioItem item;

    Radio248464$17(Radio248464 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio248464.clearTrackInfoSources(this.radio);
        Radio248464.prepareTrackInfoFields(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio248464.refreshTrackInfoViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
