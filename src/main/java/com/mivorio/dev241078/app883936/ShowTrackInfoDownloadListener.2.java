package com.mivorio.dev241078.app883936;

/**
 * Hands downloaded station info to the activity. Only error codes -3 and -1 are kept; all other
 * errors are ignored.
 */
final class ShowTrackInfoDownloadListener implements StationInfoDownloader.DownloadListener {
	final Shoutcastradio_1599839865_249f00fef0 activity;
	final AudioItem item;

	/**
	 * @param activity1 The activity showing the track info
	 * @param audioitem The audio item
	 */
	ShowTrackInfoDownloadListener(Shoutcastradio_1599839865_249f00fef0 activity1, AudioItem audioitem) {
		activity = activity1;
		item = audioitem;
	}

	@Override
    public final void onResult( StationInfo info) {
		activity.showTrackInfo(item, info);
    }
	
	@Override
    public final void onError( String comment,  int errorCode) {
		// Remember the message for error codes -3 and -1
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = comment;
		} 
	}
}
