/*
 * A download listener tied to one AudioItem. On success it hands the station info and the item to
 * the owner's showTrackInfo. On an error it stores the returned html in owner.lastBadHtml, but
 * only for codes -3 and -1; all other codes are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837686_aa5bd33893$15 implements StreamInfoTask.DownloadListener{
    final Shoutcastradio_1599837686_aa5bd33893 owner;
    final AudioItem val$item;
    
    Shoutcastradio_1599837686_aa5bd33893$15(Shoutcastradio_1599837686_aa5bd33893 activity, AudioItem item)
    {
        this.owner = activity;
        this.val$item = item;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo)
    {
        this.owner.showTrackInfo(this.val$item, stationInfo);
    }
    
    @Override
    public final void onError(String html, int what)
    {
        if ((what == -3) || (what == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
