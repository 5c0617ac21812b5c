/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast. It leaves the
 * activity's track-info fields untouched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599834655_56de73871b$18 implements Runnable {
    final Shoutcastradio_1599834655_56de73871b activity;

    Shoutcastradio_1599834655_56de73871b$18(final Shoutcastradio_1599834655_56de73871b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
