/*
 * Fills the radio screen's track info fields from a fetched result, using empty artist, album and
 * year when the response is null. It then closes dialog 3, notifies listeners and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class TrackInfoDialogCallback implements TrackInfoCallback {
  final Radio248438 radio;
  
  final AudioItem item;
  
  TrackInfoDialogCallback(Radio248438 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo response) {
    // The fields are reset first, so no values remain from a previous track.
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    if (response != null) {
      radio.trackInfoArtist = response.artist;
      radio.trackInfoAlbum = response.album;
      radio.trackInfoYear = response.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.notifyTrackInfoChanged();
    radio.showDialog(2);
  }
}
