package com.mivorio.dev241078.app883936;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio248441 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio248441 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (info != null) {
			owner.trackInfoArtist= info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshViews();
		owner.showDialog(2);
	}
}
