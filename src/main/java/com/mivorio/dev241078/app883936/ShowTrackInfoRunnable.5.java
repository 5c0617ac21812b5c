/*
 * When run, dismisses the loading dialog (id 3) and shows the info dialog (id 2), filling it only
 * from the AudioItem's title and description and clearing the artist, album, year and shoutcast
 * fields.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Shoutcastradio_1599836081_d7c78fadab outer;
    
    ShowTrackInfoRunnable(Shoutcastradio_1599836081_d7c78fadab outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void run() {
        // 3: track info loading dialog
        outer.removeDialog(3);
        outer.clearGettingTrackInfo();
        outer.markTrackInfoShowing();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The fields are set and refreshed before gotTrackInfo and showDialog, so the dialog opens
        // with the new values.
        outer.refreshTrackInfo();
        outer.gotTrackInfo = true;
        // 2: track info dialog
        outer.showDialog(2);
    }
}
