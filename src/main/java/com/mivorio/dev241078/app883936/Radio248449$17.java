/*
 * Shows the track-info dialog for one audio item from its title and description alone, with the
 * artist, album, year and shoutcast fields left empty.
 */
package com.mivorio.dev241078.app883936;

final class Radio248449$17 implements Runnable {

	final Radio248449 radio;
	final AudioItem item;

	Radio248449$17(Radio248449 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Same steps as the track-info callback, but without track details.
		radio.removeDialog(3);
		Radio248449.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Every field is set before the text is rebuilt and dialog 2 is prepared.
		Radio248449.updateTrackInfoText(radio);
		radio.showingTrackInfo = true;
		Radio248449.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
