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
      // The lookup is over; every field is set below, so none from an earlier track survives.
      this.radio.trackInfoTask = null;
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
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      // Showing the dialog fills its views from the fields, as showingTrackInfo is true.
      this.radio.pendingTrack = null;
      this.radio.showDialog(2);
   }
}
