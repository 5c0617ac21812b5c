package com.mivorio.dev241078.app883936;

/**
 * Passes station info for one AudioItem on to the outer object.
 */
final class TrackResolveListener implements StationInfoDownloader.DownloadListener {
    final AudioItem item;
    final Shoutcastradio_1599836081_d7c78fadab outer;
    
    TrackResolveListener(Shoutcastradio_1599836081_d7c78fadab outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public void onStationInfo(StationInfo stationInfo) {
        outer.onStationInfoRetrieved(item, stationInfo);
    }

    @Override
    public void onError(String lastStatusLine, int lastError) {
        // Only error codes -3 and -1 keep the status line in lastBadHtml; other errors are
        // ignored.
        if (lastError == -3 || lastError == -1) {
            outer.lastBadHtml = lastStatusLine;
        }
    }
}
