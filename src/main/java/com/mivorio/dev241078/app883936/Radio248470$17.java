/*
 * Shows the track-info dialog for an item with only its title and description, after clearing the
 * pending lookup and blanking the other fields.
 */
package com.mivorio.dev241078.app883936;

final class Radio248470$17 implements Runnable {
	final Radio248470 radio;
	final AudioItem item;
	
	Radio248470$17( Radio248470 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		
		radio.trackInfoScrollY = 0;

		// Leaves the fields as the null-info case of Radio248470$16 does.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
