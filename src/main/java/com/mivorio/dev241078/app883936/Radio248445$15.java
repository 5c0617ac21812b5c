/*
 * Listens for station-info downloads for one item, showing the result on the radio and storing the
 * URL in radio.lastBadHtml for error codes -3 and -1.
 */
package com.mivorio.dev241078.app883936;

final class Radio248445$15 implements StreamInfoTask.DownloadListener {
	final Radio248445 radio;
	final AudioItem item;

	Radio248445$15(Radio248445 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = url;
		}
	}
}
