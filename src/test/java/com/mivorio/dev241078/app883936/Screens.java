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
            Radio248462.class,
            Radio248463.class,
            Radio248464.class,
            Radio248470.class,
            Radio248471.class,
            Radio248472.class,
            Radio248475.class,
            Radio253884.class,
            Radio248450.class,
            Radio248451.class,
            Radio248453.class,
            Radio248454.class,
            Radio248455.class,
            Radio248457.class,
            Radio248458.class,
            Radio248459.class,
            Radio248460.class,
    };

    private Screens() {
    }
}
