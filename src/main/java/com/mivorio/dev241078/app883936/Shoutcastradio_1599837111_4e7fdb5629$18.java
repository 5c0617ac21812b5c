/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained, using the
 * outer screen as the context.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599837111_4e7fdb5629$18 implements Runnable {
    final Shoutcastradio_1599837111_4e7fdb5629 outer;

    Shoutcastradio_1599837111_4e7fdb5629$18(Shoutcastradio_1599837111_4e7fdb5629 aInstance) {
        outer = aInstance;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
