/*
 * Drives a screen that lists audio tracks and streams, plays them through a bound AudioService,
 * and keeps per-track cache state in step through a bound AudioCacheService. The Playlist is built
 * from resource arrays or loaded and expanded by Radio248438_PlaylistManager, and is shown in a
 * RecyclerView through PlaylistAdapter. Button clicks, list clicks and context menu choices become
 * intents started on the services. Broadcasts from the audio service and from the playlist manager
 * reach receivers that are registered in onStart and removed in onStop. Those receivers update the
 * title, seek bar, elapsed time and play/pause buttons. Track info is fetched while progress
 * dialog 3 shows and is then displayed in dialog 2, and shuffle and repeat choices are written to
 * shared preferences.
 */
package com.mivorio.dev241078.app883936;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev241078.app883936.CacheItem.CacheState;
import com.mivorio.dev241078.app883936.Playlist.AdvanceReason;
import com.mivorio.dev241078.app883936.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app883936.Playlist.PlaylistSource;
import com.mivorio.dev241078.app883936.Playlist.RepeatMode;
import com.mivorio.dev241078.app883936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as its own click listener, item click listener and context menu listener, so
 * refreshPlaylistView passes this to the PlaylistAdapter constructor three times, and onClick
 * handles the control buttons by view id.
 */
