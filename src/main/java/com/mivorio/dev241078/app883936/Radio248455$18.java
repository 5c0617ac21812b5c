/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248455$18 implements Runnable {
	final Radio248455 radio;

	Radio248455$18(Radio248455 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
