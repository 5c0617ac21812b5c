/*
 * Shows track info for an item without fetching details. It clears dialog 3, dismisses any open
 * dialog and hides the art. It then sets title and description and leaves artist, album and year
 * empty, publishes these values and opens dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class ShowInfoRunnable implements Runnable {
  final AudioItem item;

  final Shoutcastradio_1599834443_77113e5556 outer;

  ShowInfoRunnable(final Shoutcastradio_1599834443_77113e5556 outer, final AudioItem item) {
     this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.dismissDialogIfShowing();
    outer.hideArtWhileShowingTrackInfo();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.publishTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    return;
  }
}
