/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248442$18 implements Runnable {
	final Radio248442 owner;

	Radio248442$18(Radio248442 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
