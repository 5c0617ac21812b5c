/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that the track
 * info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599837384_3cafd12a11$18
    implements Runnable {

    final Shoutcastradio_1599837384_3cafd12a11 owner;

    Shoutcastradio_1599837384_3cafd12a11$18(Shoutcastradio_1599837384_3cafd12a11 shoutcastradio_1599837384_3cafd12a11) {
        super();
        owner = shoutcastradio_1599837384_3cafd12a11;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
