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
            Radio248436.class,
            Radio248437.class,
            Radio248438.class,
            Radio248439.class,
            Radio248440.class,
            Radio248441.class,
            Radio248442.class,
            Radio248444.class,
            Radio248445.class,
            Radio248449.class,
    };

    private Screens() {
    }
}
