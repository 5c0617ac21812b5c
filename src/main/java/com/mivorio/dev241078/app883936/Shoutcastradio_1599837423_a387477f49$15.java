/*
 * Listener the activity passes to a stream-info download for one item: station info is shown for
 * that item, and some errors keep their message on the activity.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837423_a387477f49$15
  implements StreamInfoTask.DownloadListener
{
  final Shoutcastradio_1599837423_a387477f49 this$0;
  final AudioItem val$item;

  Shoutcastradio_1599837423_a387477f49$15(Shoutcastradio_1599837423_a387477f49 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onStationInfo(StationInfo stationInfo)
  {
    this.this$0.showTrackInfo(this.val$item, stationInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -1 and -3 store the message; any other error is ignored.
    if ((-1 == code) || (-3 == code))
      this.this$0.lastBadHtml = message;
  }
}
