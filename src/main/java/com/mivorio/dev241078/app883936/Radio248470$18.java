/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248470$18 implements Runnable {
	final Radio248470 radio;
	
	Radio248470$18( Radio248470 radio ) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
