package com.mivorio.dev241078.app883936;

/**
 * Shows dialog 2 with only the item's title and description, after dismissing dialog 3. Listeners
 * are notified once the fields are filled.
 */
final class TrackInfoDialogRunnable implements Runnable {
  final Radio248438 radio;
  
  final AudioItem item;
  
  TrackInfoDialogRunnable(Radio248438 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.notifyTrackInfoChanged();
    radio.showDialog(2);
  }
}
