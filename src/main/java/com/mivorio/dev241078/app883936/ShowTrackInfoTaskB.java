/*
 * Runnable that swaps dialog 3 for dialog 2, showing the item's title and description with artist,
 * album, year and shoutcast cleared. It first saves the scroll position and updates the progress
 * display, and sets every field before refreshTrackInfoViews so the views pick them up.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoTaskB implements Runnable {
    final Shoutcastradio_1599834560_447e3344c2 activity;
    final AudioItem item;

    ShowTrackInfoTaskB(Shoutcastradio_1599834560_447e3344c2 activity
            , AudioItem item)
    {
        this.activity = activity;
        this.item = item; }
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.saveScrollPosition();
        activity.updateProgressDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
