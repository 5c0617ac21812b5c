/*
 * Removes dialog 3 and shows a toast saying track info could not be got.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599835300_94592fd18e$18 implements Runnable {
   // $FF: synthetic field
   final Shoutcastradio_1599835300_94592fd18e this$0;

   Shoutcastradio_1599835300_94592fd18e$18(Shoutcastradio_1599835300_94592fd18e activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The last argument, 1, is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
