/*
 * Receives the stream-info download result for one track and passes it, together with that track,
 * to the activity; on event codes -3 and -1 it keeps the given HTML in the activity's lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

/**
 * Riceve le informazioni sullo stream di una traccia.
 */
final class Radio248472$15 implements StreamInfoTask.DownloadListener {
    final Radio248472 activity;
    final AudioItem item;

    Radio248472$15(Radio248472 radio248472, AudioItem audioItem) {
        this.activity = radio248472;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(StationInfo download) {
        Radio248472.access$3100(this.activity, this.item, download);
    }

    @Override
    public final void onEvent(String lastBadHtml, int event) {
        if (event == -3 || event == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
