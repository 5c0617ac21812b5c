/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio253884$18
    implements Runnable
{
    final Radio253884 this$0;

    Radio253884$18(Radio253884 radio253884)
    {
        this$0 = radio253884;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
