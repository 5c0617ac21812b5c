/*
 * Dismisses dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599835618_f5ccd484ce$18
    implements Runnable
{

    Shoutcastradio_1599835618_f5ccd484ce$18(Shoutcastradio_1599835618_f5ccd484ce shoutcastradio
)
    {
        outer = shoutcastradio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 matches Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Shoutcastradio_1599835618_f5ccd484ce outer;
}
