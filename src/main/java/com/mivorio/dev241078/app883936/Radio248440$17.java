package com.mivorio.dev241078.app883936;

/**
 * Runnable that fills the radio's track-info fields from the bound item's title and description
 * only, blanking artist, album, year and shoutcast, then swaps dialog 3 for dialog 2 like the
 * metadata callback.
 */
final class Radio248440$17 implements Runnable {
	
	final Radio248440 radio;
	
	Radio248440$17(final Radio248440 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void run() {
		// Fallback that shows only title and description.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
