/*
 * Listens for a station-info download on behalf of the player and the item it was started for.
 * Station info goes to the player's access$3100; on error codes -3 and -1 only, the returned html
 * is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836298_ec85b6f1c3$15 implements StationInfoFetcher.DownloadListener
{
  final Shoutcastradio_1599836298_ec85b6f1c3 this$0;
  final AudioItem val$item;
  
  Shoutcastradio_1599836298_ec85b6f1c3$15(Shoutcastradio_1599836298_ec85b6f1c3 player, AudioItem item)
  {
    this.this$0 = player;
    this.val$item = item;
  }
  
  @Override
  public final void onStationInfo(StationInfo stationInfo)
  {
    Shoutcastradio_1599836298_ec85b6f1c3.access$3100(this.this$0, this.val$item, stationInfo);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
