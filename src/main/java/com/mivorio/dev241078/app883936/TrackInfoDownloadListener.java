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
	public final void onError(final String url, final int errorCode) {
		// Only error codes -3 and -1 keep the stream URL on the activity; other errors are
		// dropped.
		if (errorCode == -3 ||
				errorCode == -1) {
			activity.lastBadHtml = url;
		}
	}

}
