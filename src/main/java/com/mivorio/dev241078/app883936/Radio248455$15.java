/*
 * Download listener for one item: station info is shown in the Radio248455 activity, and some
 * metadata results keep the returned HTML.
 */
package com.mivorio.dev241078.app883936;

final class Radio248455$15 implements StreamInfoTask.DownloadListener {
	final Radio248455 radio;
	final AudioItem item;

	Radio248455$15(Radio248455 activity, final AudioItem ai) {
		radio = activity;
		item = ai;
	}

	@Override
	public final void onStationInfo(StationInfo si) {
		radio.showTrackInfo(item, si);
	}

	@Override
	public final void onMetadataResult(String lastHtml, int metadataTrackNumber) {
		// Only -3 and -1 store the HTML.
		if (metadataTrackNumber == -3
				|| metadataTrackNumber == -1) {
			radio.lastBadHtml = lastHtml;
		}
	}
}
