/*
 * Download listener for one AudioItem. Station info is passed with the item to access$3100, and
 * error types -3 or -1 store the failed URL in errorUrl; other types are ignored.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835970_5de06f51af$15 implements StationInfoDownloader.DownloadListener {
	final Shoutcastradio_1599835970_5de06f51af owner;
	final AudioItem item;
	
    Shoutcastradio_1599835970_5de06f51af$15(Shoutcastradio_1599835970_5de06f51af activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override public final void onStationInfo(StationInfo stationInfo) {
		Shoutcastradio_1599835970_5de06f51af.access$3100(owner, item, stationInfo);
	}

	@Override public final void onError(String contentUrl, int errorType) {
		if (errorType == -3 || errorType == -1) {
			owner.errorUrl = contentUrl;
		}
	}
	
	
}
