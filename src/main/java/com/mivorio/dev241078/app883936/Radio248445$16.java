/*
 * Handles a track-info result: it closes dialog 3, clears the pending task and item, fills the
 * radio's track-info fields, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev241078.app883936;

final class Radio248445$16 implements TrackInfoCallback {
	final Radio248445 radio;
	final AudioItem item;

	Radio248445$16(Radio248445 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;

		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still shows
		// the item's title and description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
