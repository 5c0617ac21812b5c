/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248454TrackInfoFailure implements Runnable {
	final Radio248454 owner;

	Radio248454TrackInfoFailure(final Radio248454 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
