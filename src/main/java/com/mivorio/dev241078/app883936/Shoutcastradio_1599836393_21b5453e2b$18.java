/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the outer
 * object as the toast's Context.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599836393_21b5453e2b$18
  implements Runnable
{

  Shoutcastradio_1599836393_21b5453e2b$18(Shoutcastradio_1599836393_21b5453e2b shoutcastradio_1599836393_21b5453e2b)
  {
    outer = shoutcastradio_1599836393_21b5453e2b;
  }
  
 @Override
 public final void run()
  {
    outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();


  }

  final Shoutcastradio_1599836393_21b5453e2b outer;
}
