/*
 * Download listener for station info about one AudioItem: on success it hands the item and info to
 * Radio248459, and on error code -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Radio248459$15 implements StreamInfoTask.DownloadListener {
	final Radio248459 radio;
	final AudioItem item;

	Radio248459$15(Radio248459 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(StationInfo stationInfo) {
		Radio248459.access$3100(radio, item, stationInfo);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
	}
}
