/*
 * A Runnable that fills the owner's track info from the audio item alone, with artist, album, year
 * and shoutcast left empty. It then saves that info, marks it as showing, and swaps dialog 3 for
 * dialog 2 after leaving full screen and hiding the media controller.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoFallbackRunnable implements Runnable {

	final Shoutcastradio_1599836799_2fc02296a4 owner;
	final AudioItem audioItem;
	
	TrackInfoFallbackRunnable(Shoutcastradio_1599836799_2fc02296a4 owner, 
		AudioItem audioItem) {
		
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.exitFullScreen();

		owner.hideMediaController();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
