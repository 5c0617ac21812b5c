/*
 * Shows the track-info dialog for an item using only its title and description: removes dialog 3,
 * stops track-info loading, clears the other fields, refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248454ShowTrackInfoTask implements Runnable {
	final Radio248454 owner;
	final AudioItem item;

	Radio248454ShowTrackInfoTask(final Radio248454 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio248454.cancelTrackInfoLoading(owner);
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		Radio248454.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Radio248454.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
