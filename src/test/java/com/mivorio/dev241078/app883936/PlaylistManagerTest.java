/*
 * Drives Radio248435_PlaylistManager as a started service. Every test builds intents from PREFIX
 * action names and EXTRA keys, starts the manager, runs its worker looper and then the main
 * looper, and reads the outcome from readStatus and the broadcasts captured by setUp's receiver.
 * Playlist files are written to the app's files directory in the JSON that PlaylistLoader.save
 * produces, with the timestamp field replaced to control the file's age. The loaded playlist is a
 * static slot that setUp clears, so a result cannot leak from one test into the next. The cancel
 * tests depend on order: the CANCEL intent reaches the same manager while a LOAD or EXPAND is
 * still pending.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** LOAD, EXPAND, SAVE and CANCEL through Radio248435's playlist manager and its real arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action names and broadcast names, such as PREFIX + "action.LOAD".
     */
    private static final String PREFIX = "com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends, such as EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.mivorio.dev241078.app883936.PlaylistManager.extra.";
    private static final String FILE = "Radio248435_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 ms: the usual age limit for LOAD.
     */
    private static final long DAY = 86400000L;
    /**
     * 60 × 1000 ms: the margin on either side of the age limit.
     */
    private static final long MINUTE = 60000L;
    /**
     * Playlist id that the template and EXPAND's PLAYLIST_ID extra both use.
     */
    private static final String ID = "com.mivorio.dev241078.app883936.Radio248435";

    /**
     * Every captured broadcast, in order; last() reads the newest one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the static loaded playlist left by an earlier test.
        Radio248435_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        // With no file written, LOAD ends NOT_FOUND and broadcasts PLAYLIST_NOT_LOADED with the
        // status name as an extra.
        assertEquals(PlaylistStatus.NOT_FOUND, run(load(DAY)));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheRemotePlaylist() throws Exception {
        StubServers.station();
        // EXPAND works on the playlist already held as loaded, so the template is installed first.
        Radio248435_PlaylistManager.setLoadedPlaylist(template().build());
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio248435_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio248435_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio248435_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio248435_track_types);

        assertEquals(PlaylistStatus.EXPANDED, run(expand));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", last().getAction());
        assertEquals(ID, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Radio248435_PlaylistManager.getLoadedPlaylist();
        // The checks fix the expanded playlist's size, folder, the titles at 0 and 3, and the URI
        // and type at 5.
        assertEquals(6, expanded.size());
        assertEquals("Radio248435/radio_playlist_0", expanded.folder);
        assertEquals("Live", expanded.getItem(0).title);
        assertEquals("radio248435 1", expanded.getItem(3).title);
        assertEquals("http://localhost:8000/files/radio248435_3.mp3", expanded.getUri(5));
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(5).type);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistAsFresh() throws Exception {
        // Shuffle, repeat and index 2 are set away from their defaults, so the round trip has to
        // carry each of them.
        Playlist saved = fromArrays();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        Radio248435_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());

        // With the slot cleared, the playlist can only come from the file that was just saved.
        Radio248435_PlaylistManager.setLoadedPlaylist(null);
        // The file was saved moments ago, so it is well within DAY and loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, run(load(DAY)));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Radio248435_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            // Each item must come back at its own position with the same description.
            assertEquals(i, loaded.indexOf(saved.getItem(i)));
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
    }

    /** The age limit: a file a minute younger than it is fresh, a minute older or ahead of now is stale, 0 is none. */
    @Test
    public void fileAgeAgainstTheLimit() throws Exception {
        // writeFile overwrites the same file each time; the load with limit 0 reads the file dated
        // a day and a minute back.
        writeFile(System.currentTimeMillis() - DAY + MINUTE);
        assertEquals(PlaylistStatus.FRESH, run(load(DAY)));
        writeFile(System.currentTimeMillis() - DAY - MINUTE);
        assertEquals(PlaylistStatus.STALE, run(load(DAY)));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.FRESH, run(load(0)));
        writeFile(System.currentTimeMillis() + MINUTE);
        assertEquals(PlaylistStatus.STALE, run(load(DAY)));
    }

    @Test
    public void corruptFileIsAnErrorLoading() throws Exception {
        // A truncated JSON object cannot be parsed, so the load fails and leaves no playlist.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(load(DAY)));
        assertNull(Radio248435_PlaylistManager.getLoadedPlaylist());
    }

    /** A LOAD held inside its read (the file is a pipe) is cancelled; the read then ends and loses. */
    @Test
    public void cancelEndsARunningLoad() throws Exception {
        File pipe = new File(app.getFilesDir(), FILE);
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the host and exit with 0; the manager then opens a named pipe
        // instead of a regular file.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        String content = fileText(System.currentTimeMillis());
        ServiceController<Radio248435_PlaylistManager> service =
                Robolectric.buildService(Radio248435_PlaylistManager.class, load(DAY)).create().startCommand(0, 1);
        try (OutputStream out = new FileOutputStream(pipe)) {  // returns once the manager opened the file
            // CANCEL reaches the same manager before any content exists, so the read can only
            // finish after the cancel.
            service.withIntent(intent("CANCEL")).startCommand(0, 2);
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        finish(service);
        // The cancelled load records CANCELLED_LOADING, broadcasts ERROR and installs no playlist.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio248435_PlaylistManager.readStatus(app));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertNull(Radio248435_PlaylistManager.getLoadedPlaylist());
    }

    /** A manager that has taken a CANCEL ends a later EXPAND as cancelled, with one error. */
    @Test
    public void expandAfterACancelEndsCancelledWithOneError() throws Exception {
        Radio248435_PlaylistManager.setLoadedPlaylist(template().build());
        ServiceController<Radio248435_PlaylistManager> service =
                Robolectric.buildService(Radio248435_PlaylistManager.class, intent("CANCEL")).create().startCommand(0, 1);
        service.withIntent(intent("EXPAND")).startCommand(0, 2);
        finish(service);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio248435_PlaylistManager.readStatus(app));
        // Exactly one ERROR broadcast: the cancelled expand reports once.
        assertEquals(1, broadcasts.stream().filter(b -> (PREFIX + "broadcast.ERROR").equals(b.getAction())).count());
    }

    /**
     * An AUTOMATIC-source expander with the station id and folder, shared by fromArrays and the
     * EXPAND test.
     */
    private Playlist.PlaylistExpander template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID,
                "Radio248435/radio_playlist_0");
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander;
    }

    private Playlist fromArrays() {
        return template().fromResources(app, R.array.Radio248435_track_files, R.array.Radio248435_track_titles,
                R.array.Radio248435_track_descriptions, R.array.Radio248435_track_types).build();
    }

    /**
     * Saves a real playlist to template.json through PlaylistLoader and reads the JSON back, so
     * the written file keeps the saved format with only its timestamp replaced.
     */
    private String fileText(long timestamp) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(fromArrays());
        loader.save(app, "template.json");
        JSONObject file = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "template.json").toPath()),
                StandardCharsets.UTF_8));
        return file.put("timestamp", timestamp).toString();
    }

    private void writeFile(long timestamp) throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), fileText(timestamp).getBytes(StandardCharsets.UTF_8));
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Radio248435_PlaylistManager.class);
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent last() {
        // Fails with "no broadcast" rather than an index error when nothing arrived.
        assertNotNull("no broadcast", broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1));
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** Starts the manager with the intent, waits for its worker and delivers its broadcasts. */
    private PlaylistStatus run(Intent intent) {
        // A new manager per call; the result is the status it stored, read back through
        // readStatus.
        finish(Robolectric.buildService(Radio248435_PlaylistManager.class, intent).create().startCommand(0, 1));
        return Radio248435_PlaylistManager.readStatus(app);
    }

    private void finish(ServiceController<Radio248435_PlaylistManager> service) {
        // Reads the worker looper from the manager's mServiceLooper field and runs its queue,
        // which carries out the started intents; then idles the main looper so queued local
        // broadcasts reach the receiver.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
