/*
 * Shows track info made only from the item's own title and description, with the artist, album,
 * year and shoutcast fields blanked. It clears the old info first and dismisses dialog 3, then
 * refreshes the views and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835618_f5ccd484ce$17
    implements Runnable
{

    Shoutcastradio_1599835618_f5ccd484ce$17(Shoutcastradio_1599835618_f5ccd484ce shoutcastradio
, AudioItem audioitem)
    {
        outer = shoutcastradio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateNowPlayingUi();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
    }

    final Shoutcastradio_1599835618_f5ccd484ce outer;
    final AudioItem item;
}
