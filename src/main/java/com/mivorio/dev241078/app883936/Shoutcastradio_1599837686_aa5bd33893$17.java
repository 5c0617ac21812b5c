/*
 * A Runnable that shows the owner's track-info dialog for one AudioItem without fetched data. It
 * removes dialog 3, saves the scroll state and syncs the playback UI. It then fills only the title
 * and description, blanks the other fields, restores the scroll position, sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837686_aa5bd33893$17 implements Runnable{
    final Shoutcastradio_1599837686_aa5bd33893 owner;
    final AudioItem val$item;
    
    Shoutcastradio_1599837686_aa5bd33893$17(Shoutcastradio_1599837686_aa5bd33893 activity, AudioItem item)
    {
        this.owner = activity;
        this.val$item = item;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.saveScrollState();
        this.owner.syncPlaybackUi();
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.restoreScrollPosition();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
