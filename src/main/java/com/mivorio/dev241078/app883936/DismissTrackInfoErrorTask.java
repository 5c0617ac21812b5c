/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class DismissTrackInfoErrorTask implements Runnable {
	final Radio248441 owner;

	DismissTrackInfoErrorTask(Radio248441 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
