/*
 * Callback that fills the outer object's track info fields from a loaded result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

	final class Radio248460$16 implements LastFmMetadata.TrackInfoCallback
	{
		final Radio248460 outer;
		final AudioItem item;


		Radio248460$16(Radio248460 param, AudioItem audioItem)
		{
			outer = param;
			item = audioItem;
		}


		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo)
		{
            outer.removeDialog(3);
            outer.resetTrackInfoState();
            outer.trackInfoTitle = item.title;
			// A null result still shows the dialog, with artist, album and year set to empty
			// strings; title and description always come from the item.
			if(trackInfo != null)
			{
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			}
			else
			{	// Set empty values
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			outer.dismissTrackInfo();
            outer.showDialog(2);
		}
	}
