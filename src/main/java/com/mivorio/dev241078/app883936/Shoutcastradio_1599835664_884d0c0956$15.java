/*
 * A download listener tied to one AudioItem: station info is passed to the activity's
 * showTrackInfo, and error codes -3 and -1 keep the error text in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835664_884d0c0956$15
        implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599835664_884d0c0956 radio;
    final AudioItem item;

    Shoutcastradio_1599835664_884d0c0956$15(Shoutcastradio_1599835664_884d0c0956 shoutcastradio, AudioItem audioitem) {
        radio = shoutcastradio;
        item = audioitem;

    }

    @Override
    public final void onStationInfo(StationInfo stationinfo) {
        radio.showTrackInfo(item, stationinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
