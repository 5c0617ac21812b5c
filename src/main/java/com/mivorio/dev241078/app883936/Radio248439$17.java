/*
 * Runnable that shows the track-info dialog from the AudioItem alone: title and description come
 * from the item, artist, album, year and shoutcast text are emptied, and dialog 3 closes before
 * dialog 2 opens.
 */
package com.mivorio.dev241078.app883936;

final class Radio248439$17
    implements Runnable
{

    final Radio248439 radio;
    final AudioItem item;

    Radio248439$17(final Radio248439 radio1, final AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.showAlbumArt();
        // Unlike the TrackInfoCallback in Radio248439$16, setHeaderButton runs here before
        // showingTrackInfo is set to true.
        radio.setHeaderButton();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateShoutcastInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
