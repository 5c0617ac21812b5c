/*
 * Called when track info has loaded; it removes dialog 3, fills the activity's track-info fields
 * from the item and the TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Shoutcastradio_1599836020_efaa8e19fe activity;
	final AudioItem item;

	TrackInfoLoadedCallback(Shoutcastradio_1599836020_efaa8e19fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings, so the dialog still
		// opens with the title and description.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoView();
		activity.showDialog(2);
	}

}
