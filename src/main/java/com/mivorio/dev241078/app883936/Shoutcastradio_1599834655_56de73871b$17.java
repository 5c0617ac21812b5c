/*
 * Shows dialog 2 using only the item's own title and description; artist, album, year and
 * shoutcast are cleared to empty strings. Unlike the callback in
 * Shoutcastradio_1599834655_56de73871b$16, it clears the request and cancels the timeout before
 * filling the fields, and it never reads a lookup result.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834655_56de73871b$17 implements Runnable {
    final Shoutcastradio_1599834655_56de73871b activity;
    final AudioItem item;

    Shoutcastradio_1599834655_56de73871b$17(final Shoutcastradio_1599834655_56de73871b activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1599834655_56de73871b.clearTrackInfoRequest(this.activity);
        Shoutcastradio_1599834655_56de73871b.cancelTrackInfoTimeout(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1599834655_56de73871b.refreshTrackInfoDialog(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
