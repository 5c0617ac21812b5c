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
            Shoutcastradio_1599836799_2fc02296a4.class,
            Shoutcastradio_1599836847_fb95cbe856.class,
            Shoutcastradio_1599836947_b7812f1167.class,
            Shoutcastradio_1599836992_3939880cc3.class,
            Shoutcastradio_1599837111_4e7fdb5629.class,
            Shoutcastradio_1599837384_3cafd12a11.class,
            Shoutcastradio_1599837423_a387477f49.class,
            Shoutcastradio_1599837604_55cfba1868.class,
            Shoutcastradio_1599837686_aa5bd33893.class,
            Shoutcastradio_1599839865_249f00fef0.class,
    };

    private Screens() {
    }
}