public class Radio248438 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Variables
    boolean showingTrackInfo;
    /**
     * Holds a uri that isDifferentFromLastBad compares against. A live-stream item whose uri
     * equals it skips the station lookup and shows an empty StationInfo. The value survives
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * When true, refreshPlaylistView or onServiceConnected plays track 0 once both a playlist and
     * a service are present. onCreate clears it, and each auto-play attempt clears it again.
     */
    private boolean playFirstPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null when needRefreshAction is false, and
     * in that case showRefreshMenu can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * replays the request through showRefreshMenu, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set from the expandable
     * check in onCreate and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * List shown by the adapter. onServiceConnected may replace it with the service's own instance
     * when isSameAs holds, after which the activity and the service share one object and its
     * current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside dialog 2. onSaveInstanceState captures it while the
     * dialog shows, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the text for dialog 2. They are filled by the track info callback, by
     * showTrackInfo for streams, or by the asset fallback. In onPrepareDialog, a null or empty
     * field hides its heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog can
     * start the lookup, and it is cleared when the lookup finishes or is cancelled. It is saved as
     * a Parcelable so onCreate can tell a lookup was in flight.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when progress dialog 3 is cancelled and again in
     * onDestroy, and completion callbacks clear it before posting dialog updates.
     */
    TrackInfoTask pendingTask;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation. The Stopped branch and the now-playing handler compare it with
     * R.string.no_track.
     */
    private String statusText;
    private CacheSession cacheSession;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. It controls whether
     * onCreate, onRestart and onStop go through Radio248438_PlaylistManager to load, reload or
     * save the list.
     */
    private boolean playlistExpandable;
    /**
     * Service instance read from the ServiceBinder's reference in onServiceConnected. It stays
     * null until then and is cleared in onDestroy, so nearly every use is null-checked first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested keeps onStart from calling bindService a second time while a bind is pending,
     * and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by cacheServiceConnection. Context menu actions use the bound cache service directly
     * when it is present, and otherwise send an intent to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Button references are looked up lazily in onCreate and again in updatePlayPauseButtons, so
     * the controls work after the ViewStub has been inflated.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A value of -1 means no default color has been resolved yet. onCreate fills it from
     * ColorUtils, and share text uses its label as a fallback.
     */
    int defaultColor = -1;
    /**
     * Holds request code 1, 2 or 3 (ringtone, notification or alarm) while a permission answer is
     * pending, or -1 when nothing is pending. Together with pendingPermissionPosition it carries
     * the chosen list position through the rationale dialog, the system settings screen and the
     * permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which replaces its text before each show.
     */
    private Toast toast = null;
    /**
     * accentColor is set by applyToolbarColor and tints the play, pause and stop icons and the
     * title and time text.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Muted swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Feature switches for context menu entries and the share action. Each is checked both when
     * the menu is built and again when its item is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blink cycle: true while the clock view is hidden.
     */
    private boolean blinkHidden = false;
    /**
     * Handler created with the activity. Lookup callbacks post dialog changes to it so that
     * removeDialog and showDialog run on its thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 if no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none. Whichever of refreshPlaylistView
     * and onServiceConnected first has both a playlist and a service consumes it once.
     */
    private int autoPlayTrack = -1;

    private static boolean firstRun = true;
    /**
     * Static helper that is shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    //region Override methods

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the base class hook for custom window color. Coloring on this screen
        // goes through onToolbarSwatchReady and applyToolbarColor instead.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Radio248438_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type name and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether a parent screen can be reached from this activity.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // A muted color of -1 means no swatch was found, so the controls keep their background.
        // The vibrant color is still passed to applyToolbarColor, which falls back to the theme's
        // primary color when it is also -1.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(vibrantColor);
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the recycler, the music_controls stub and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad step, the content ad is loaded again into the same
        // container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration-change restart before the base class returns its retained object;
        // onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action: playback state changes, now-playing text, position
         * updates and error messages.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service's playlist is the one shown here, so
            // playback started from another list cannot change this screen.
            if (!isPlayingQueue()) {
                return;
            }

            // The STATE extra must be a PlaybackState name; a missing or unknown value makes
            // valueOf throw.
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                // Each state sets the button visibility, the seek bar and the clock. After the
                // switch, all rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the upcoming title and the pause button, and it resets the
                    // seek bar and clock to zero before any position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause and hides play, because isPlayingQueue already
                        // held when this receiver got past its first check.
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The seek bar may be null after onStop; in that case only the clock text
                        // is reset.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing goes through updatePlaybackUi, which also starts the one-second
                    // progress loop.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking and show the current time
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Paused shows play and starts the blink timer, which toggles the clock's
                    // visibility until the state changes.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        if (blinkTask != null) {
                            // blinkTask is a field initializer, so it exists from construction;
                            // the null check only guards against it being cleared.
                            blinkTask.start();
                        }
                    }
                    break;

                    // Stopped resets the position display, stops blinking and leaves the clock
                    // visible.
                    case Stopped: {
                        // Reset seek bar and current time
                        if (seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again here before being
                            // reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking and show the current time
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title unless it already shows the no-track string. After a
                        // stop, the title is therefore either that string or empty.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Redraws all rows after any state change, so each row can show the new state of
                // the playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title is not the no-track string, which
                // matches the Stopped branch.
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value serves as seek bar progress and, through TimeFormatter,
                // as clock text. The clock is updated even when the seek bar is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from Radio248438_PlaylistManager. The loaded or expanded playlist is read
     * from the manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or its playlist isSameAs the old one, in which case the service is
                // moved onto the new list below.
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Set repeat and shuffle mode before reloading playlist into adapter
                RepeatMode repeatMode = RepeatMode.OFF;
                // Repeat is forced to OFF. Shuffle comes from the stored preference, falling back
                // to the current playlist, then the service, then SEQUENTIAL.
                ShuffleMode shuffleMode = getPlaybackShuffleMode();

                // If the manager has no current playlist, the screen keeps its old list and no
                // state changes.
                Playlist loadedPlaylist = Radio248438_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync service with new playlist
                    syncServicePlaylist(playlist);

                    // The adapter is updated and the saved scroll row restored before the loaded
                    // list is written back through the manager's SAVE action.
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was following this screen, it receives the new instance
                    // here as well as in syncServicePlaylist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Resumes the blinking clock when the service is paused on this list, the same
                    // check that onServiceConnected makes.
                    if (audioService != null && isPlayingQueue()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Unable to load saved list -- load original
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED, but nothing is saved from here,
                // because loadExpandedPlaylist already asks the manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Set repeat and shuffle mode before reloading playlist into adapter
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaybackShuffleMode();

                Playlist expandedPlaylist = Radio248438_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync service with new playlist
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses refresh progress whether or not an expanded playlist came back.
                hideRefreshMenu();
            } else if ("com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING collapses the refresh progress; every other status is ignored.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Service connection

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack completes. It takes the service, refreshes
        // the UI, reconciles the two playlists, and then handles any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            // This is set before updatePlaybackUi, so later onStart calls skip binding.
            serviceBound = true;

            updatePlaybackUi();

            // A service that is already paused on this list makes the clock blink straight away.
            if (audioService != null && isPlayingQueue()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // There are three cases. A service with no playlist or an empty one receives ours. An
            // identical playlist makes this screen adopt the service's instance so both share the
            // current index. A different non-empty service playlist is left untouched.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // setAutoStart(false) goes with every hand-over here, so giving the service a
                // playlist does not by itself start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist yet -- hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Playlists are identical -- use the service's copy
                    playlist = servicePlaylist;
                    // Adopting the service's instance also means the adapter must switch to it, or
                    // the rows would show a stale copy.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play a newly requested track under the check that refreshPlaylistView applies
                if (autoPlayTrack >= 0) {
                    // The requested track starts only if the service is stopped, or is paused on a
                    // different list. For example, autoPlayTrack 2 while the service is playing
                    // leaves playback alone but still clears the request.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    // playFirstPending starts the first track unconditionally once the service is
                    // bound.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service is read from the same ServiceBinder type as the audio service.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Selects the working cache file first and then merges this screen's saved cache data
            // into it; the order is kept as written.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248438_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping the session on disconnect keeps a stale session from being used against a
            // new connection.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    //endregion

    //region Helper classes

    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity must be assigned before execute, because doInBackground reads the
         * playlist and both services only through this field.
         */
        Radio248438 activity;

        /**
         * Runs on a worker thread and returns whether any cache entry changed, which onPostExecute
         * uses to decide on a redraw. Without a playlist or a cache service it returns false
         * immediately.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean dirty = false;
            final Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return false;
            }

            // Both cache settings are read once, so a setting change during the loop takes effect
            // on the next sync.
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // Without a bound audio service, only file presence is reconciled; playback-related
            // states are left as they are.
            if (activity.audioService == null) {
                // Service is not running: only reconcile cached file states
                final int playlistLength = activity.playlist.size();
                // The loop checks isCancelled on every item, so cancel(true) from onStop ends it
                // between items.
                for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String itemFile = item.uri;

                    if (activity.audioCacheService.isInCache(itemFile)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemFile);
                        // A pinned entry is unpinned when its file is missing. An entry is also
                        // unpinned whenever caching is disabled, because exists then stays false.
                        if (cacheItem.pinned) {
                            boolean exists = false;
                            if (cacheEnabled && activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                exists = new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                            }
                            if (!exists) {
                                activity.audioCacheService.setPinned(itemFile, false);
                                dirty = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            // A DOWNLOADED entry whose file exists becomes pinned; otherwise it
                            // falls back to NONE. In both cases the pass counts as a change.
                            boolean exists = false;
                            if (cacheEnabled && activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                exists = new File(activity.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                            }
                            if (exists) {
                                activity.audioCacheService.setPinned(itemFile, true);
                            } else {
                                activity.audioCacheService.setStatus(itemFile, CacheState.NONE);
                            }
                            dirty = true;
                        }
                    }
                }
            }
            else {
                // Service is running: also update playing/streaming states
                final Playlist servicePlaylist = activity.audioService.getPlaylist();
                // isSameAs decides whether the service's current item can mark a row as playing at
                // all.
                final boolean servicePlaylistSamePlaylist = activity.playlist.isSameAs(servicePlaylist);
                // The service's current item is used only when the service holds this playlist;
                // otherwise each row is compared against AudioItem.empty().
                final AudioItem playingItem = servicePlaylistSamePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                final int playlistLength = activity.playlist.size();
                for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        final String itemFile = item.uri;
                        // Computed once per row and reused both for stopping stale PLAYING or
                        // STREAMING entries and for setting the current one.
                        final boolean isPlaying = item.isSameAs(playingItem);

                        if (activity.audioCacheService.isInCache(itemFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemFile);
                            if (cacheItem.pinned) {
                                boolean exists = false;
                                if (cacheEnabled && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    exists = new File(activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setPinned(itemFile, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    exists = new File(activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setPinned(itemFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemFile, CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheState status = cacheItem.state;
                            // QUEUED entries start downloading when auto-download is on, but only
                            // for downloadable items that are not live streams.
                            if (autoDownload && status == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is no longer the service's
                                // current item becomes STOPPED.
                                if (!servicePlaylistSamePlaylist || !isPlaying) {
                                    activity.audioCacheService.setStatus(itemFile, CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. Any other service state leaves
                        // the status unchanged.
                        if (servicePlaylistSamePlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                CacheState status = activity.audioService.isStreaming() ? CacheState.STREAMING :
                                        CacheState.PLAYING;
                                activity.audioCacheService.setStatus(itemFile, status);
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                CacheState status = CacheState.PAUSED;
                                activity.audioCacheService.setStatus(itemFile, status);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // True if any setPinned or setStatus call above ran; the download request alone does
            // not count.
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned from doInBackground.
            final Boolean changed = (Boolean) result;
            // Skips the redraw when the task was cancelled, nothing changed, or the view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region Lifecycle overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so findViewById below can find audio_main's views.
        super.onCreate(savedInstanceState);

        // The broadcast manager is obtained here because onStart and onStop register and
        // unregister all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248438_activity_title);
        // music_controls starts as a ViewStub. Its layout is switched to radio_controls and
        // inflated in place, and if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from
            // radio_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are wired here. Other ids handled in onClick depend on
        // listeners set elsewhere.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter content changes do not alter the recycler's
        // own size, so it skips a layout pass on each change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The color is resolved only once per instance, because -1 marks it as unset.
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }

        // True only when a track info lookup was in flight at save time. It forces the playlist
        // load below to use a maximum age of 0.
        boolean restored = false;
        // Restores the dialog text, the refresh flags and the title that onSaveInstanceState
        // wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle also caches titleView.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The saved refresh state is reapplied when the options menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Determine if an item must be automatically selected and played
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No first-track auto-play is requested on a new instance.
        playFirstPending = false;

        // When the manager is already loading or expanding, a result broadcast is on its way, so
        // no new request is made; only the expandable flag and the refresh progress are restored.
        if (!Radio248438_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248438_track_types,
                    R.array.Radio248438_track_files);
            // An expandable list is loaded from the saved JSON file. A fixed list is built
            // straight from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load expanded, up-to-date version of playlist
                long maxAge = showingTrackInfo || restored ? 0 : 86400000;
                // maxAge goes to the manager as a maximum age in milliseconds. It is 0 while the
                // info dialog is showing or a lookup was pending; otherwise it is 86,400,000 ms,
                // which is 24 hours.
                loadPlaylist(maxAge);
            } else {
                // Start from original play list
                PlaylistExpander expander = new PlaylistExpander(this);
                // Folder that asset paths are resolved against. The asset lookup in
                // onPrepareDialog joins it with each item's uri.
                expander.folder = "Radio248438/radio_playlist_3";
                // fromResources reads four parallel arrays (files, titles, descriptions and types)
                // that describe the same tracks in the same order.
                PlaylistExpander expander1 = expander.fromResources(this,
                        R.array.Radio248438_track_files, R.array.Radio248438_track_titles,
                        R.array.Radio248438_track_descriptions, R.array.Radio248438_track_types);
                // These settings match those in loadExpandedPlaylist, so a fixed list and an
                // expanded list carry the same id, source and modes.
                expander1.source = PlaylistSource.AUTOMATIC;
                expander1.shuffleMode = getPlaybackShuffleMode();
                expander1.repeatMode = RepeatMode.OFF;
                expander1.id = getClass().getName();
                // A fixed list is ready at once, so the adapter is filled here without any manager
                // broadcast.
                playlist = expander1.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load, the expandable flag is computed again. After
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248438_track_types,
                        R.array.Radio248438_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshMenu only records the request in
            // startProgressWhenReady.
            if (Radio248438_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }


        // Most media functions will want to control the media volume; use the category.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Determine device rotation
        final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = window.getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation is read once at creation.
            displayRotation = defaultDisplay.getRotation();
        }

        // Passing -1 applies the theme's primary color until a toolbar swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. Status EXPANDED expands again, SAVED
        // reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // Load current playlist depending on its saved status
            PlaylistStatus status = Radio248438_PlaylistManager.loadStatus(this);
            // The status is read from what the playlist manager stored, not from this instance.
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Binds to the audio service, registers the three receivers, and refreshes the UI. onStop
        // undoes each step.
        super.onStart();

        // Get and store current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so that another onStart before the connection completes does
            // not bind twice.
            bindRequested = true;
            // The START action and the PLAYER_TYPE extra of 3 go with the bind intent.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and nulls the field, so each start registers one of each.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev241078.app883936.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The filter lists PLAYLIST_SAVED, but PlaylistManagerReceiver has no branch for it,
            // so that action reaches the receiver and changes nothing.
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Has no effect until a service is bound, because updatePlaybackUi returns early without
        // one.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes everything onCreate reads back, so a recreated screen can resume an info lookup
        // or reopen its dialog state.
        super.onSaveInstanceState(bundle);

        // The pending item is saved only while a lookup is in flight; onCreate treats its presence
        // as restored.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while it shows. Otherwise nothing is
        // written, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View descriptionView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionView != null) {
                trackInfoScrollY = descriptionView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null strings are stored as they are, and onPrepareDialog treats null like empty.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        // Saves the first visible row, the player state and the current track on every pause, then
        // clears configChanging.
        super.onPause();
        // Record current scroll position
        saveListState();

        // Reset configuration changing
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Saves the list, cancels background work, unbinds, and unregisters receivers, leaving
        // onStart able to redo each step.
        super.onStop();

        // The list is not saved while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio248438_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) lets the sync loop stop at its next isCancelled check and suppresses its
        // redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Unbinding clears both flags so that the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Free receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops cached views so that setTrackTitle and the Stopped branch look them up again.
        titleView = null;
        seekBar = null;
        // Collapses refresh progress and clears any pending request to show it.
        hideRefreshMenu();
    }

    @Override
    public void onDestroy() {
        // Cancels an info lookup so its callback does not post dialogs for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // Stops blinking before the base class tears the activity down.
        blinkTask.stop();
        super.onDestroy();
    }

    //endregion

    //region Action and Context menu

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Builds the radio options menu and keeps or removes the share and refresh items according
        // to the flags.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With share enabled, the share item is shown in the toolbar when there is room and gets
        // its icon; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and its reference lets
        // showRefreshMenu expand it later.
        if (needRefreshAction) {
            // Save a reference to MenuItem for later use
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a progress request made before the menu existed, for example the one from
            // onCreate while the manager was expanding.
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and the menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items. Unhandled ones, and the shuffle items, also go to the
        // base class.
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen only reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // The visible row is saved first so that restoreListScroll can return to it when the
            // expanded list arrives.
            case R.id.refresh: {
                // Expand playlist
                saveListState();
                loadExpandedPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // The share text comes from the first source that has one: the service's title plus a
            // remote uri, then buildNowPlayingText for the playlist's current item, then a generic
            // listening-to message with the ColorUtils label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no-track string is not shared. A remote uri is still
                    // appended on its own.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText wraps its result in the listening_to format.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            // handled stays false, so after the mode changes the item is also passed to the base
            // class.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            // Repeat items act only when there is a playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            // Stop goes to the service as its stop action; the item counts as handled even with no
            // service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Positions outside the playlist produce no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The item id carries the list position and the group id carries the action: 6 for
            // track info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for share.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices whose TelephonyManager reports a phone type.
        if (ringtoneEnabled && isPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu, so -1 marks an item
        // that did not come from that menu.
        final int listPosition = item.getItemId();
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, and unknown groups go to the base class.
        switch (item.getGroupId()) {
            // Sound entries need write-settings access first. Without it the settings screen is
            // requested, and onActivityResult resumes with requestRingtonePermission.
            case 1: {
                // Ringtones
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, listPosition);
                    } else {
                        requestWriteSettingsPermission(1, listPosition);
                    }
                }
            }
            break;

            case 2: {
                // Notification sounds
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, listPosition);
                    } else {
                        requestWriteSettingsPermission(2, listPosition);
                    }
                }
            }
            break;

            case 3: {
                // Alarm sounds
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, listPosition);
                    } else {
                        requestWriteSettingsPermission(3, listPosition);
                    }
                }
            }
            break;

            case 4: {
                // Share
                if (shareEnabled) {
                    // The intent stays null when there is no playlist or no item, and a toast
                    // explains which case occurred.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(listPosition);
                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;

            // Stores the item and opens progress dialog 3; onPrepareDialog for that dialog starts
            // the lookup.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(listPosition);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
            }
            break;

            // Download and play: it builds a PendingIntent that plays this position through the
            // audio service and hands it to the cache download, so playback can start once the
            // file is fetched.
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(listPosition);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Two calls to RequestCodes.next give the play PendingIntent and the load
                        // PendingIntent different request codes, so the two do not resolve to the
                        // same PendingIntent.
                        int startRequestCode = RequestCodes.next();

                        Playlist playlist1 = playlist;
                        String songName = item1.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev241078.app883936.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", listPosition);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                        if (playlist1 != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
                                    playlist1.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248438_PlaylistManager.getActionPrefix());
                        if (songName != null && !songName.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", songName);
                        }

                        // A PendingIntent for loading the saved playlist file is attached to the
                        // play intent as an extra.
                        Intent loadIntent = Radio248438_PlaylistManager.buildLoadIntent(this,
                                "Radio248438_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent startIntent = PendingIntent.getService(this,
                                startRequestCode, playIntent, 0);

                        if (startIntent != null) {
                            // A bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true, startIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
                                        item1.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY",
                                        true);

                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
                                        startIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only: it uses the bound cache service when there is one, or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(listPosition);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (audioCacheService == null) {
                            downloadIntent = new Intent(
                                    "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
                                    item1.uri);

                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item1.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13: {
                // cancel download operation
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(listPosition);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both play the selected position.
            case 14:
            case 15: {
                // play
                playTrack(listPosition);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and stop act only when the service holds this playlist and the selected row is
            // its current index.
            case 16: {
                // pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case 17: {
                // stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            // Resetting progress on the service's current item stops playback first and then
            // zeroes its stored progress. For any other item, only the cache progress is reset,
            // which needs a bound cache service.
            case 18: {
                // reset progress
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(listPosition), 0);
                        progressReset = true;
                    }
                    // Rows are redrawn only if a reset actually happened.
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: {
                // delete
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(listPosition);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
                                    item1.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.removeCachedFile(item1.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //endregion

    //region Implemented methods

    @Override
    public void onClick(View view) {
        // Handles the control buttons by view id. A null view is ignored.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands this playlist to the service and plays at its current index, or at 0 when
            // there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // While the service plays this list, the service steps back. Otherwise only the list's
            // own position moves and the rows are redrawn.
            case R.id.prev: {
                if (isPlayingQueue()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // Next mirrors previous. Without the service, the list advances with
            // AdvanceReason.MANUAL.
            case R.id.next: {
                if (isPlayingQueue()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // The toggle reads the stored preference first, so it flips whatever mode was last
            // saved.
            case R.id.indicator_shuffle: {
                ShuffleMode shuffle = getPlaybackShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist as
            // OFF, and toasts the new mode.
            case R.id.indicator_repeat: {
                switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
            break;
        }
    }

    @Override
    public void onItemClick(int i) {

        // Negative positions are ignored; a valid click plays that track.
        if (i < 0) {
            return;
        }

        // Play item
        playTrack(i);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields each time it shows. Preparing dialog 3
        // starts the lookup that later opens dialog 2.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        title.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, station stats and description follow the same rule:
                    // when a value is empty, its heading, divider line and text are all hidden,
                    // and otherwise all three are shown.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView descriptionScroll = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (descriptionScroll != null) {
                                // Posted so the scroll runs after the ScrollView has laid out the
                                // new description.
                                descriptionScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        descriptionScroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            // The lookup depends on the pending item's type. Live streams query station info
            // unless their uri matches lastBadHtml, asset items are read from the playlist folder,
            // and other items are fetched by uri.
            case 3: {
                final AudioItem item1 = pendingItem;
                if (item1 != null) {
                    if (item1.type.isLiveStream()) {
                        // Skip querying a stream that already failed last time
                        if (isDifferentFromLastBad(item1.uri)) {
                            pendingItem = item1;
                            pendingTask = new StreamInfoTask(new StationInfoDownloadCallback(this, item1));
                            pendingTask.execute(new String[]{item1.uri});
                        } else {
                            // A stream whose uri matched lastBadHtml shows just its title, without
                            // station stats.
                            StationInfo stationInfo = StationInfo.empty();
                            showTrackInfo(item1, stationInfo);
                        }
                    } else {
                        pendingItem = item1;
                        // One callback serves both asset and remote lookups. It clears the pending
                        // state and posts the dialog swap to handler.
                        final TrackInfoCallback callback =
                                new TrackInfoCallback() {
                                    @Override
                                    public final void onTrackInfo(final TrackInfo trackInfo) {
                                        // Pending state is cleared before posting, so a cancel
                                        // that arrives after the result finds no task to cancel.
                                        pendingTask = null;
                                        pendingItem = null;

                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            removeDialog(3);

                                                            String title;
                                                            String album;
                                                            String artist;
                                                            String year;
                                                            String description;
                                                            // A null result, or a null field in it, falls back
                                                            // to the item's own title or description; artist,
                                                            // album and year fall back to empty.
                                                            if (trackInfo == null) {
                                                                title = item1.title;
                                                                artist = "";
                                                                album = "";
                                                                year = "";
                                                                description = item1.description;
                                                            } else {
                                                                title = trackInfo.title == null ? item1.title :
                                                                        trackInfo.title;
                                                                artist = trackInfo.artist == null ? "" :
                                                                        trackInfo.artist;
                                                                album = trackInfo.album == null ? "" :
                                                                        trackInfo.album;
                                                                year = trackInfo.year == null ? "" :
                                                                        trackInfo.year;
                                                                description = trackInfo.description == null ?
                                                                        item1.description : trackInfo.description;
                                                            }

                                                            trackInfoTitle = title;
                                                            trackInfoAlbum = album;
                                                            trackInfoArtist = artist;
                                                            trackInfoYear = year;
                                                            trackInfoShoutcast = "";
                                                            trackInfoDescription = description;
                                                            trackInfoScrollY = 0;
                                                            showingTrackInfo = true;
                                                            showDialog(2);
                                                        }
                                                    });
                                        }
                                    }
                                };

                        // Asset items are opened by path. For example, uri a.mp3 with the default
                        // folder opens Radio248438/radio_playlist_3/a.mp3, while an empty folder
                        // uses the uri alone.
                        if (item1.isAsset()) {
                            pendingTask = new AssetInfoTask(callback);

                            try {
                                String path = item1.uri;
                                String audioPath = playlist != null ? playlist.folder : "Radio248438/radio_playlist_3";
                                if (audioPath != null && !"".equals(audioPath)) {
                                    path = audioPath + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                pendingTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, dialog 2 shows the item's own
                                // title and description instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);

                                                    trackInfoTitle = item1.title == null ? "" :
                                                            item1.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item1.description == null ? "" :
                                                            item1.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                }
                            }
                        } else {
                            pendingTask = new RemoteInfoTask(callback);
                            pendingTask.execute(new String[]{item1.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the lookup was cancelled, the
                    // progress dialog is removed.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        pendingTask = null;
                                        pendingItem = null;
                                    }
                                });
                    }
                }
            }
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialog 2 as an AlertDialog around audio_track_info and dialog 3 as an
        // indeterminate progress dialog. Other ids go to the base class.
        Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so saved state no longer reports it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }
    //endregion

    //region Helper methods

    private void loadPlaylist(long maxAge) {

        // Asks the playlist manager to load the saved JSON file with a maximum age. The answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.action.LOAD",
                null, this, Radio248438_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248438_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Called with a stream item and its station data. It clears the pending state and posts dialog
     * 2 with the station stats placed in the shoutcast field.
     */
    void showTrackInfo(final AudioItem item1, final StationInfo stationInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);

                            String stationStats;
                            // The identity check against StationInfo.empty() separates the case
                            // with no data, which shows only the item title.
                            if (stationInfo != null && stationInfo != StationInfo.empty()) {
                                String newline = System.getProperty("line.separator");

                                String songTitle = stationInfo.getSongTitle();
                                // The song title follows the item title after a blank line. For
                                // example, "Jazz FM" and "Late Set" give "Jazz FM", an empty line,
                                // then "Late Set". An empty song title leaves just the item
                                // title.
                                trackInfoTitle = songTitle.length() > 0
                                        ? item1.title + newline + newline + songTitle : item1.title;

                                // A status of 0 gives the offline text and any other value gives
                                // the online text. Listener counts and bitrate follow on separate
                                // lines.
                                stationStats = (stationInfo.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline));
                                stationStats = stationStats + newline +
                                        getString(R.string.metadata_current_listeners,
                                                stationInfo.currentListeners, stationInfo.uniqueListeners);
                                stationStats = stationStats + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                stationInfo.peakListeners);
                                stationStats = stationStats + newline +
                                        getString(R.string.metadata_max_listeners,
                                                stationInfo.maxListeners);
                                stationStats = stationStats + newline +
                                        getString(R.string.metadata_bitrate,
                                                stationInfo.bitrate);
                            } else {
                                trackInfoTitle = item1.title;
                                stationStats = "";
                            }
                            trackInfoShoutcast = stationStats;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item1.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                            isDifferentFromLastBad(item1.uri);
                        }
                    });
        }
    }


    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Sets the mode on this list and on the service's list, which may be the same object. It
        // then persists PLAYLIST_MODE so that getPlaybackShuffleMode returns the mode later.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        // Write preference so initial state is saved
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before any toast.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service receives the mode through setRepeatMode, while the playlist field is
        // assigned directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Write preference so initial state is saved
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title with any artist, album and year in parentheses, adds the uri for remote
        // items, and wraps the result in listening_to. For example, title Song, artist A and year
        // 1999 give Song (A, 1999).
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title, only the uri is used, and the remote-uri step below is skipped so
            // the uri is not added twice.
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            } else {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts present are joined with commas in artist, album, year order; missing parts
                // leave no extra comma.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void requestRingtonePermission(final int requestCode, final int position) {
        // Stores the request and position, asks for storage permission if it is missing, and
        // otherwise sets the sound straight away.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests the permission on OK and drops the pending request
                // on Cancel or back.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio248438.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                            }
                            break;

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Explains the need, then opens the system write-settings screen for this package with
        // request code 50, which onActivityResult checks.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Bring up system settings -- user must make decision
                        Intent i2 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i2.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(i2, 50);
                    }
                    break;

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel and tells them apart by BUTTON_POSITIVE.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlaybackUi() {
        // Update ui to current service status
        if (audioService == null || !isPlayingQueue()) {
            // Nothing changes unless the service is bound and playing this list.
            return;
        }

        // The title is set only when no title view is cached. A position of -1 shows 0:00, and
        // while playing the progress loop is posted to run one second later.
        if (audioService.hasCurrentTrack()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Display elapsed time and keep updating it while playing
            int position = audioService.getPosition();
            String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTimeText(timeText);
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        // Update play/pause button
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this list; otherwise play shows.
        boolean visible = playing && isPlayingQueue();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void saveListState() {
        // Saves the first fully visible row, or 0 when none is fully visible, together with the
        // playback state name and current index. These go to the activity's private preferences,
        // not to getPrefs.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        // The saved row defaults to 0 when nothing has been stored yet.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            // Restore list
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and later swaps its playlist. It then scrolls to
        // the saved row and handles any one-shot auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio248438));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Uses the same play condition as onServiceConnected. For example, autoPlayTrack 3 with
        // the service stopped plays track 3 and then resets the field to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track request, the method returns here and
                // playFirstPending is left unchanged.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private void loadExpandedPlaylist() {
        // Seeds the manager with a freshly built base playlist and asks it to expand from the four
        // resource arrays and save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio248438_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Radio248438/radio_playlist_3";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        // The base list is set on the manager before its service is started.
        Radio248438_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248438_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248438_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248438_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248438_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248438_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Shows refresh progress until hideRefreshMenu runs on the expanded result, on an
        // expansion error, or in onStop.
        showRefreshMenu();
    }

    //endregion

    //region Properties

    private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        // Maps a RingtoneManager type to its display name and throws for any other type.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private SharedPreferences getPrefs() {
        // Preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the activity
        // preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaybackShuffleMode() {
        // A stored name takes priority, and valueOf throws if the stored name is not a
        // ShuffleMode. Without one, the mode falls back to the playlist, then the service, then
        // SEQUENTIAL.
        ShuffleMode mode = null;
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) mode = ShuffleMode.valueOf(stored);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlayingQueue() {
        // True only when the service is bound and holds a playlist that isSameAs this one. Most UI
        // updates depend on it.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level M, write-settings access needs no runtime grant, so the check passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    private boolean isPhone() {
        // A missing TelephonyManager also counts as a phone; only PHONE_TYPE_NONE counts as not a
        // phone.
        boolean isPhone = false;
        TelephonyManager t = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
        }
        return isPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshMenu() {
        // Expands the refresh item's action view if the menu exists; otherwise it records the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        // Always clears the pending request, even when there is no menu item to collapse.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick flips the clock between VISIBLE and INVISIBLE. INVISIBLE keeps its layout
        // space, so the controls do not shift.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkHidden = !blinkHidden;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not. It
     * posts on the seek bar when there is one, or on the clock view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 on the clock.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If media still playing, continue to update current time
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // If media still playing, continue to update current time
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A null url never counts as different, so no lookup is started for an item without a path.
     */
    private boolean isDifferentFromLastBad(String url) {
        // For example, a url equal to lastBadHtml gives false, so the lookup is skipped; any other
        // non-null url gives true.
        return url != null && !url.equals(lastBadHtml);
    }

    //endregion

    //region permissions

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If access is now granted, the stored
        // request continues to the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the codes passed to requestPermissions. On a grant, the stored
        // position is set as the matching sound type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, whether granted, denied or passed to the
        // base class.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    //endregion

    //region Toolbar methods

    private void applyToolbarColor(int color) {
        // A color of -1 asks for the toolbar theme's primary color. Without a toolbar theme,
        // accentColor keeps its previous value.
        if (color == -1) {
            int toolbarStyle = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        toolbarTextColor = accentColor;
        // The text color is derived from the accent through the toolbar theme's secondary color,
        // if there is a theme.
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so that only their shapes take the
        // accent color.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        titleText = (TextView) findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion

    //region Utility methods

    private void showToast(String message) {
        // Empty messages are skipped. The first call creates the shared Toast, and later calls
        // only replace its text.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setAsSound(int position, int ringtoneType) {
        // Checks external storage, a valid item, that the item is not a live stream, and phone
        // capability for ringtones. It then sends the item, folder and type to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Do not allow a ringtone to be created on non-phone device
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(setIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void syncServicePlaylist(final Playlist playlist1) {
        // Moves the service onto the new list, carrying over the current track when the service's
        // list is a different instance of the same playlist.
        if (audioService == null || playlist1 == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // When the service's list does not match the current field but isSameAs the new list,
            // the current track is located again in the new list. An unrelated service list
            // returns early and the service is left as it was.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(playlist1)) {
                    return;
                }
                // Carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept if the new list has the same item there. Otherwise
                // the item is searched by indexOf, then by uri. For example, X at index 4 that
                // moved to 6 gives 6.
                if (index == -1 || !AudioItem.areSame(playlist1.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        index = playlist1.indexOf(playingItem);
                        if (index == -1) {
                            index = playlist1.indexOfUri(playingItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not found (-1) leaves the new list's current index unchanged.
                if (playlist1.isValidIndex(index)) {
                    playlist1.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state whenever the service has a list.
            playlist1.playbackState = audioService.getState();
        }

        audioService.setPlaylist(playlist1);
        audioService.playerType = 3;
    }

    private void setTrackTitle(String text) {
        // Stores the text for saving and shows it, looking up the title view only if none is
        // cached.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // Moves the list's current index, then uses the adapter's item to decide whether to send a
        // play intent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Send "load item and play" instruction to service
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            // The service is told to load and play this index in the playlist it was just given.
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view lets updatePlaybackUi set the title for the new
            // track.
            titleView = null;

            // When not bound, the play intent also serves as the bind intent. When already bound,
            // the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        // Publishes the current list as the manager's current playlist before the SAVE action
        // starts, because the intent carries only the file name.
        Intent saveService = new Intent(
                "com.mivorio.dev241078.app883936.Radio248438.PlaylistManager.action.SAVE",
                null, this, Radio248438_PlaylistManager.class);
        saveService.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248438_playlist.json");
        Radio248438_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }
    //endregion

}
