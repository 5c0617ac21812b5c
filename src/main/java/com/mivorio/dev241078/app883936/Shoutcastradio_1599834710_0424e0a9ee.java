/*
 * Runs a radio playlist screen that shows a list of tracks or streams and controls playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or
 * obtained from a playlist manager service, which loads a saved JSON file or expands the list and
 * reports back by local broadcast. Receivers registered in onStart and unregistered in onStop turn
 * service broadcasts into title, time, seek bar and play/pause updates, but only while the shown
 * playlist is the service's playlist. Track info is fetched by background tasks behind a progress
 * dialog, then shown in a second dialog whose text fields are kept in the saved instance state.
 * Context menu actions lead to ringtone setting, sharing, caching and playback control; ringtone
 * setting goes through storage and write-settings permission flows that carry a pending request
 * code and track index.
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
 * The activity is the transport-button click listener and also the adapter's item-click and
 * context-menu listener. Row taps reach playTrackAt, and context menu choices reach
 * onContextItemSelected, which uses the group id to pick the action and the item id as the track
 * position.
 */
public class Shoutcastradio_1599834710_0424e0a9ee extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Saved playlist file name; sent as the FILENAME extra on the manager's LOAD, SAVE and EXPAND
     * intents and also used for the load intent attached to download-and-play.
     */
    private static final String SAVED_PLAYLIST_FILE = "Shoutcastradio_1599834710_0424e0a9ee_playlist.json";

    /**
     * Asset folder for the tracks; used as the expander folder and as the fallback prefix when an
     * asset is opened for track info while the playlist has no folder.
     */
    private static final String PLAYLIST_PATH = "Shoutcastradio_1599834710_0424e0a9ee/radio_playlist_32";

    /**
     * 86,400,000 ms is 24 hours; sent as the MAX_AGE_MILLISECS extra when loading the saved
     * playlist, except that onCreate sends 0 while track info is shown or being fetched.
     */
    private static final long PLAYLIST_EXPIRE_AFTER_INTERVAL = 86400000L;

    /**
     * -1 means no color chosen yet; onCreate replaces it with ColorUtils' default, and the value
     * is only used to label the fallback share text.
     */
    int colorId = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True while the track info dialog is up; the OK button and cancel clear it, and onCreate
     * reads it back to avoid a background playlist refresh.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a GET_TRACK_INFO_DIALOG fetch is pending,
     * and it is saved as a parcelable so a restored activity can resume the dialog.
     */
    AudioItem pendingItem;
    /**
     * Background task currently fetching info; cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because task callbacks may touch it from another thread; a live stream whose URI
     * equals this value skips the ICY lookup in onPrepareDialog and is shown with empty station
     * info.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingConfig;
    private ImageButton stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistSyncTask playlistSyncTask;

    /**
     * Together with pendingTrackIndex, remembers which sound type and which row a ringtone request
     * was for while a permission prompt or the settings screen is open; -1 means nothing pending,
     * and every outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Replaced by applyColorTheme, which onCreate calls last; this initial value remains only when
     * no toolbar theme resolves and no swatch color arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background from the toolbar swatch, painted onto the controls layout in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    private View trackInfoView;

    /**
     * Cached title view; cleared in onStop and playTrackAt so updateNowPlaying rewrites the title
     * on its next run.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle even if no view existed; saved and restored, and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * True when the playlist comes through the manager (load or expand) instead of being built
     * straight from resources; controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Built during construction on the main thread, so runnables posted from task callbacks run on
     * the UI thread where dialogs can be removed and shown.
     */
    private final Handler handler = new Handler();

    /**
     * audioServiceBound becomes true on connection, and bindRequested blocks a second bindService
     * between the request and the connection; onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * On connection, takes the service from the binder, refreshes now-playing, then reconciles
     * playlists: an empty service playlist adopts ours, while an equal one replaces our field so
     * the adapter and service share one object. After that, any queued auto-play runs once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, cast the IBinder and get the local service instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            updateNowPlaying();

            // A paused service on our playlist resumes the blinking time display that onStop or
            // recreation left stopped.
            if (audioService != null && isShowingServicePlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciliation needs both objects; if the playlist is still loading, the
            // PLAYLIST_LOADED receiver does this work later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A track index from the launching intent takes precedence over a generic pending
                // auto-play of track 0; both flags are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    // Cache service member variables
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * On connection, selects the working cache file and then merges this activity's own cache file
     * into it; the order matters because the merge goes into the file just selected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to the service, cast the IBinder and get the local service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599834710_0424e0a9ee_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A lost connection drops the cache session along with the bound flag.
            cacheSession = null;
        }
    };

    /**
     * Index from the "AutoPlayTrack" extra, -1 for none; whichever of onServiceConnected or
     * updatePlaylistView first sees both a playlist and the service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 once the playlist and service are both ready; onCreate sets it
     * false and the auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then, and the flag survives recreation.
     */
    private boolean progressPending;
    /**
     * These flags gate which context menu entries are added and whether their handlers act;
     * showShareAction decides between pinning the toolbar share item and removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Codes 1 to 3 carry the sound type through the permission request and into
     * onRequestPermissionsResult; 50 marks the return from the system write-settings screen.
     */
    private static final int RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int RC_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Context menu items use these constants as group ids and the track position as item id;
     * onCreateItemContextMenu adds groups 6, 1, 2, 3 and 4, and onContextItemSelected dispatches
     * on all of them.
     */
    private static final int CONTEXT_MENU_RINGTONE_OFFSET = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_OFFSET = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_OFFSET = 3;
    private static final int CONTEXT_MENU_SHARE_OFFSET = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_OFFSET = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY_OFFSET = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_OFFSET = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_CANCEL_OFFSET = 13;
    private static final int CONTEXT_MENU_PLAY_MUSIC_OFFSET = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM_OFFSET = 15;
    private static final int CONTEXT_MENU_PAUSE_OFFSET = 16;
    private static final int CONTEXT_MENU_STOP_OFFSET = 17;
    private static final int CONTEXT_MENU_RESET_OFFSET = 18;
    private static final int CONTEXT_MENU_DELETE_FILE_OFFSET = 19;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled by the blink timer's runnable on each tick to alternate the time view between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private static boolean enabled = true;
    ////////////////////////////////////////////////////////////////////////////////
    //
    // Parent Activity Members
    //
    ////////////////////////////////////////////////////////////////////////////////

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource shared by activities of this kind.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
		// Reachability is delegated to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599834710_0424e0a9ee_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This will allow the status bar theme customization
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * Display rotation captured at creation; stays -1 if no display is returned.
	 */
	private int lastRotation = -1;
	
    /**
     * Builds the controls and list, restores dialog and title state, then chooses how the playlist
     * arrives: built at once, loaded or refreshed by the manager, or, if the manager is already
     * loading, left to the broadcast receiver while only the menu flags are recomputed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599834710_0424e0a9ee_activity_title);

            // The controls stub is swapped for the radio layout; NO_ID leaves the inflated view's
            // own id in place instead of giving it the stub's inflated id.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    // Hide the ViewStub
                    stub.setVisibility(View.GONE);
                }
            }

            // Buttons are looked up only if not already cached, and each listener is attached only
            // when the layout actually contains that button.
            if (playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            if (pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            if (stopButton==null)
                stopButton = (ImageButton) findViewById(R.id.stop);
            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }

        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks a default color; the field is not part of the saved state.
        if (colorId == -1) {
            colorId = ColorUtils.getDefaultColor(this);
        }

        // Restore fields
        boolean resumeMusicControls = false;
        // Restores track-info and title state; resumeMusicControls becomes true when the info
        // dialog was showing or a fetch was pending, which later disables the background refresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resumeMusicControls = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumeMusicControls = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title text puts back what was shown before recreation, including error
            // messages.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-animation and refresh-menu flags come back so the menu built after
            // recreation matches the earlier one.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if we were called with an intent to autoplay an audio item
        Intent callingIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start; after recreation the request was
        // already consumed and must not replay.
        if (callingIntent != null && savedInstanceState == null) {
                autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
                callingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, this activity starts the work; otherwise a load or expand is
        // already running and its broadcast will deliver the playlist.
        if (!Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599834710_0424e0a9ee_track_types, R.array.Shoutcastradio_1599834710_0424e0a9ee_track_files);
            if (playlistExpandable) {
                // Try to load the remote playlist
                needRefreshAction = true;
                // Load the playlist from the temp file or the URL if necessary
                long maxAgeMillis = PLAYLIST_EXPIRE_AFTER_INTERVAL;
                // Passing 0 instead of 24 hours keeps the manager from refreshing the list while
                // the info dialog depends on the current items.
                if (showingTrackInfo || resumeMusicControls) {
                    // Don't do background refresh if we're showing track info or we're getting track info
                    maxAgeMillis = 0;
                }
                // Asynchronous; the result arrives later in PlaylistManagerReceiver, so playlist
                // stays null until then.
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // Non-expandable lists are built at once from the four resource arrays, then shown
                // immediately without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_PATH;
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599834710_0424e0a9ee_track_files,
                        R.array.Shoutcastradio_1599834710_0424e0a9ee_track_titles,
                        R.array.Shoutcastradio_1599834710_0424e0a9ee_track_descriptions,
                        R.array.Shoutcastradio_1599834710_0424e0a9ee_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getCurrentShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The activity class name becomes the playlist id, the same id expandPlaylist
                // sets, and it is sent as PLAYLIST_ID with download-and-play intents.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                updatePlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable and refresh flags here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                final boolean refreshOptionVisible = Playlist.isExpandable(this, R.array.Shoutcastradio_1599834710_0424e0a9ee_track_types, R.array.Shoutcastradio_1599834710_0424e0a9ee_track_files);
                playlistExpandable = refreshOptionVisible;
                needRefreshAction = refreshOptionVisible;
            }

            // A busy manager means a load or expand is in progress, so the refresh icon animates
            // until the receiver stops it.
            if (Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.isBusy(this)) {
                // Animate refresh icon since background thread is loading playlist
                startRefreshAnimation();
            }
        }

        // Allow the volume to be changed when this activity is visible
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this call later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set initial rotation for this device
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display can be null, in which case lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 asks applyColorTheme to derive the color from the toolbar theme.
        applyColorTheme(-1);
    }
	
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Works out the primary and secondary colors and tints the play, pause and stop icons and the
     * title and time text. With color -1 and a toolbar theme, primary is the theme's primary
     * color; with -1 and no theme, primaryColor keeps its previous value. Secondary starts equal
     * to primary and is then derived from the theme when one exists.
     */
    private void applyColorTheme(int color) {

            if (color == -1) {
                int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (themeId != 0) {
                    color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                    primaryColor = color;
                }
            } else {
                primaryColor = color;
            }
            // Secondary defaults to primary so it always has a value even without a toolbar theme.
            secondaryColor = primaryColor;
            final int barTitleThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (barTitleThemeId != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, barTitleThemeId), primaryColor);
            }
            // Apply the colors to our views
            ImageView playView = (ImageView) findViewById(R.id.play);
            if (playView != null) {
                playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView pauseView = (ImageView) findViewById(R.id.pause);
            if (pauseView != null) {
                pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            TextView titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) {
                titleView.setTextColor(primaryColor);
            }
            TextView timeView = (TextView) findViewById(R.id.time_current);
            if (timeView != null) {
                timeView.setTextColor(primaryColor);
            }
            ImageView stopView = (ImageView) findViewById(R.id.stop);
            if (stopView != null) {
                stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
    }

    /**
     * A background of -1 means the swatch supplied none, so the controls keep their current
     * background; the foreground is forwarded as-is, so a -1 foreground falls back to the theme
     * path in applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    /**
     * Asks the manager service to read SAVED_PLAYLIST_FILE with the given maximum age;
     * PlaylistManagerReceiver handles the LOADED broadcast and, on NOT_LOADED, falls back to
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Start the PlaylistManager service to load the playlist from the temp file asynchronously
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Ids for the managed-dialog API: showDialog creates a dialog once through onCreateDialog and
     * re-fills it through onPrepareDialog on each show, while removeDialog discards it so the next
     * show creates it again.
     */
    static final int SHOW_TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Builds the info dialog or the indeterminate progress dialog; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (dialogId) {
            case SHOW_TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, drops the pending item and
                // removes the dialog, so a new fetch gets a fresh dialog and a fresh
                // onPrepareDialog run.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio options menu, then adjusts the share and refresh items according to the
     * flags before the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean result = false;
        int inflatedId = R.menu.radio_list_options_menu;
        inflater.inflate(inflatedId, menu);
        // Share is pinned to the toolbar with its icon when enabled, and removed otherwise.
        if (showShareAction) {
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

        // Without a refresh action the item is removed and its reference dropped; otherwise the
        // reference is kept for start/stopRefreshAnimation and any animation requested earlier is
        // started now.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        // The base overload receives the inflater and the result so far and returns the final
        // value.
        result = super.onCreateOptionsMenu(inflater, menu, result);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the radio menu items; anything left unhandled, including the shuffle items, also
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no jump to the current track, so the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it in updatePlaylistView.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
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
            // Share text is built from the service's now-playing text (skipped if it equals the
            // no_track string), with a remote item's URI appended after a space. Without a service
            // track, the playlist's current item is formatted instead; if the text is still empty,
            // a generic listening_to line with the color label is used. For example, now-playing
            // "Song" on a remote item gives the listening_to text for "Song" followed by a space
            // and the URI.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, colorId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items change the mode without a toast and return false, so the base
            // class also receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as a service intent using the service's own action and class.
            case R.id.stop:
                if (audioService != null) {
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

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the
     * background fetch for the progress dialog. Each info section (heading, divider line, text) is
     * shown only when its string is non-empty and is hidden with GONE otherwise, so missing tags
     * leave no empty rows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextControl = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextControl != null) {
                    // An empty or null title is shown as the track_has_no_title string instead of
                    // a blank line.
                    final String titleTextForDialog = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextControl.setText(titleTextForDialog);
                }

                // The same find-and-toggle pattern repeats for artist, album, year, stream status
                // and description, each reusing the three local variables.
                View headingControl = trackInfoView.findViewById(R.id.artist_heading);
                View lineControl = trackInfoView.findViewById(R.id.artist_line);
                TextView textControl = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.VISIBLE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(trackInfoArtist);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.GONE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }

                headingControl = trackInfoView.findViewById(R.id.album_heading);
                lineControl = trackInfoView.findViewById(R.id.album_line);
                textControl = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.VISIBLE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(trackInfoAlbum);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.GONE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }

                headingControl = trackInfoView.findViewById(R.id.year_heading);
                lineControl = trackInfoView.findViewById(R.id.year_line);
                textControl = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.VISIBLE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(trackInfoYear);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.GONE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }

                headingControl = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineControl = trackInfoView.findViewById(R.id.shoutcast_line);
                textControl = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.VISIBLE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(trackInfoShoutcast);
                        textControl.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.GONE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }

                headingControl = trackInfoView.findViewById(R.id.description_heading);
                lineControl = trackInfoView.findViewById(R.id.description_line);
                textControl = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.VISIBLE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.VISIBLE);
                    }
                    if (textControl != null) {
                        textControl.setText(trackInfoDescription);
                        textControl.setVisibility(View.VISIBLE);

                        // Scroll restoration is posted so it runs after the description text is
                        // laid out; scrolling earlier would be clamped to the old content height.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollViewCopy = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollViewCopy.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingControl != null) {
                        headingControl.setVisibility(View.GONE);
                    }
                    if (lineControl != null) {
                        lineControl.setVisibility(View.GONE);
                    }
                    if (textControl != null) {
                        textControl.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Copied to a final local so the callbacks below keep the item even after pendingItem
            // is cleared.
            final AudioItem itemCopy = pendingItem;
            if (itemCopy != null) {
                // Live streams get ICY station metadata; files and remote tracks get tag metadata
                // through a TrackInfoCallback.
                if (itemCopy.type.isLiveStream()) {
                    // Check the ICY metadata from the stream in a background task
                    String url = itemCopy.uri;

                    // A stream whose URL matches lastBadHtml skips the network lookup and goes
                    // straight to the info dialog with empty station info.
                    if (isNewHtml(url)) {
                        pendingItem = itemCopy;
                        StreamInfoTask.DownloadListener infoHandler = new Shoutcastradio_1599834710_0424e0a9ee$15(this, itemCopy);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(url);
                    } else {
                        // showTrackInfo posts its work to the handler, so the progress dialog is
                        // removed after this prepare call completes.
                        showTrackInfo(itemCopy, StationInfo.empty(), null);
                    }
                } else {
                    // pendingItem stays set while the task runs, so a recreated activity can show
                    // the progress dialog again and restart the fetch.
                    pendingItem = itemCopy;
                    TrackInfoCallback infoHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(itemCopy, StationInfo.empty(), info);
                        }
                    };
                    // Check the metadata from the file in a background task
                    if (itemCopy.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                        trackInfoTask = assetInfoTask;

                        try {
                            String path = itemCopy.uri;
                            // The asset path is folder + "/" + uri: folder "a/b" and uri "x.mp3"
                            // give "a/b/x.mp3", and an empty or null folder leaves the bare URI.
                            String folder = playlist != null ? playlist.folder : PLAYLIST_PATH;
                            if (folder != null
                                    && !"".equals(folder)) {
                                 path = folder + "/" + itemCopy.uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the cleanup below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            // On failure the task and pending item are dropped, and the dialog
                            // removal and the no_track_info toast are posted so they run after the
                            // current showDialog call.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Try streaming from the remote URL
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoHandler);
                        trackInfoTask = remoteInfoTask;
                        String url = itemCopy.uri;
                        remoteInfoTask.execute(url);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again with the same toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives fetch results from any of the info tasks, with null or empty station info and null
     * tags meaning "none". Task state is cleared at once, and the dialog switch is posted to the
     * main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo, final TrackInfo tags) {
        // Show results of TrackInfoTask
        trackInfoTask = null;
        // Clearing pendingItem before posting means a save during the post no longer records a
        // fetch in progress.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    String shoutcastInfo = "";
                    // The identity comparison with StationInfo.empty() treats that shared instance
                    // as "no station data", so the title is just the item title and the stream
                    // status section stays empty.
                    if (stationInfo == null || stationInfo == StationInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        // Streams may provide their own title
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty stream song title is appended after a blank line: "Radio X"
                        // and "Song" become "Radio X", an empty line, then "Song".
                        if (stationInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + stationInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero status counts as online; the block then lists current and
                        // unique listeners, peak, max and bitrate, one per line.
                        String statusText = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = statusText + lineBreak +
                                getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Null tags become empty strings so onPrepareDialog hides the artist, album
                    // and year sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    // A new result always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml; a null URL returns false, and so
     * does a URL equal to the recorded value.
     */
    private boolean isNewHtml(String url) {
        if (url != null
        && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the listening_to share line for an item. With a title, any artist, album and year are
     * joined with commas in parentheses, so title "Song", artist "A" and year "1999" give "Song
     * (A, 1999)", and a remote item then gets a space and its URI. With no title, the URI alone is
     * used; with neither, an empty string is formatted into listening_to.
     */
    private String formatTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so remote items always get the title, a space and
                // the URI; local items give just the title.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog instead goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Entries are added only for a valid position; each uses the action constant as group id and
     * the row position as item id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_OFFSET, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a ringtone is not offered on devices
            // whose phone type is none.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_OFFSET, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_OFFSET, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND_OFFSET, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_OFFSET, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position; an item id of -1 or
     * an unknown group goes to the base class, and every handled group returns true even when its
     * guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // pendingItem is set before showDialog because onPrepareDialog reads it to choose and
            // start the fetch.
            case CONTEXT_MENU_TRACK_INFO_OFFSET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // With write-settings access, the storage permission flow starts directly; otherwise
            // the user is first sent to the system settings screen, and onActivityResult continues
            // with the same request code and position.
            case CONTEXT_MENU_RINGTONE_OFFSET:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_OFFSET:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_OFFSET:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
                    }
                }
                break;
            // Builds a plain-text share for the chosen row, or shows a toast when the playlist or
            // item is missing; the chooser starts only if an intent was built.
            case CONTEXT_MENU_SHARE_OFFSET:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = formatTrackText(audioItem);
                            // formatTrackText runs the text through listening_to, so this fallback
                            // applies only if that resource yields an empty string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, colorId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download-and-play: for a downloadable, non-stream item, a PLAY intent for that index
            // is wrapped in a PendingIntent and handed to the cache, which can start playback
            // after the download finishes.
            case CONTEXT_MENU_DOWNLOAD_PLAY_OFFSET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                    && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched to an
                        // earlier one for the same service, which would reuse that one's extras.
                        int requestCode = RequestCodes.next();

                        // A local copy, so the extras below all use the same playlist instance.
                        Playlist playlist = this.playlist;
                        String callbackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and a load PendingIntent let the audio service reload
                        // this playlist from SAVED_PLAYLIST_FILE when it starts playback.
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.getActionPrefix());
                        if (callbackTitle != null && !callbackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", callbackTitle);
                        }

                        Intent loadIntent = Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.buildLoadIntent(this, SAVED_PLAYLIST_FILE);
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the PendingIntent is sent so the service is
                            // started for the job.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
					}
				}
                break;
            // Download only: the same direct call or started-service choice as above, but with
            // AUTOPLAY false and no play intent.
            case CONTEXT_MENU_DOWNLOAD_OFFSET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; without one the selection is dropped.
            case CONTEXT_MENU_DOWNLOAD_CANCEL_OFFSET:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deleting a cached file follows the same call-or-start pattern with the DELETE
            // action.
            case CONTEXT_MENU_DELETE_FILE_OFFSET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Both play groups share one path: playTrackAt with the row position.
            case CONTEXT_MENU_PLAY_MUSIC_OFFSET:
            case CONTEXT_MENU_PLAY_STREAM_OFFSET:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track, so an action on another row or list has no effect.
            case CONTEXT_MENU_PAUSE_OFFSET:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_STOP_OFFSET:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Reset stops playback when the row is the service's current track and sets its saved
            // progress to 0; for other rows, only the cached progress is reset. The rows are
            // redrawn only if something changed.
            case CONTEXT_MENU_RESET_OFFSET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Ringtone setting needs WRITE_EXTERNAL_STORAGE. If it is granted, the request code is mapped
     * to a RingtoneManager type and the service is started at once. If not, the system prompt is
     * shown (after a rationale dialog when Android asks for one) and onRequestPermissionsResult
     * finishes the job using the stored pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        // Start the service or check permission for Marshmallow+
        pendingRequestCode = requestCode;
        // Stored before any prompt because the request result callback gets only the code, not the
        // row.
        pendingTrackIndex = position;
        boolean permissionGranted = true;
        // ContextCompat handles the pre-Marshmallow case, where install-time permissions report as
        // granted.
        final int writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(Shoutcastradio_1599834710_0424e0a9ee.this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (writeExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }
        if (!permissionGranted) {
            // Check to see if we should show our own explanation dialog
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Shoutcastradio_1599834710_0424e0a9ee.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Do not explain, but request the permission
                ActivityCompat.requestPermissions(Shoutcastradio_1599834710_0424e0a9ee.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            } else {
                // The rationale dialog requests the permission only on OK; negative or cancel
                // drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than requestCode because this
                                // runs later, from the dialog callback.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599834710_0424e0a9ee.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            // Returns with the pending values still set, since the permission result handler needs
            // them.
            return;
        }

        // Maps request codes 1, 2 and 3 to the ringtone, notification and alarm types; other codes
        // are dropped.
        switch (requestCode) {
            case RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            case RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            default:
                // Unrecognized request code
                break;
        }

        // Cleared after a direct start so a later stray permission result cannot replay this
        // request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Explains the need, then opens the system write-settings screen for this app on OK; negative
     * or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open directly on this app's
                        // entry.
                        i.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(i, RC_REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Handles the return from the write-settings screen by checking canWriteSettings instead of
     * the result code, then resuming with the stored code and row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                // Resuming through setRingtoneWithPermission means the storage permission is still
                // checked after write-settings access is granted.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Mark the pending requests as dirty
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // Unrecognized request code
                break;
        }
        // The base class sees every result, including the settings return handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Each code starts the matching sound type for pendingTrackIndex only if the first
            // grant result is granted; a denied or cancelled prompt does nothing.
            case RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every permission result, granted, denied or not
        // recognised.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. Each failure shows its own toast; success starts
     * SetRingtoneService with the item, its folder and the type.
     */
    private void startSetRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams have no file to assign, so the toast names the requested sound
                    // type instead.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Attempt to set the ringtone
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        // The folder goes along because asset URIs are relative to it, as in the
                        // track-info asset path.
                        setIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Shoutcastradio_1599834710_0424e0a9ee.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its label. Every caller in this class passes alarm,
     * notification or ringtone, and any other value throws.
     */
    private String getTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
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
     * statusText is updated even when the view is missing, so the saved state and the stop checks
     * still see the latest text.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            final CharSequence processedText = message;
            trackTitleView.setText(processedText);
        }
    }

    /**
     * The time view is looked up once and cached until onStop clears related views.
     */
    private void setCurrentTime(final String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * A single Toast is reused, so a fast series of messages replaces the text in place instead of
     * queueing separate toasts; empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                final Toast toastCopy = toast;
                final CharSequence processedText = message;
                toastCopy.setText(processedText);
                toastCopy.show();
            }
        }
    }

    /**
     * Receives manager results: LOADED and EXPANDED install the new playlist, NOT_LOADED falls
     * back to expanding, and ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds one equal to the list shown until now, meaning the service should follow
                // the new list.
                final boolean playbackInProgress = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                // The manager hands the playlist over through a static field instead of through
                // the broadcast.
                Playlist loadedPlaylist = Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded lists always start with repeat OFF and take the shuffle mode from
                    // preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync current position if matching playlist is being used in the background
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    // The loaded list is saved back right away, so the file also records the
                    // synced index and state.
                    savePlaylistToFile();

                    // Re-setting the service playlist after syncServicePlaylist covers the case
                    // where the service had no playlist yet.
                    if (playbackInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Restore the track info
                    updateNowPlaying();

                    // Resume the blinking animation if it is not already running
                    if (audioService != null && isShowingServicePlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file leads to a full expansion from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if the service has the same playlist
                final boolean playbackInProgress = audioService != null && (audioService.getPlaylist() == null ||  audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync current position if matching playlist is being used in the background
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (playbackInProgress) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist arrived, so a finished expansion never leaves the
                // icon spinning.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action here.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Moves the service's current position onto a newly loaded or expanded playlist and gives it
     * to the service. Callers assign newPlaylist to the playlist field first, so the match check
     * compares against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // A service list that already matches needs no index search; only its playback
                // state is copied.
                if (!serviceList.matches(playlist)) {
                    // A service playing some other playlist is left alone, and the new list is not
                    // pushed onto it.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        // Don't overwrite a different playlist
                        return;
                    }
                    // Try using the currently playing track
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if the new list has the service's
                    // current item at that index; otherwise the item is searched for by identity
                    // and then by URI. For example, index 3 holding a different item while the
                    // item sits at 5 gives 5.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Sync the index
                    if (newPlaylist.isValidIndex(index)) {
                        // An index of -1 or beyond the list leaves the new playlist's own current
                        // index in place.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows draw paused or
                // playing correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service list was null, matched, or was the same playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to write the current playlist to SAVED_PLAYLIST_FILE; the result comes back
     * as a PLAYLIST_SAVED broadcast, which needs no action here.
     */
    private void savePlaylistToFile() {
        Intent managerIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        // Set the current playlist before starting the service
        Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.setCurrentPlaylist(playlist);
        // The static handoff above has to come before startService, because the service reads the
        // playlist from it.
        startService(managerIntent);
    }

	/**
	 * Starts a full playlist expansion in the manager and animates the refresh icon; the rebuilt
	 * list arrives in the PLAYLIST_EXPANDED broadcast and is saved by the manager afterwards.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.class);
		// The seed playlist has the same folder, id and modes as the synchronous build in
		// onCreate, so the expanded list matches it.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The application context is used for the intent so the service's work is not tied to this
        // activity instance.
        Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599834710_0424e0a9ee_track_files);
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599834710_0424e0a9ee_track_titles);
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599834710_0424e0a9ee_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599834710_0424e0a9ee_track_types);
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILE);
        // SAVE_AFTER_EXPANDING makes the manager write the file itself, so the EXPANDED handler
        // does not save again.
        managerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        startRefreshAnimation();
	}
	
	/**
	 * Scrolls to the first fully visible row recorded by saveListState, or to row 0 if none was
	 * stored.
	 */
	private void restoreListPosition() {
        // Mode 0 is MODE_PRIVATE; getPreferences uses a file private to this activity.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	}
	
	/**
	 * Records the first fully visible row, plus the playlist's playback state and current index,
	 * in this activity's private preferences.
	 */
	private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example in an empty list,
            // and is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                // Recover from a no position by using zero
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before a refresh or
                    // the pause finishes.
                    editor.commit();
                }
            }
        }
	}

    /**
     * Mirrors onStart: saves an expandable playlist, stops the cache sync, unbinds the audio
     * service and unregisters all three receivers, so no broadcasts reach a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();
		
		// The save is skipped while the manager is busy, since its own load or expand is still
		// setting the current playlist.
		if (playlistExpandable
            && !Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.isBusy(this)) {
			savePlaylistToFile();
		}

        // Cancelling the sync task makes its loop stop at the next check and suppresses its
        // adapter refresh.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinding clears both flags so onStart binds again next time.
        if (audioServiceBound) {
            // Unbind from the audioService:
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart, and updateNowPlaying
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

	/**
	 * Saves the info-dialog fields, pending fetch, refresh flags and title text, which onCreate
	 * reads back under the same keys.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when a fetch is in progress; onCreate treats its presence
        // as a request to resume the progress dialog.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /////////////////////////////////
    //  App Lifecycle Handling
    /////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change retain; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();

	}

    /**
     * When coming back from stopped, an expandable playlist is rebuilt according to the manager's
     * stored status: EXPANDED restarts the expansion, and SAVED reloads the file with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
			    // Restart expanding in case it was interrupted
				expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load from the saved file in case it was saved
                loadPlaylistFromFile(PLAYLIST_EXPIRE_AFTER_INTERVAL);
            }
        }
    }

    /**
     * Each tick shows the time view when blinkVisible is set and hides it otherwise, then flips
     * the flag, which makes the time blink while playback is paused. Other states stop the timer
     * and force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView currentTimeView = Shoutcastradio_1599834710_0424e0a9ee.this.currentTimeView;
            if (currentTimeView != null) {
                // Does nothing until currentTimeView has been found, so an early tick does not
                // toggle the flag.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player type, binds the audio service once, registers the audio, ringtone and
     * playlist receivers if not already registered, and refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Try to bind to the service but will need to run through the UI initialization process
        if (!audioServiceBound && !bindRequested) {
            // Set before bindService so a second start before the connection arrives does not bind
            // twice.
            bindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
            // player type travel with the bind intent.
            Intent bindIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceivers
        if (audioServiceReceiver == null) {
            // The audio receiver covers state, now-playing text, position, track change and error
            // broadcasts, all local to the app.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for the SetRingtoneService success and error actions.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for the five manager outcomes handled in
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Initialize UI state
        updateNowPlaying();
    }

    /**
     * Turns audio service broadcasts into UI updates, but only while the shown playlist is the one
     * the service plays.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist would draw another list's state onto these
            // controls, so they are ignored.
            if (!isShowingServicePlaylist()) {
                // Playing a different playlist than is displayed, so the UI can't be updated
                return;
            }

            // State changes adjust the buttons, seek bar, time and blinking, then redraw all rows
            // so each row's playing or paused mark is updated.
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer != null) {
                            Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer.start();
                        }
                        break;
                    // Preparing takes the title from the service, shows the pause button and
                    // resets the time to 0:00 with blinking stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer != null
                                && currentTimeView != null) {
                            Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress to zero, shows play, stops blinking and blanks
                    // the title unless it is the no_track text.
                    case Stopped:
                        // Reset the progress bar and duration text to zero
                        if (seekBar == null) {
                            // The seek bar is looked up only here, so position updates drive it
                            // only after a stop broadcast has been seen since the last onStop.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer != null
                                && currentTimeView != null) {
                            Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks real track text but keeps the no_track text showing.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing refreshes the title and time through updateNowPlaying, which also
                    // starts the once-a-second progress updater.
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer != null
                                && currentTimeView != null) {
                            Shoutcastradio_1599834710_0424e0a9ee.this.blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 and is formatted by TimeFormatter for the time
                    // view.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text
                String newText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, new text is blanked unless the current text is no_track,
                    // matching the Stopped branch so a late text broadcast cannot bring back a
                    // finished title.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }

                setTrackTitle(newText);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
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

    /**
     * A cached file counts as available only with a bound cache service, a non-empty name and an
     * existing file at the service's path for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null
                && filename != null
                && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Background check that brings cache entries back in line with files on disk and with the
     * service's playback, returning true if any entry changed; onPostExecute then redraws the
     * rows.
     */
    final class PlaylistSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute; the loop reads the activity's playlist and services from the
         * worker thread.
         */
        Shoutcastradio_1599834710_0424e0a9ee activity;

        /**
         * Needs both a playlist and a bound cache service, or it returns false with no work.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File checks run only when caching is enabled; queued downloads resume only when
                // auto-download is enabled.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, entries are also matched against the service's current
                    // track; the else branch below does only the file checks.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, comparisons use AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Check all entries to see if they are cached and if their status
                    // is other than their "default" idle state
                    final int playlistCount = activity.playlist.size();
                    for (int i=0; i<playlistCount; i++) {
                        // The loop checks for cancellation on each item so onStop can end it
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when file checks are off or its file
                                // is gone; with checkFiles false, every pinned entry is unpinned.
                                if (cacheItem.pinned) {
                                    // A downloaded but unpinned entry is pinned again if its file
                                    // exists, or reset to NONE so it can be downloaded again.
                                    if (!(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // File may have been deleted, allow it to be cached again
                                    if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries restart only for downloadable, non-stream items.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // service's current track are marked STOPPED.
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        // Resume the downloads that were ready to be downloaded
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Stale playing marks count as a change so the rows redraw.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service, so the row shows the live state.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service there is no playback to match, so only the pinned and
                    // downloaded reconciliation runs.
                    final int playlistCount = activity.playlist.size();
                    for (int i=0; i<playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(checkFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Rows are refreshed only if the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

	/**
	 * Refreshes the title, time and play/pause buttons from the service, only while the service
	 * plays the shown playlist.
	 */
	private void updateNowPlaying() {
        if (audioService != null && isShowingServicePlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // If there is a current track, update the now playing title
                // and start the progress updater
                if (Shoutcastradio_1599834710_0424e0a9ee.this.trackTitleView == null) {
                    // The title is written only when no title view is cached, which after onStop
                    // or playTrackAt forces a rewrite while avoiding repeat writes otherwise.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                // -1 from getPosition means no position yet and is shown as 0:00.
                setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // progressUpdater is started only while playing and only once the time view
                // exists, because it is posted on that view.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // There is no current track.  Set 0:00 for the current time.
                setCurrentTime("0:00");
            }

            // updatePlayPauseButtons also requires the shown playlist to be the service's, so the
            // pause button cannot show for another list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

    /**
     * Row taps play that position; negative positions, such as a row no longer in the adapter, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the index current, hands the playlist to the service and sends a PLAY intent for that
     * index. If the service is not bound yet, it also binds with the same intent and returns,
     * leaving the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on the playlist even if playback cannot start, so the selection
            // still moves.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or item, nothing is sent to the
		// service.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start the audio service
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which item to play from the playlist just set.
            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Clear cached components
            trackTitleView = null;

            // bindRequested is set before binding to keep onStart from binding again meanwhile.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the current track
            updateNowPlaying();
        }
    }

    /**
     * Updates the seek bar and time from the service position and reposts itself every 1000 ms
     * while playing, so the loop ends on its own when playback stops; with no seek bar it updates
     * only the time view and reposts there.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // A position of -1 shows 0:00 for the time.
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls back to the saved
     * row, and then runs any queued auto-play if the service is available.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity for its click, context-menu and item-click callbacks
        // along with the row layout.
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_shoutcastradio_1599834710_0424e0a9ee;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }
        // Restoring here means a reload or expansion keeps the user's place in the list.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Check for playing this or another playlist
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play restarts only when the service is stopped, or paused on a different
                // playlist; a service playing, or paused on this list, is left alone.
                // autoPlayTrack is cleared either way.
                boolean shouldRestart = audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist);
                if (shouldRestart) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Check for playing this or another playlist
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean shouldRestart = audioService.isStopped() || (audioService.isPaused() && !isMatchingPlaylist);
                if (shouldRestart) {
                    playTrackAt(0);
                }
            } else {
                // Returns without clearing autoPlayPending when no auto-play was requested.
                return;
            }
            autoPlayPending = false;
        }		
	}

	/**
	 * Builds the lowercase analytics event name, "radio_event".
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

    /**
     * Shared private preferences that hold PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences result = getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * Shuffle mode is looked up in order: saved preference, then the shown playlist, then the
     * service, then SEQUENTIAL. The saved name must match a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The list position is saved on every pause, so a recreated or resumed screen returns to the
     * same row.
     */
    @Override
    public void onPause() {
		super.onPause();

		saveListState();
        retainingConfig = false;
    }

    /**
     * True only with a service and a playlist where the shown playlist counts as the same as the
     * service's; most UI updates depend on this.
     */
    private boolean isShowingServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	////////////////////////////////////////////////////////////////////////////////
	//
	// View.OnClickListener Implementation
	//
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
        // Handles the transport buttons and the shuffle and repeat indicators; ids without a case
        // are ignored.
        if (v == null) {
            return;
        }
		switch (v.getId()) {
            // Play hands our playlist to the service and starts its current index, or 0 when there
            // is no playlist.
            case (R.id.play): {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
			break;
            case (R.id.pause): {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case (R.id.stop): {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // When the service plays this list, previous and next go to the service; otherwise
            // only the shown playlist's index moves and the rows redraw, with no playback.
            case (R.id.prev): {
                if (isShowingServicePlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
			}
			break;
            case (R.id.next): {
                if (isShowingServicePlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            }
            break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a
            // toast.
            case (R.id.indicator_shuffle): {
                Playlist.ShuffleMode mode = getCurrentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case (R.id.indicator_repeat): {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting
                // from OFF when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.RepeatMode currentMode = repeatMode;
                switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                    break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
				break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                    break;
                default:
                    break;
                }
            }
            break;
			default:
				break;
		}

	}

    /**
     * Sets the mode on both the shown and the service playlist (possibly the same object) and
     * saves it, so getCurrentShuffleMode and later loads use it; the toast appears only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // The service playlist is updated too, so an ongoing session follows the change even when
        // it is a different object.
        Playlist mediaPlaylist = null;
        if (audioService != null) {
            mediaPlaylist = audioService.getPlaylist();
        }
        if (mediaPlaylist != null) {
            mediaPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, saves it as REPEAT_MODE, and
     * shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, where the ringtone option is hidden
     * and refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without a telephony service are treated as phones
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

   // --------------------------------------------------------- Utility Methods

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage blocks ringtone setting.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

	/////////////////////////////////
	//  UI Updaters
	/////////////////////////////////

	private void updatePlayPauseButtons(boolean value) {
		// Pause is shown only when playing and the shown playlist is the service's; in every other
		// case the play button is shown.
		boolean showPause = value && isShowingServicePlaylist();

		// Buttons are looked up lazily in case the controls were not found when onCreate ran.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);	
			} else {
				pauseButton.setVisibility(View.GONE);	
			}
		}
	}

	/////////////////////////////////
	//  Animation Methods
	/////////////////////////////////
	
	private void startRefreshAnimation() {
		// With a refresh item, its action view is expanded now and the pending flag cleared;
		// without one, the flag is set so onCreateOptionsMenu starts the animation once the item
		// exists.
		boolean started = false;
		if (refreshMenuItem != null) {
           MenuItemCompat.expandActionView(refreshMenuItem);
			started = false;
		} else {
			// Animate the refresh icon later when the menu item is created
			started = true;
		}
		// Set the flag to show the animation when the refresh action is available
		progressPending = started;
	}

	/**
	 * Collapses the action view if present and always clears the pending flag, so a later menu
	 * rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}


}
