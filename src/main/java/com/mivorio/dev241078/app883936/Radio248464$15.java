/*
 * Listener for one station-info download for an audio item. On success it shows the info for that
 * item; an error code of -3 or -1 stores the URL in m_lastBad7Html.
 */
package com.mivorio.dev241078.app883936;

final class Radio248464$15 implements StreamInfoTask.DownloadListener {
    final Radio248464 radio;
    final AudioItem item;

    Radio248464$15(Radio248464 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        this.radio.showTrackInfo(this.item, stationInfo);
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            this.radio.m_lastBad7Html = url;
        }
    }
}
