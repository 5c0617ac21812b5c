package com.mivorio.dev241078.app883936;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched. It removes dialog 3 and shows a long toast instead.
 */
final class TrackInfoFailureRunnable implements Runnable {
	final Shoutcastradio_1599835484_7de006d818 owner;
	
	TrackInfoFailureRunnable(Shoutcastradio_1599835484_7de006d818 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// get rid of dialog
		owner.removeDialog(3);
		
		// display toast indicating that track info couldn't be retrieved
		Toast toast = 
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
};
