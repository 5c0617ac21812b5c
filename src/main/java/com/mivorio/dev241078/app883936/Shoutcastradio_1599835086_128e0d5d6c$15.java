/*
 * Passes the result of a stream-info download for one AudioItem back to the owning
 * Shoutcastradio_1599835086_128e0d5d6c instance.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835086_128e0d5d6c$15 implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1599835086_128e0d5d6c this$0;
    final AudioItem val$item;

    @Override
    public final void onInfoDownloaded(StationInfo stationinfo)
    {
        Shoutcastradio_1599835086_128e0d5d6c.access$3100(this$0, val$item, stationinfo);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Only failure codes -3 and -1 store the returned text in lastBadHtml; any other code
        // leaves the earlier value as it was.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Shoutcastradio_1599835086_128e0d5d6c$15(Shoutcastradio_1599835086_128e0d5d6c shoutcastradio_1599835086_128e0d5d6c,
            AudioItem item)
    {
        this$0 = shoutcastradio_1599835086_128e0d5d6c;
        val$item = item;
    }
}
