/*
 * Fills the activity's track-info fields for one track from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

/**
 * Mostra il dialog con le informazioni della traccia ricevute.
 */
final class Radio248472$16 implements TrackInfoCallback {
    final Radio248472 activity;
    final AudioItem item;

    Radio248472$16(Radio248472 radio248472, AudioItem audioItem) {
        this.activity = radio248472;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed first, and every field is filled before showDialog(2) is called.
        this.activity.removeDialog(3);
        Radio248472.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year blank, so the dialog still opens with the
        // title and description.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio248472.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        Radio248472.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
