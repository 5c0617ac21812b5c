/*
 * Passes a stream-info download result back to the activity it was created for. Station info goes
 * to onTrackInfoLoaded with the stored item. For error codes -3 or -1, only the returned HTML is
 * kept on the activity.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834655_56de73871b$15 implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599834655_56de73871b activity;
    final AudioItem item;

    Shoutcastradio_1599834655_56de73871b$15(final Shoutcastradio_1599834655_56de73871b activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStationInfo(final StationInfo stationInfo) {
        this.activity.onTrackInfoLoaded(this.item, stationInfo, null);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Other error codes leave lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
