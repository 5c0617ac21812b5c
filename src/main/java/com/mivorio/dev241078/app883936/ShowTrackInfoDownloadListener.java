package com.mivorio.dev241078.app883936;

final class ShowTrackInfoDownloadListener implements StationInfoDownloader.DownloadListener {
    final Shoutcastradio_1599835545_af4d719968 outer;
    final AudioItem item;
    ShowTrackInfoDownloadListener(Shoutcastradio_1599835545_af4d719968 outer, final AudioItem finalItem) {
        this.outer = outer;
        item = finalItem;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        outer.showTrackInfo(item, stationInfo);
    }

    /**
     * No dialog is closed and nothing is shown on error. Codes other than -3 and -1 are dropped
     * without a trace.
     */
    @Override
    public final void onError(final String html, final int error) {
        // Keep the page contents for these error codes
        if (error == -3 || error == -1) {
            outer.lastBadPageHtml = html;
        }
    }
}
