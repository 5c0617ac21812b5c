package com.mivorio.dev241078.app883936;

/**
 * Forwards station info to the radio screen. On failure, only error codes -3 and -1 keep the URL;
 * any other code drops it.
 */
final class StationInfoDownloadCallback implements StreamInfoTask.DownloadListener {
  final Radio248438 radio;
  
  final AudioItem item;
  
  StationInfoDownloadCallback(Radio248438 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStationInfo(StationInfo stationInfo) {
    radio.showTrackInfo(item, stationInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode) {
    // remember the URL for these error codes
    switch (errorCode) {
      case -3:
      case -1:
        radio.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
