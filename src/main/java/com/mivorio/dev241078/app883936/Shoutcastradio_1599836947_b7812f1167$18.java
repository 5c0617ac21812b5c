/*
 * Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track
 * info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599836947_b7812f1167$18 implements Runnable {
    final Shoutcastradio_1599836947_b7812f1167 this$0;

    Shoutcastradio_1599836947_b7812f1167$18(Shoutcastradio_1599836947_b7812f1167 activity) {
        this.this$0 = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
