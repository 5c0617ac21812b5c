/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched. It
 * must run on the UI thread, since it works on dialogs and toasts.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class TrackInfoErrorTaskA implements Runnable {
    final Shoutcastradio_1599834511_eb7da15f37 activity;

    TrackInfoErrorTaskA(Shoutcastradio_1599834511_eb7da15f37 activity)
    { this.activity = activity; }
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
