/*
 * A Runnable that removes dialog 3 from the owner activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {

	final Shoutcastradio_1599836799_2fc02296a4 owner;
	
	ToastFailureRunnable(Shoutcastradio_1599836799_2fc02296a4 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
