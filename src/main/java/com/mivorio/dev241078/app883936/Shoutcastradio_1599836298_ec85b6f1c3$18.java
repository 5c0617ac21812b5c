/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track info
 * could not be fetched.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Shoutcastradio_1599836298_ec85b6f1c3$18
  implements Runnable
{
  final Shoutcastradio_1599836298_ec85b6f1c3 this$0;
  
  Shoutcastradio_1599836298_ec85b6f1c3$18(Shoutcastradio_1599836298_ec85b6f1c3 player)
  {
    this.this$0 = player;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
