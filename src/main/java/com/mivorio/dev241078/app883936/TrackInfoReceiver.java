/*
 * Callback that copies a received TrackInfo's artist, album and year into the owner's track-info
 * fields, using empty strings when the result is null. It then takes title and description from
 * the item, loads artwork and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoReceiver implements TrackInfoCallback {
	
	final Shoutcastradio_1599835484_7de006d818 owner;
	final AudioItem item;
	
	TrackInfoReceiver(Shoutcastradio_1599835484_7de006d818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.recycleTrackInfo();
		
		// initialize initial values
		owner.trackInfoTitle = item.title;
		
		// retrieve values from result if present
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.getTrackInfoArtwork();
		
		owner.showingTrackInfo = true;
		owner. setScreenOrientation();
		
		// show dialog with track info
		owner.showDialog(2);
	}
}
