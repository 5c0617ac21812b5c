package com.mivorio.dev241078.app883936;

final class TrackResolveListener implements StreamInfoTask.DownloadListener {
    final Radio248462 radio;
    final AudioItem item;

    TrackResolveListener(Radio248462 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(StationInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Only these two response codes store the returned HTML. Any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
