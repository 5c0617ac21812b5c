/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio248438 radio;
  
  TrackInfoErrorRunnable(Radio248438 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
