/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248472$18 implements Runnable {
    final Radio248472 activity;

    Radio248472$18(Radio248472 radio248472) {
        this.activity = radio248472;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
