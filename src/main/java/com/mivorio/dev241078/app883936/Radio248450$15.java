/*
 * Download listener bound to one Radio248450 and one AudioItem. Station info goes to showTrackInfo
 * for that item. On error codes -3 or -1 the returned html is kept in lastBadHtml, and other codes
 * are ignored.
 */
package com.mivorio.dev241078.app883936;

        final class Radio248450$15 implements StreamInfoTask.DownloadListener {
                final Radio248450 radio;
                final AudioItem   item;

                Radio248450$15(Radio248450 radio, AudioItem item) {
                        this.radio = radio;
                        this.item  = item;
                }

                @Override
                public final void onStationInfo(StationInfo info) {
            		radio.showTrackInfo(item, info);
                }

                @Override
                public final void onError(String html, int errorcode) {
                    if (errorcode == -3 || errorcode == -1) {
                		radio.lastBadHtml = html;
                    }
                }
            }
