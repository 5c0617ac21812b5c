/*
 * Stores the result of a track-info lookup in the activity's fields, clears the pending lookup,
 * then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248470$16 implements TrackInfoCallback {
	final Radio248470 radio;
	final AudioItem item;
	
	Radio248470$16( Radio248470 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		// set the new values of the track info fields
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still leads to dialog 2, with the title and description taken from the
		// item and artist, album and year left blank.
		if( info != null ) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			// no values
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		
		// Each newly shown track starts scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
		
	}
}
