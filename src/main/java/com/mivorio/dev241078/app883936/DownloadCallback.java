package com.mivorio.dev241078.app883936;

/**
 * Passes a successful download on to the owner. A failure only records the stream URL, and only
 * for codes -3 and -1.
 */
final class DownloadCallback implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1599835484_7de006d818 owner;
	final AudioItem item;
	
	DownloadCallback(Shoutcastradio_1599835484_7de006d818 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int failureCode) {
		// keep the stream URL only for failure codes -3 and -1
		if (failureCode == -3 ||
			failureCode == -1
		) {
			owner.lastBadHtml = url;
		}
	}
};
