/*
 * Fills the owner's track-info fields from a lookup result and shows dialog 2, following the same
 * steps as the plain track-info task except that artist, album and year come from the result.
 */
package com.mivorio.dev241078.app883936;

final class Radio248454TrackInfoCallback implements TrackInfoCallback {
	final Radio248454 owner;
	final AudioItem item;

	Radio248454TrackInfoCallback(final Radio248454 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio248454.cancelTrackInfoLoading(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty so the dialog still opens.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio248454.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio248454.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
