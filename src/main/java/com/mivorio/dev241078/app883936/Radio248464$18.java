/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248464$18 implements Runnable {
    final Radio248464 radio;

    Radio248464$18(Radio248464 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
