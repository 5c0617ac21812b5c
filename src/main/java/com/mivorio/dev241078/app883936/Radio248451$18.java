/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248451$18 implements Runnable {
   final Radio248451 radio;

   Radio248451$18(Radio248451 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
