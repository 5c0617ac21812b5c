/*
 * Stand-in for the stations' Shoutcast servers, which cannot be reached from here: a small HTTP
 * server on this machine that the app's station data points at (http://localhost:<port>/...).
 * Its audio is a plain placeholder made in code: MPEG-1 Layer III frames of silence.
 *
 *   GET /live (and any path under /live/)  an endless stream (audio/mpeg); a listener while connected
 *   GET /7.html                            Shoutcast v1 status page from the server's own state:
 *                                          <html><body>current,status,peak,max,unique,bitrate,title</body></html>
 *   GET /files/<name>.mp3 | .wav           a short placeholder audio file
 *   GET /playlists/<name>.m3u              an M3U whose entries are http://localhost:<port>/files/... URLs
 *
 * Run: java stubs/StationServer.java [port]   (default 8000; also -Dport=, -Dmax=, -Dtitle=)
 *
 * Started for tests (src/test/.../StubServers) with -Downer=<pid of the test JVM>: then every request
 * with an X-Owner-Pid header adds that JVM as an owner, and the server exits when its last owner has
 * exited (test JVMs run in parallel forks and share it).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StationServer {

    /** Bit rate of the placeholder stream in kbit/s (the frame header below says 128). */
    static final int BITRATE = 128;
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, mono, no padding (417 bytes). */
    static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    /** Playing time of one frame in milliseconds (1152 samples at 44.1 kHz). */
    static final long FRAME_MS = 1152 * 1000 / 44100;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC0;
    }

    final int port;
    final int maxListeners;
    final String title;
    /** Connected listeners of /live, counted by client address. */
    final Map<String, Integer> listeners = new ConcurrentHashMap<>();
    int current;
    int peak;
    /** The live processes of the test JVMs that use this server; null when not started for tests. */
    Set<Long> owners;

    StationServer(int port, int maxListeners, String title) {
        this.port = port;
        this.maxListeners = maxListeners;
        this.title = title;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8000);
        StationServer station = new StationServer(port, Integer.getInteger("max", 32),
                System.getProperty("title", "Stub Station - Silence, in 128 kbit/s"));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            System.err.println("StationServer: port " + port + " is in use");
            System.exit(1);
            return;
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", station::handle);
        if (Long.getLong("owner") != null) {
            station.owners = new HashSet<>();
            station.own(Long.getLong("owner"));
        }
        server.start();
        System.out.println("StationServer listening on http://localhost:" + port + "/");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String owner = exchange.getRequestHeaders().getFirst("X-Owner-Pid");
        if (owner != null) {
            own(Long.parseLong(owner));
        }
        try {
            if (path.equals("/live") || path.startsWith("/live/")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/files/[^/]+\\.mp3")) {
                send(exchange, 200, "audio/mpeg", mp3(2000));
            } else if (path.matches("/files/[^/]+\\.wav")) {
                send(exchange, 200, "audio/wav", wav(2000));
            } else if (path.matches("/playlists/[^/]+\\.m3u")) {
                String name = path.substring("/playlists/".length(), path.length() - ".m3u".length());
                send(exchange, 200, "audio/x-mpegurl", playlist(name).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    synchronized void own(long pid) {
        ProcessHandle process = ProcessHandle.of(pid).orElse(null);
        if (owners != null && process != null && owners.add(pid)) {
            process.onExit().thenRun(() -> disown(pid));
        }
    }

    synchronized void disown(long pid) {
        owners.remove(pid);
        if (owners.isEmpty()) {
            System.exit(0);
        }
    }

    /** The 7-field status page; the status is 1 (the source, this server, is always connected). */
    synchronized String statusPage() {
        return "<html><body>" + current + ",1," + peak + "," + maxListeners + "," + listeners.size() + ","
                + BITRATE + "," + title + "</body></html>";
    }

    void live(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            current++;
            peak = Math.max(peak, current);
            listeners.merge(client, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener hung up
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    /** An M3U of three placeholder files of this server. */
    String playlist(String name) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 3; i++) {
            m3u.append("#EXTINF:-1,").append(name).append(" ").append(i).append('\n')
                    .append("http://localhost:").append(port).append("/files/").append(name).append('_')
                    .append(i).append(".mp3\n");
        }
        return m3u.toString();
    }

    static byte[] mp3(long millis) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long t = 0; t < millis; t += FRAME_MS) {
            out.writeBytes(FRAME);
        }
        return out.toByteArray();
    }

    /** 8 kHz, 16-bit mono PCM silence. */
    static byte[] wav(long millis) {
        int data = (int) (8000 * 2 * millis / 1000);
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return wav.array();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
