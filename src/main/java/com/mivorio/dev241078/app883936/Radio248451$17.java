/*
 * A Runnable that removes dialog 3 and refills the track info fields for one item from its title
 * and description alone, leaving the other fields blank. It then refreshes the views, marks track
 * info as showing and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Radio248451$17 implements Runnable {
   final Radio248451 radio;
   final AudioItem item;

   Radio248451$17(Radio248451 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio248451.resetTrackInfoState(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio248451.refreshTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      Radio248451.prepareTrackInfoDialog(this.radio);
      this.radio.showDialog(2);
   }
}
