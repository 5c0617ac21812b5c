package com.mivorio.dev241078.app883936;

/**
 * Listener bound to one activity and one audio item. It shows station info for that item on
 * success.
 */
final class Radio248463$15 implements StreamInfoTask.DownloadListener {
	final Radio248463 this$0;
	final AudioItem val$item;
	
	Radio248463$15(Radio248463 radio, AudioItem item)  {
		this.this$0 = radio;
		this.val$item = item;
		
	}
	
	@Override
	public final void onStationInfo(StationInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
		
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the failed URL. Other errors are dropped.
		if(code == -3 || code == -1)
			this.this$0.lastBadHtml = url;
	}
}
