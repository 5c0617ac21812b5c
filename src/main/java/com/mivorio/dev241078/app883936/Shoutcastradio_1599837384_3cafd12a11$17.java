/*
 * Shows the same dialog as the track info callback, but with every track field empty. It closes
 * dialog 3, takes the station URL and name from the item, sets infoDialogShown and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837384_3cafd12a11$17
    implements Runnable {

    final Shoutcastradio_1599837384_3cafd12a11 owner;
    final AudioItem item;

    Shoutcastradio_1599837384_3cafd12a11$17(Shoutcastradio_1599837384_3cafd12a11 shoutcastradio_1599837384_3cafd12a11, AudioItem audioitem) {
        super();
        owner = shoutcastradio_1599837384_3cafd12a11;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.access$5200(owner);
        // Unlike the track info callback, this runnable calls access$5400 before the fields are
        // set rather than after.
        com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.access$5400(owner);
        owner.stationUrl = item.url;
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.stationName = item.title;
        com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.access$5000(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }
}
