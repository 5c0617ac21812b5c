/*
 * A Runnable that shows an item's own title and description as the current track, leaves the other
 * fields blank, refreshes the info display and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835664_884d0c0956$17
        implements Runnable {
    final Shoutcastradio_1599835664_884d0c0956 radio;
    final AudioItem item;

    Shoutcastradio_1599835664_884d0c0956$17(Shoutcastradio_1599835664_884d0c0956 shoutcastradio, AudioItem audioitem) {
        radio = shoutcastradio;
        item = audioitem;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // The fields are set before refreshTrackInfo and updateInfoDisplay run, so both see this
        // item's values.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateInfoDisplay();
        radio.showDialog(2);
    }
}
