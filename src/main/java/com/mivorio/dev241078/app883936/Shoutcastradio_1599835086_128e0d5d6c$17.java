/*
 * Runnable form of the track-info display that uses only the AudioItem's title and description. It
 * blanks the artist, album, year and shoutcast fields and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835086_128e0d5d6c$17
    implements Runnable
{

    final Shoutcastradio_1599835086_128e0d5d6c this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1599835086_128e0d5d6c.access$5200(this$0);
        // access$5400 runs here before the fields are filled, whereas the TrackInfoCallback in $16
        // calls it after showingTrackInfo is set. Keep that order difference in mind when changing
        // either one.
        Shoutcastradio_1599835086_128e0d5d6c.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1599835086_128e0d5d6c.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1599835086_128e0d5d6c$17(Shoutcastradio_1599835086_128e0d5d6c shoutcastradio_1599835086_128e0d5d6c,
            AudioItem item)
    {
        this$0 = shoutcastradio_1599835086_128e0d5d6c;
        val$item = item;
    }
}
