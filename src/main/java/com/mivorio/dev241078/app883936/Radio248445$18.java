/*
 * Closes dialog 3 and shows a long toast (duration 1, Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248445$18 implements Runnable {
	final Radio248445 radio;

	Radio248445$18(Radio248445 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
