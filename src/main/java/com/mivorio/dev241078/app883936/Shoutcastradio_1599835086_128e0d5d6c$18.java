/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the owning
 * instance.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599835086_128e0d5d6c$18
    implements Runnable
{

    final Shoutcastradio_1599835086_128e0d5d6c this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1599835086_128e0d5d6c$18(Shoutcastradio_1599835086_128e0d5d6c shoutcastradio_1599835086_128e0d5d6c)
    {
        this$0 = shoutcastradio_1599835086_128e0d5d6c;
    }
}
