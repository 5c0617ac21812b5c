/*
 * Runnable that shows dialog 2 with only the item's title and description. It removes dialog 3,
 * resets the track-info state, fills the fields, applies them to the views, and then prepares and
 * shows the dialog.
 */
package com.mivorio.dev241078.app883936;

        final class Radio248450$17 implements Runnable {
            final Radio248450 radio;
            final AudioItem   item;

        	Radio248450$17(Radio248450 radio, AudioItem item) {
                this.radio = radio;
                this.item  = item;
            }

        	@Override
        	public final void run() {
                radio.removeDialog(3);
                Radio248450.resetTrackInfo(radio);

            	radio.trackInfoTitle = item.title;
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            	radio.trackInfoShoutcast = "";
            	radio.trackInfoDescription = item.description;

                // Runs after the fields are filled, so the views show this item and not earlier
                // values.
                Radio248450.applyTrackInfoViews(radio);

            	radio.showingTrackInfo = true;
                Radio248450.prepareTrackInfoDialog(radio);
            	radio.showDialog(2);
            }
        }
