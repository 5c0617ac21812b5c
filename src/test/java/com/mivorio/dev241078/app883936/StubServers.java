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
     * {@code java stubs/StationServer.java 8000} from the project root and waits until it answers.
     * The server stops when this JVM exits, or, when parallel test JVMs share it, when the last of them
     * exits (each one that asks here becomes its owner).
     */
    static synchronized void station() throws IOException, InterruptedException {
        // counted, not timed: Robolectric's clock stands still in the app's package
        for (int tries = 300; !answers(); Thread.sleep(100)) {
            if (--tries == 0) {
                station.destroy();
                throw new IOException("stubs/StationServer.java did not start on port " + STATION_PORT
                        + "; see target/StationServer.log");
            }
            // started again only when another JVM's server took the port first and then went away
            if (station == null || !station.isAlive()) {
                String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
                station = new ProcessBuilder(java, "-Downer=" + ProcessHandle.current().pid(),
                        "stubs/StationServer.java", String.valueOf(STATION_PORT))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/StationServer.log")))
                        .start();
            }
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL("http://localhost:" + STATION_PORT + "/7.html").openConnection();
            connection.setRequestProperty("X-Owner-Pid", String.valueOf(ProcessHandle.current().pid()));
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
