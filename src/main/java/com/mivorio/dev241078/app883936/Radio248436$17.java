/*
 * Replaces the progress dialog with the track info dialog for an item, after clearing the earlier
 * track info state and views. Only the item's title and description are filled in, and all other
 * fields are blank.
 */
package com.mivorio.dev241078.app883936;

final class Radio248436$17 implements Runnable {
    Radio248436$17(Radio248436 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog, 2 the track info dialog
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.resetTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called after every field above has been set, so it sees these values.
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Radio248436 activity;
    final AudioItem item;
}
