/*
 * A Runnable that shows the track-info dialog for one audio item with no track details. Its steps
 * match the TrackInfoCallback's null-TrackInfo path: it removes dialog 3, clears the track-info
 * task, sets the station name and description from the item, and blanks artist, title, album and
 * comment. It then updates the activity, sets trackInfoRequested, prepares the dialog and shows
 * dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835188_fb94c6dfe9$17 implements Runnable {
    final AudioItem audioItem;
    final Shoutcastradio_1599835188_fb94c6dfe9 activity;

    Shoutcastradio_1599835188_fb94c6dfe9$17(Shoutcastradio_1599835188_fb94c6dfe9 shoutcastradio_1599835188_fb94c6dfe, AudioItem audioItem) {
        super();
        this.activity = shoutcastradio_1599835188_fb94c6dfe;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
            this.activity.removeDialog(3);
            Shoutcastradio_1599835188_fb94c6dfe9.clearTrackInfoTask(this.activity);
            this.activity.trackInfoStationName = this.audioItem.name;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoTitle = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            Shoutcastradio_1599835188_fb94c6dfe9.updateTrackInfo(this.activity);
            this.activity.trackInfoRequested = true;
            Shoutcastradio_1599835188_fb94c6dfe9.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
    }
}
