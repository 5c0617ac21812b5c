/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599835664_884d0c0956$18
        implements Runnable {
    final Shoutcastradio_1599835664_884d0c0956 radio;

    Shoutcastradio_1599835664_884d0c0956$18(Shoutcastradio_1599835664_884d0c0956 shoutcastradio) {
        radio = shoutcastradio;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
