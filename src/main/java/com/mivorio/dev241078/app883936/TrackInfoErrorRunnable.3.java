/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1599839865_249f00fef0 activity;

	/**
	 * @param activity1 The activity showing the error
	 */
	TrackInfoErrorRunnable(Shoutcastradio_1599839865_249f00fef0 activity1) {
		activity = activity1;
	}

	@Override
	public final void run() {
    	activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
