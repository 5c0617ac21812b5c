/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description.
 */
package com.mivorio.dev241078.app883936;

final class Radio248455$17 implements Runnable {
	final Radio248455 radio;
	final AudioItem item;

	Radio248455$17(Radio248455 activity, final AudioItem ai) {
		radio = activity;
		item = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Earlier track-info state is reset before the title and description are filled in.
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are refreshed before the dialog is shown.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
