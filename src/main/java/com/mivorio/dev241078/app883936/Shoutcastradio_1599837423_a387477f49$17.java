/*
 * Runnable that opens the same dialog as the track-info callback but with every track field blank,
 * so only the item's title and description show; unlike that callback it calls access$5400 before
 * the fields are set rather than after.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837423_a387477f49$17
  implements Runnable
{
  final Shoutcastradio_1599837423_a387477f49 this$0;
  final AudioItem val$item;

  Shoutcastradio_1599837423_a387477f49$17(Shoutcastradio_1599837423_a387477f49 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Shoutcastradio_1599837423_a387477f49.access$5200(this.this$0);
    Shoutcastradio_1599837423_a387477f49.access$5400(this.this$0);
    this.this$0.dialogItemTitle = this.val$item.title;
    this.this$0.dialogArtist = "";
    this.this$0.dialogTrackTitle = "";
    this.this$0.dialogAlbum = "";
    this.this$0.dialogComment = "";
    this.this$0.dialogItemDescription = this.val$item.description;
    Shoutcastradio_1599837423_a387477f49.access$5000(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
