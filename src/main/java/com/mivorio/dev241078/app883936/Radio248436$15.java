/*
 * Download listener for one audio item. Station info is shown for that item through the activity.
 * On error codes -3 or -1 the playlist id is stored in the activity's lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Radio248436$15 implements StreamInfoTask.DownloadListener {
    Radio248436$15(Radio248436 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String playlistId, int code) {
        if ((code == -3) || (code == -1)) {
            activity.lastBadHtml = playlistId;
        }
    }

    final Radio248436 activity;
    final AudioItem item;
}
