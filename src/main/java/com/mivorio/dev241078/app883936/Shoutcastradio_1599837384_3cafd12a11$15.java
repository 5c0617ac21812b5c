/*
 * Forwards the result of a station info download for one audio item to its owner: on success it
 * shows the track info for that item, and on failure it keeps the message only for certain error
 * codes.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837384_3cafd12a11$15
    implements StreamInfoTask.DownloadListener {

    final Shoutcastradio_1599837384_3cafd12a11 owner;
    final AudioItem item;

    Shoutcastradio_1599837384_3cafd12a11$15(Shoutcastradio_1599837384_3cafd12a11 shoutcastradio_1599837384_3cafd12a11, AudioItem audioitem) {
        super();
        owner = shoutcastradio_1599837384_3cafd12a11;
        item = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo) {
        owner.showTrackInfo(item, stationinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message in lastBadHtml; other codes are dropped.
        if(i == -3 || i == -1)
        	owner.lastBadHtml = s;
    }
}
