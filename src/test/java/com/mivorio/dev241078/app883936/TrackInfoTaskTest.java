/*
 * The test class itself receives the callbacks of StreamInfoTask, AssetInfoTask and
 * RemoteInfoTask, and every callback appends its argument to one list in arrival order. Each test
 * starts a task, has finish pump the main looper until the task completes, and then compares what
 * was reported. Live lookups use the shared stub station server. Other HTTP cases use a local
 * server whose single canned response is set by serve, optionally held back by a latch so a task
 * can be cancelled mid-request. Metadata lookups read values seeded in Robolectric's
 * ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements StreamInfoTask.DownloadListener, TrackInfoCallback {

    /**
     * Holds station infos, track infos, error strings and nulls in one sequence, so a single
     * equality check fixes both the content and the order of the reports.
     */
    private final List<Object> reports = new ArrayList<>();
    private HttpServer server;
    /**
     * These fields are volatile because they are written on the test thread and read on the HTTP
     * server's handler thread during a request.
     */
    private volatile int code;
    private volatile String type;
    private volatile String body;
    /**
     * A count of 0 makes await return at once, so responses are sent without delay unless a test
     * installs a latch with a count.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @Override
    public void onStationInfo(StationInfo info) {
        reports.add(info);
    }

    @Override
    public void onError(String url, int code) {
        reports.add(url + " " + code);
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        reports.add(trackInfo);
    }

    @After
    public void stopServer() {
        // Only serve creates the server; tests that use the stub station or shadow metadata leave
        // it null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamLookupGivesTheStationsStatusAndSongTitle() throws Exception {
        // Makes sure the stub station answers on port 8000 before the task connects to it.
        StubServers.station();
        finish(new StreamInfoTask(this).execute(new String[] {"http://localhost:8000/live"}));
        StationInfo info = (StationInfo) reports.get(0);
        // 1 and 128 are what the stub's status page always sends for status and bitrate, and the
        // song title is its default title.
        assertEquals(1, info.status);
        assertEquals(128, info.bitrate);
        assertEquals("Stub Station - Silence, in 128 kbit/s", info.getSongTitle());
    }

    @Test
    public void serverWithoutStatusPageReportsTheUrlWithItsCodeThenNull() throws Exception {
        // serve reuses one server, so all three lookups hit the same url while only the canned
        // response changes between them.
        String url = serve(200, "text/html", "<html><body>It works!</body></html>") + "/stream";
        finish(new StreamInfoTask(this).execute(url));
        serve(404, "text/html", "Not found");
        finish(new StreamInfoTask(this).execute(url));
        serve(200, "audio/mpeg", "ICY stream");
        finish(new StreamInfoTask(this).execute(url));
        // An HTML page without status data gives -1; a 404 and an audio answer both give -3. Each
        // error is followed by a null report from the same task.
        assertEquals(Arrays.asList(url + " -1", null, url + " -3", null, url + " -3", null), reports);
    }

    @Test
    public void statusPageParsing() throws Exception {
        // The six leading numbers map in order to current, status, peak, max, unique listeners and
        // bitrate. Everything after the sixth comma is the title, commas included, and the head
        // before body is skipped.
        StationInfo info = StreamInfoTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,64,"
                + "Artist - Song, Part 2, Live</body></html>");
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 64), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist - Song, Part 2, Live", info.getSongTitle());
        // Nothing after the sixth comma gives an empty title rather than an error.
        assertEquals("", StreamInfoTask.parse("<html><body>0,0,0,32,0,128,</body></html>").getSongTitle());
        // These inputs are: only five numbers before the title, a word in a numeric field, and
        // text with no html body around it. Each must be rejected as INVALID_RESPONSE.
        for (String bad : new String[] {"<html><body>12,1,30,100,128,Title</body></html>",
                "<html><body>12,1,thirty,100,9,128,Title</body></html>", "12,1,30,100,9,128,Title"}) {
            InvalidStreamException e = assertThrows(InvalidStreamException.class, () -> StreamInfoTask.parse(bad));
            assertEquals(InvalidStreamException.ErrorType.INVALID_RESPONSE, e.getError());
        }
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio248435/radio_playlist_0/silence.wav");
        // Keyed by the same descriptor, offset and length the task receives, so the seeded tags
        // match the source the task opens.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        finish(new AssetInfoTask(this).execute(new AssetFileDescriptor[] {asset}));
        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Quiet", info.title);
        assertEquals("Nobody", info.artist);
        // A key that was never seeded comes back as null rather than an empty string.
        assertNull(info.album);
    }

    @Test
    public void remoteFileTagsReachTheCallbackOrNullWhenUnreadable() throws Exception {
        String url = "http://localhost:8000/files/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholders");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/files/bad.mp3"),
                new IllegalArgumentException("not audio"));
        finish(new RemoteInfoTask(this).execute(url));
        finish(new RemoteInfoTask(this).execute("http://localhost:8000/files/bad.mp3"));
        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Placeholders", info.album);
        assertEquals("2026", info.year);
        // The good file reports its TrackInfo; the throwing source reports null in its place, and
        // the order follows the two finish calls.
        assertEquals(Arrays.asList(info, null), reports);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        // With a count of 1, the server holds its response until countDown below, so cancel(true)
        // reaches a task that is still waiting on the network.
        answer = new CountDownLatch(1);
        String url = serve(200, "text/html", "<html><body>1,1,1,32,1,128,Title</body></html>") + "/live";
        AsyncTask<?, ?, ?> task = new StreamInfoTask(this).execute(url);
        task.cancel(true);
        answer.countDown();
        finish(task);
        assertTrue(task.isCancelled());
        // A cancelled task must report nothing at all: no station info, no error and no null.
        assertEquals(Arrays.asList(), reports);
    }

    /** Answers every request with this response (after {@link #answer} opens); returns the server's URL. */
    private String serve(int code, String type, String body) throws Exception {
        // These fields are read by the handler at request time, so a later serve call changes the
        // answer for a URL already handed out.
        this.code = code;
        this.type = type;
        this.body = body;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                try {
                    // Blocks until the test releases the latch; an interrupt restores the flag and
                    // goes on to answer anyway.
                    answer.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", this.type);
                exchange.sendResponseHeaders(this.code, bytes.length);
                exchange.getResponseBody().write(bytes);
                // Closing the exchange ends the response so the client's read completes.
                exchange.close();
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the task has delivered (or dropped) its result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Gives the task up to 1000 rounds of a 5 ms sleep plus a main-looper idle, about 5
        // seconds. Idling the main looper is what lets the task deliver its result on that thread.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
