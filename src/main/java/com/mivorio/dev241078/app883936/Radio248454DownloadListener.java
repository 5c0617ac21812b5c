/*
 * Relays stream-info download results to its owner: station info opens the track-info view for the
 * stored item, and for failure states -3 or -1 the response text is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Radio248454DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio248454 owner;
	final AudioItem item;

	Radio248454DownloadListener(final Radio248454 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
	    owner.openTrackInfo(this.item, stationInfo);
	}
	
	@Override
	public final void onError(final String result, final int exceptionTaskState) {
	    // keep the response text of these failure states
	    if (exceptionTaskState == -3 || exceptionTaskState == -1) {
	        owner.lastBadHtml = result;
	    }
	}
}
