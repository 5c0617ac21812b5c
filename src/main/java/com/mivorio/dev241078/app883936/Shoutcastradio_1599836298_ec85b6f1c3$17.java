/*
 * Shows dialog 2 using only the item's title and description, with every other track-info field
 * blanked. Dialog 3 is removed first, and access$5400 runs before the fields are set, whereas the
 * lookup callback calls it afterwards.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836298_ec85b6f1c3$17
  implements Runnable
{
  final Shoutcastradio_1599836298_ec85b6f1c3 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599836298_ec85b6f1c3$17(Shoutcastradio_1599836298_ec85b6f1c3 player, AudioItem item)
  {
    this.this$0 = player;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Shoutcastradio_1599836298_ec85b6f1c3.access$5200(this.this$0);
    Shoutcastradio_1599836298_ec85b6f1c3.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Shoutcastradio_1599836298_ec85b6f1c3.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
