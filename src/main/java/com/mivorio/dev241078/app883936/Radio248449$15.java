/*
 * Passes one stream-info request's outcome to the Radio248449 instance: station info goes to
 * showTrackInfo with the held item, and errors with other codes are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Radio248449$15 implements StreamInfoTask.DownloadListener {

	final Radio248449 radio;
	final AudioItem item;

	Radio248449$15(Radio248449 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}


	@Override
	public final void onStationInfo(StationInfo stationinfo) {
		radio.showTrackInfo(item, stationinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Remember the response text for these error codes
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}

}
