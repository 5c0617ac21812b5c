/*
 * Track-info callback that ends a lookup. It dismisses dialog 3, clears trackInfoTask, copies the
 * item's title and description plus any artist, album and year into the Radio248450 fields, and
 * then shows dialog 2 from those fields.
 */
package com.mivorio.dev241078.app883936;

final class Radio248450$16 implements TrackInfoCallback {
                final Radio248450 radio;
                final AudioItem   item;

                Radio248450$16(Radio248450 radio, AudioItem item) {
                        this.radio = radio;
                        this.item  = item;
                }

                @Override
                public final void onTrackInfo(TrackInfo trackInfo) {
                    radio.removeDialog(3);
                    radio.trackInfoTask = null;

                	radio.trackInfoTitle = item.title;
                    // A null result leaves artist, album and year blank, so dialog 2 still opens
                    // with the item's title and description.
                    if (trackInfo != null) {
                    	radio.trackInfoArtist = trackInfo.artist;
                    	radio.trackInfoAlbum = trackInfo.album;
                    	radio.trackInfoYear = trackInfo.year;
                    }
                    else {
                    	radio.trackInfoArtist = "";
                    	radio.trackInfoAlbum = "";
                    	radio.trackInfoYear = "";
                    }
                	radio.trackInfoShoutcast = "";
                	radio.trackInfoDescription = item.description;

                    // A new lookup always opens the dialog at the top.
                    radio.trackInfoScrollY = 0;

                	radio.showingTrackInfo = true;
                	// The lookup ends only after the fields are filled, just before dialog 2 is
                	// shown; showing it fills the views from the fields.
                	radio.pendingItem = null;
                	radio.showDialog(2);
            }
        }
