/*
 * Runnable that shows one AudioItem in Radio248453 the same way the track-info callback does with
 * a null track: it removes dialog 3, blanks artist, album, year and shoutcast, refreshes the text
 * views and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248453$17 implements Runnable {
	
	final Radio248453 radio;
	final AudioItem item;
	
	Radio248453$17(Radio248453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the item's own title and description.
		radio.removeDialog(3);
		radio.removeTrackInfo();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";  
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.addTrackInfoExtras();
		radio.showingTrackInfo = true;
		radio.refreshTrackTextViews();
		radio.showDialog(2);
	}
}
