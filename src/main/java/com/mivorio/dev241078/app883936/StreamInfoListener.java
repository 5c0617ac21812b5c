package com.mivorio.dev241078.app883936;

final class StreamInfoListener implements StationInfoLoader.DownloadListener {
	final Radio248441 owner;
	final AudioItem item;

	StreamInfoListener(Radio248441 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StationInfo stationInfo) { owner.onStationInfoLoaded(item, stationInfo); }

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the text in owner.lastBadHtml. Other codes are dropped.
		if ((i == -3) || (i == -1)) owner.lastBadHtml = s;
	}
}
