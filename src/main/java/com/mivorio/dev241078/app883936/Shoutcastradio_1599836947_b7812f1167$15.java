/*
 * Receives the result of a stream info download for one list item: a station result opens the
 * track info dialog, and for error codes -1 and -3 the returned HTML is kept in the activity's
 * lastBadHtml field; other error codes are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836947_b7812f1167$15 implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Shoutcastradio_1599836947_b7812f1167 this$0;

    Shoutcastradio_1599836947_b7812f1167$15(Shoutcastradio_1599836947_b7812f1167 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev241078.app883936.StreamInfoTask.DownloadListener
    public final void onStationInfo(StationInfo result) {
        this.this$0.showTrackInfoDialog(this.item, result);
    }

    @Override // com.mivorio.dev241078.app883936.StreamInfoTask.DownloadListener
    public final void onError(String html, int errCode) {
        if (errCode == -3 || errCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
