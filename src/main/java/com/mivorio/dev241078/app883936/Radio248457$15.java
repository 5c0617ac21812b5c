/*
 * Passes station info for one audio item to Radio248457.showTrackInfo, and on error code -3 or -1
 * stores the message in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Radio248457$15 implements StreamInfoTask.DownloadListener {
    final Radio248457 radio;
    final AudioItem item;

    Radio248457$15(Radio248457 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo)
    {
        radio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        if ((code == -3) || (code == -1)) radio.lastBadHtml = message;
    }
}
