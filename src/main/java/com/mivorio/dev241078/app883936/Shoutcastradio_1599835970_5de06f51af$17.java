/*
 * Opens the same dialog 2 using only the item's title and description, with every track field
 * empty, after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835970_5de06f51af$17 implements Runnable {
	final Shoutcastradio_1599835970_5de06f51af owner;
	final AudioItem item;

    Shoutcastradio_1599835970_5de06f51af$17(Shoutcastradio_1599835970_5de06f51af activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override public final void run() {
		owner.removeDialog(3);
        Shoutcastradio_1599835970_5de06f51af.access$5200(owner);
        // Unlike the TrackInfoCallback in $16, access$5400 runs here before the dialog fields are
        // filled.
        Shoutcastradio_1599835970_5de06f51af.access$5400(owner);
		owner.dialogItemTitle = item.title;
		owner.dialogTrackTitle = "";
		owner.dialogTrackArtist = "";
		owner.dialogTrackAlbum = "";
		owner.dialogTrackDetails = "";
		owner.dialogItemDescription = item.description;
        Shoutcastradio_1599835970_5de06f51af.access$5000(owner);
        owner.trackInfoDialogShown = true;
		owner.showDialog(2);
	}
	
	
}
