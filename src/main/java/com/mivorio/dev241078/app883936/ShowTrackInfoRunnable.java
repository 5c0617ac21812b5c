/*
 * Fills Radio248471's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left empty. It then refreshes artwork and text and shows dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio248471 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio248471 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoArtwork();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
	}
}
