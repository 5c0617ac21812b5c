/*
 * Drives playback on each screen given by the shared parameterized base, tapping rows, buttons,
 * toolbar menu items and indicators, then checking both the AudioService state and the views that
 * mirror it. Every helper that taps or clicks runs the main looper until idle, so the assertions
 * see the screen after its broadcasts are handled. Shuffle and repeat choices are checked in the
 * service's playlist, in the screen's SharedPreferences file, and across a reopen or a list built
 * anew. The notification test rebuilds the screen from the notification's saved intent to check it
 * picks up the running playback.
 */
package com.mivorio.dev241078.app883936;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Playing the screen's tracks through the audio service, from the controls and the menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest extends ScreenTestBase {

    /**
     * The broadcast action, its extra key and the preferences file name are all built from this
     * prefix.
     */
    private static final String PACKAGE = "com.mivorio.dev241078.app883936";

    @Test
    public void aTappedTrackPlaysWithItsTitleAndElapsedTime() throws Exception {
        int row = row('a');
        tapRow(row);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertTrue(AudioItem.areSame(item(row), service().getCurrentItem()));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(text(R.id.track_title).contains(item(row).title));
        // The shadow media player gives every file one minute, and after 3.5 seconds of looper
        // time the label shows whole seconds only, "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void pauseThenPlayResumes() throws Exception {
        tapRow(row('a'));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopEndsPlaybackAndClearsTheControls() throws Exception {
        tapRow(row('a'));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(shown(R.id.play));
        // Stop resets the elapsed label and the seek bar to zero instead of leaving the last
        // position.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        int row = row('a');
        tapRow(row);
        click(R.id.next);
        // This expects the row after the first asset to exist, since next must land on row + 1.
        assertTrue(AudioItem.areSame(item(row + 1), service().getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        click(R.id.prev);
        assertTrue(AudioItem.areSame(item(row), service().getCurrentItem()));
    }

    @Test
    public void theSeekBarAndTimeFollowTheServicePosition() throws Exception {
        tapRow(row('a'));
        click(R.id.stop);
        tapRow(row('f'));
        // The position is in milliseconds: 65000 shows as "1:05", and the seek bar is expected at
        // 65000 or at its max if that is lower.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", 65000));
        idle();
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(Math.min(65000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax()),
                ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() throws Exception {
        tapRow(row('a'));
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        // After the reopen the shuffle mode is read from the service, while the repeat mode is
        // read from the preferences under REPEAT_MODE by its enum name.
        reopen();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
        // The shuffle choice is stored under PLAYLIST_MODE by its enum name.
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    /** The chosen shuffle mode holds for a list that the screen builds anew, as after the app restarts. */
    @Test
    public void theChosenShuffleModeHoldsForAListBuiltAnew() throws Exception {
        menu(R.id.shuffle_mode_on);
        // Destroying the screen and clearing the service playlist makes the next tap build a new
        // list, which must still take the chosen shuffle mode.
        controller.pause().stop().destroy();
        idle();
        service().setPlaylist(null);
        open();
        tapRow(row('a'));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThroughTheModes() throws Exception {
        tapRow(row('a'));
        // The shuffle indicator toggles between two modes; the repeat indicator steps OFF,
        // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast when repeat turns off.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        int row = row('f');
        tapRow(row);
        menu(R.id.share);
        String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with listening_to formatted with an empty argument and end with the
        // track's uri; the text is the failure message.
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, "")));
        assertTrue(text, text.contains(item(row).title) && text.endsWith(item(row).uri));
        // The context menu shares its own row, here the asset, while the remote file is the one
        // playing.
        contextItem(row('a'), R.string.audio_context_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(item(row('a')).title));
    }

    @Test
    public void theNotificationReopensThePlayingScreen() throws Exception {
        int row = row('a');
        tapRow(row);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent is what tapping the notification would send, and it must name this
        // screen's class.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller.pause().stop().destroy();
        idle();
        // The old screen is destroyed first, so the shown state can only come from the service
        // that kept playing.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        idle();
        assertTrue(shown(R.id.pause));
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertTrue(text(R.id.track_title).contains(item(row).title));
        // A position of -1 would mean the service has none.
        assertNotEquals(-1, service().getPosition());
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(PACKAGE + ".AudioActivity", Context.MODE_PRIVATE);
    }
}
