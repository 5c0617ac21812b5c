/*
 * Fills Radio248453's track fields from one AudioItem plus an optional TrackInfo and shows them.
 * Artist, album and year come from the track, or become empty when it is null; then the text views
 * are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev241078.app883936;

final class Radio248453$16 implements TrackInfoCallback {
	
	final Radio248453 radio;
	final AudioItem item;
	
	Radio248453$16(Radio248453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.removeTrackInfo();
		radio.trackTitle = item.title;
		if (track != null) {
			radio.trackArtist = track.artist;
			radio.trackAlbum = track.album;
			radio.trackYear = track.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";  
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.addTrackInfoExtras();
		radio.showingTrackInfo = true;
		radio.refreshTrackTextViews();
		radio.showDialog(2);
	}

}
