/*
 * Listener that ties stream-info results to an outer instance and one audio item. Station info is
 * passed to showTrackInfo, while an error with code -3 or -1 records its URL in lastFailedUrl;
 * other error codes are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837604_55cfba1868$15 implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599837604_55cfba1868 outer;
    final AudioItem audioItem;

    Shoutcastradio_1599837604_55cfba1868$15(Shoutcastradio_1599837604_55cfba1868 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        outer.showTrackInfo(audioItem, stationInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastFailedUrl = url;
        }
    }

}
