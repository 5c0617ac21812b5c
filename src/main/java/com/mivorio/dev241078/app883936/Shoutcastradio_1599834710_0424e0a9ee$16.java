/*
 * Fills the owner's track fields from a TrackInfo and the AudioItem, refreshes the track UI, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834710_0424e0a9ee$16 implements TrackInfoCallback {

    final Shoutcastradio_1599834710_0424e0a9ee owner;
    final AudioItem item;

    Shoutcastradio_1599834710_0424e0a9ee$16(Shoutcastradio_1599834710_0424e0a9ee shoutcastradio_1599834710_0424e0a9ee, AudioItem audioitem) {
        super();
        owner = shoutcastradio_1599834710_0424e0a9ee;
        item = audioitem;
    }

    @Override // implements TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed first, then every track field shown here is assigned, so values from
        // a previous item are overwritten.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // A null trackinfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The UI is refreshed before showingTrackInfo is set and before the dialog is prepared and
        // shown.
        owner.updateTrackInfoUi();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
