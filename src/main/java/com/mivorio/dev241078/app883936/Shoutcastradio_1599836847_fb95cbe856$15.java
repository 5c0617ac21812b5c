/*
 * Listener bound to one audio item: station info opens the outer object's track info dialog for
 * that item, while an error only stores its html on the outer object when the status is -3 or -1.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836847_fb95cbe856$15 implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599836847_fb95cbe856 outer;
    final AudioItem item;

    Shoutcastradio_1599836847_fb95cbe856$15(Shoutcastradio_1599836847_fb95cbe856 shoutcastradio_1599836847_fb95cbe856, AudioItem audioItem) {
        this.outer = shoutcastradio_1599836847_fb95cbe856;
        this.item = audioItem;
    }

    @Override
    public final void onStationInfo(StationInfo trackInfo2) {
        this.outer.showTrackInfoDialog(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int status) {
        // Other error statuses are ignored, and lastHtml keeps its previous value.
        if (status == -3 || status == -1) {
            this.outer.lastHtml = html;
        }
    }
}
