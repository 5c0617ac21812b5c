/*
 * Removes dialog 3 and shows dialog 2 for one item with only its title and description, with
 * artist, album, year and shoutcast blanked. It follows the same steps Radio248457$16 takes when
 * no TrackInfo arrives.
 */
package com.mivorio.dev241078.app883936;

final class Radio248457$17 implements Runnable {
    final Radio248457 radio;
    final AudioItem item;

    Radio248457$17(Radio248457 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio248457.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio248457.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio248457.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
