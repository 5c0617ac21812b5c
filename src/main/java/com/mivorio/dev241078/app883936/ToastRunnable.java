/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
  final Shoutcastradio_1599834443_77113e5556 outer;

  ToastRunnable( final Shoutcastradio_1599834443_77113e5556 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
