/*
 * Shows the track-info dialog for an AudioItem with only its title and description. It removes
 * dialog 3, clears the outer object's track info and blanks artist, album, year and shoutcast. It
 * then refreshes the views, sets showingTrackInfo and shows dialog 2. These are the same steps the
 * $16 callback takes when its TrackInfo is null.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836248_d259e10104$17
    implements Runnable
{
    final Shoutcastradio_1599836248_d259e10104 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1599836248_d259e10104.clearTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1599836248_d259e10104.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Shoutcastradio_1599836248_d259e10104.updateTrackInfoLayout(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1599836248_d259e10104$17(Shoutcastradio_1599836248_d259e10104 shoutcastradio_1599836248_d259e10104, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1599836248_d259e10104;
        val$item = audioitem;
    }
}
