/*
 * Closes the getting-track-information dialog on the outer screen and shows a long toast that
 * track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class ShowUnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1599835545_af4d719968 outer;
    ShowUnableToGetTrackInfoRunnable(Shoutcastradio_1599835545_af4d719968 outer) {
        this.outer = outer;
    }

    /**
     * The track info fields on the outer screen are left as they were.
     */
    @Override
    public final void run() {
        // Close the progress dialog
        outer.removeDialog(Shoutcastradio_1599835545_af4d719968.DLG_GETTING_TRACK_INFORMATION);
        // Toast that we can't get track info
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
