package com.mivorio.dev241078.app883936;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
   private final Shoutcastradio_1599836992_3939880cc3 outer_;

   TrackInfoErrorTask(final Shoutcastradio_1599836992_3939880cc3 outer)
   {
      outer_ = outer;
   }

   @Override
   public final void run()
   {
      outer_.removeDialog(3);
      Toast.makeText(outer_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
