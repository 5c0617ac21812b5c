/*
 * Callback given the track info for one item: it removes dialog 3, fills the activity's dialog
 * fields from the item and the track info, marks track info as shown, and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837423_a387477f49$16
  implements TrackInfoCallback
{
  final Shoutcastradio_1599837423_a387477f49 this$0;
  final AudioItem val$item;

  Shoutcastradio_1599837423_a387477f49$16(Shoutcastradio_1599837423_a387477f49 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Shoutcastradio_1599837423_a387477f49.access$5200(this.this$0);
    this.this$0.dialogItemTitle = this.val$item.title;
    // A null trackInfo blanks artist, title and album so values from an earlier dialog do not
    // reappear; the comment field is cleared in both cases.
    if (trackInfo != null)
    {
      this.this$0.dialogArtist = trackInfo.artist;
      this.this$0.dialogTrackTitle = trackInfo.title;
      this.this$0.dialogAlbum = trackInfo.album;
    }
    else
    {
      this.this$0.dialogArtist = "";
      this.this$0.dialogTrackTitle = "";
      this.this$0.dialogAlbum = "";
    }
    this.this$0.dialogComment = "";
    this.this$0.dialogItemDescription = this.val$item.description;
    Shoutcastradio_1599837423_a387477f49.access$5000(this.this$0);
    this.this$0.trackInfoShown = true;
    Shoutcastradio_1599837423_a387477f49.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
