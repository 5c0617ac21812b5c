/*
 * Runnable that fills the owner's track-info fields from the audio item alone, blanking artist,
 * album, year and shoutcast. It then applies them, refreshes the views and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoFallback implements Runnable {
	final Radio248441 owner;
	final AudioItem item;

	ShowTrackInfoFallback(Radio248441 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoLoadedCallback with no lookup result.
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshViews();
		owner.showDialog(2);
	}
}
