/*
 * Runs AudioService under Robolectric with shadow media players and records every local broadcast
 * it sends, so each test can check the service's getters and the exact order of its events. setUp
 * gives every data source a fixed length and keeps the newest shadow player. It gets the service
 * instance through its binder. Helpers build a three-track playlist through the playlist's
 * expander, hand it to the service, then drive the service by calling onStartCommand and idling
 * the main looper, so that posted work and broadcasts have run before any assertion. Playback time
 * moves only when a test advances the looper, so idling for DURATION plays a track to its end.
 * Tests call handOver or setPlaylist before play, because the play action only carries a track
 * index.
 */
package com.mivorio.dev241078.app883936;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService on a playlist built through the playlist's own expander, as a screen hands it over. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Class name the playlist is built for; the notification test expects its content intent to
     * open this class.
     */
    private static final String SCREEN = "com.mivorio.dev241078.app883936.Radio248435";
    /**
     * Base URL of every track: a name such as "Two" becomes FILES + "Two.mp3", and setUp matches
     * "missing.mp3" against the same base.
     */
    private static final String FILES = "http://localhost:8000/files/";
    /**
     * Length in milliseconds that each shadow player reports, so advancing the looper by this much
     * ends a track.
     */
    private static final int DURATION = 10000;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One string per broadcast: the action's last dotted segment, followed by the state extra when
     * there is one.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadow of the most recently created MediaPlayer, used to inject an error into the player
     * that is preparing.
     */
    private ShadowMediaPlayer lastPlayer;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // the missing file takes long to prepare, so it fails while preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION,
                source.equals(DataSource.toDataSource(FILES + "missing.mp3")) ? 60000 : 0));
        // Keep each new player's shadow, so a test can reach the one the service made for the
        // current track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // The filter covers the five service broadcasts a test asserts on.
        IntentFilter filter = new IntentFilter();
        for (String action : asList(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // An action ending in ".STATE_CHANGED" with the state "Preparing" is recorded as
                // "STATE_CHANGED Preparing"; a broadcast without the state extra is recorded as
                // its bare suffix.
                events.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
            }
        }, filter);
        // Only create runs here; tests start commands by calling onStartCommand directly rather
        // than through the controller.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, app, AudioService.class);
        // The START intent is bound and the service instance is taken from the returned
        // ServiceBinder's serviceRef.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds a playlist through the expander with the screen id and folder: every name becomes a
     * file URL of type "file" and serves as its title, and descriptions stay null.
     */
    private Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, String... names) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Radio248435/radio_playlist_0");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = FILES + names[i] + ".mp3";
            types[i] = "file";
        }
        return expander.expand(files, names, new String[names.length], types).build();
    }

    /**
     * Returns the list so tests can compare its items with the service's by identity.
     */
    private Playlist handOver(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist list = playlist(shuffle, repeat, "One", "Two", "Three");
        service.setPlaylist(list);
        service.playerType = 3;
        return list;
    }

    /**
     * A negative index leaves out the track-index extra. The intent goes straight to
     * onStartCommand with start id 1, and the idle lets posted work and broadcasts finish before
     * the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears auto start before sending the play action for the index.
     */
    private void play(int index) {
        service.setAutoStart(false);
        send(service.getPlayAction(), index);
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * The five broadcasts arrive in a fixed order: Preparing, track, text, position, then Playing.
     */
    @Test
    public void playPreparesAndPlaysTheTrack() {
        Playlist list = handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        play(1);

        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals("Two", service.getNowPlayingText());
        // Advancing 1500 ms of looper time moves the shadow player, and so the service's position,
        // to 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void pausePlayAndStopActOnTheTrack() {
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        events.clear();
        // A play action on the paused track only resumes it: one Playing change, with no Preparing
        // and no track change.
        send(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Playing"), events);

        events.clear();
        // The same play action sent after setAutoStart(false) prepares the track again, so
        // Preparing comes first.
        play(0);
        assertEquals("STATE_CHANGED Preparing", events.get(0));

        // Stop leaves no current track and takes the service out of the foreground.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stopPlaybackRewindsTheCurrentTrack() {
        Playlist list = handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        play(2);
        events.clear();
        // This is a direct call, not an intent, so the looper is idled by hand to deliver the
        // broadcasts.
        service.stopPlayback();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("STATE_CHANGED Stopped", "POSITION_CHANGED"), events);
        // Stopping keeps the playlist index at 2, while the position reads -1.
        assertEquals(2, list.getCurrentIndex());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void notificationReopensThePlayingScreen() {
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        play(2);

        // The foreground notification's content intent should reopen SCREEN with the playing index
        // as AutoPlayTrack and the fromNotification flag set.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_manager_notification_channel", notification.getChannelId());
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertEquals(2, screen.getIntExtra("AutoPlayTrack", -1));
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        play(1);
        send(service.getNextAction(), -1);
        assertSame(list.getItem(2), service.getCurrentItem());

        events.clear();
        // With repeat OFF, next on the last track (2) does nothing and sends no broadcast.
        send(service.getNextAction(), -1);
        assertEquals(new ArrayList<String>(), events);

        // With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertSame(list.getItem(0), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(list.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist list = handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // Under ONE_TRACK, the end of track 1 starts track 1 again.
        playToEnd();
        assertSame(list.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        playToEnd();
        // Under ALL_TRACKS, the end of the last track (2) moves to track 0.
        assertSame(list.getItem(0), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        playToEnd();
        // Under OFF, the end of the last track stops playback, and Stopped is the final broadcast.
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    @Test
    public void shuffleWithoutRepeatPlaysEachTrackOnceThenStops() {
        handOver(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        play(0);
        // Three runs to the end must give three distinct items: no track repeats, and playback
        // stops after the third.
        HashSet<AudioItem> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(service.isPlaying());
            played.add(service.getCurrentItem());
            playToEnd();
        }
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableUrlEndsInErrorAndStopped() {
        service.setPlaylist(playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, "One", "missing"));
        play(1);
        events.clear();
        // The player for "missing" is still preparing because of the long prepare time set in
        // setUp, so the error arrives during preparation.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("STATE_CHANGED Stopped", "ERROR"), events);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() throws Exception {
        handOver(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // "LOAD" only marks the intent, so the test can spot it among the started services.
        Intent load = new Intent("LOAD", null, app, AudioService.class);
        Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", "other")
                .putExtra("com.mivorio.dev241078.app883936.extra.TITLE", "Two, saved")
                .putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The play intent names a playlist other than the one handed over and carries a pending
        // intent for loading it.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service sends the pending load intent and stays stopped until the playlist arrives.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = loaded();
        assertSame(other, service.getPlaylist());
        assertSame(other.getItem(1), service.getCurrentItem());
        // The TITLE extra becomes the now-playing text once the loaded playlist plays track 1.
        assertEquals("Two, saved", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // the same playlist read again takes the place of the one playing, on the same track
        events.clear();
        Playlist reread = loaded();
        assertSame(reread, service.getPlaylist());
        assertEquals(1, reread.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Replacing the playlist with a rereading on the same track sends no broadcast.
        assertEquals(new ArrayList<String>(), events);
    }

    /** A playlist manager's worker thread reports the "other" playlist loaded from its file. */
    private Playlist loaded() throws InterruptedException {
        // Id "other" with a null folder and two files with null titles.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", null);
        Playlist other = expander.expand(new String[] {FILES + "a.mp3", FILES + "b.mp3"}, new String[2],
                new String[2], new String[] {"file", "file"}).build();
        // onPlaylistLoaded is called from a separate thread; join waits for it, then the idle runs
        // whatever reached the main thread.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(other));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        return other;
    }
}
