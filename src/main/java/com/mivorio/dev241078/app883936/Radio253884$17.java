/*
 * Opens dialog 2 for a track without any looked-up data. It closes dialog 3, keeps only the item's
 * title and description, and blanks artist, album, year and the shoutcast field before showing the
 * dialog.
 */
package com.mivorio.dev241078.app883936;

final class Radio253884$17
    implements Runnable
{
    final Radio253884 this$0;
    final AudioItem track;

    Radio253884$17(Radio253884 radio253884, AudioItem audioitem)
    {
        this$0 = radio253884;
        track = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
