/*
 * Fills the radio's station-info fields from one AudioItem, keeping its title and description and
 * blanking artist, track title, album and comment. It runs the three static access calls on
 * Radio248437 in the order shown, marks infoLoaded and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app883936;

final class Radio248437$17
  implements Runnable
{
  final Radio248437 radio;
  final AudioItem item;

  Radio248437$17(Radio248437 paramRadio248437, AudioItem paramAudioItem)
  {
    this.radio = paramRadio248437;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio248437.access$5200(this.radio);
    Radio248437.access$5400(this.radio);
    this.radio.infoStationTitle = this.item.title;
    this.radio.infoArtist = "";
    this.radio.infoTrackTitle = "";
    this.radio.infoAlbum = "";
    this.radio.infoComment = "";
    this.radio.infoStationDescription = this.item.description;
    Radio248437.access$5000(this.radio);
    this.radio.infoLoaded = true;
    this.radio.showDialog(2);
  }
}
