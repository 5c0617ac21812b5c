/*
 * Listener for one AudioItem's station-info download: success passes the StationInfo and the item
 * to radio.showTrackInfo, and an error with code -3 or -1 stores the response text in
 * radio.lastBadHtml, while other error codes are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Radio248439$15
    implements StreamInfoTask.DownloadListener
{

    final Radio248439 radio;
    final AudioItem item;

    Radio248439$15(final Radio248439 radio1, final AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStationInfo(final StationInfo stationInfo)
    {
        radio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(final String response, final int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = response;
        }
    }

}
