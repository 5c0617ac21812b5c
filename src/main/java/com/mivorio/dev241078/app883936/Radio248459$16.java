/*
 * Track info callback that fills the Radio248459 track info fields from the result and shows
 * dialog 2 in place of busy dialog 3. A null result blanks artist, album and year.
 */
package com.mivorio.dev241078.app883936;

final class Radio248459$16 implements TrackInfoCallback {
	final Radio248459 radio;
	final AudioItem item;

	Radio248459$16(Radio248459 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info busy dialog
		radio.removeDialog(3);
		// The finished task and the pending item are cleared so a later request starts fresh.
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		// 2: track info dialog
		radio.showDialog(2);
	}
}
