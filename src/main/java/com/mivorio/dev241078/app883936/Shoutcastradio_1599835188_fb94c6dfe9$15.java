/*
 * A download listener for one station's info. When the download succeeds, it passes the activity,
 * the audio item and the StationInfo to the activity's static onStationInfoLoaded. When a status
 * arrives with code -3 or -1, it stores the message in the activity's stationInfoError.
 */
package com.mivorio.dev241078.app883936;

final class Shoutcastradio_1599835188_fb94c6dfe9$15 implements StreamInfoTask.DownloadListener {
    final AudioItem audioItem;
    final Shoutcastradio_1599835188_fb94c6dfe9 activity;

    Shoutcastradio_1599835188_fb94c6dfe9$15(Shoutcastradio_1599835188_fb94c6dfe9 shoutcastradio_1599835188_fb94c6dfe, AudioItem audioItem) {
        super();
        this.activity = shoutcastradio_1599835188_fb94c6dfe;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(StationInfo stationInfo) {
            Shoutcastradio_1599835188_fb94c6dfe9.onStationInfoLoaded(this.activity, this.audioItem, stationInfo);
    }

    @Override
    public final void onStatus(String message, int error) {
            // Status reports with any other code are ignored.
            if (error == -3 || error == -1) {
                    this.activity.stationInfoError = message;
            }
    }
}
