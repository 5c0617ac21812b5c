/*
 * Handles a finished track-info lookup for one audio item by removing dialog 3, filling the
 * activity's trackInfo fields from the item and the result, and showing dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835300_94592fd18e$16 implements TrackInfoCallback {
   // $FF: synthetic field
   final Shoutcastradio_1599835300_94592fd18e this$0;
   // $FF: synthetic field
   final AudioItem val$item;

   Shoutcastradio_1599835300_94592fd18e$16(Shoutcastradio_1599835300_94592fd18e activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Shoutcastradio_1599835300_94592fd18e.access$5200(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result blanks artist, album and year, so values from an earlier item are not shown
      // with this one.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Cleared on every call, whatever the lookup returned.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Shoutcastradio_1599835300_94592fd18e.access$5000(this.this$0);
      // The flag is set after access$5000 and before access$5400 and showDialog(2).
      this.this$0.showingTrackInfo = true;
      Shoutcastradio_1599835300_94592fd18e.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
