/*
 * Fills the owner's trackInfo fields from a loaded TrackInfo for one AudioItem. It first removes
 * dialog 3, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835086_128e0d5d6c$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1599835086_128e0d5d6c this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1599835086_128e0d5d6c.access$5200(this$0);
        // Title and description always come from the AudioItem itself, never from the loaded
        // TrackInfo.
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
        Shoutcastradio_1599835086_128e0d5d6c.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Shoutcastradio_1599835086_128e0d5d6c.access$5400(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1599835086_128e0d5d6c$16(Shoutcastradio_1599835086_128e0d5d6c shoutcastradio_1599835086_128e0d5d6c,
            AudioItem item)
    {
        this$0 = shoutcastradio_1599835086_128e0d5d6c;
        val$item = item;
    }
}
