/*
 * A callback that fills the owner's track info once a lookup ends, then swaps dialog 3 for dialog
 * 2. Title and description always come from the audio item and shoutcast is always empty. Artist,
 * album and year come from the TrackInfo, or are blank when it is null, so the dialog still opens
 * without lookup data.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Shoutcastradio_1599836799_2fc02296a4 owner;
	final AudioItem audioItem;
	
	TrackInfoLoadedCallback(Shoutcastradio_1599836799_2fc02296a4 owner, 
		AudioItem audioItem) {
		
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.exitFullScreen();

		owner.trackInfoTitle = audioItem.title;
		// A null info gives the same blank fields as TrackInfoFallbackRunnable.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.hideMediaController();
		owner.showDialog(2);
	}

}
