/*
 * Follows the same dialog steps as ShowTrackInfoRunnable once metadata arrives. Artist, album and
 * year come from the TrackMetadata when it is non-null and are empty strings when it is null.
 * Title and description still come from the AudioItem, and shoutcast is always cleared.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio248471 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio248471 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onMetadataLoaded(TrackMetadata info) {
		radio.removeDialog(3);
		radio.updateTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.updateTrackInfoArtwork();
		
		radio.showingTrackInfo = true;
		
		radio.refreshTrackInfo();
		
		radio.showDialog(2);
    }
}
