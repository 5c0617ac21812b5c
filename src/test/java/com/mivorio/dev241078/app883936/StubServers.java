package com.mivorio.dev241078.app883936;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Starts the stand-in servers of stubs/ for the tests that need them. */
final class StubServers {

    /** The port of stubs/StationServer.java that the station data names. */
    static final int STATION_PORT = 8000;

    private static Process station;

    private StubServers() {
    }

    /**
     * Makes sure the stub station server answers on localhost:8000: when nothing answers there, starts
     * {@code java stubs/StationServer.java 8000} from the project root (once per JVM), waits until it
     * answers and stops it when the JVM exits.
     */
    static synchronized void station() throws IOException, InterruptedException {
        if (answers()) {
            return;
        }
        if (station == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            station = new ProcessBuilder(java, "stubs/StationServer.java", String.valueOf(STATION_PORT))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            Process started = station;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        // counted, not timed: Robolectric's clock stands still in the app's package
        for (int tries = 300; !answers(); Thread.sleep(100)) {
            if (!station.isAlive() || --tries == 0) {
                throw new IOException("stubs/StationServer.java did not start on port " + STATION_PORT);
            }
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://localhost:" + STATION_PORT + "/7.html").openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(2000);
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException nothing) {
            return false;
        }
    }
}
