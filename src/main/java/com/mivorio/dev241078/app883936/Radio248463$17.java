/*
 * Shows the track-info dialog for an item without looked-up details: after closing dialog 3 and
 * resetting state, only title and description come from the item and every other field is blank.
 */
package com.mivorio.dev241078.app883936;

final class Radio248463$17 implements Runnable {
	final Radio248463 this$0;
	final AudioItem val$item;
	
	Radio248463$17(Radio248463 radio, AudioItem item)  {
		this.this$0 = radio;
		this.val$item = item;
		
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio248463.resetTrackInfoState(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio248463.refreshTrackInfoView(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio248463.updateTrackInfoPanel(this.this$0);
		this.this$0.showDialog(2);
	}
}
