/*
 * Receives the station-info result for one AudioItem and, on success, shows it through the outer
 * object; on failure it keeps the returned string in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836393_21b5453e2b$15
  implements StationInfoRequest.Listener
{

  Shoutcastradio_1599836393_21b5453e2b$15(Shoutcastradio_1599836393_21b5453e2b shoutcastradio_1599836393_21b5453e2b, AudioItem audioitem)
  {
    outer = shoutcastradio_1599836393_21b5453e2b;
    item = audioitem;
  }

 @Override
 public final void onStationInfo(StationInfo stationinfo)
   {
    outer.showTrackInfo(item, stationinfo);
  }

 @Override
 public final void onFailure(String s, int i)
  {
		if ((i != -3) && (i != -1)) {
			return;
		}
		else
		{
			outer.lastBadHtml = s;
		}
		return;
  }

  final Shoutcastradio_1599836393_21b5453e2b outer;
  final AudioItem  item;
}
