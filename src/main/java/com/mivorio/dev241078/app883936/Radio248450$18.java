/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev241078.app883936;

import android.widget.Toast;

        final class Radio248450$18 implements Runnable {
            final Radio248450 radio;

            Radio248450$18(Radio248450 radio) {
                this.radio = radio;
            }

	        @Override
	        public final void run() {
            	radio.removeDialog(3);
            	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                     .show();
            }
        }
