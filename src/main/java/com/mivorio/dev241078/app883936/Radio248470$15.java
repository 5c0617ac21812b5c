package com.mivorio.dev241078.app883936;

/**
 * On success, shows stream info for this item. Only error ids -3 and -1 record the failed URL;
 * other errors are ignored.
 */
final class Radio248470$15 implements StreamInfoTask.DownloadListener {
	final Radio248470 radio;
	final AudioItem item;
	
	Radio248470$15( Radio248470 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo response) {
		radio.showTrackInfo(item, response);
	}

	@Override
	public final void onError(String url, int exceptionId ) {
		if( exceptionId == -3 || exceptionId == -1 ) {
			radio.lastBadHtml = url;
		}
	}
}
