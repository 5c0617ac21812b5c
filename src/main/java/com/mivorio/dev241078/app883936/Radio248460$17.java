/*
 * Runnable that shows dialog 2 with track info taken only from the item's title and description,
 * leaving the other fields empty.
 */
package com.mivorio.dev241078.app883936;

	final class Radio248460$17 implements Runnable
	{
		final Radio248460 outer;
		final AudioItem item;


		Radio248460$17(Radio248460 param, AudioItem audioItem)
		{
			outer = param;
			item = audioItem;
		}


		@Override
		public final void run()
		{
            outer.removeDialog(3);
            outer.resetTrackInfoState();
			// dismissTrackInfo runs here before the fields are filled, not after refreshTrackInfo.
			outer.dismissTrackInfo();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
            outer.showDialog(2);
		}
	}
