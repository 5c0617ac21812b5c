/*
 * Fills the player's track-info fields when a track lookup finishes, then shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836298_ec85b6f1c3$16 implements TrackInfoCallback
{
  final Shoutcastradio_1599836298_ec85b6f1c3 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599836298_ec85b6f1c3$16(Shoutcastradio_1599836298_ec85b6f1c3 player, AudioItem item)
  {
    this.this$0 = player;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Shoutcastradio_1599836298_ec85b6f1c3.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Title and description always come from the item. Artist, album and year come from the
    // lookup, or are blank when it returned null.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Shoutcastradio_1599836298_ec85b6f1c3.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Shoutcastradio_1599836298_ec85b6f1c3.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
