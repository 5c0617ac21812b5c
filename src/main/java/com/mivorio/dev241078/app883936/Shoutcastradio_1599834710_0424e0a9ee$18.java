/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599834710_0424e0a9ee$18 implements Runnable {

    final Shoutcastradio_1599834710_0424e0a9ee owner;

    Shoutcastradio_1599834710_0424e0a9ee$18(Shoutcastradio_1599834710_0424e0a9ee shoutcastradio_1599834710_0424e0a9ee) {
        super();
        owner = shoutcastradio_1599834710_0424e0a9ee;
    }

    @Override // implements Runnable
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
