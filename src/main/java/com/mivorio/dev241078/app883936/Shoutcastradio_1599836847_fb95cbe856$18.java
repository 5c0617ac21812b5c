/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599836847_fb95cbe856$18 implements Runnable {
    final Shoutcastradio_1599836847_fb95cbe856 outer;

    Shoutcastradio_1599836847_fb95cbe856$18(Shoutcastradio_1599836847_fb95cbe856 shoutcastradio_1599836847_fb95cbe856) {
        this.outer = shoutcastradio_1599836847_fb95cbe856;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
