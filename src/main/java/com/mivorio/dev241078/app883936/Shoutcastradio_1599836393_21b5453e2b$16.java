/*
 * Fills the outer object's track-info fields from a looked-up TrackInfo, taking title and
 * description from the AudioItem. When trackInfo is null, artist, album and year are blanked
 * instead, and then dialog 2 is shown after dialog 3 is removed.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836393_21b5453e2b$16
  implements TrackInfoListener
{
  Shoutcastradio_1599836393_21b5453e2b$16(Shoutcastradio_1599836393_21b5453e2b shoutcastradio_1599836393_21b5453e2b, AudioItem audioitem)
  {
    outer = shoutcastradio_1599836393_21b5453e2b;
    item = audioitem;
  }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
  Shoutcastradio_1599836393_21b5453e2b.access$5200(outer);

    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is always blanked, whatever trackInfo holds.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Shoutcastradio_1599836393_21b5453e2b.access$5000(outer);

    outer.showingTrackInfo = true;
  Shoutcastradio_1599836393_21b5453e2b.access$5400(outer);

    outer.showDialog(2);


  }

  final Shoutcastradio_1599836393_21b5453e2b outer;
    final AudioItem item;
}
