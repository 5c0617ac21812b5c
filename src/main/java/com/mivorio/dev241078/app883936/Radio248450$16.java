package com.mivorio.dev241078.app883936;

/**
 * Keeps the activity and item so the details reflect the item the lookup started for.
 */
final class Radio248450$16 implements TrackInfoCallback {
                final Radio248450 radio;
                final AudioItem   item;

                Radio248450$16(Radio248450 radio, AudioItem item) {
                        this.radio = radio;
                        this.item  = item;
                }

                @Override
                public final void onTrackInfo(TrackInfo trackInfo) {
                    // Dialog 3 is removed whether or not trackInfo arrived.
                    radio.removeDialog(3);
                    Radio248450.resetTrackInfo(radio);

                	radio.trackInfoTitle = item.title;
                    // A null trackInfo still opens the dialog, with artist, album and year blanked
                    // so values from an earlier item never remain.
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

                    Radio248450.applyTrackInfoViews(radio);

                	radio.showingTrackInfo = true;
                	// Prepared only after the fields and views are filled, just before dialog 2 is
                	// shown.
                	Radio248450.prepareTrackInfoDialog(radio);
                	radio.showDialog(2);
            }
        }
