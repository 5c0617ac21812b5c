package com.mivorio.dev241078.app883936;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class Radio248440$18 implements Runnable {
	
	final Radio248440 radio;
	
	Radio248440$18(final Radio248440 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
