/*
 * Handles arriving track info: it closes dialog 3, fills the owner's station and track fields from
 * the audio item and the info, sets infoDialogShown and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837384_3cafd12a11$16
    implements TrackInfoCallback {

    final Shoutcastradio_1599837384_3cafd12a11 owner;
    final AudioItem item;

    Shoutcastradio_1599837384_3cafd12a11$16(Shoutcastradio_1599837384_3cafd12a11 shoutcastradio_1599837384_3cafd12a11, AudioItem audioitem) {
        super();
        owner = shoutcastradio_1599837384_3cafd12a11;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.access$5200(owner);
        owner.stationUrl = item.url;
        // A null trackinfo sets title, artist and album to empty strings instead of keeping the
        // values from an earlier station.
        if(trackinfo != null)
        {
            owner.trackTitle = trackinfo.title;
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
        } else
        {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackComment = "";
        owner.stationName = item.title;
        com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.access$5000(owner);
        owner.infoDialogShown = true;
        com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.access$5400(owner);
        owner.showDialog(2);
    }
}
