/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599835970_5de06f51af$18 implements Runnable {
	final Shoutcastradio_1599835970_5de06f51af owner;

    Shoutcastradio_1599835970_5de06f51af$18(Shoutcastradio_1599835970_5de06f51af activity) {
		owner = activity;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
