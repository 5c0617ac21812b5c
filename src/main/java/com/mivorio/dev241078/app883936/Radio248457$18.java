/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248457$18 implements Runnable {
    final Radio248457 radio;

    Radio248457$18(Radio248457 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
