/*
 * Handles track info for one AudioItem: it removes dialog 3, resets the outer object's track-info
 * fields, refreshes the views, sets showingTrackInfo and shows dialog 2. Title and description
 * always come from the item. Artist, album and year come from the TrackInfo, or are blank when it
 * is null. The shoutcast field is always emptied.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836248_d259e10104$16
    implements TrackInfoCallback
{
    final Shoutcastradio_1599836248_d259e10104 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1599836248_d259e10104.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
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
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1599836248_d259e10104.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Shoutcastradio_1599836248_d259e10104.updateTrackInfoLayout(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1599836248_d259e10104$16(Shoutcastradio_1599836248_d259e10104 shoutcastradio_1599836248_d259e10104, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1599836248_d259e10104;
        val$item = audioitem;
    }
}
