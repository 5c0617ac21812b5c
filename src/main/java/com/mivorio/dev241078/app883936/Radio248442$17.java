/*
 * Removes dialog 3 and shows dialog 2 for one item using only its title and description, with the
 * other track-info fields set empty. Both helpers run before the fields are set, unlike the
 * TrackInfoCallback path.
 */
package com.mivorio.dev241078.app883936;

final class Radio248442$17 implements Runnable {
	final Radio248442 owner;
	final AudioItem item;

	Radio248442$17(Radio248442 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio248442.access$5200(owner);
		Radio248442.access$5400(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio248442.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
