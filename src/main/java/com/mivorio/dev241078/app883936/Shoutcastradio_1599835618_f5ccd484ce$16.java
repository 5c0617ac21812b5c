/*
 * Fills the owning screen's track-info fields for one item and then shows them. It dismisses
 * dialog 3 and clears the old info. The title and description come from the item, and the artist,
 * album and year come from the result, or are blanked when the result is null.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835618_f5ccd484ce$16
    implements TrackInfoCallback
{

    Shoutcastradio_1599835618_f5ccd484ce$16(Shoutcastradio_1599835618_f5ccd484ce shoutcastradio
, AudioItem audioitem)
    {
        outer = shoutcastradio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
       outer.removeDialog(3);
       outer.clearTrackInfo();
       outer.trackInfoTitle = item.title;
       if(trackInfo != null)
       {
           outer.trackInfoArtist = trackInfo.artist;
           outer.trackInfoAlbum = trackInfo.album;
           outer.trackInfoYear = trackInfo.year;
       } else
       {
           outer.trackInfoArtist = "";
           outer.trackInfoAlbum = "";
           outer.trackInfoYear = "";
       }
       outer.trackInfoShoutcast = "";
       outer.trackInfoDescription = item.description;
       // The flag is set between these two updates, so updateTrackInfoViews sees it as true before
       // dialog 2 is shown.
       outer.updateNowPlayingUi();
       outer.showingTrackInfo = true;
       outer.updateTrackInfoViews();
       outer.showDialog(2);
    }

    final Shoutcastradio_1599835618_f5ccd484ce outer;
    final AudioItem item;
}
