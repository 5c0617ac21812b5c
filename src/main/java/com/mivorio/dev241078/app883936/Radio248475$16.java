/*
 * Callback for track info on one item: it removes dialog 3, clears the radio's pending task and
 * item, fills the radio's track-info fields, resets the scroll, then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248475$16 implements TrackInfoCallback {
	final Radio248475 radio;
	final AudioItem item;

	Radio248475$16(Radio248475 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blank; the title and
		// description always come from the item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
