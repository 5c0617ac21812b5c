/*
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be obtained.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248463$18 implements Runnable {
	final Radio248463 this$0;
	
	Radio248463$18(Radio248463 radio)  {
		this.this$0 = radio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
