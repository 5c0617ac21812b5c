/*
 * Opens dialog 2 showing only the item's title and description, with the artist, album, year and
 * shoutcast fields emptied.
 */
package com.mivorio.dev241078.app883936;

final class Radio248445$17 implements Runnable {
	final Radio248445 radio;
	final AudioItem item;

	Radio248445$17(Radio248445 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as the track-info callback but with no lookup data.
		radio.removeDialog(3);
		// The fields are assigned after resetTrackInfoState and before refreshTrackInfoDisplay, so
		// the refresh works from these values.
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
