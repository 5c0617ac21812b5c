package com.mivorio.dev241078.app883936;

/**
 * Callback that fills the radio's track-info fields from the bound item, and from the returned
 * info when there is any, then refreshes now-playing, removes dialog 3 and shows dialog 2.
 */
final class Radio248440$16 implements TrackInfoCallback {
	
	final Radio248440 radio;
	
	Radio248440$16(final Radio248440 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
