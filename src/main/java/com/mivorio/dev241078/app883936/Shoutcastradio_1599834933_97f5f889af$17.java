/*
 * Shows the track-info dialog for one item with only its title and description, leaving artist,
 * album, year and the Shoutcast field blank; it closes dialog 3 first and then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599834933_97f5f889af$17 implements Runnable {
	
	private final Shoutcastradio_1599834933_97f5f889af outer;
	private final AudioItem item;
	
	Shoutcastradio_1599834933_97f5f889af$17(Shoutcastradio_1599834933_97f5f889af activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.ResetTrackInfo();
		outer.AddTrackInfoButtons();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.PopulateTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
