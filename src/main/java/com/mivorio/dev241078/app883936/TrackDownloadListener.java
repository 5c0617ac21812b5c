package com.mivorio.dev241078.app883936;

/**
 * Passes the station info fetched for one item to the owner.
 */
final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
    // [ the "handler" class to reference enclosing class ]
    Shoutcastradio_1599835118_b86d25e17f owner;
    final AudioItem item;

    // [ simple constructor to pass in object ]
    TrackDownloadListener(Shoutcastradio_1599835118_b86d25e17f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        owner.showTrackInfo(item, info, null);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // keep the stream URL for error codes -3 and -1
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
