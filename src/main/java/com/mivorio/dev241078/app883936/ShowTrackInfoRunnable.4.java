/*
 * Fills the outer screen's track fields from one AudioItem, keeping only its title and
 * description, then refreshes the track info view and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599835545_af4d719968 outer;
    final AudioItem item;
    ShowTrackInfoRunnable(Shoutcastradio_1599835545_af4d719968 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Turning off progress circle
        outer.stopProgressBar();
        outer.resetCountdownTimer();
        // Set up track info
        outer.trackInfoTitle = item.title;
        // Blank strings overwrite anything an earlier track left in these fields, since no fetched
        // details are used here.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        // Flag that we are showing track info
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
