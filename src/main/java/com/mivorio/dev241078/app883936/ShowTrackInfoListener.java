package com.mivorio.dev241078.app883936;

final class ShowTrackInfoListener implements StreamInfoTask.DownloadListener {
	final Radio248471 radio;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio248471 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStationInfo(StationInfo info) {
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the failed URL. Other errors leave lastBadHtml unchanged.
		if (errorCode == -3 ||
			errorCode == -1) {
			radio.lastBadHtml = url;
		}
	}
}
