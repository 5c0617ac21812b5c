/*
 * Callback that fills the activity's track-info fields from the item and an optional TrackInfo,
 * then swaps dialog 3 for dialog 2. A null TrackInfo blanks artist, album and year, so no earlier
 * track's values remain; shoutcast is always blanked. The fields are set before
 * refreshTrackInfoViews, and the progress display updates only afterwards.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoCallbackB implements TrackInfoCallback {
    final Shoutcastradio_1599834560_447e3344c2 activity;
    final AudioItem item;

    TrackInfoCallbackB(Shoutcastradio_1599834560_447e3344c2 activity
            , AudioItem item)
    {
        this.activity = activity;
        this.item = item; }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.saveScrollPosition();
        activity.trackInfoTitle = item.title;

        if (trackInfo!=null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateProgressDisplay();
        activity.showDialog(2);
    }
}
