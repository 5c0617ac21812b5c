/*
 * Handles the stream-info download for one audio item: station info goes to the activity's
 * showTrackInfo along with the item, and for two error codes the returned HTML is kept on the
 * activity.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835300_94592fd18e$15 implements StreamInfoTask.DownloadListener {
   // $FF: synthetic field
   final Shoutcastradio_1599835300_94592fd18e this$0;
   // $FF: synthetic field
   final AudioItem val$item;

   Shoutcastradio_1599835300_94592fd18e$15(Shoutcastradio_1599835300_94592fd18e activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onStationInfo(StationInfo stationInfo) {
      this.this$0.showTrackInfo(this.val$item, stationInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
