/*
 * Shows the same track info dialog without looked-up data: only the item's title and description
 * are filled, artist, album, year and shoutcast are blanked, and then dialog 2 is shown.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836847_fb95cbe856$17 implements Runnable {
    final Shoutcastradio_1599836847_fb95cbe856 outer;
    final AudioItem item;

    Shoutcastradio_1599836847_fb95cbe856$17(Shoutcastradio_1599836847_fb95cbe856 shoutcastradio_1599836847_fb95cbe856, AudioItem audioItem) {
        this.outer = shoutcastradio_1599836847_fb95cbe856;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Shoutcastradio_1599836847_fb95cbe856.access$5200(this.outer);
        // access$5400 runs here, before the fields are set, whereas the TrackInfoListener variant
        // calls it after showingTrackInfo is set.
        Shoutcastradio_1599836847_fb95cbe856.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Shoutcastradio_1599836847_fb95cbe856.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
