package com.mivorio.dev241078.app883936;

/**
 * Passes fetched station info to the outer screen so it can fetch track info for the same item.
 */
final class StreamInfoListener implements StationInfoFetch.Listener
{
   private final Shoutcastradio_1599836992_3939880cc3 outer_;
   private final AudioItem item_;

   StreamInfoListener(final Shoutcastradio_1599836992_3939880cc3 outer, final AudioItem item)
   {
      outer_ = outer;
      item_ = item;
   }

   @Override
   public final void onResult(final StationInfo stationInfo)
   {
      outer_.fetchTrackInfo(item_, stationInfo);
   }

   @Override
   public final void onError(final String url, final int responseCode)
   {
      switch (responseCode)
      {
         // Only codes -3 and -1 record the URL as lastBadHtml. Other codes are ignored.
         case -3:
         case -1:
            outer_.lastBadHtml = url;
            break;
      }
   }
}
