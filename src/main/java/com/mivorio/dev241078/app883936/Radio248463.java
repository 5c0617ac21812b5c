/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView, drives a bound AudioService
 * with command intents, and reflects the service's state broadcasts in the play, pause and time
 * controls. The playlist is either built directly from resource arrays or, when it is expandable,
 * loaded or expanded by Radio248463_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so both halves must stay
 * paired. Per-track context menus set sounds through a permission chain, share text, and open a
 * two-step track info dialog. List position, shuffle and repeat modes go to SharedPreferences,
 * while dialog and progress state go to the instance bundle.
 */
package com.mivorio.dev241078.app883936;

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
import android.widget.AdapterView;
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
 * Shows the radio playlist and controls playback through the audio service.
 */
public class Radio248463 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

/**
 * Starts at -1 as "not yet chosen"; onCreate replaces it with ColorUtils.getDefaultColor, and both
 * share paths pass it to ColorUtils.getLabel for the fallback text when no track can be described.
 */
int appThemeIndex = -1;
	private static boolean isFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about this activity with the "material" argument.
	 */
	private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    /**
     * Dialog ids for the managed-dialog API: showDialog and removeDialog take them, and
     * onCreateDialog and onPrepareDialog switch on them, so the two values must stay distinct.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Action sent to the playlist manager by loadExpandedPlaylist; the manager replies with a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.action.EXPAND";

    /**
     * Keys in the shared audio preferences. The stored values are enum names written by
     * setShuffleMode and setRepeatMode, and getPlaylistMode reads the shuffle one back with
     * valueOf, so a stored string must name an existing ShuffleMode constant.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Lower-cases "Radio" and appends "_event", so it always returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Swatch colour from onToolbarSwatchReady, painted onto the music_controls panel; it keeps its
     * default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string to decide whether a stop should blank the title, and the
     * bundle keeps it across recreation.
     */
    private String statusText;

    /**
     * Bundle keys: GETTING_TRACK_INFO holds the parcelled item whose info fetch was under way,
     * SHOWING_TRACK_INFO whether the info dialog was open, and LAST_BAD_HTML the string isNewHtml
     * compares against.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Playlist shown in the list. It can be replaced by manager broadcasts, by the service's copy
     * in onServiceConnected, or by the resource-built list in onCreate, and most handlers treat
     * null as "nothing loaded yet".
     */
    private Playlist playlist;

    /**
     * serviceTracker is only cleared when the cache service disconnects; cacheTask is cancelled
     * and dropped in onStop.
     */
    private CacheSession serviceTracker;
    private CacheRefreshTask cacheTask;

    /**
     * Sound request waiting for a permission answer. The type uses the context-menu codes 1
     * ringtone, 2 notification and 3 alarm, and -1 in either field means nothing is pending; every
     * path that finishes or abandons the request resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * autoPlayTrack is read from the "AutoPlayTrack" launch extra on a fresh start, with -1
     * meaning none. Either onServiceConnected or refreshPlaylistView consumes it, whichever first
     * has both a playlist and a service, so it plays at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Feature switches; all start true and nothing shown changes them. onCreateItemContextMenu
     * uses them to decide which entries to add, onContextItemSelected checks them again, and
     * shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Refresh action whose expanded action view acts as the spinner. It is null until
     * onCreateOptionsMenu keeps it, so startRefreshAnimation records a request in
     * startProgressWhenReady, and onCreateOptionsMenu replays that request once the item exists.
     * needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * comes from the manager instead of being built inline, onStop saves it and onRestart reloads
     * it.
     */
    private boolean playlistExpandable;

    /**
     * Bundle keys for the refresh and expandable flags, the track info dialog contents and the
     * status line, written in onSaveInstanceState and read in onCreate.
     */
    private static final String START_PROGRESS_WHEN_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Platform API level, read once; canWriteSettings treats 23 and above as needing the runtime
     * WRITE_SETTINGS grant.
     */
    private static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Request code for the system write-settings screen. It is 50 so that onActivityResult cannot
     * confuse it with the permission request codes 1 to 3 used by setAsSoundWithPermission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     * lastRotation records the display rotation seen in onCreate.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;

/**
 * Both are created in onCreate. Many methods call recyclerView.getAdapter() without a null check,
 * so they may only run after onCreate has set the view.
 */
protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing another popup.
     */
    private Toast toast = null;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy; every
     * caller checks it for null because it is absent until the bind completes.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks in onStart stop a second registration when onStart runs again without an onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views fetched lazily with findViewById and cached. onStop clears trackTitleView and seekBar,
     * and playTrack clears trackTitleView, so the next use looks them up again. updatePlaybackUi
     * takes a null trackTitleView as the cue to reset the title text.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starting tint colours; applyToolbarColor overwrites them, but it keeps the old primaryColor
     * when asked for the theme default and the theme attribute is missing.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * serviceBound is true from onServiceConnected until onStop or a broken connection.
     * bindRequested marks a bindService call still in flight, so onStart and playTrack do not bind
     * twice; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver, so until a stop arrives
     * POSITION_CHANGED and progressRunnable take their branches that update only the time text.
     */
    private SeekBar seekBar;

    /**
     * Contents of the track info dialog. They are kept in fields, not only in views, so
     * onSaveInstanceState can store them and onPrepareDialog can draw them again after the
     * activity is recreated. trackInfoScrollY restores the description's scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched and the task doing it. showTrackInfo, the progress dialog's
     * cancel listener, the asset error path and onDestroy all clear them; a non-null
     * pendingAudioItem is saved so a recreated activity resumes the fetch.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write made on a worker thread is visible to isNewHtml on the main thread. A
     * null value counts any non-null string as new.
     */
    volatile String lastBadHtml;

    /**
     * Each time the BlinkTimer runs this runnable it flips the current-time view. timeVisible
     * starts false, so the first run hides the view and sets the flag, the second shows it again,
     * and so on. Callers set the view VISIBLE right after start() so the first phase is shown;
     * stop() leaves the view in whatever phase it had.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Visibility the next blink tick will apply. It is declared after the runnable, which is safe
     * because the runnable reads it only when it runs, not while the activity is being
     * constructed.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService binder. On connect it shares or adopts the playlist and runs any
     * pending auto-play; on disconnect it only drops the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder is assumed to be a ServiceBinder; serviceRef.get() can still return null,
            // which is why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Draws title, time and buttons from the service's state before the playlist is
            // reconciled; it does nothing unless the service already holds this playlist.
            updatePlaybackUi();

            // A paused service keeps the time text steady: the blink started by an earlier state
            // broadcast is stopped.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() ==
                            AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist =
                        audioService.getPlaylist();

                // If the service has no playlist yet, hand it ours.
                if (audioServicePlaylist == null ||
                        audioServicePlaylist.size() == 0)
                {
                    // Auto-start is switched off in both hand-over cases, so assigning the
                    // playlist alone does not start playback; playTrack or the play button must do
                    // that.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist))
                {
                    // Take over the service's copy of the same playlist.

                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter must point at the adopted object too, or its rows would show the
                    // old object's current item.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // If we were launched with a particular track to auto-play, do so now.
                // Otherwise, auto-play the first track if that is how we were launched.

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0)
        {
            // Invoked if our connection is abnormally terminated.
            serviceBound = false;
        }
    };


    /**
     * Receives the AudioCacheService binder, then sets the service's current file and merges this
     * activity's own cache file into it; the disconnect handler clears cacheBound and
     * serviceTracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248463_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Invoked if our connection is abnormally terminated.
            cacheBound = false;
            serviceTracker = null;
        }
    };

    /**
     * Handles playlist manager broadcasts: a loaded or expanded list replaces the shown one, a
     * missing saved list starts expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service should receive the new list
                // only if it has no playlist or is already on the one being replaced. Repeat is
                // reset to OFF and shuffle comes from the saved preference.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist list = Radio248463_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncServicePlaylist carries the service's current track
                    // into the new list, the view is then rebuilt, and the list is saved back
                    // through the manager before the service is pointed at it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Same paused-state handling as onServiceConnected, so a reload while paused
                    // leaves the time text still.
                    updatePlaybackUi();

                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Can't find it.  Start the expansion process.
                loadExpandedPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as PLAYLIST_LOADED but without savePlaylist:
                // loadExpandedPlaylist asked the manager to save after expanding. The spinner is
                // stopped even when getCurrentPlaylist returns null.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The playlist has been overwritten by the expanded version, so reload it.

                Playlist list = Radio248463_PlaylistManager.getCurrentPlaylist();

                if (list != null)
                {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING
                // affects the screen, by ending the spinner.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * holds the playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                // We aren't showing the playlist that went to the AudioService.
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must be present: Enum.valueOf throws NullPointerException for a
                // null name and IllegalArgumentException for an unknown one.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                intent.getStringExtra(
                                        "com.mivorio.dev241078.app883936.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                switch (state)
                {
                // A track is loading: show its title, switch to the pause button, start the blink
                // and reset progress to 0:00.
                case Preparing:
                    // Set our track title based on the track being prepared.

                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkController != null &&
                            currentTimeView != null)
                    {
                        blinkController.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // The seek bar is looked up here because a stop can arrive before anything else
                // has cached it. The title is blanked unless it already reads no_track, so the
                // no_track text survives a stop.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkController != null &&
                            currentTimeView != null)
                    {
                        blinkController.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }

                    break;

                // updatePlaybackUi also posts progressRunnable, which keeps the time ticking once
                // a second while playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinkController != null &&
                            currentTimeView != null)
                    {
                        blinkController.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Shows the play button and freezes the blink in its current phase.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkController != null)
                    {
                        blinkController.stop();
                    }

                    break;

                default:
                    break;
                }

                // Re-draw the list items in case the item state has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }


            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                        "com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track. When the service is stopped and the
                // line is not already no_track, the text is blanked instead, which matches the
                // Stopped branch.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                // A service error replaces the track title, and setTrackTitle also stores it in
                // statusText; a missing message leaves the title as it was.
                String message = intent.getStringExtra(
                        "com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions in onStart; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives nothing that changes the screen: onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Builds share text from a track. With title "Song", album "A", no artist and year "1999" the
     * core is "Song (A, 1999)". A remote track gets a space and its uri appended. With no title
     * the core is the uri, and with neither it is empty. The core is then inserted into the
     * listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String describedTrack = "";

        if (track != null)
        {
            String title = track.title;

            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the fields that are present go in the brackets, joined by ", ", in the
                // fixed order album, artist, year.
                if (hasAlbum ||
                        hasArtist ||
                        hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote tracks get the uri appended so the person receiving the text can open the
                // stream.
                if (track.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += track.uri;
                }

                describedTrack = title;
            }
            else if (track.uri != null &&
                    track.uri.length() > 0)
            {
                describedTrack = track.uri;
            }
        }

        return getString(R.string.listening_to, describedTrack);
    }

    /**
     * The pending fields are stored first because the dialog callbacks and
     * onRequestPermissionsResult read them later. The menu code 1, 2 or 3 also serves as the
     * storage-permission request code, which onRequestPermissionsResult maps to the matching
     * RingtoneManager type.
     */
    private void setAsSoundWithPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.
                checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // If the user refused before, a rationale dialog comes first. OK requests the
            // permission and any other answer abandons the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int whatButton)
                        {
                            switch (whatButton)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio248463.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // Permission is already held, so the menu code is turned into a RingtoneManager type
            // here. Code 3 maps to TYPE_ALARM, whose value is 4, which is why the codes cannot be
            // passed straight to setAsSound. Any other code does nothing.
            switch (ringtoneType)
            {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, treating it as unusable when
     * older than expirationMillis; 24*60*60*1000 gives 86,400,000 ms, one day. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.action.LOAD", null, this, Radio248463_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248463_playlist.json");

        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);

        startService(serviceIntent);
    }

    /**
     * Final step of a track info fetch, called with the fetched station info. The task and pending
     * item are cleared first so onSaveInstanceState will not store a fetch to resume and a later
     * cancel of the progress dialog finds nothing to stop. Dialog work is posted through handler
     * so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem track, final StationInfo radioInfo)
    {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    Radio248463.this.removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // No station data, either null or the shared empty instance (compared by
                    // reference), means only the item's own title is shown.
                    if (radioInfo == null ||
                            radioInfo == StationInfo.empty())
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A known song title follows the station title after two line separators,
                        // which leaves one blank line between them.
                        trackInfoTitle =
                                radioInfo.getSongTitle().length() > 0 ?
                                        track.title + lineSeparator + lineSeparator + radioInfo.getSongTitle() :
                                        track.title;

                        // Station block of five lines: online when status is not 0, otherwise
                        // offline, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(radioInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                radioInfo.currentListeners,
                                                radioInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                radioInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                radioInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, radioInfo.bitrate);
                    }

                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections; scroll resets to the top for new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(track.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to the shown playlist and to whatever playlist the service holds, which may
     * be a different one, then stores the mode name with a synchronous commit so getPlaylistMode
     * sees it at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist activePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (audioService != null)
        {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE, mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat. The service is told through setRepeatMode instead of by assigning
     * its playlist's field, and the name is committed to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * list matches ours, only the playback state is copied. If it neither matches ours nor
     * isSameAs newPlaylist, the method returns and hands over nothing. Otherwise the current index
     * is carried over as described below.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when newPlaylist's item at that index
                    // equals its current item. Otherwise the current item is looked up in
                    // newPlaylist, first as an item and then by uri. A result of -1 means it was
                    // not found.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the service's state lets saveListState record the real playing state for
                // this playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so that case always receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button id; pressing back goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Playing counts only when the service holds this playlist. While the service plays another
     * list the play button stays visible. The buttons are fetched lazily because this can run
     * before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingUs = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingUs)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingUs)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; a null argument is never new.
     * onPrepareDialog uses it to skip the stream query and show empty station info.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew =
                html != null &&
                        !html.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Opens the system screen where the user can let this package change system settings.
     * onActivityResult with REQUEST_WRITE_SETTINGS then retries through setAsSoundWithPermission,
     * which may in turn ask for storage permission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int whatButton)
                {
                    switch (whatButton)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestWriteSettingsIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        requestWriteSettingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));

                        startActivityForResult(requestWriteSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Reuses one Toast created with duration 0, which is Toast.LENGTH_SHORT; empty or null
     * messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", 0);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no colour was found, so the panel keeps its background; the text colour
     * is applied either way, with -1 meaning the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        LinearLayout musicControls;

        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            // Apply the color to the audio player's control panel
            musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Picks the tint colour: with -1 it is the toolbar theme's primary colour, otherwise the given
     * colour. A secondary colour is then derived from the theme, and the primary colour tints the
     * play, pause and stop buttons and the title and time text.
     */
    private void applyToolbarColor(int titleTextColor)
    {
        ImageView imageView;
        TextView textView;

        int appTheme;

        if (titleTextColor == -1)
        {
            appTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (appTheme != 0)
            {
                Context themedContext =
                    ThemeUtils.getThemedContext(this, appTheme);

                primaryColor =
                    ThemeUtils.getPrimaryColor(themedContext);
            }
        }
        else
        {
            primaryColor = titleTextColor;
        }

        secondaryColor = primaryColor;

        appTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (appTheme != 0)
        {
            Context themedContext =
                    ThemeUtils.getThemedContext(this, appTheme);

            secondaryColor =
                ThemeUtils.getSecondaryColor(themedContext, primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a telephony device. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackPosition, int ringtoneType)
    {
        AudioItem track;

        if (isExternalStorageMounted())
        {
            if (playlist == null)
            {
                Toast.makeText(Radio248463.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                track = null;

                if (playlist.isValidIndex(trackPosition))
                {
                    track = playlist.getItem(trackPosition);
                }

                if (track == null)
                {
                    Toast.makeText(Radio248463.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (track.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use so receivers that run before anything else has cached it
     * still update the text.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The playlist index is moved first so the service receives the list already positioned at the
     * chosen track. Nothing is sent unless the adapter has an item there and the service is bound,
     * but the index change stays.
     */
    private void playTrack(int position)
    {
        AudioItem track = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            track = adapter.getItem(position);
        }

        if (track != null &&
                audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Starting the service with the play action and TRACK_INDEX does the actual playback;
            // dropping trackTitleView makes the next updatePlaybackUi reload the now-playing
            // title.
            Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra(
                    "com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                    position);

            startService(startIntent);
            this.trackTitleView = null;

            // If not yet bound, the same intent is also used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Takes RingtoneManager types, not the menu codes, and returns the matching label; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        int labelId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(labelId);
    }

    /**
     * Registers an empty shell playlist, with folder, shuffle, repeat off and this class name as
     * id, as the manager's current list. The manager then fills it from the four resource arrays
     * and saves it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR
     * broadcast arrives.
     */
    private void loadExpandedPlaylist()
    {
        Intent serviceIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, this.getApplicationContext(), Radio248463_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio248463/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio248463_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248463_track_files);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248463_track_titles);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248463_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248463_track_types);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248463_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Show a progress spinner animation while the playlist is being expanded

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * restores the saved scroll position. Then it may start auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio248463));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // If we were launched with a particular track to auto-play, do so now.
            // Otherwise, auto-play the first track if that is how we were launched.

            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Returning here skips the reset below, which is harmless because autoPlayPending
                // is already false.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one the mode falls back to the shown playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString(SHUFFLE_MODE, null);
        Playlist.ShuffleMode preferredMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (preferredMode == null)
        {
            if (playlist != null)
            {
                preferredMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                preferredMode = audioService.getShuffleMode();
            }
            else
            {
                preferredMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return preferredMode;
    }

    /**
     * Scrolls to the "listIndex" position saveListState stored in this activity's preferences, or
     * to 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences stateValues = this.getPreferences(MODE_PRIVATE);

        if (stateValues != null)
        {
            int listIndex = stateValues.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current index; the commit is synchronous. Nothing is saved before
     * layoutManager exists.
     */
    private void saveListState()
    {
        String playerState;
        SharedPreferences.Editor editor;
        SharedPreferences stateValues;

        if (layoutManager != null)
        {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            stateValues = this.getPreferences(MODE_PRIVATE);

            if (stateValues != null)
            {
                editor = stateValues.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * Below API 23 the WRITE_SETTINGS permission is granted at install time, so only newer systems
	 * need Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
        boolean canChange = (SDK_VERSION >= 23) ?
                Settings.System.canWrite(this) :
				true;

		return canChange;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on tablets
	 * without a radio, counts as absent.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasTelephony;
	}

    /**
     * Negative positions, which the adapter may report for an item no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the action in its group id and the row position in its item id;
     * onContextItemSelected decodes both. The track info entry is added only when the item exists,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio248463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker, with the "material" argument, whether the parent activity
     * can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean isReachable = appChecker.isReachable(this, "material");

        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the system settings screen closes, a granted write permission resumes the pending
     * sound request, while a refusal discards it. Other request codes pass to super untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control panel buttons and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            case R.id.play:
                // Play hands the service this playlist and starts at its current index, or 0 with
                // no playlist; pause and stop send the service its own action intents.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;

            case R.id.prev:
                // When the service is on another list, previous and next only move this playlist's
                // index and redraw the rows, without starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else
                {
                    if (playlist == null)
                    {
                        Toast.makeText(Radio248463.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else
                {
                    if (playlist == null)
                    {
                        Toast.makeText(Radio248463.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // The toggle is based on the saved preference rather than the playlist field, so the
            // indicator flips what getPlaylistMode would return.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode newShuffleMode =
                        this.getPlaylistMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                        Playlist.ShuffleMode.SHUFFLE :
                                        Playlist.ShuffleMode.SEQUENTIAL;

                String message = newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        getString(R.string.audio_shuffle_is_off) :
                        getString(R.string.audio_shuffle_is_on);

                setShuffleMode(newShuffleMode, message);
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode newRepeatMode;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }

                break;
            }
        }
    }

    /**
     * The item id carries the row position set by onCreateItemContextMenu; INVALID_POSITION (-1)
     * goes to super. Any group not handled here also returns super's result, and every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == AdapterView.INVALID_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
        // Groups 1 to 3 set a system sound. The write-settings grant is checked first, and
        // setAsSoundWithPermission then handles the storage permission.
        case 1:
            // Make sound the phone ringtone

            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(1, position);
                }
                else
                {
                    requestWriteSettingsPermission(1, position);
                }
            }

            break;

        case 2:
            // Make sound the notification sound

            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(2, position);
                }
                else
                {
                    requestWriteSettingsPermission(2, position);
                }
            }

            break;

        case 3:
            // Make sound the alarm sound

            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(3, position);
                }
                else
                {
                    requestWriteSettingsPermission(3, position);
                }
            }

            break;

        case 4:
            // Share

            Intent intent = null;

            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);

                    if (track != null)
                    {
                        String describedTrack = describeTrack(track);

                        if (describedTrack.length() == 0)
                        {
                            describedTrack = getString(R.string.listening_to,
                                    ColorUtils.getLabel(this, appThemeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, describedTrack);
                    }
                    else
                    {
                        Toast.makeText(Radio248463.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Radio248463.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }

            break;
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch.
        case 6:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);

                if (track != null)
                {
                    pendingAudioItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }

            break;

        // Download, then play. The play intent for the track is wrapped in a PendingIntent,
        // together with a PendingIntent that reloads the saved playlist, and the cache service
        // fires it when the download finishes. Each PendingIntent takes a fresh request code from
        // RequestCodes.next so one does not replace another.
        case 11:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);

                if (track != null &&
                        track.isDownloadable() &&
						!track.type.isLiveStream())
                {
                    final int playTrackRequestCode = RequestCodes.next();

                    Playlist cachePlaylist = playlist;
                    String cacheTrackTitle = track.title;

                    // Intent that plays the track once it has been cached.

                    Intent cachedIntent =
                            new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);

                    cachedIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                    cachedIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                    if (cachePlaylist != null)
                    {
                        cachedIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", cachePlaylist.id);
                    }

                    cachedIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio248463_PlaylistManager.getActionPrefix());

                    if (cacheTrackTitle != null && !cacheTrackTitle.isEmpty())
                    {
                        cachedIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", cacheTrackTitle);
                    }

                    // Pending intent that reloads the saved playlist.

                    Intent loadPlaylistIntent = Radio248463_PlaylistManager.createLoadIntent(this, "Radio248463_playlist.json");
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);

                    cachedIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                    PendingIntent pendingCachedIntent =
                            PendingIntent.getService(this, playTrackRequestCode, cachedIntent, 0);

                    // With the cache service bound it is called directly; otherwise the same
                    // request goes as a DOWNLOAD intent with AUTOPLAY set.
                    if (pendingCachedIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.download(track.uri, false, true, pendingCachedIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);

                        downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingCachedIntent);

                        startService(downloadIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }

            break;

        // Download without playback, either by direct call or by a DOWNLOAD intent with AUTOPLAY
        // false. Live streams and items that cannot be downloaded are skipped.
        case 12:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);

                if (track != null &&
                        track.isDownloadable() &&
						!track.type.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                    else
                    {
                        audioCacheService.downloadFile(track.uri);
                    }
                }
            }

            break;

        // Cancelling needs the bound cache service; without it the selection does nothing.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem track = playlist.getItem(position);

                if (track != null)
                {
                    audioCacheService.cancelDownload(track.uri);
                }
            }

            break;

        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row that is the service's current item in this same
        // playlist.
        case 16:
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
            {
                Intent pauseIntent;

                audioService.playerType = 3;
                audioService.setAutoStart(false);
                pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }

            break;

        case 17:
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
            {
                Intent stopIntent;

                audioService.playerType = 3;
                audioService.setAutoStart(false);
                stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
            break;

        // Resets saved progress to 0. If the row is the one playing, playback stops first. The
        // rows are redrawn only if progress was cleared or playback was stopped.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean clearedInfo = false;

                if (playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }

                    clearedInfo = true;
                }
                else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        clearedInfo = true;
                    }
                }

                if (clearedInfo)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;

        // Removes the cached file, through the bound service or through a DELETE intent when it is
        // not bound.
        case 19:
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(position);

                if (track != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent purgeIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                        purgeIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);

                        startService(purgeIntent);
                    }
                    else
                    {
                        audioCacheService.removeCachedFile(track.uri);
                    }
                }
            }

            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls before looking up the buttons, restores dialog and progress state, and
     * reads the auto-play extra only on a fresh launch. Then it either waits for the playlist
     * manager or builds the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean requestedProgress;
        boolean resumeShowing = false;

        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the message to display in the activity title bar

        setToolbarTitle(R.string.Radio248463_activity_title);

        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            // ViewStub.inflate returns the inflated view. setInflatedId(NO_ID) gives that view no
            // id, so the later findViewById(R.id.music_controls) in onToolbarSwatchReady finds
            // nothing once the stub is replaced.
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appThemeIndex == -1)
        {
            this.appThemeIndex = ColorUtils.getDefaultColor(this);
        }

        // A non-null saved item means a track info fetch was under way; resumeShowing later forces
        // a zero playlist max age.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            resumeShowing = pendingAudioItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText =
                savedInstanceState.getString(STATUS_TEXT);

            // statusText is shown straight away so the title line survives rotation before the
            // service reports again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            requestedProgress =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

            startProgressWhenReady = requestedProgress;

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent currentIntent = getIntent();

        // Launch extras are read only on a fresh start, so rotating does not auto-play again.
        if (currentIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = currentIntent.getIntExtra("AutoPlayTrack", -1);
            currentIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If we are not expanding a playlist, go ahead and show what we have.
        if (!Radio248463_PlaylistManager.isLoading(this))
        {
            boolean doLoadExpandedPlaylist;

            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio248463_track_types,
                R.array.Radio248463_track_files);

            // Always load from disk if the playlist is expandable, in order to see if a
            // saved expanded version exists.
            doLoadExpandedPlaylist = playlistExpandable;

            if (doLoadExpandedPlaylist)
            {
                // Always show the progress indicator if we're loading the
                // playlist, even if it will be brought in from storage.
                needRefreshAction = true;

                // Use a zero max age while track info is being shown or fetched.
                long expirationTimeMillis = !showingTrackInfo && !resumeShowing ? (24 * 60 * 60 * 1000l) : 0l;

                loadPlaylist(expirationTimeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio248463/radio_playlist_21";

                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                            R.array.Radio248463_track_files,
                            R.array.Radio248463_track_titles,
                            R.array.Radio248463_track_descriptions,
                            R.array.Radio248463_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is still working, the flags are worked out again only on a fresh
            // start, since the bundle already restored them; the spinner runs only if the manager
            // is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio248463_track_types,
                        R.array.Radio248463_track_files);

                needRefreshAction = playlistExpandable;
            }

			// Show the refresh animation while the playlist is still being expanded.

            if (Radio248463_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Make sure the volume keys target our audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded so later code can compare it with the next orientation.
        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's default primary colour until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Called once per dialog id until removeDialog. The progress dialog's cancel stops any running
     * fetch, and the info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType)
    {
        Dialog dialog;
        ProgressDialog gettingDialog;
        LayoutInflater li;

        switch (dialogType)
        {
        case GETTING_TRACK_INFO_DIALOG:
            gettingDialog = new ProgressDialog(Radio248463.this);

            dialog = gettingDialog;
            gettingDialog.setMessage(
                getString(R.string.getting_track_info));

            gettingDialog.setIndeterminate(true);

            gettingDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            // A cancel with no task running leaves the dialog cached, and the next
                            // showDialog for this id runs onPrepareDialog again, which starts a
                            // fresh fetch.
                            if (Radio248463.this.trackInfoTask != null)
                            {
                                Radio248463.this.trackInfoTask.cancel(true);
                                Radio248463.this.trackInfoTask = null;

                                Radio248463.this.pendingAudioItem = null;
                                Radio248463.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });

            break;

        case TRACK_INFO_DIALOG:
            li = LayoutInflater.from(this);

            trackInfoView = li.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and cancel both clear the flag, so a later rotation neither saves
                            // nor restores an open dialog.
                            Radio248463.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public final void onCancel(DialogInterface dialog)
                        {
                            Radio248463.this.showingTrackInfo = false;
                        }
                    })

                    .create();
            break;

        default:
            dialog = super.onCreateDialog(dialogType);
            break;
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running info task and the blink and drops the service reference; unbinding happens
     * in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingAudioItem = null;

        this.audioService = null;

        if (blinkController != null)
        {
            blinkController.stop();
        }
        super.onDestroy();
    }

    /**
     * Options are handled here except the two shuffle items, which leave handled false so super
     * also receives them after the mode changes. Repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String trackTitle;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        boolean handled = false;

        Intent shareIntent, stopIntent;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            handled = true;

            Toast.makeText(Radio248463.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;

        case R.id.stop:
            if (audioService != null)
            {
                stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }

            handled = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                handled = true;
            }

            if (handled)
            {
                setRepeatMode(repeatMode, null);
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                handled = true;
            }

            if (handled)
            {
                setRepeatMode(repeatMode, null);
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                handled = true;
            }

            if (handled)
            {
                setRepeatMode(repeatMode, null);
            }

            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;

            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;

            setShuffleMode(shuffleMode, null);
            break;

        // The scroll position is saved before re-expansion because the list is rebuilt and
        // refreshPlaylistView restores from the saved index.
        case R.id.refresh:
            // Save the position in the list before doing a refresh
            saveListState();

            loadExpandedPlaylist();

            handled = true;

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            break;

        // Prefers the service's now-playing text when it is not no_track and appends the uri of a
        // remote track. Without a current service track it describes this playlist's current item.
        // With nothing at all it uses the theme label.
        case R.id.share:
            // Share
            handled = true;

            trackTitle = "";

            if (audioService != null && audioService.hasCurrentTrack())
            {
                String playerText = audioService.getNowPlayingText();

                if (playerText != null &&
                        playerText.length() > 0 &&
                        !playerText.equals(getString(R.string.no_track)))
                {
                    trackTitle = getString(R.string.listening_to, playerText);
                }

                AudioItem track = audioService.getCurrentItem();

                if (track != null && track.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem track = playlist.getCurrentItem();

                trackTitle = describeTrack(track);
            }

            if (trackTitle.length() == 0)
            {
                trackTitle = getString(R.string.listening_to,
                        ColorUtils.getLabel(this, appThemeIndex));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

            startActivity(shareIntent);
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        this.retainingInstance = false;
    }

    /**
     * Runs every time showDialog is called, even for a cached dialog. The info dialog's sections
     * are filled or hidden from the track info fields, and the progress dialog starts the fetch
     * for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog)
    {
        super.onPrepareDialog(dialogType, dialog);

        if (dialogType == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                ScrollView scrollContainer;
                TextView textBody;
                View containerElement;

                if (trackInfoView != null)
                {
                    textBody = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textBody != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead of a
                        // blank heading.
                        textBody.setText(
                                trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    containerElement = trackInfoView.findViewById(R.id.artist_heading);

                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, station and description each have a heading, a divider
                    // line and a text view that are shown or hidden together, so an empty field
                    // leaves no stray heading.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0)
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textBody != null)
                        {
                            textBody.setText(trackInfoArtist);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textBody != null)
                        {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    containerElement = trackInfoView.findViewById(R.id.album_heading);

                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0)
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textBody != null)
                        {
                            textBody.setText(trackInfoAlbum);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textBody != null)
                        {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    containerElement = trackInfoView.findViewById(R.id.year_heading);

                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0)
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textBody != null)
                        {
                            textBody.setText(trackInfoYear);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textBody != null)
                        {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    containerElement = trackInfoView.findViewById(R.id.shoutcast_heading);

                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0)
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textBody != null)
                        {
                            textBody.setText(trackInfoShoutcast);
                            textBody.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textBody != null)
                        {
                            textBody.setVisibility(View.GONE);
                        }
                    }

                    containerElement = trackInfoView.findViewById(R.id.description_heading);

                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textBody = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0)
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textBody != null)
                        {
                            textBody.setText(trackInfoDescription);
                            textBody.setVisibility(View.VISIBLE);

                            // Scroll back to the position we were at when rotated
                            scrollContainer = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollContainer != null)
                            {
                                final ScrollView scrollView = scrollContainer;

                                // Scrolling is posted so it runs after the description's layout;
                                // scrolling immediately would clamp the offset to a view not yet
                                // measured.
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (containerElement != null)
                        {
                            containerElement.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textBody != null)
                        {
                            textBody.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogType == GETTING_TRACK_INFO_DIALOG)
        {
            final AudioItem trackInfoItem = pendingAudioItem;

            // Without an item, for example after it was cleared, only an error toast is posted and
            // the progress dialog stays up.
            if (trackInfoItem == null)
            {
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            Toast.makeText(Radio248463.this,
                                        R.string.error_unable_to_fetch_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            else
            {
                // Live streams query the station with StreamInfoTask unless the uri equals
                // lastBadHtml, in which case the dialog opens with empty station info.
                if (trackInfoItem.type.isLiveStream())
                {
                    if (isNewHtml(trackInfoItem.uri))
                    {
                        pendingAudioItem = trackInfoItem;

                        StreamInfoTask.DownloadListener callback =
                                new Radio248463$15(this, trackInfoItem);

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                    }
                    else
                    {
                        showTrackInfo(trackInfoItem, StationInfo.empty());
                    }
                }
                else
                {
                    pendingAudioItem = trackInfoItem;

                    TrackInfoCallback callback =
                            new Radio248463$16(this, trackInfoItem);

                    // Bundled assets are read through an AssetFileDescriptor; other items go to
                    // RemoteInfoTask with their uri.
                    if (trackInfoItem.isAsset())
                    {
                        trackInfoTask =
                            new AssetInfoTask(callback);
                    }
                    else
                    {
                        trackInfoTask = new RemoteInfoTask(callback);
                    }

                     if (trackInfoItem.isAsset())
                    {
                        AssetInfoTask assetTask =
                                (AssetInfoTask) trackInfoTask;
                        String assetUri = null;
                        AssetFileDescriptor assetFD;

                        try
                        {
                             assetUri = trackInfoItem.uri;

                            // The asset path is the playlist folder plus the item's uri; for
                            // example, the uri "song.mp3" with the default folder becomes
                            // "Radio248463/radio_playlist_21/song.mp3". An empty or null folder
                            // leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : "Radio248463/radio_playlist_21";

                            if (folder != null &&
                                !"".equals(folder))
                            {
                                assetUri = folder + "/" + assetUri;
                            }

                            assetFD = this.getAssets().openFd(assetUri);
                            assetTask.execute(new AssetFileDescriptor[]{assetFD});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        Radio248463.this.
                                                removeDialog(GETTING_TRACK_INFO_DIALOG);

                                        Toast.makeText(Radio248463.this,
                                                    getString(R.string.error_while_fetching_track_info,
                                                    trackInfoItem.uri),
                                                    Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = (RemoteInfoTask) trackInfoTask;

                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes 1 to 3 are the menu codes set by setAsSoundWithPermission, mapped to their
	 * RingtoneManager type. The track comes from the pending field because the callback has no
	 * other copy.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int trackIndex = pendingTrackIndex;

				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int trackIndex = pendingTrackIndex;

				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				int trackIndex = pendingTrackIndex;

				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear the pending values, whether or not the permission was granted.

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Only expandable playlists refresh when the user returns: an EXPANDED status re-expands, and
     * a SAVED status reloads from disk with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status =
                    Radio248463_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is recreating the activity; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the dialog flag and contents, the refresh flags and the status
     * line; the scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        int scrollY;
        View scrollView;

        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null)
        {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;

                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
                }
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind exists or is in flight, then
     * registers the three local receivers and refreshes the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first callback has not yet arrived.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * and unbinds and unregisters everything onStart set up. Cached views are dropped and the
     * spinner stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
                !Radio248463_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound)
        {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is set as the manager's current one before the SAVE intent is sent, so the
     * manager writes this object to the JSON file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.action.SAVE", null, this, Radio248463_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248463_playlist.json");

        Radio248463_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Sounds are written to external storage, so setAsSound refuses unless it is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise startProgressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It shows the current title if the view is
     * not cached, sets the time from getPosition (-1 shows 0:00), starts the once-a-second
     * progress poll while playing and sets the play and pause buttons.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null &&
                isCurrentPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() &&
                        currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000l);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position. With a seek bar it updates the bar and the text; without one it
     * updates only the text. It re-posts itself 1000 ms later while the service is playing, and
     * stops once playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000l);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000l);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache entries with files on disk and with the service's playback state, and
     * returns whether any entry changed so onPostExecute can redraw the list. The activity field
     * must be set before execute, because doInBackground reads it.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio248463 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean refreshView = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean isPlaying;

                Playlist playlist = activity.playlist;

                // With the service available each track's state is checked against its current
                // item; AudioItem.empty() stands in when the service is on another list, so no
                // track counts as current.
                if (activity.audioService != null)
                {
                    isPlaying = playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem =
                            isPlaying ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    final int count = playlist.size();

                    // The loop also stops as soon as the task is cancelled, for example by onStop.
                    for (int trackIndex = 0; trackIndex < count && !this.isCancelled(); trackIndex++)
                    {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean samePlaylistItem = track.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise it is unpinned.
                                if (cacheItem.pinned)
                                {
                                    boolean isFileValid = false;

                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        isFileValid = true;
                                    }

                                    if (!isFileValid)
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refreshView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isFileValid = false;

                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        isFileValid = true;
                                    }

                                    if (isFileValid)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshView = true;
                                }

                                CacheItem.CacheState trackState = cacheItem.state;
                                boolean stateOverridden = false;

                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading, and that skips the stale-playing check below.
                                if (autoDownloadEnabled && trackState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(track.uri);
                                        stateOverridden = true;
                                    }
                                }

                                // Items that are marked as playing but are not the service's
                                // current item are marked as stopped.

                                if (!stateOverridden &&
                                        (trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !samePlaylistItem))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }

                            // The service's current item then gets STREAMING, PLAYING or PAUSED
                            // from the service itself, whatever the cache state said.
                            if (isPlaying)
                            {
                                // Set the file's status from the service, regardless
                                // of the automatic caching state.

                                if (samePlaylistItem)
                                {
                                    if (activity.audioService.isPlaying())
                                    {
                                        if (activity.audioService.isStreaming())
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }

                                        refreshView = true;
                                    }
                                    else if (activity.audioService.isPaused())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        refreshView = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int count = playlist.size();

                    for (int itemIndex = 0; itemIndex < count && !this.isCancelled(); itemIndex++)
                    {
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean isFileValid = false;

                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        isFileValid = true;
                                    }

                                    if (!isFileValid)
                                    {
                                        activity.audioCacheService.setPinned(uri, false);
                                        refreshView = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isFileValid = false;

                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        isFileValid = true;
                                    }

                                    if (isFileValid)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshView = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return refreshView;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the task finished without being cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
