/*
 * Callback that closes dialog 3, shows album art, fills radio's track-info fields from the
 * AudioItem and the TrackInfo, refreshes the shoutcast text and header button, then opens dialog
 * 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248439$16
    implements TrackInfoCallback
{

    final Radio248439 radio;
    final AudioItem item;
    
    Radio248439$16(final Radio248439 radio1, final AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.showAlbumArt();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast text is cleared before updateShoutcastInfo, and showingTrackInfo is set
        // before setHeaderButton and showDialog(2).
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateShoutcastInfo();
        radio.showingTrackInfo = true;
        radio.setHeaderButton();
        radio.showDialog(2);
    }

}
