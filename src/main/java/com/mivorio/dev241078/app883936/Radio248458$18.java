/*
 * Closes dialog 3 on the radio and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248458$18 implements Runnable {
	final Radio248458 radio;

	Radio248458$18(Radio248458 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
