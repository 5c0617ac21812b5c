/*
 * Listener for a station-info download for one item: it stores the HTML of result codes -3 and -1
 * in the radio's lastBadHtml and hands received station info, with the item, to access$3100.
 */
package com.mivorio.dev241078.app883936;

final class Radio248475$15 implements StationInfoDownloader.DownloadListener {
	final Radio248475 radio;
	final AudioItem item;

	Radio248475$15(Radio248475 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadStatus(String html, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1))
			this.radio.lastBadHtml = html;
	}

	@Override
	public final void onStationInfoReceived(StationInfo stationInfo) {
		Radio248475.access$3100(this.radio, this.item, stationInfo);
	}
}
