/*
 * Handles a track-info result for one AudioItem by removing dialog 3, clearing infoTask and
 * copying artist, year and album from the result, or blanking them when the result is null. It
 * takes the title and description from the item, resets scroll and shoutcast text, clears
 * pendingInfoItem and then shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248437$16
  implements TrackInfoCallback
{
  final Radio248437 radio;
  final AudioItem item;

  Radio248437$16(Radio248437 paramRadio248437, AudioItem paramAudioItem)
  {
    this.radio = paramRadio248437;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.infoTask = null;
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoYear = paramTrackInfo.year;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoAlbum = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.pendingInfoItem = null;
    this.radio.showDialog(2);
  }
}
