/*
 * Shows the same track-info dialog as the TrackInfo callback, but fills only the title and
 * description and leaves artist, album, year and shoutcast blank.
 */
package com.mivorio.dev241078.app883936;

final class Radio248472$17 implements Runnable {
    final Radio248472 activity;
    final AudioItem item;

    Radio248472$17(Radio248472 radio248472, AudioItem audioItem) {
        this.activity = radio248472;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio248472.access$5200(this.activity);
        // Here access$5400 runs before the fields are set, while the TrackInfo callback calls it
        // after access$5000.
        Radio248472.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio248472.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
