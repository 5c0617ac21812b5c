/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248449$18 implements Runnable {

	final Radio248449 radio;

	Radio248449$18(Radio248449 radio) {
		this.radio = radio;	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
