/*
 * Runnable that shows the track info dialog for an item with only its title and description filled
 * in, blanking the other fields and calling Radio248459 helpers before and after.
 */
package com.mivorio.dev241078.app883936;

final class Radio248459$17 implements Runnable {
	final Radio248459 radio;
	final AudioItem item;

	Radio248459$17(Radio248459 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: track info busy dialog
		radio.removeDialog(3);
		Radio248459.access$5200(radio);
		Radio248459.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio248459.access$5000(radio);
		radio.showingTrackInfo = true;
		// 2: track info dialog
		radio.showDialog(2);
	}
}
