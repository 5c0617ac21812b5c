/*
 * Fills the owner's track-info fields from the AudioItem's title and description, plus the artist,
 * album and year from the delivered TrackInfo. It then has the owner parse the info, mark it as
 * shown, refresh the title, and swap dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    Shoutcastradio_1599835118_b86d25e17f owner;
    final AudioItem item;

    // [ simple constructor to pass in object ]
    TrackInfoCallbackHandler(Shoutcastradio_1599835118_b86d25e17f baseClass, AudioItem item) {
        owner = baseClass;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);

        owner.cleanTrackInfoVars();

        owner.trackInfoTitle = item.title;
        // A null TrackInfo is allowed; the three lookup fields are then set to empty strings, so
        // the dialog still opens with just the item's own title and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.parseAndSaveTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackTitle();

        owner.showDialog(2);
    }


}
