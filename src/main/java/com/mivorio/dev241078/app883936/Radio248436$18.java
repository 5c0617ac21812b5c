/*
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248436$18 implements Runnable {
    Radio248436$18(Radio248436 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 3 is the progress dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio248436 activity;
}
