/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long Toast;
 * it touches the UI, so it must run on the main thread.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Shoutcastradio_1599836020_efaa8e19fe activity;

	TrackInfoErrorTask(Shoutcastradio_1599836020_efaa8e19fe activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
