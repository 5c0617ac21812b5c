/*
 * Fills the radio's track-info fields from the item alone, with artist, album, year and shoutcast
 * text empty, then replaces dialog 3 with dialog 2. This matches the track-info callback's
 * handling of a null result.
 */
package com.mivorio.dev241078.app883936;

final class Radio248458$17 implements Runnable {
	final Radio248458 radio;
	final AudioItem item;

	Radio248458$17(Radio248458 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.onTrackLoaded();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
