/*
 * Receives the result of a track-info lookup for one item and shows it: it closes dialog 3, clears
 * the pending task and item, takes title and description from the item and artist, album and year
 * from the result, then opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248463$16 implements TrackInfoCallback {
	final Radio248463 this$0;
	final AudioItem val$item;
	
	Radio248463$16(Radio248463 radio, AudioItem item)  {
		this.this$0 = radio;
		this.val$item = item;
		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingAudioItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with those three fields blank.
		if(info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		// The fields must be set before the dialog is shown, or stale values are shown.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
