/*
 * Callback run for one AudioItem when track info arrives. It removes dialog 3, fills the
 * activity's dialog fields from the item and the TrackInfo, marks the track-info dialog as shown,
 * and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835970_5de06f51af$16 implements TrackInfoCallback {
	final Shoutcastradio_1599835970_5de06f51af owner;
	final AudioItem item;

    Shoutcastradio_1599835970_5de06f51af$16(Shoutcastradio_1599835970_5de06f51af activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
        Shoutcastradio_1599835970_5de06f51af.access$5200(owner);
		owner.dialogItemTitle = item.title;
		// A null TrackInfo still opens the dialog, with the track title, artist and album left
		// empty.
		if (trackInfo != null) {
			owner.dialogTrackTitle = trackInfo.title;
			owner.dialogTrackArtist = trackInfo.artist;
			owner.dialogTrackAlbum = trackInfo.album;
		} else {
			owner.dialogTrackTitle = "";
			owner.dialogTrackArtist = "";
			owner.dialogTrackAlbum = "";
		}
		owner.dialogTrackDetails = "";
		owner.dialogItemDescription = item.description;
        Shoutcastradio_1599835970_5de06f51af.access$5000(owner);
        owner.trackInfoDialogShown = true;
        Shoutcastradio_1599835970_5de06f51af.access$5400(owner);
		owner.showDialog(2); //calls onCreateDialog for dialogue with id 2
	}
	
	
}
