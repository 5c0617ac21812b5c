/*
 * Tests the audio cache through AudioCacheService, the worker services it starts, and the
 * DownloadUtil and AudioCacheMap classes it uses. Each test starts the service with an intent
 * under Robolectric, and a local HTTP server answers the download requests. Every local broadcast
 * with a cache or downloader action is collected in a list. The await helper runs
 * AppLauncher.idle, which drives the main looper, started services and worker loopers, until a
 * broadcast with the wanted action is in that list, so background work advances only inside await
 * or idle.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache's jobs, run through AudioCacheService and its worker services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Body for every /files/ request, 5000 zero bytes; with the chunk size of 2000 used below, an
     * uncut download reports 2000, 4000 and 5000.
     */
    private static final byte[] AUDIO = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp and never cleared, so await also finds broadcasts
     * that arrived during earlier steps of the same test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which baseUrl reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Paths under /files/ get audio; any other path, such as /page.mp3, gets status 200
            // with an HTML page, which the failure tests rely on.
            boolean audio = exchange.getRequestURI().getPath().startsWith("/files/");
            byte[] body = audio ? AUDIO : "<html>not found</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=UTF-8");
            // Giving the body length sends a Content-Length, which is why the tests can expect a
            // total of 5000 bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The downloader's actions are spelled out as strings, because this class refers to no
        // constants for them.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                "com.mivorio.dev241078.app883936.FileDownloader.broadcast.PROGRESS",
                "com.mivorio.dev241078.app883936.FileDownloader.broadcast.ERROR",
                "com.mivorio.dev241078.app883936.FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only a filter that lists all of them, so
        // DEFAULT lets intents that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadLandsInTheCacheAndStartsTheAutoplayIntent() throws Exception {
        String uri = baseUrl + "/files/a.mp3";
        // A plain broadcast PendingIntent. Local broadcasts do not reach the shadow's broadcast
        // list, so the first entry checked at the end of this test can only be this one.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(download(uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play)).get();
        Intent done = await(AudioCacheService.BROADCAST_DOWNLOADED);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Awaited after the download finished, this returns the earliest progress broadcast, so
        // the test asserts that the first report already counts all 5000 bytes.
        Intent progress = await("com.mivorio.dev241078.app883936.FileDownloader.broadcast.PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AUDIO.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = baseUrl + "/files/b.mp3";
        ServiceController<AudioCacheService> controller = start(download(uri));
        File file = new File(await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Start id 2 on the same controller sends the delete to the service instance that holds
        // the download.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 2);
        await(AudioCacheService.BROADCAST_DELETED);
        assertFalse(file.exists());
        assertFalse(controller.get().isDownloaded(uri));
    }

    /** A second request for a cached track reuses the copy and leaves no download notice behind. */
    @Test
    public void repeatedDownloadReusesTheCachedCopy() throws Exception {
        String uri = baseUrl + "/files/e.mp3";
        ServiceController<AudioCacheService> controller = start(download(uri));
        await(AudioCacheService.BROADCAST_DOWNLOADED);

        // Same URI again on the same instance, after the first copy is in the cache.
        controller.withIntent(download(uri)).startCommand(0, 2);
        await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, controller.get().getCacheItem(uri).state);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void savedIndexLoadsAgain() throws Exception {
        String name = "test_cache.dat";
        String uri = baseUrl + "/files/c.mp3";
        // Starts the service with no job, so the test can set cache entries directly.
        ServiceController<AudioCacheService> controller = start(new Intent(AudioCacheService.ACTION_START));
        controller.get().setPinned(uri, true);
        controller.get().setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name)).startCommand(0, 2);
        await(AudioCacheService.BROADCAST_SAVED);
        // Cleared before the load so that the wait loop below ends only when the loaded index is
        // registered, not the one just saved.
        AudioCacheService.registerCache(name, null);

        AudioCacheService other = start(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, name)).get();
        // Polls for at most 5 s, idling the app each pass; the assertion fails the test on
        // timeout.
        for (long end = System.currentTimeMillis() + 5000; AudioCacheService.getCache(name) == null; ) {
            assertTrue(System.currentTimeMillis() < end);
            AppLauncher.idle(app);
        }
        // Switches the service to the loaded index before asking about the URI.
        other.setCurrentFile(name);
        assertTrue(other.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getCacheItem(uri).state);
    }

    /** A download that ends after the service moved to another index is recorded in its own index. */
    @Test
    public void downloadForAnEarlierIndexIsRecordedThere() throws Exception {
        String uri = baseUrl + "/files/f.mp3";
        ServiceController<AudioCacheService> controller = start(new Intent(AudioCacheService.ACTION_START));
        controller.get().setCurrentFile("first.dat");
        // The worker does not run until await idles the app, so the switch to second.dat below
        // always happens while this download is still open.
        controller.withIntent(download(uri)).startCommand(0, 2);
        controller.get().setCurrentFile("second.dat");
        await(AudioCacheService.BROADCAST_DOWNLOADED);

        assertFalse(controller.get().isInCache(uri));
        // Reads first.dat from storage to show that the finished download went into the index that
        // was current when it began.
        assertTrue(AudioCacheLoader.load(app, "first.dat").isDownloaded(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    /** Entries made before the first cache file is chosen go along into it. */
    @Test
    public void entriesMadeBeforeTheFirstFileIsChosenAreKept() throws Exception {
        AudioCacheService service = start(new Intent(AudioCacheService.ACTION_START)).get();
        service.setPinned("u1", true);
        service.setCurrentFile("nofile.dat");
        // Lets any work queued by the file switch finish before the check.
        AppLauncher.idle(app);
        assertTrue(service.isInCache("u1"));
    }

    /** A download that fails after the service moved to another index ends and takes the notice down. */
    @Test
    public void failedDownloadForAnEarlierIndexEnds() throws Exception {
        // Not under /files/, so the server answers with HTML and the download fails.
        String uri = baseUrl + "/page.mp3";
        ServiceController<AudioCacheService> controller = start(new Intent(AudioCacheService.ACTION_START));
        controller.get().setCurrentFile("first.dat");
        controller.withIntent(download(uri)).startCommand(0, 2);
        controller.get().setCurrentFile("second.dat");
        await("com.mivorio.dev241078.app883936.FileDownloader.broadcast.ERROR");

        assertFalse(controller.get().isPending(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = baseUrl + "/page.mp3";
        AudioCacheService service = start(download(uri)).get();
        await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    /** Progress comes after each chunk; a cancel leaves no file behind. */
    @Test
    public void downloadReportsEachChunkAndStopsWhenCancelled() throws Exception {
        File file = new File(app.getCacheDir(), "d.mp3");
        List<Long> reports = new ArrayList<>();
        DownloadUtil.DownloadCallback callback = new DownloadUtil.DownloadCallback() {
            @Override
            public void setTotalBytes(long total) {
                assertEquals(AUDIO.length, total);
            }

            @Override
            public int getChunkSize() {
                return 2000;
            }

            @Override
            public boolean publishProgress(long downloaded) {
                reports.add(downloaded);
                // Returns true on the second report (4000 bytes); the assertions below expect this
                // to stop the download and remove both the file and its .part file.
                return reports.size() == 2;
            }
        };
        DownloadUtil.downloadToFile(DownloadUtil.openConnection(baseUrl + "/files/d.mp3", "audio/*", null, 5000, 5000),
                file, callback);
        assertEquals(2000L, (long) reports.get(0));
        assertEquals(2, reports.size());
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    /** A cancel that names no download is answered like any other. */
    @Test
    public void cancelWithNoExtrasIsAnsweredCancelled() throws Exception {
        // Built directly with the cancel action and no extras, outside AudioCacheService.
        Robolectric.buildService(FileDownloader.class,
                new Intent("com.mivorio.dev241078.app883936.FileDownloader.action.CANCEL")).create().startCommand(0, 1);
        await("com.mivorio.dev241078.app883936.FileDownloader.broadcast.CANCELLED");
    }

    @Test
    public void errorStatusFailsTheConnection() throws Exception {
        // HttpServer picks the context with the longest matching path, so this one wins over "/"
        // for the request below; -1 sends no body.
        server.createContext("/missing.mp3", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
        });
        try {
            DownloadUtil.openConnection(baseUrl + "/missing.mp3", "audio/*", null, 5000, 5000);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
    }

    /** Past its size the map drops its oldest record and deletes that record's file. */
    @Test
    public void fullMapEvictsTheOldestEntryWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Holds at most 2 records; the listener writes "uri success" for each file that eviction
        // deletes.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = new File(app.getCacheDir(), "old.mp3");
        assertTrue(file.createNewFile());
        map.setFilePath("old", file.getPath());
        map.setPinned("new", true);
        // Reading old counts as a use, so new becomes the oldest record and is the one that goes
        // when newest is added; it has no file, and the test expects no listener call for it.
        map.getStatus("old");
        map.setPinned("newest", true);
        assertFalse(map.isInCache("new"));
        assertTrue(file.exists());
        // A third record again exceeds the size of 2; old is now the oldest, so it goes and its
        // file is deleted with success true.
        map.setPinned("last", true);
        assertEquals(List.of("old true"), deleted);
        assertFalse(file.exists());
    }

    private Intent download(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * Creates a fresh service and delivers the intent as start id 1; tests that send further
     * commands use id 2.
     */
    private ServiceController<AudioCacheService> start(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the started worker services until a local broadcast with that action arrives. */
    private Intent await(String action) throws Exception {
        // Idles the app and rescans the whole list every 5 ms for at most 5 s, then fails with the
        // missing action.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            AppLauncher.idle(app);
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + action);
    }
}
