/*
 * Runs SetRingtoneService the way a screen starts it: a Robolectric service built with the item,
 * folder and ringtone type as extras. A local broadcast receiver collects the service's outcome
 * while the test keeps the app idle, and run returns the first action received. Each test then
 * checks Robolectric's settings and MediaStore: which entry RingtoneManager now names as the
 * default, that entry's flags, title, folder and stored bytes, or that nothing was stored at all.
 * An HTTP server on a free local port supplies the remote cases.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService as the screens start it; Robolectric's MediaStore and settings stand for the device's. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * FLAGS, TYPES and FOLDERS are parallel arrays. For index i, type i must set only flag i and
     * file the entry under folder i. For example, i = 1 means TYPE_NOTIFICATION, IS_NOTIFICATION 1
     * with the other two flags 0, and a path starting "Notifications".
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {"Ringtones", "Notifications", "Alarms"};

    /**
     * Robolectric supplies a fresh application for each test, so no default ringtone or MediaStore
     * entry carries over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetBecomesRingtoneNotificationAndAlarm() throws Exception {
        AudioItem item = new AudioItem("silence.wav", "Tone", "", AudioItem.TrackType.ASSET, null, null, null);
        byte[] audio;
        // Read from the same folder that is passed to run, so the stored copy can be compared byte
        // for byte with its source.
        try (InputStream in = app.getAssets().open("Radio248435/radio_playlist_0/silence.wav")) {
            audio = in.readAllBytes();
        }
        for (int i = 0; i < TYPES.length; i++) {
            // Each type is a separate service run on the same item, and each must report success
            // before the entry it left is inspected.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(item, "Radio248435/radio_playlist_0", TYPES[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
            try (Cursor entry = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                for (int f = 0; f < FLAGS.length; f++) {
                    // The column name is the failure message, so a wrong flag names itself; f == i
                    // expects 1 only for the matching type.
                    assertEquals(FLAGS[f], f == i ? 1 : 0, entry.getInt(entry.getColumnIndexOrThrow(FLAGS[f])));
                }
                assertEquals("Tone", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        .startsWith(FOLDERS[i]));
                // DATA holds a file path on the test machine, and the copy written there must
                // equal the asset exactly.
                assertArrayEquals(audio, Files.readAllBytes(Paths.get(
                        entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)))));
            }
        }
    }

    @Test
    public void missingAssetEndsInError() throws Exception {
        AudioItem item = new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET, null, null, null);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, run(item, "Radio248435/radio_playlist_0", RingtoneManager.TYPE_RINGTONE));
        // A failed run must not leave a default behind; with no default set, the lookup returns
        // null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** A remote file is fetched over HTTP; an HTML answer is no sound and leaves no MediaStore entry. */
    @Test
    public void remoteAudioIsFetchedAndHtmlRefused() throws Exception {
        // Port 0 lets the system pick a free port. The handler's Content-Type depends only on
        // whether the path ends in ".mp3", while the body is always 300 zero bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = new byte[300];
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            AudioItem page = new AudioItem(base + "/page", "Page", "", AudioItem.TrackType.FILE, null, null, null);
            // Only the Content-Type differs between this request and the song below, so the
            // refusal rests on the text/html type and not on the bytes.
            assertEquals(SetRingtoneService.BROADCAST_ERROR, run(page, null, RingtoneManager.TYPE_ALARM));
            try (Cursor all = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null)) {
                // The HTML refusal must also leave the external audio table empty, not just report
                // an error.
                assertEquals(0, all.getCount());
            }
            AudioItem song = new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.FILE, null, null, null);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, run(song, null, RingtoneManager.TYPE_ALARM));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            // The stored entry's MIME type must be the audio/mpeg the server announced for the
            // song.
            assertEquals("audio/mpeg", app.getContentResolver().getType(uri));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private String run(AudioItem item, String folder, int type) throws Exception {
        // Filled on whatever thread delivers the broadcast and read by the polling loop below;
        // only the first action received is returned.
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The extra keys are full strings written out here, so they must match the names the
        // service reads exactly, or it runs without its item, folder or type.
        Robolectric.buildService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type))
                .create().startCommand(0, 1);
        // Polls every 5 ms against a 5-second wall-clock deadline; the assertion fails the test
        // once the deadline passes with no broadcast received.
        for (long end = System.currentTimeMillis() + 5000; actions.isEmpty(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
            AppLauncher.idle(app);
        }
        // Unregistering keeps a test that calls run twice from also feeding the first call's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return actions.get(0);
    }
}
