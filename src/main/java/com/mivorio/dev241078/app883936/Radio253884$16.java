/*
 * Receives the result of a track info lookup for one AudioItem. It closes dialog 3, clears the
 * pending task, and fills the activity's track info fields from the result and from the item's
 * title and description. It then shows dialog 2, scrolled to the top.
 */
package com.mivorio.dev241078.app883936;

final class Radio253884$16 implements TrackInfoCallback
{
    final Radio253884 this$0;
    final AudioItem track;

    Radio253884$16(Radio253884 radio253884, AudioItem audioitem)
    {
        this$0 = radio253884;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = track.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
