/*
 * Removes dialog id 3 and shows a long toast that track info could not be fetched, as a Runnable
 * for later execution.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final Radio248471 radio;
	
	ShowTrackInfoErrorRunnable(Radio248471 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
