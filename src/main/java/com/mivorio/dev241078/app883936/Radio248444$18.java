/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248444$18 implements Runnable {

	final /* synthetic */ Radio248444 radio;

	@Override
	final public void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio248444$18(Radio248444 radio) {
		super();
		this.radio = radio;
	}
}
