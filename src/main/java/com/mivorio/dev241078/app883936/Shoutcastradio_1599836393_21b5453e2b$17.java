/*
 * Shows track info for an AudioItem using only its title and description, with artist, album, year
 * and the shoutcast field blanked. Unlike the TrackInfo listener, it calls access$5400 before the
 * fields are filled and before showingTrackInfo is set.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836393_21b5453e2b$17
  implements Runnable
{
  Shoutcastradio_1599836393_21b5453e2b$17(Shoutcastradio_1599836393_21b5453e2b shoutcastradio_1599836393_21b5453e2b, AudioItem audioitem)
  {
    outer = shoutcastradio_1599836393_21b5453e2b;
    item = audioitem;
  }

 @Override
 public final void run()
  {
        outer.removeDialog(3);
      Shoutcastradio_1599836393_21b5453e2b.access$5200(outer);

      Shoutcastradio_1599836393_21b5453e2b.access$5400(outer);

      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      Shoutcastradio_1599836393_21b5453e2b.access$5000(outer);

      outer.showingTrackInfo = true;

      outer.showDialog(2);

  }

  final Shoutcastradio_1599836393_21b5453e2b outer;
    final AudioItem item;
}
