/*
 * Fills the outer object's track info fields from a loaded TrackInfo and the captured item, sets
 * showingTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836847_fb95cbe856$16 implements TrackInfoListener {
    final Shoutcastradio_1599836847_fb95cbe856 outer;
    final AudioItem item;

    Shoutcastradio_1599836847_fb95cbe856$16(Shoutcastradio_1599836847_fb95cbe856 shoutcastradio_1599836847_fb95cbe856, AudioItem audioItem) {
        this.outer = shoutcastradio_1599836847_fb95cbe856;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Shoutcastradio_1599836847_fb95cbe856.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null; title and
        // description always come from the item.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Shoutcastradio_1599836847_fb95cbe856.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Shoutcastradio_1599836847_fb95cbe856.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
