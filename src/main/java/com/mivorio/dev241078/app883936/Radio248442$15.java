/*
 * Listens for the station-info download for one audio item, passes the result to the owner's
 * showTrackInfo, and keeps the message of two error codes.
 */
package com.mivorio.dev241078.app883936;

final class Radio248442$15 implements StreamInfoTask.DownloadListener {
	final Radio248442 owner;
	final AudioItem item;

	Radio248442$15(Radio248442 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int responseCode) {
		// Other response codes leave lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = message;
		}
	}
}
