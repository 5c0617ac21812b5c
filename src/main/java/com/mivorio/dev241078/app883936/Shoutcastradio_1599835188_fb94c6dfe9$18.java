/*
 * A Runnable that removes dialog 3 from the activity and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599835188_fb94c6dfe9$18 implements Runnable {
    final Shoutcastradio_1599835188_fb94c6dfe9 activity;

    Shoutcastradio_1599835188_fb94c6dfe9$18(Shoutcastradio_1599835188_fb94c6dfe9 shoutcastradio_1599835188_fb94c6dfe) {
        super();
        this.activity = shoutcastradio_1599835188_fb94c6dfe;
    }

    @Override
    public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
