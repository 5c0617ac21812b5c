package com.mivorio.dev241078.app883936;

/**
 * Bound to one track, so a late result is shown for that track even if another one is playing by
 * then.
 */
final class Radio253884$15 implements StreamInfoTask.DownloadListener
{
    final Radio253884 this$0;
    final AudioItem track;

    Radio253884$15(Radio253884 radio253884, AudioItem audioitem)
    {
        this$0 = radio253884;
        track = audioitem;
    }

    @Override
    public final void onStationInfo(StationInfo stationinfo)
    {
        this$0.showTrackInfo(track, stationinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the failed URL only for codes -3 and -1. Any other code leaves lastBadHtml
        // unchanged.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
