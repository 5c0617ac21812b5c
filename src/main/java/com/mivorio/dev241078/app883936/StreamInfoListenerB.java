package com.mivorio.dev241078.app883936;

final class StreamInfoListenerB implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599834560_447e3344c2 activity;
    final AudioItem item;

    StreamInfoListenerB(Shoutcastradio_1599834560_447e3344c2 activity
            , AudioItem item)
    {
        this.activity = activity;
        this.item = item; }
    @Override
    public final void onStationInfo(StationInfo info)
    {
        activity.showTrackInfo(item, info, null);
    }
    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 store the stream URL on the activity. Every other code is
        // dropped with no action and no user feedback.
        switch (errorCode)
        {
            case -3:
            case -1:
                activity.lastBadHtml = url;
            default:
                break;
        }
    }
}
