package com.mivorio.dev241078.app883936;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
final class Shoutcastradio_1599837423_a387477f49$18
  implements Runnable
{
  final Shoutcastradio_1599837423_a387477f49 this$0;

  Shoutcastradio_1599837423_a387477f49$18(Shoutcastradio_1599837423_a387477f49 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
