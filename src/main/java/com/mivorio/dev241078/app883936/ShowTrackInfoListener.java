package com.mivorio.dev241078.app883936;

final class ShowTrackInfoListener implements TrackInfoDownloader.DownloadListener {
	final Radio248471 radio;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio248471 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo track) {
		radio.showTrackInfo(item, track);
	}
	
	@Override
	public final void onError(String html, int httpStatusCode) {
		// Only codes -3 and -1 keep the response HTML. Other errors leave lastBadHtml unchanged.
		if (httpStatusCode == -3 ||
			httpStatusCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
