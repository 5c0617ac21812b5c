/*
 * A Runnable that swaps dialog 3 for dialog 2 and fills the track info from the item alone,
 * showing only its title and description; artist, album, year and shoutcast fields are cleared to
 * empty strings.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoTask implements Runnable {
	final Shoutcastradio_1599836020_efaa8e19fe activity;
	final AudioItem item;

	ShowTrackInfoTask(Shoutcastradio_1599836020_efaa8e19fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoView();
		activity.showDialog(2);
	}

}
