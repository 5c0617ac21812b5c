/*
 * Shows the track info dialog for a list item with no lookup result, using only the item's title
 * and description and leaving every other field empty.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599836947_b7812f1167$17 implements Runnable {
    final AudioItem item;
    final Shoutcastradio_1599836947_b7812f1167 this$0;

    Shoutcastradio_1599836947_b7812f1167$17(Shoutcastradio_1599836947_b7812f1167 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // Unlike the callback variant, the list position is restored straight away, before the
        // fields change and the UI refreshes.
        this.this$0.saveListPosition();
        this.this$0.restoreListPosition();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updatePlaybackUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
