/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

	final class Radio248460$18 implements Runnable
	{
		final Radio248460 outer;


		Radio248460$18(Radio248460 param)
		{
			outer = param;
		}


		@Override
		public final void run()
		{
            outer.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		}
	}
