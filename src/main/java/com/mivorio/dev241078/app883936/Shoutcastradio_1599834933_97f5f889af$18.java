/*
 * Closes the dialog with id 3 and shows a long toast saying the track info could not be fetched,
 * with the activity as context.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599834933_97f5f889af$18 implements Runnable {
	
	private final Shoutcastradio_1599834933_97f5f889af outer;
	
	Shoutcastradio_1599834933_97f5f889af$18(Shoutcastradio_1599834933_97f5f889af activity) {
		this.outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
