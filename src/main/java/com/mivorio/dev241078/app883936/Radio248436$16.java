/*
 * Callback that receives track info for an item, closes the progress dialog, copies the result
 * into the activity's track info fields and opens the track info dialog scrolled to the top.
 */
package com.mivorio.dev241078.app883936;

final class Radio248436$16 implements TrackInfoCallback {
    Radio248436$16(Radio248436 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // 3 is the progress dialog, 2 the track info dialog
        activity.removeDialog(3);
        activity.setTrackInfo(item, null);
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            // A null result still opens the dialog, showing only the item's title and description
            // with artist, album and year left blank.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }

    final Radio248436 activity;
    final AudioItem item;
}
