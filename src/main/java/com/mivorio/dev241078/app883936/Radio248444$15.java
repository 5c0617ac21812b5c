/*
 * Download listener that forwards station info for a given AudioItem to the Radio248444 activity
 * and keeps the message of errors of type -3 or -1 in its lastBadHtml field; other error types are
 * ignored.
 */
package com.mivorio.dev241078.app883936;

final class Radio248444$15 implements StreamInfoTask.DownloadListener {

	final /* synthetic */ Radio248444 radio;

	final /* synthetic */ AudioItem item;

	@Override
	final public void onStationInfo(StationInfo trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	final public void onError(String message, int exceptionType) {
		if (exceptionType == -3 || exceptionType == -1)
			this.radio.lastBadHtml = message;
	}

	Radio248444$15(Radio248444 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
}
