package com.mivorio.dev241078.app883936;

final class ShowTrackInfoTask implements Runnable
{
   private final Shoutcastradio_1599836992_3939880cc3 outer_;
   private final AudioItem item_;

   ShowTrackInfoTask(final Shoutcastradio_1599836992_3939880cc3 outer, final AudioItem item)
   {
      outer_ = outer;
      item_ = item;
   }

   @Override
   public final void run()
   {
      outer_.removeDialog(3);
      outer_.saveListPosition();
      outer_.restoreListPosition();
      outer_.trackInfoTitle = item_.title;
      outer_.trackInfoArtist = "";
      outer_.trackInfoAlbum = "";
      outer_.trackInfoYear = "";
      outer_.trackInfoShoutcast = "";
      outer_.trackInfoDescription = item_.description;
      outer_.updateNowPlaying();
      outer_.showingTrackInfo = true;
      outer_.showDialog(2);
   }
}
