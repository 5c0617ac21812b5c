/*
 * Fills the outer object's track-info fields from a finished track lookup and the audio item, then
 * swaps dialog 3 for dialog 2. The list position is saved before the update and restored after it.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoResponder implements TrackInfoCallback
{
   private final Shoutcastradio_1599836992_3939880cc3 outer_;
   private final AudioItem item_;

   TrackInfoResponder(final Shoutcastradio_1599836992_3939880cc3 outer, final AudioItem item)
   {
      outer_ = outer;
      item_ = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      outer_.removeDialog(3);
      outer_.saveListPosition();
      outer_.trackInfoTitle = item_.title;
      if (trackInfo != null)
      {
         outer_.trackInfoArtist = trackInfo.artist;
         outer_.trackInfoAlbum = trackInfo.album;
         outer_.trackInfoYear = trackInfo.year;
      }
      else
      {
         // A null result blanks the fields so values from an earlier track are not shown.
         outer_.trackInfoArtist = "";
         outer_.trackInfoAlbum = "";
         outer_.trackInfoYear = "";
      }
      outer_.trackInfoShoutcast = "";
      outer_.trackInfoDescription = item_.description;
      outer_.updateNowPlaying();
      outer_.showingTrackInfo = true;
      outer_.restoreListPosition();
      outer_.showDialog(2);
   }
}
