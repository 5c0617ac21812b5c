/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and the shoutcast field set to empty strings.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834710_0424e0a9ee$17 implements Runnable {

    final Shoutcastradio_1599834710_0424e0a9ee owner;
    final AudioItem item;

    Shoutcastradio_1599834710_0424e0a9ee$17(Shoutcastradio_1599834710_0424e0a9ee shoutcastradio_1599834710_0424e0a9ee, AudioItem audioitem) {
        super();
        owner = shoutcastradio_1599834710_0424e0a9ee;
        item = audioitem;
    }

    @Override // implements Runnable
    public final void run() {
        // Same flow as the TrackInfoCallback path, but with no track info, only the item's title
        // and description.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoUi();
        // showingTrackInfo is set before prepareTrackInfoDialog and showDialog run.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
