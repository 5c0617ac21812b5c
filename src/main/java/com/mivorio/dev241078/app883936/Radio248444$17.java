/*
 * Runnable that shows the track info dialog (id 2) for an item using only its title and
 * description, with artist, album, year and shoutcast fields blank, after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class Radio248444$17 implements Runnable {

	final /* synthetic */ Radio248444 radio;

	final /* synthetic */ AudioItem item;

	@Override
	final public void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.populateTrackInfo();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}

	Radio248444$17(Radio248444 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
}
