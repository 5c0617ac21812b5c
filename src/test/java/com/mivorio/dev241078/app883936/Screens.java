/*
 * Lists every station activity class that the shared screen tests take as their parameters. A
 * screen is covered by all of those tests only if its class appears here. The class holds nothing
 * but this static array, and its private constructor keeps it from being instantiated elsewhere.
 */
package com.mivorio.dev241078.app883936;

/**
 * The station screens that the shared screen tests (ScreenPlaylistTest, ScreenPlaybackTest,
 * ScreenTrackInfoTest, ScreenRingtoneTest) run over: a screen joins every one of them by being added
 * to ALL, one line each (each line ends with a comma).
 */
final class Screens {

    /**
     * The array is created raw, because Java does not allow creating a generic array. Assigning it
     * to the bounded type is an unchecked conversion, which is why the warning is suppressed. As a
     * result, the compiler does not check that each listed class really extends MivorioActivity.
     */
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
            Shoutcastradio_1599834443_77113e5556.class,
            Shoutcastradio_1599834511_eb7da15f37.class,
            Shoutcastradio_1599834560_447e3344c2.class,
            Shoutcastradio_1599834655_56de73871b.class,
            Shoutcastradio_1599834710_0424e0a9ee.class,
            Shoutcastradio_1599834933_97f5f889af.class,
            Shoutcastradio_1599835086_128e0d5d6c.class,
            Shoutcastradio_1599835118_b86d25e17f.class,
            Shoutcastradio_1599835188_fb94c6dfe9.class,
            Shoutcastradio_1599835300_94592fd18e.class,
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

    /**
     * Never called; it exists only so no instance can be made outside the class.
     */
    private Screens() {
    }
}
