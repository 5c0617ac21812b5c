/*
 * Fills the activity's track info fields from a list item and an optional looked-up TrackInfo,
 * refreshes the playback UI and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836947_b7812f1167$16 implements TrackInfoCallback {
    final AudioItem item;
    final Shoutcastradio_1599836947_b7812f1167 this$0;

    Shoutcastradio_1599836947_b7812f1167$16(Shoutcastradio_1599836947_b7812f1167 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev241078.app883936.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The list position is saved before the UI refresh and restored after it, so the list does
        // not jump.
        this.this$0.removeDialog(3);
        this.this$0.saveListPosition();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updatePlaybackUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.restoreListPosition();
        this.this$0.showDialog(2);
    }
}
