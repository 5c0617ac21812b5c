/*
 * When run, closes the track info loading dialog (id 3) and shows a long toast saying the track
 * info could not be fetched, using the outer screen as the context.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class UnableTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599836081_d7c78fadab outer;
    
    UnableTrackInfoRunnable(Shoutcastradio_1599836081_d7c78fadab outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
    	// 3: track info loading dialog
    	outer.removeDialog(3);
    	Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	toast.show();
    }
}
