/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599837604_55cfba1868$18 implements Runnable {
    final Shoutcastradio_1599837604_55cfba1868 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
    Shoutcastradio_1599837604_55cfba1868$18(Shoutcastradio_1599837604_55cfba1868 outer) {
        this.outer = outer;
    }
}
