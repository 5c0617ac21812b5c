/*
 * Fills the owner's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast text blank, then loads artwork and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599835484_7de006d818 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Shoutcastradio_1599835484_7de006d818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.recycleTrackInfo();
		owner.setScreenOrientation();
		
		// initialize initial values
		owner.trackInfoTitle = item.title;
		// Empty strings are used here because this runnable has no source for these fields.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.getTrackInfoArtwork();
		
		owner.showingTrackInfo = true;
		
		// show dialog with track info
		owner.showDialog(2);
	}
};
