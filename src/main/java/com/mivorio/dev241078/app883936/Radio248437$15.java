/*
 * Passes a stream-info download for one AudioItem to the radio: station info goes to showTrackInfo
 * with that item. Errors with code -3 or -1 store their message string in lastBadHtml, and other
 * codes are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Radio248437$15
  implements StreamInfoTask.DownloadListener
{
  final Radio248437 radio;
  final AudioItem item;

  Radio248437$15(Radio248437 paramRadio248437, AudioItem paramAudioItem)
  {
    this.radio = paramRadio248437;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStationInfo(StationInfo paramStationInfo)
  {
    this.radio.showTrackInfo(this.item, paramStationInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
