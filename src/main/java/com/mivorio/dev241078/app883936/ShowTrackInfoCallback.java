/*
 * Fills the activity's track-info fields when track info arrives for an audio item, then shows
 * dialog 2 in place of dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Shoutcastradio_1599839865_249f00fef0 activity;
	final AudioItem item;

	/**
	 * @param activity1 The activity showing the track info
	 * @param audioitem The audio item
	 */
	ShowTrackInfoCallback(Shoutcastradio_1599839865_249f00fef0 activity1, AudioItem audioitem) {
		activity = activity1;
		item = audioitem;
	}

	@Override
    public final void onTrackInfo( TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog; artist, album and year are set to empty strings
        // rather than left unset.
        if (trackInfo != null) {
    		activity.trackInfoArtist = trackInfo.artist;
    		activity.trackInfoAlbum = trackInfo.album;
    		activity.trackInfoYear = trackInfo.year;
        } else {
    		activity.trackInfoArtist = "";
    		activity.trackInfoAlbum = "";
    		activity.trackInfoYear = "";        	
        }
        // Title and description come from the item in both branches, and the Shoutcast field is
        // always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        
	}
}
