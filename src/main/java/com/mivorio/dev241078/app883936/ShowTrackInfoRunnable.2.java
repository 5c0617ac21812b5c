/*
 * Fills the owner's track-info fields from the AudioItem's title and description only, and blanks
 * the artist, album, year and shoutcast fields. It then has the owner parse the info, mark it as
 * shown, refresh the title, and swap dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoRunnable implements Runnable {
    Shoutcastradio_1599835118_b86d25e17f owner;
    final AudioItem item;

    // [ simple constructor to pass in object ]
    ShowTrackInfoRunnable(Shoutcastradio_1599835118_b86d25e17f baseClass, AudioItem item) {
        owner = baseClass;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);

        // The fields are cleaned first, so no value from an earlier track survives into the new
        // dialog.
        owner.cleanTrackInfoVars();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.parseAndSaveTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackTitle();

        owner.showDialog(2);
    }

}
