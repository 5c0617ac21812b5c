/*
 * Runnable that removes dialog 3 on Radio248453 and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248453$18 implements Runnable {
	
	final Radio248453 radio;
	
	Radio248453$18(Radio248453 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
	
}
