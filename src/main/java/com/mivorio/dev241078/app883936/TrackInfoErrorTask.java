/*
 * Removes dialog 3 from the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    TrackInfoErrorTask(Radio248462 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio248462 radio;
}
