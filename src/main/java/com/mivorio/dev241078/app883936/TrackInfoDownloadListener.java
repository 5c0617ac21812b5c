package com.mivorio.dev241078.app883936;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1599836020_efaa8e19fe activity;
	final AudioItem item;

	TrackInfoDownloadListener(Shoutcastradio_1599836020_efaa8e19fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStationInfo(StationInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int responseCode) {
		// Only response codes -3 and -1 keep the returned html on the activity; other errors are
		// dropped.
		if (responseCode == -3 ||
				responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}

}
