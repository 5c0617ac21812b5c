/*
 * Callback that copies one item's track details into the activity, then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248455$16 implements TrackInfoCallback {
	final Radio248455 radio;
	final AudioItem item;

	Radio248455$16(Radio248455 activity, final AudioItem ai) {
		radio = activity;
		item = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);
		radio.metadataTask = null;
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The pending item is cleared before the dialog opens.
		radio.gettingTrackInfoItem = null;
		radio.showDialog(2);
	}
}
