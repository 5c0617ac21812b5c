/*
 * Receives track info for one audio item, removes dialog 3, and fills the owner's track-info
 * fields from the result and the item. It then runs the owner's helpers, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248442$16 implements TrackInfoCallback {
	final Radio248442 owner;
	final AudioItem item;

	Radio248442$16(Radio248442 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio248442.access$5200(owner);
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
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
		Radio248442.access$5000(owner);
		owner.showingTrackInfo = true;
		Radio248442.access$5400(owner);
		owner.showDialog(2);
	}
}
