package com.mivorio.dev241078.app883936;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1599839865_249f00fef0 activity;
	final AudioItem item;
	

	/**
	 * @param activity1 The activity showing the track info
	 * @param audioitem The audio item
	 */
	ShowTrackInfoRunnable(Shoutcastradio_1599839865_249f00fef0 activity1, AudioItem audioitem) {
		activity = activity1;
		item = audioitem;
	}

	/**
	 * As in ShowTrackInfoCallback, prepareTrackInfoDialog runs after the fields are set. Only
	 * the title and description come from the item.
	 */
	@Override
	public final void run() {
		// Show the dialog with blank track information
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);

	}
}
