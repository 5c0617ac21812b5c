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
    // Dialog 3 is removed before the info fields are filled in.
    this.radio.removeDialog(3);
    Radio248437.access$5200(this.radio);
    this.radio.infoStationTitle = this.item.title;
    // A null result blanks artist, title and album so values from an earlier lookup are not shown.
    if (paramTrackInfo != null)
    {
      this.radio.infoArtist = paramTrackInfo.artist;
      this.radio.infoTrackTitle = paramTrackInfo.title;
      this.radio.infoAlbum = paramTrackInfo.album;
    }
    else
    {
      this.radio.infoArtist = "";
      this.radio.infoTrackTitle = "";
      this.radio.infoAlbum = "";
    }
    // The comment is always cleared, whether or not track info arrived.
    this.radio.infoComment = "";
    this.radio.infoStationDescription = this.item.description;
    Radio248437.access$5000(this.radio);
    this.radio.infoLoaded = true;
    Radio248437.access$5400(this.radio);
    // All info fields and infoLoaded are set before dialog 2 is shown.
    this.radio.showDialog(2);
  }
}
