/*
 * Track-info callback for one audio item: it closes dialog 3, refills the radio's track-info
 * fields from the item and the result, then opens dialog 2. A null result leaves artist, album and
 * year as empty strings.
 */
package com.mivorio.dev241078.app883936;

final class Radio248458$16 implements TrackInfoCallback {
	final Radio248458 radio;
	final AudioItem item;

	Radio248458$16(Radio248458 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.onTrackLoaded();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
