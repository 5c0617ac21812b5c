package com.mivorio.dev241078.app883936;

/**
 * A live station's status as its Shoutcast server's status page {@code /7.html} gives it. The shared
 * {@link #empty()} instance stands for "no station data" and is compared with {@code ==}.
 */
public final class StationInfo {

    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    public final int currentListeners;
    /** 1 while a source feeds the stream (online), 0 when not (offline). */
    public final int status;
    /** The most listeners connected at once. */
    public final int peakListeners;
    /** The server's listener limit. */
    public final int maxListeners;
    /** Distinct listeners connected now. */
    public final int uniqueListeners;
    /** Stream bit rate in kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The fields in the order of the status page. */
    StationInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that means "no station data". */
    public static StationInfo empty() {
        return EMPTY;
    }

    /** The title the station streams now; "" when it names none, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
