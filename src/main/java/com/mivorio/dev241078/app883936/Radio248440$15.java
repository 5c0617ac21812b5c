/*
 * Listener bound to one radio and audio item: it passes received station info on to showTrackInfo,
 * and keeps error text only for codes -3 and -1.
 */
package com.mivorio.dev241078.app883936;

final class Radio248440$15 implements StreamInfoTask.DownloadListener {
	
	final Radio248440 radio;
	
	Radio248440$15(final Radio248440 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onStationInfo(final StationInfo station) {
		radio.showTrackInfo(item, station);
	}

	@Override
	public final void onError(final String error, final int code) {
		if (code == -3 || code == -1) {
			// Other error codes are ignored and leave lastBadHtml as it was.
			radio.lastBadHtml = error;
		}
	}

}
