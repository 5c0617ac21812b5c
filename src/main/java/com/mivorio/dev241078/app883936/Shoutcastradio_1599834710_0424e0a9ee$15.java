/*
 * Listens for the station-info download of one AudioItem: a result is shown through the owner's
 * showTrackInfo, and an error with code -3 or -1 stores its message in the owner's lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834710_0424e0a9ee$15 implements StreamInfoTask.DownloadListener {

    final Shoutcastradio_1599834710_0424e0a9ee owner;
    final AudioItem item;

    Shoutcastradio_1599834710_0424e0a9ee$15(Shoutcastradio_1599834710_0424e0a9ee shoutcastradio_1599834710_0424e0a9ee, AudioItem audioitem) {
        super();
        owner = shoutcastradio_1599834710_0424e0a9ee;
        item = audioitem;
    }

    @Override	// implements StreamInfoTask.DownloadListener
    public final void onStationInfo(StationInfo stationinfo) {
        // The third argument to showTrackInfo is always null from this listener.
        owner.showTrackInfo(item, stationinfo, null);

    }

    @Override // implements StreamInfoTask.DownloadListener
    public final void onError(String s, int i) {
        // Errors with any other code are dropped without changing the owner.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

}
