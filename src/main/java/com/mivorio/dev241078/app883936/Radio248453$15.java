/*
 * Forwards stream-info results for one AudioItem to Radio248453: downloaded station info is shown
 * with the item, and for error codes -3 and -1 the raw input is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Radio248453$15 implements StreamInfoTask.DownloadListener {
	
	final Radio248453 radio;
	final AudioItem item;
	
	Radio248453$15(Radio248453 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoDownloaded(StationInfo station) {
		radio.showTrackInfo(item, station);
	}

	@Override
	public final void onDownloadError(String input, int errorCode) {
		if ((errorCode == -3) || 
			(errorCode == -1)) {
			radio.lastBadHtml = input;
		}
		
	}

}
