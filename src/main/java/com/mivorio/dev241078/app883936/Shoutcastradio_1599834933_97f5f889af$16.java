/*
 * Fills and shows the track-info dialog for one item once track details arrive. It closes the
 * dialog with id 3, resets the fields, then takes title and description from the item and artist,
 * album and year from trackInfo.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834933_97f5f889af$16 implements TrackInfoCallback {
	
	private final Shoutcastradio_1599834933_97f5f889af outer;
	private final AudioItem item;

	Shoutcastradio_1599834933_97f5f889af$16(Shoutcastradio_1599834933_97f5f889af activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.ResetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.PopulateTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.AddTrackInfoButtons();
		outer.showDialog(2);
	}
	
}
