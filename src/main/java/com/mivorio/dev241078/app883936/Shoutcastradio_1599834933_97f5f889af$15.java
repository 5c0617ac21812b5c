/*
 * Relays a stream-info lookup for one audio item to the activity: station info is shown for the
 * item, and only for error codes -3 and -1 is the error text kept in lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834933_97f5f889af$15 implements StreamInfoTask.DownloadListener {
	
	private final Shoutcastradio_1599834933_97f5f889af outer;
	private final AudioItem item;

	Shoutcastradio_1599834933_97f5f889af$15(Shoutcastradio_1599834933_97f5f889af activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		outer.showTrackInfo(item, stationInfo);
	}
	
	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			outer.lastBadHtml = s;
		}
	}
	
}
