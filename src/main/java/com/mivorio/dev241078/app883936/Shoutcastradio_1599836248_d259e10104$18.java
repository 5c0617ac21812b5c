/*
 * Removes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599836248_d259e10104$18
    implements Runnable
{
    final Shoutcastradio_1599836248_d259e10104 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1599836248_d259e10104$18(Shoutcastradio_1599836248_d259e10104 shoutcastradio_1599836248_d259e10104)
    {
        this$0 = shoutcastradio_1599836248_d259e10104;
    }
}
