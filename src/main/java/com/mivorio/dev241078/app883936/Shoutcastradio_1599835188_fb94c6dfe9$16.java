/*
 * A callback that receives track info for one audio item and shows it. It removes dialog 3, clears
 * the activity's track-info task, and fills the activity's track-info fields from the TrackInfo
 * and from the item's name and description. It then updates the activity, marks the info as
 * requested, prepares the dialog and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835188_fb94c6dfe9$16 implements TrackInfoCallback {
    final AudioItem audioItem;
    final Shoutcastradio_1599835188_fb94c6dfe9 activity;

    Shoutcastradio_1599835188_fb94c6dfe9$16(Shoutcastradio_1599835188_fb94c6dfe9 shoutcastradio_1599835188_fb94c6dfe, AudioItem audioItem) {
        super();
        this.activity = shoutcastradio_1599835188_fb94c6dfe;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            Shoutcastradio_1599835188_fb94c6dfe9.clearTrackInfoTask(this.activity);
            this.activity.trackInfoStationName = this.audioItem.name;
            // A null TrackInfo blanks artist, title and album rather than keeping the previous
            // values.
            if (trackInfo != null) {
                    this.activity.trackInfoArtist = trackInfo.artist;
                    this.activity.trackInfoTitle = trackInfo.title;
                    this.activity.trackInfoAlbum = trackInfo.album;
            } else {
                    this.activity.trackInfoArtist = "";
                    this.activity.trackInfoTitle = "";
                    this.activity.trackInfoAlbum = "";
            }
            // The comment field is always cleared, whether or not a TrackInfo arrived.
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.audioItem.description;
            Shoutcastradio_1599835188_fb94c6dfe9.updateTrackInfo(this.activity);
            // The flag is set before prepareTrackInfoDialog and showDialog run.
            this.activity.trackInfoRequested = true;
            Shoutcastradio_1599835188_fb94c6dfe9.prepareTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
    }
}
