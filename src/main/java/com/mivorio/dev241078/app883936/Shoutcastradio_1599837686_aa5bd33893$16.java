/*
 * A track-info callback tied to one AudioItem. It removes dialog 3 and stores the item's title and
 * description plus the artist, album and year in the owner's trackInfo fields. The scroll state is
 * saved before those fields change and restored afterwards. Finally it sets showingTrackInfo,
 * syncs the playback UI and shows dialog 2.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599837686_aa5bd33893$16 implements TrackInfoCallback{
    final Shoutcastradio_1599837686_aa5bd33893 owner;
    final AudioItem val$item;
    
    Shoutcastradio_1599837686_aa5bd33893$16(Shoutcastradio_1599837686_aa5bd33893 activity, AudioItem item)
    {
        this.owner = activity;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.saveScrollState();
        this.owner.trackInfoTitle = this.val$item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null. The
        // shoutcast field is blanked in both cases.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.restoreScrollPosition();
        this.owner.showingTrackInfo = true;
        this.owner.syncPlaybackUi();
        this.owner.showDialog(2);
    }
}
