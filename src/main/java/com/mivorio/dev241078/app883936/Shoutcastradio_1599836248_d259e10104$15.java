/*
 * Receives StreamInfoTask results for one AudioItem. Station info goes, together with the item, to
 * the outer object's access$3100.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836248_d259e10104$15
    implements StreamInfoTask.DownloadListener
{
    final Shoutcastradio_1599836248_d259e10104 this$0;
    final AudioItem val$item;

    @Override
    public final void onStationInfo(StationInfo stationinfo)
    {
        Shoutcastradio_1599836248_d259e10104.access$3100(this$0, val$item, stationinfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only error codes -3 and -1 keep their text in lastBadHtml. Other errors are dropped.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    Shoutcastradio_1599836248_d259e10104$15(Shoutcastradio_1599836248_d259e10104 shoutcastradio_1599836248_d259e10104, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1599836248_d259e10104;
        val$item = audioitem;
    }
}
