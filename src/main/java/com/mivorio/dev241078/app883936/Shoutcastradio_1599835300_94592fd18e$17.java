/*
 * Shows dialog 2 for one audio item using only its title and description, with every other track
 * field blank, after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835300_94592fd18e$17 implements Runnable {
   // $FF: synthetic field
   final Shoutcastradio_1599835300_94592fd18e this$0;
   // $FF: synthetic field
   final AudioItem val$item;

   Shoutcastradio_1599835300_94592fd18e$17(Shoutcastradio_1599835300_94592fd18e activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Shoutcastradio_1599835300_94592fd18e.access$5200(this.this$0);
      // Here access$5400 is called before the fields are filled and before showingTrackInfo is
      // set, an order that differs from the track-info callback.
      Shoutcastradio_1599835300_94592fd18e.access$5400(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Shoutcastradio_1599835300_94592fd18e.access$5000(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
