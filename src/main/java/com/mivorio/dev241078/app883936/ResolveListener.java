/*
 * Passes StreamInfoTask results back to the outer activity. A response with status -3 or -1 keeps
 * its body in lastBadHtml, and station info goes to showTrackInfo together with the item given at
 * construction.
 */
package com.mivorio.dev241078.app883936;

final class ResolveListener implements StreamInfoTask.DownloadListener {
  final AudioItem item;

  final Shoutcastradio_1599834443_77113e5556 outer;

  ResolveListener( final Shoutcastradio_1599834443_77113e5556 outer, final AudioItem item) {
     this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResponse(final String responseStr, final int status) {
    if (status == -3 || status == -1) {
      outer.lastBadHtml = responseStr;
    }
  }

  @Override
  public final void onStationInfo(final StationInfo stationInfo) {
    outer.showTrackInfo(item, stationInfo);
  }
}
