/*
 * Fills the radio's track-info fields for one audio item when a lookup returns, then removes
 * dialog 3 and shows dialog 2 with them.
 */
package com.mivorio.dev241078.app883936;

final class Radio248449$16 implements TrackInfoCallback {

	final Radio248449 radio;
	final AudioItem item;

	Radio248449$16(Radio248449 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio248449.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the title and description filled and the
		// other details blank.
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
		Radio248449.updateTrackInfoText(radio);
		radio.showingTrackInfo = true;
		Radio248449.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
