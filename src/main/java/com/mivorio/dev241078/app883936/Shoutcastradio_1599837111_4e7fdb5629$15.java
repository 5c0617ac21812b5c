/*
 * Receives the result of a stream info download for one audio item. On success it passes the
 * station info with that item to the outer screen; when a failure comes with status -3 or -1, it
 * stores the failed HTML on the outer instance.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837111_4e7fdb5629$15 implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599837111_4e7fdb5629 outer;
    final AudioItem item;

    Shoutcastradio_1599837111_4e7fdb5629$15(Shoutcastradio_1599837111_4e7fdb5629 aInstance, AudioItem aAudioItem) {
        outer = aInstance;
        item = aAudioItem;
    }

    @Override
    public final void onStationInfo(StationInfo trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String failedHtml, int nHttpStatus) {
        // Remember the HTML that failed with one of these codes.
        if (nHttpStatus == -3
        || nHttpStatus == -1)
        outer.lastBadHtml = failedHtml;
    }
}
