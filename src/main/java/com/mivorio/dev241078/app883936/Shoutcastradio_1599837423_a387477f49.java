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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the control buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter, so a tap on a row and a tap on a control both end up
 * in methods of this class.
 */
public class Shoutcastradio_1599837423_a387477f49 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One ParentChecker is shared by all instances of this screen; isParentReachable asks it
     * whether the "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed-dialog API: showDialog(id) makes the platform call onCreateDialog once
     * per id and onPrepareDialog on every show. DIALOG_GETTING_TRACK_INFO is the progress dialog
     * whose preparation starts the fetch; DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the values 1, 2 and 3, which serve as runtime-permission request codes in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in the getPrefs file. Both hold enum names written with name() and read back with
     * valueOf, so renaming an enum constant makes a stored value unreadable.
     */
    private final static String KEY_REPEAT = "REPEAT_MODE",
            KEY_SHUFFLE = "PLAYLIST_MODE";

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch is not plain white.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved and restored with instance state, and
     * compared with the no_track string to decide whether a stop may blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and set back to null in onDestroy, so almost
     * every use below checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running cache sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState only while
     * the dialog shows, and replayed in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. They are filled by showTrackInfo or the track-info
     * callback, saved across recreation, and an empty or null value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The row whose details are being fetched. A non-null value means a fetch is pending; it is
     * parcelled into saved state so onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem gettingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared against in isNotLastBad; while an item's uri equals it, the live-stream
     * fetch is skipped and empty station info is shown. volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for the playlist to be built by the playlist manager
     * rather than directly. It switches on loading at start, saving in onStop, refresh handling in
     * onRestart and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready. onCreate sets it false;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded as a busy indicator. It is null until
     * the menu exists, or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before the menu existed, so onCreateOptionsMenu can
     * replay it; it is saved with instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for an expandable playlist
     * and is saved with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and after recreation it tells onCreate to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. The receivers may replace it with the manager's current playlist,
     * and it is handed to the audio service whenever playback starts from here.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means not yet set. onCreate fills it from ColorUtils.getDefaultColor, and the share paths
     * pass it to ColorUtils.getLabel for fallback text.
     */
    int appNameId = -1;
    /**
     * A ringtone request waiting on permission: the type is 1 (ringtone), 2 (notification) or 3
     * (alarm) and the index is a playlist position. -1 in either means nothing is pending. The
     * pair outlives the permission dialogs and the settings screen.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint values, replaced as soon as applyToolbarColor runs from onCreate.
     */
    private int accentColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    /**
     * serviceBound and bindPending together stop onStart and playTrack from binding twice before
     * onServiceConnected arrives. The other flags gate the row context-menu entries and the
     * toolbar share action.
     */
    private boolean serviceBound = false, bindPending = false,
            ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true,
            shareActionEnabled = true;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread; the info-task callbacks use it to reach the views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * and reset by whichever of onServiceConnected or refreshList runs first with both playlist
     * and service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service. On connect it reconciles the two playlists and performs
     * any pending autoplay; on disconnect it only drops the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the reference held in ServiceBinder. The result may
            // still be null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried; this returns
            // early unless the service is playing this playlist.
            updateProgress();
            // If the service is already paused on this list, the time text starts blinking at
            // once, as it would after a Paused broadcast.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation needs both lists. With no playlist yet (still loading), nothing is
            // exchanged, and the later PLAYLIST_LOADED or EXPANDED broadcast does the handover
            // through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                final Playlist newList = audioService.getPlaylist();
                if (newList != null &&
                        newList.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's object, so current index and state read here are the service's
                    // own; the adapter is pointed at it too.
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;
                        // Every handover in this class sets player type 3, the same value sent as
                        // the PLAYER_TYPE extra on bind and on play intents.
                        audioService.playerType = 3;
                        // Turns auto start off on each handover; playback here begins only through
                        // an explicit play intent.
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                } else {
                    // the service has no playlist yet, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An index from the launching intent wins over autoPlayFirst; the return keeps the
                // second block from also starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, and onStop skips
            // unbindService while the flag is false.
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; the service is reached through ServiceBinder in the
     * same way as the audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then the file named after this activity is
            // merged into it; loadAndMerge depends on the current file already being set.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599837423_a387477f49_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the session along with the bound flag; audioCacheService itself keeps its last
            // value.
            cacheSession = null;
        }
    };

    /**
     * Runs on every BlinkTimer tick and alternates the time text between visible and invisible to
     * mark a paused track. Each place that stops the timer sets the view back to VISIBLE, because
     * stopping can leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refresh loop for elapsed time. Each run reads the service position and posts itself again
     * one second later only while the service reports playing, so after pause or stop the loop
     * ends by itself without being removed.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekTime;
                if (seekBar != null) {
                    // A position of -1 means the service has none; the time then reads "0:00". A
                    // position of 65,000 is passed to TimeFormatter.format as 65000.
                    seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTimeText(TimeFormatter.format(seekTime));
                    } else {
                        seekBar.setProgress(seekTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting through the seek bar or the time view puts the next run on
                        // that view's UI thread queue, one second later.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static and given the activity explicitly, so CacheSyncTask can call it from its background
     * thread. It is true only when the cache service is bound, the name is non-empty, and a file
     * exists at the path the cache service maps that name to.
     */
    private static boolean isFileCached(Shoutcastradio_1599837423_a387477f49 activity, String file) {
        return activity.audioCacheService != null
                && file != null && file.length() > 0
                && new File(activity.audioCacheService.getFilePath(file)).exists();
    }

    /**
     * Turns audio-service broadcasts into UI updates. Every broadcast is ignored unless the
     * service's playlist is this screen's playlist, so playback started elsewhere never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name, so the
                // service must send the enum name as the STATE extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button (force true),
                    // stops any blinking and resets both seek bar and time to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop sets seekBar to null, so the Stopped case looks it up again before
                    // resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it currently holds something other than
                        // the no_track string, so that placeholder stays in place after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateProgress restarts the one-second time loop, which ended when playback
                    // last stopped.
                    case Playing:
                        updateProgress();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Passing false shows the play button; the blinking time marks the pause until
                    // the next Preparing, Playing or Stopped broadcast stops it.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so the row for the current track shows its
                // new state; the adapter is assumed to exist once playback is active here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = ""; //if it's already showing a meaningful message, it's safe to blank out when stopping
                        }
                    }
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the two result broadcasts of SetRingtoneService, registered in onStart. Both
     * branches are empty, so neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles replies from the playlist manager, which runs the LOAD, EXPAND and SAVE requests
     * sent by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list. It is true when the service has no list yet or holds this screen's
                // list.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Each loaded list gets repeat OFF and the shuffle mode from preferences (or the
                // fallbacks in getShuffleMode), replacing whatever the file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Shoutcastradio_1599837423_a387477f49_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the list to the service while keeping its track
                    // position, and refreshList then builds or updates the adapter and may start
                    // an autoplay.
                    syncServicePlaylist(playlist);
                    refreshList();

                    //mark as saved
                    savePlaylist();

                    // When the service was free or on this list, the new list is set on it again.
                    // This makes the handover happen even when syncServicePlaylist returned early
                    // because the lists differed.
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The service may already be playing or paused on the reloaded list, so the
                    // controls and blinking are brought in line the same way as on connect.
                    updateProgress();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built by expansion instead;
                // the EXPANDED reply then delivers it.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Shoutcastradio_1599837423_a387477f49_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //do nothing
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast delivered to it changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Walks the playlist on a background thread and brings the cache service's per-file pinned
     * flag and state in line with current settings and with what the audio service is doing. It
     * returns a Boolean telling onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every field is read through it, including from
         * doInBackground.
         */
        Shoutcastradio_1599837423_a387477f49 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changedCache = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching and auto-download settings are read once per run, so a change during the
                // walk takes effect on the next run.
                boolean keepCached = CacheSettings.isCacheEnabled(),
                        queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playing and streaming status are checked in here too
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The length is read once, and isCancelled() is checked before each item, so
                    // cancel(true) from onStop ends the walk between items.
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(audioFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                            // A pinned entry stays pinned only while caching is on and its file is
                            // still on disk; otherwise it is unpinned. Example: caching on but the
                            // file deleted, so it is unpinned and the rows are redrawn.
                            if (cacheItem.pinned) {
                                if (keepCached && isFileCached(activity, cacheItem.fileName)) {
                                    //do nothing
                                } else {
                                    activity.audioCacheService.setPinned(audioFile, false);
                                    changedCache = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && isFileCached(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(audioFile, true);
                                } else {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                }
                                changedCache = true;
                            }
                            // A queued entry is started only when auto-download is on and the item
                            // is downloadable and not a live stream.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }
                        }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the live service state. Whether or not the item was already cached, if
                        // it is neither playing nor paused it is left as it is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.PLAYING);
                                }
                                changedCache = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.PAUSED);
                                changedCache = true;
                            }
                        }
                    }
                } else { //audio service is not running
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioFile = item.uri;
                        if (activity.audioCacheService.isInCache(audioFile)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
                            if (cacheItem.pinned) {
                                if (keepCached && isFileCached(activity, cacheItem.fileName)) {
                                    //do nothing
                                } else {
                                    activity.audioCacheService.setPinned(audioFile, false);
                                    changedCache = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && isFileCached(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioFile, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            // The primitive is boxed into a Boolean, which onPostExecute casts back.
            return changedCache;
        }

        @Override
        protected void onPostExecute(Object O) {
            Boolean changed = (Boolean) O;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies shuffle to the screen's list and to the service's list (which may be the same
     * object), then stores the mode name with a synchronous commit so getShuffleMode reads it at
     * once. The toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Precedence: the stored preference, then the screen's playlist, then the service, and
     * SEQUENTIAL when none exists. A stored name that is not a ShuffleMode constant makes valueOf
     * throw. Unlike the setter, this reads getPrefs() without a null check.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString(KEY_SHUFFLE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat goes to the service through its setter and to the screen's playlist as a field, then
     * is stored under KEY_REPEAT. The load, expand and build paths in this class set
     * RepeatMode.OFF and do not read that key.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the Toast on first use and afterwards only swaps its text and shows it again; empty
     * or null messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False for a null url or for the url stored in lastBadHtml. Example: with lastBadHtml null,
     * any non-null url gives true.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the service's current track
     * position when it is still playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Both call sites have just set playlist to newPlaylist, so this asks whether the
                // service's list already matches the new one; if it does, no index search is
                // needed.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // The service is on an unrelated list, so it is left alone and the method
                        // returns before setPlaylist.
                        return;
                    }
                    // Trust the old index only if it points, in the new list, at the item the
                    // service reports as current. Otherwise look the item up in the new list, first
                    // by item and then by URI. Example: the service plays the entry at index 3, and
                    // the reload inserts one entry before it, so indexOf finds it at 4.
                    int trackPosition = currentPlaylist.getCurrentIndex();
                    if (trackPosition == -1 || !AudioItem.areSame(newPlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackPosition = newPlaylist.indexOf(currentItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The new list takes over the service's playback state, so rows drawn from it show
                // the true play state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list, when its list matched, or after the index was
            // carried over; in each case the new list replaces the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the result dialog for a live stream. The task fields are cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread even when the fetch
     * callback comes from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StationInfo metaInfo) {
        trackInfoTask = null;
        gettingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so its next showDialog
                    // creates it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description = "";
                    // Null, or the StationInfo.empty() value compared by reference, means there is
                    // no station metadata; only the item title is shown and the station section
                    // stays empty.
                    if (metaInfo == null || metaInfo == StationInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // The stream's song title goes below the station title after a blank line.
                        // Example: title "Radio X" and song "Tune" give "Radio X", an empty line,
                        // then "Tune".
                        final String lineEnd = System.getProperty("line.separator");
                        if (metaInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + metaInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status (any non-zero status counts as online),
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        description =
                                getString(metaInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners,
                                        metaInfo.currentListeners,
                                        metaInfo.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners,
                                        metaInfo.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners,
                                        metaInfo.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate,
                                        metaInfo.bitrate);
                    }

                    trackInfoShoutcast = description;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog lets onPrepareDialog copy the fields just set into the view, even
                    // when the dialog was already created once.
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds the controls and list, restores saved state, then gets the playlist by one of three
     * routes: loading or expanding through the manager, building it directly from resources, or
     * waiting for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599837423_a387477f49_activity_title);

        // The control bar comes from a ViewStub. setInflatedId(-1), which is View.NO_ID, leaves
        // the inflated root with the id from its own layout.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            final View controlsInstance = controls.inflate();
            if (controlsInstance == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null, and then wired to onClick; updateControls
        // uses the same lazy lookup.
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

        // recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still at the -1 sentinel.
        if (appNameId == -1) {
            appNameId = ColorUtils.getDefaultColor(this);
        }

        // A restored fetch in progress counts like an open info dialog: either one makes the
        // playlist load below use a zero max age.
        boolean isAlreadyLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState exactly, because
            // unmatched keys read back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingItem != null) {
                isAlreadyLoaded = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status message back in the title line, since the view itself starts
            // empty after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, not on recreation, so rotating the
        // screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded from its JSON file with a max age
        // of 0 (info dialog open or fetch pending) or DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
        // otherwise; the PLAYLIST_LOADED or NOT_LOADED reply continues from there.
        if (!Shoutcastradio_1599837423_a387477f49_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599837423_a387477f49_track_types, R.array.Shoutcastradio_1599837423_a387477f49_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || isAlreadyLoaded ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Shoutcastradio_1599837423_a387477f49/radio_playlist_54";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1599837423_a387477f49_track_files,
                        R.array.Shoutcastradio_1599837423_a387477f49_track_titles,
                        R.array.Shoutcastradio_1599837423_a387477f49_track_descriptions,
                        R.array.Shoutcastradio_1599837423_a387477f49_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599837423_a387477f49_track_types, R.array.Shoutcastradio_1599837423_a387477f49_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599837423_a387477f49_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the busy indicator now, or defers it until the
                // menu exists.
                startProgress();
            }
        }

        // Hardware volume keys on this screen change the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager mgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White chooses the theme's toolbar color for the controls; onToolbarSwatchReady may
        // recolor them later.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Builds each managed dialog once per id. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog. Cancelling it cancels the fetch, forgets the item
            // and removes the dialog so the next show builds it again.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every display of a managed dialog. For the info dialog it fills the view from
     * the saved fields; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, station, description) has a heading,
                // a divider line and a text. All three are shown when the text is non-empty and
                // set to GONE otherwise, leaving no gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album section, handled the same way as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year section, handled the same way; it is hidden for streams because
                // showTrackInfo empties the year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Station section, holding the status, listener and bitrate lines built in
                // showTrackInfo; it is empty for non-stream items.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // The description section is the only one that restores trackInfoScrollY, which
                // onSaveInstanceState captured from the scroll view.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.gettingItem;
            if (item != null) {
                // Live streams are queried for station info unless their uri is the one recorded
                // in lastBadHtml; in that case the info dialog opens at once with empty station
                // info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        this.gettingItem = item;
                        // The stream task gets its callback object from the activity and the item;
                        // trackInfoTask keeps it so it can be cancelled.
                        StreamInfoTask stationTask = new StreamInfoTask(new Shoutcastradio_1599837423_a387477f49$15(this, item));
                        trackInfoTask = stationTask;
                        stationTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.gettingItem = item;
                // Callback for files: it clears the task fields, then on the UI thread copies the
                // fetched values into the dialog fields and shows the info dialog. The description
                // always comes from the item itself.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // A null TrackInfo falls back to the item's own title, artist,
                                // album and year.
                                trackInfoTitle = info != null ? info.title : item.title;
                                trackInfoArtist = info != null ? info.artist : item.artist;
                                trackInfoAlbum = info != null ? info.album : item.album;
                                trackInfoYear = info != null ? info.year : item.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor at folder/uri. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599837423_a387477f49/radio_playlist_54";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StationInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by its uri through RemoteInfoTask with the same
                // callback.
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted runnable rather
            // than during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Inflates the menu, then shows share as an always-visible action when enabled and removes it
     * otherwise. The refresh item is kept only for expandable playlists and plays back a busy
     * indicator requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // refreshItem is recorded here, so startProgress calls made from now on can expand it
            // directly.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items, otherwise passes the item to the superclass. The shuffle
     * entries return false on purpose so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion, so
                // refreshList can restore it when EXPANDED arrives.
                saveState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat entries act only when a playlist exists; otherwise they fall to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // When the service has a track, the text is the listening_to string around the
                // service's now-playing text (skipped if empty or no_track), followed by a space
                // and the URI for a remote item. Example: "Song" with a remote item gives the
                // formatted "Song" string, a space, then the item's uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0
                            && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to string around the app label from
                // ColorUtils.
                String shareText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, appNameId)) : nowPlayingText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a start intent carrying its stop action, like
                    // the stop button.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Control and indicator taps. Play, pause and stop need the service; prev and next either
     * drive the service or just move this playlist's index; the two indicators cycle the shuffle
     * and repeat modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this screen's playlist first, replacing
                    // whatever it held, then asks it to start at the current index.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one through
                // getShuffleMode's fallback chain.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
                // from OFF when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every pause stores the scroll position and current track in preferences, so restoreScroll
     * can return to it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
        retainingInstance = false;
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the audio service and registers the three local receivers; the null checks and the
     * bound and pending flags make this a no-op for parts already in place. It ends by refreshing
     * progress from a service that is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        //audio service
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // bindPending covers the gap between bindService and onServiceConnected, so a second
        // onStart or a playTrack in between does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //audio service receiver
        if (audioReceiver == null) {
            // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it, so it
            // arrives and is ignored.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        //ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        //playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date when a still-valid service connection is present; with
        // none, it returns early.
        updateProgress();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters and nulls the receivers so onStart
     * re-registers them, and resets the cached views, time loop indicator and blinking.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1599837423_a387477f49_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Unbinding is paired with resetting both flags, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        //audio service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        //ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        //playlist manager receiver
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling trackTitleView makes the next updateProgress reload the title from the service;
        // seekBar is looked up again by the Stopped case.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes the dialog, fetch and status fields under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while the info dialog shows;
        // otherwise no scroll value is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When an expandable list's file was expanded, it is expanded again; when it was only saved,
     * it is reloaded with a one-day max age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599837423_a387477f49_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the service is connected and holds a list equivalent to this screen's. This gates
     * the controls and all reactions to service broadcasts.
     */
    private boolean isPlaybackActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the time view up on first use and ignores the call while the layout lacks it.
     */
    protected void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
     * cellular radio, gives false. It decides whether ringtone setting is offered or allowed.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) the write-settings permission was granted at install; from M on it must be
     * granted on the system settings screen and is checked with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        final boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sets the playlist index, then takes the row's item from the adapter; without an adapter or
     * item, or without the service, nothing is sent. Otherwise the service gets this list and a
     * play intent for the index. It binds if not yet bound, or else refreshes progress.
     */
    protected void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Shoutcastradio_1599837423_a387477f49.this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // The title view is forgotten so that updateProgress asks the service for the new
            // track's text.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                // Binding with the same play intent covers a service that is not yet connected;
                // onServiceConnected then finishes the reconciliation.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Stores the text in statusText for saved state, even when the view cannot be found.
     */
    protected void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the manager a playlist built without entries (folder, modes and id only), then sends
     * EXPAND with the ids of the four resource arrays, the JSON file name and a request to save
     * afterwards. The EXPANDED or ERROR broadcast ends the busy indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599837423_a387477f49_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Shoutcastradio_1599837423_a387477f49/radio_playlist_54";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Shoutcastradio_1599837423_a387477f49_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599837423_a387477f49_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599837423_a387477f49_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599837423_a387477f49_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599837423_a387477f49_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599837423_a387477f49_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. With both playlist and service present, it performs a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599837423_a387477f49));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a service playing anything is never
                // interrupted.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The pending index is dropped whether or not playback started, so it is tried
                // only once.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending, it returns before the flag reset below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id
     * selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which is how
     * onContextItemSelected finds both. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled &&
                    isPhoneDevice()) {
                // The ringtone entry is offered only on devices with telephony, matching the check
                // in setRingtone.
                int group = 1;
                menu.add(group, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                int group = 2;
                menu.add(group, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                int group = 3;
                menu.add(group, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                int group = 4;
                menu.add(group, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the ringtone types that setRingtoneWithPermission passed to
            // requestPermissions; each maps to its RingtoneManager type, and a grant sets the
            // sound for the pending track.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the grant now holds, the pending request
        // continues to the storage-permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches a row context-menu choice. The item id carries the row position and the group id
     * the action; actions that need a service either call the bound service or build an intent
     * that is started after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int itemGroup = item.getGroupId();
            // Track info only records the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch.
            if (itemGroup == 6) { //track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        gettingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Filled by cases whose service is not bound, or which send a pause or stop action; it
            // is started once after the switch.
            Intent intent = null;
            switch (itemGroup) {
                // Each sound type first needs the write-settings grant (the system screen is
                // opened if missing), then storage permission in setRingtoneWithPermission.
                case 1: //set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: //set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: //set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Sharing a row builds its text with buildNowPlayingText and falls back to the app
                // label when that is empty; a missing item or playlist shows an error toast
                // instead.
                case 4: //share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play, for downloadable non-stream items only. A play intent for
                // this row, carrying the playlist id, manager prefix, title and a PendingIntent
                // that reloads the saved playlist, is wrapped in a PendingIntent and handed over
                // with the download request.
                case 11: //download, then play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // A fresh request code from RequestCodes.next() keeps this
                            // PendingIntent from being merged with earlier ones that match the
                            // same intent; with flags 0 a match would keep the old extras, such as
                            // another track index.
                            int requestCode = RequestCodes.next();
                            Playlist openPlaylist = playlist;
                            String itemTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (openPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", openPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599837423_a387477f49_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Shoutcastradio_1599837423_a387477f49_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599837423_a387477f49_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service takes the download directly; otherwise
                                    // the DOWNLOAD action starts the service with the same uri and
                                    // autoplay intent as extras.
                                    audioCacheService.download(selectedItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download with no autoplay, through the bound service or through a
                // DOWNLOAD intent started after the switch.
                case 12: //add to cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the choice does
                // nothing.
                case 13: //cancel download
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row through playTrack.
                case 14:
                case 15: //play
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is currently playing from this
                // list; the action intent is started after the switch.
                case 16: //pause
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                Shoutcastradio_1599837423_a387477f49.this,
                                audioService.getClass());
                    }
                    break;
                case 17: //stop
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                Shoutcastradio_1599837423_a387477f49.this,
                                audioService.getClass());
                    }
                    break;
                // For the row the service is playing, playback stops and the saved progress for
                // its uri is zeroed; for any other row only the saved progress is zeroed, which
                // needs the bound cache service. The rows are redrawn only if something changed.
                case 18: //reset playback position
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or else through a DELETE
                // intent started after the switch.
                case 19: //remove from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selectedItem.uri);
                            } else {
                                audioCacheService.removeCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, skipping the intent start and the true
                // return below.
                default:
                    return super.onContextItemSelected(item);
            }
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        // An item id of -1 means no row, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (with an explanation dialog
     * first when the platform advises one) or sets the sound at once. The ringtone type doubles as
     * the permission request code, which onRequestPermissionsResult maps back.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599837423_a387477f49.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            // With no permission yet, the request stays pending; onRequestPermissionsResult
            // completes it and clears it.
            return;
        }
        // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types; any
        // other value only clears the pending request.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses without mounted external storage, for an invalid row, for a live stream, and for a
     * ringtone on a device without telephony, each with its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and replies with the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        Playlist p = playlist;
        if (p != null) {
            AudioItem item = p.isValidIndex(index) ? p.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                String audioPath = p.folder;
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", audioPath);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the refusal toasts. Any other value
     * throws; for example 5 gives "Invalid type: 5".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(stringId);
    }

    /**
     * Records the pending request and explains why write-settings access is needed. OK opens the
     * system screen for this package, whose result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS; cancel or the negative button drops the request.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599837423_a387477f49.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty, and appends a space and the uri for remote items. With no title the uri
     * alone is used. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". The text is then wrapped in the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album, trackArtist = item.artist, trackYear = item.year;
                boolean hasA = trackArtist != null && trackArtist.length() > 0,
                        hasB = trackAlbum != null && trackAlbum.length() > 0,
                        hasC = trackYear != null && trackYear.length() > 0;
                nowPlayingText = trackTitle;
                if (hasA || hasB || hasC) {
                    nowPlayingText += " (";
                    if (hasA) {
                        nowPlayingText += trackArtist;
                        if (hasB) {
                            nowPlayingText += ", " + trackAlbum;
                        }
                        if (hasC) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasB) {
                        nowPlayingText += trackAlbum;
                        if (hasC) {
                            nowPlayingText += ", " + trackYear;
                        }
                    } else if (hasC) {
                        nowPlayingText += trackYear;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String fileLocation = item.uri;
                if (fileLocation != null && fileLocation.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.action.LOAD", null, Shoutcastradio_1599837423_a387477f49.this, Shoutcastradio_1599837423_a387477f49_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837423_a387477f49_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, which gives -1), plus the
     * playlist's playback state and current index. It uses the activity's own preferences, a file
     * apart from getPrefs.
     */
    private void saveState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveState, or to the top when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gives the superclass this screen's layout; every view id looked up in this class must exist
     * in it or in the inflated control bar.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599837423_a387477f49_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A white swatch leaves the control bar's background as it is. The text color is applied in
     * every case, and white there again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * White means using the primary color of the toolbar theme, when the attribute resolves to a
     * theme; any other color is used as given. The result tints the play, pause and stop icons
     * (SRC_IN keeps only their shape) and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The secondary color is derived from the accent color through the same toolbar theme,
            // and equals the accent when no theme resolves.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.stop);
        if (controlView != null) {
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }

        statusView = (TextView) findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Private preferences file holding KEY_SHUFFLE and KEY_REPEAT.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Acts only while the service plays this list. It reloads the title when the title view was
     * forgotten, shows the position or 0:00, starts the one-second loop while playing, and sets
     * the buttons from isPlaying.
     */
    private void updateProgress() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekTime = audioService.getPosition();
                setCurrentTimeText(seekTime != -1 ? TimeFormatter.format(seekTime) : "0:00");
                if (audioService.isPlaying() &&
                        currentTimeView != null) {
                    // The loop started here continues through progressRunnable, which reposts
                    // itself for as long as the service plays.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view as a busy indicator when the menu exists; otherwise
     * it records the request for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and cancels any deferred request, so a menu created later does not
     * show it.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The list goes into the manager's current-playlist slot before the SAVE intent, which carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837423_a387477f49.PlaylistManager.action.SAVE", null, Shoutcastradio_1599837423_a387477f49.this, Shoutcastradio_1599837423_a387477f49_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837423_a387477f49_playlist.json");
        Shoutcastradio_1599837423_a387477f49_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * force false always shows play and hides pause. force true shows pause only while the service
     * plays this list; for example a Paused broadcast passes false, so play shows. The stop button
     * is left untouched.
     */
    private void updateControls(boolean force) {
        //control buttons
        boolean playing = force && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
