/*
 * Runnable that removes dialog 3, calls access$5200 and access$5400 on the radio, fills the
 * track-info fields from the item with artist, album, year and shoutcast blank, calls access$5000,
 * then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248475$17 implements Runnable {
	final Radio248475 radio;
	final AudioItem item;

	Radio248475$17(Radio248475 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio248475.access$5200(this.radio);
		Radio248475.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio248475.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
