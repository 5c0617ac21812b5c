/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a Toast, where 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248439$18
    implements Runnable
{

    final Radio248439 radio;

    Radio248439$18(final Radio248439 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

}
