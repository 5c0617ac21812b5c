/*
 * Listens for a stream-info download for one audio item. On success it passes the station info and
 * the item to the owning screen to display. On error codes -3 or -1 it keeps the returned HTML in
 * lastBadHtml and ignores all other codes.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835618_f5ccd484ce$15
  implements StreamInfoTask.DownloadListener
{

    Shoutcastradio_1599835618_f5ccd484ce$15(Shoutcastradio_1599835618_f5ccd484ce shoutcastradio
, AudioItem audioitem)
    {
        outer = shoutcastradio;
        item = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String bhtml, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = bhtml;
        }
    }

    final Shoutcastradio_1599835618_f5ccd484ce outer;
    final AudioItem item;
}
