/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as context.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class Radio248437$18
  implements Runnable
{
  final Radio248437 radio;

  Radio248437$18(Radio248437 paramRadio248437)
  {
    this.radio = paramRadio248437;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
