/*
 * Copies an item and the track info fetched for it into the outer activity's track fields, then
 * opens dialog 2. When no info arrives, artist, album and year become empty strings, so the dialog
 * still shows the item's own title and description.
 */
package com.mivorio.dev241078.app883936;

final class InfoCallback implements TrackInfoCallback {
  final AudioItem item;

  final Shoutcastradio_1599834443_77113e5556 outer;

  InfoCallback(final Shoutcastradio_1599834443_77113e5556 outer, final AudioItem item) {
     this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo responseInfo) {
    // Dialog 3 is cleared before dialog 2 opens.
    outer.removeDialog(3);
    outer.trackTitle = item.title;
    if (responseInfo != null) {
      outer.trackArtist = responseInfo.artist;
      outer.trackAlbum = responseInfo.album;
      outer.trackYear = responseInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    return;
  }
}
