/*
 * Listens for a stream info download for one audio item. On success it shows that item's station
 * details on the radio; on error code -3 or -1 it stores the returned HTML there.
 */
package com.mivorio.dev241078.app883936;

final class Radio248451$15 implements StreamInfoTask.DownloadListener {
   final Radio248451 radio;
   final AudioItem item;

   Radio248451$15(Radio248451 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStationInfo(StationInfo stationInfo) {
      this.radio.showTrackInfo(this.item, stationInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.radio.lastBadHtml = html;
      }

   }
}
