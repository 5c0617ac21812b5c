package com.mivorio.dev241078.app883936;

final class Radio248451$16 implements TrackInfoCallback {
   final Radio248451 radio;
   final AudioItem item;

   Radio248451$16(Radio248451 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.radio.removeDialog(3);
      // The state is reset first, so no field from an earlier track survives.
      Radio248451.resetTrackInfoState(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio248451.refreshTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      // The dialog is prepared after the fields are set and showingTrackInfo is true.
      Radio248451.prepareTrackInfoDialog(this.radio);
      this.radio.showDialog(2);
   }
}
