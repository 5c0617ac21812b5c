/*
 * A listener for a StreamInfoTask download that passes the station info, with the audio item it
 * was built for, to owner.showTrackInfo. Errors never open a dialog or toast here; they can only
 * update lastBadHtml.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoResolveListener implements StreamInfoTask.DownloadListener {

	final Shoutcastradio_1599836799_2fc02296a4 owner;
	final AudioItem audioItem;
	
	TrackInfoResolveListener(Shoutcastradio_1599836799_2fc02296a4 owner, 
		AudioItem audioItem) {
		
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        owner.showTrackInfo(audioItem, stationInfo);
    }

	@Override
	public final void onError(String url, int errorCode) {
	    // Only codes -3 and -1 keep the stream URL as lastBadHtml. Other codes are ignored.
	    if(errorCode == -3 || errorCode == -1) {
	        owner.lastBadHtml = url;
	    }
	}
}
