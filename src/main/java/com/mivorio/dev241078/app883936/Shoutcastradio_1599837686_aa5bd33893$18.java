/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast. The
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599837686_aa5bd33893$18 implements Runnable{
    
    Shoutcastradio_1599837686_aa5bd33893$18(Shoutcastradio_1599837686_aa5bd33893 activity)
    {
        this.owner = activity;
    }

    final Shoutcastradio_1599837686_aa5bd33893 owner;

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
