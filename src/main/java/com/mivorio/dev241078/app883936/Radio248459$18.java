/*
 * Runnable that closes busy dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248459$18 implements Runnable {
	final Radio248459 radio;

	Radio248459$18(Radio248459 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3: track info busy dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
