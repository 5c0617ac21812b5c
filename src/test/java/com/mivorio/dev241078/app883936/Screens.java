package com.mivorio.dev241078.app883936;

/**
 * The station screens that the shared screen tests (ScreenPlaylistTest, ScreenPlaybackTest,
 * ScreenTrackInfoTest, ScreenRingtoneTest) run over: a screen joins every one of them by being added
 * to ALL, one line each (each line ends with a comma).
 */
final class Screens {

    @SuppressWarnings("unchecked")
    static final Class<? extends MivorioActivity>[] ALL = new Class[] {
            Radio248435.class,
            Shoutcastradio_1599835484_7de006d818.class,
            Shoutcastradio_1599835545_af4d719968.class,
            Shoutcastradio_1599835618_f5ccd484ce.class,
            Shoutcastradio_1599835664_884d0c0956.class,
            Shoutcastradio_1599835970_5de06f51af.class,
            Shoutcastradio_1599836020_efaa8e19fe.class,
            Shoutcastradio_1599836081_d7c78fadab.class,
            Shoutcastradio_1599836248_d259e10104.class,
            Shoutcastradio_1599836298_ec85b6f1c3.class,
            Shoutcastradio_1599836393_21b5453e2b.class,
    };

    private Screens() {
    }
}
