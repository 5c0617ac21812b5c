package com.mivorio.dev241078.app883936;

import android.widget.Toast;

/**
 * The owner is used as the Toast's Context, so it has to be a Context.
 */
final class TrackInfoErrorRunnable implements Runnable {
    Shoutcastradio_1599835118_b86d25e17f owner;

    // [ simple constructor to pass in object ]
    TrackInfoErrorRunnable(Shoutcastradio_1599835118_b86d25e17f baseClass) {
        owner = baseClass;
    }


    @Override
    public final void run() {
        // remove retrieving track info dialog
        owner.removeDialog(3);

        // LENGTH_LONG keeps the message on screen after the dialog is removed.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
