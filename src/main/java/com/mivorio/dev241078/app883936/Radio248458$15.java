/*
 * Download listener for one audio item: a result shows the station info through the radio, and
 * error codes -3 and -1 store the message text on the radio as lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Radio248458$15 implements StreamInfoTask.DownloadListener {
	final Radio248458 radio;
	final AudioItem item;

	Radio248458$15(Radio248458 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(StationInfo stationinfo) {
		radio.onShowShoutcastInfo(item, stationinfo);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}
