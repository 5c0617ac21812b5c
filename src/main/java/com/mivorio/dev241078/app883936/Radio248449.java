/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause and stop controls, now-playing text, a blinking time while paused, and track-info
 * dialogs. The playlist is built directly from resource arrays, or, when it is expandable, by
 * Radio248449_PlaylistManager, which loads, expands and saves it and reports back through local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service and registers
 * three receivers, and onStop saves, unbinds and unregisters them. The connection callback and the
 * receivers reconcile this screen's playlist with the service's and run any pending autoplay.
 * Long-press menus route a track index into track info, setting a ringtone, notification or alarm
 * sound behind permission checks, sharing, and cache downloads. Dialog and status state lives in
 * fields that onSaveInstanceState writes and onCreate reads back.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so the adapter reports row taps and long-press menus back here as
 * track indexes.
 */
public class Radio248449 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Static, so it is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static ParentChecker sActivityHelper = new ParentChecker();

    // Toolbar image color
    private int toolbarSwatchColor;

    // Key for saving the status text
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Stays -1 until onCreate resolves it through ColorUtils.getDefaultColor; both share paths
     * pass it to ColorUtils.getLabel to build their fallback text when no track text is available.
     */
    int toolbarThemeAttr = -1;

    /**
     * Set when startRefreshSpinner runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner once the refresh item is there; it is also carried through the saved
     * instance state.
     */
    private boolean progressSpinnerActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;

    /**
     * The list shown on screen; the playlist manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own object when the service already holds the same list.
     */
    private Playlist playlist;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * null means it is not registered right now.
     */
    private Radio248449.AudioServiceReceiver audioServiceReceiver;
    private Radio248449.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio248449.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * All three receivers register with this local manager, so they hear only broadcasts sent
     * inside the app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by resetSeekBar and nulled in onStop; the progress code checks it for null
     * and then updates only the time text.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * Keys into the audio preferences; the shuffle mode is stored under the string "PLAYLIST_MODE"
     * as an enum name, and the repeat mode under "REPEAT_MODE".
     */
    private static final String PLAYBACK_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled before each item, so a cancel
     * ends the scan early.
     */
    private Radio248449.CacheSyncTask cacheSyncTask;

    /**
     * Last text passed to setTrackTitle; it is saved under STATUS_TEXT so onCreate can show it
     * again, and it is compared with the no_track string before the title is blanked.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences in onStart, since the service may not be bound at that point.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the previous one instead of queuing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and for the title and time texts; applyThemeColor replaces it and
     * derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;

    /**
     * True when the playlist is built by the playlist manager (expand, save, load) rather than
     * directly from resource arrays; saved across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * When set and the service is bound, refreshList and onServiceConnected start track 0;
     * onCreate clears it.
     */
    private boolean pendingAutoPlayRefresh;

    /**
     * Pending ringtone request that has to survive permission dialogs and the settings screen:
     * pendingPermissionRequest holds the sound kind code 1, 2 or 3 (ringtone, notification, alarm)
     * and pendingPermissionType holds the track index; both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is consumed and reset to -1
     * once a bound service and a playlist are both present.
     */
    private int autoPlayTrack = -1;

    // Progress spinner
    private MenuItem refreshMenuItem;

    // Service variables
    private AudioService audioService;
    /**
     * serviceBinding stops a second bindService call while one is pending; serviceBound becomes
     * true only when onServiceConnected has delivered the service.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set only by cacheConnection; while it is null, the cache actions in the context menu start
     * AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private CacheSession cacheSession;

    // On-screen controls
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; the blink task and the progress updater act on it.
     */
    private TextView timeCurrentView;

    /**
     * Gates for the long-press entries; each flag must be true both for the entry to be added and
     * for its handler to act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Visibility to apply to the time text on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument while the activity is constructed, so its posted runnables
     * run on the UI thread, where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate when a default display is available.
     */
    private int lastRotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // Dialog ids
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_INFO shows the fetched details; DIALOG_GETTING_TRACK_INFO is the progress
     * dialog, and preparing it is what starts the fetch.
     */
    private final static int DIALOG_GETTING_TRACK_INFO = 3;


    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248449_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    volatile String lastBadHtml;


    /**
     * Inflates the controls, wires the buttons and list, restores dialog and status state, then
     * chooses the playlist source: built at once from resources, loaded by the manager, or left to
     * a load that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248449_activity_title);

        // The radio controls layout is swapped into the stub; setInflatedId(NO_ID) leaves the
        // inflated root with the id from its own layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                // If the controls could not be inflated the view stub is set to GONE
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get references to controls
        if (playButton == null) {
            // On a fresh instance these fields are null, so each lookup runs; the listeners send
            // taps to onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!= null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialize UI lists
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip relayout of
        // itself on item changes.
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.toolbarThemeAttr == -1) {
            this.toolbarThemeAttr = ColorUtils.getDefaultColor(this);
        }

        boolean showingInfo;

        // Restores what onSaveInstanceState wrote; the key strings must match there exactly,
        // including "LastBad7Html" and "StartProgressWhenActionReady".
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing info for the load-age choice below,
            // while the showingTrackInfo field keeps its saved value.
            if (this.gettingTrackInfoItem != null) {
                showingInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            // Shows again the title text the previous instance had on screen.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        final Intent i = getIntent();
        if (i != null) {
            // -1 when the extra is absent, meaning no autoplay.
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlayRefresh = false;

        // A load already running in the manager reports through PlaylistManagerReceiver once
        // onStart registers it, so no second load is started here.
        if (!Radio248449_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager; otherwise the playlist is built here
            // from the four resource arrays and shown at once.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio248449_track_types, R.array.Radio248449_track_files);

            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms (one day) normally, and 0 when a track info
                // dialog was open or being fetched before recreation.
                startPlaylistLoad(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander builder
                        = new Playlist.PlaylistExpander(this);
                // Folder under the assets that onPrepareDialog prefixes to asset file names and
                // that setAsSound passes to SetRingtoneService.
                builder.folder = "Radio248449/radio_playlist_10";

                final Playlist.PlaylistExpander tracks
                        = builder.fromResources(this, R.array.Radio248449_track_files, R.array.Radio248449_track_titles, R.array.Radio248449_track_descriptions, R.array.Radio248449_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference, repeat always starts OFF, and the
                // class name is the playlist id.
                tracks.shuffleMode = this.getPlaybackMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();

                // Creates the adapter; autoplay happens here only if the service is already bound,
                // otherwise onServiceConnected handles it.
                refreshList();
            }

        }
        else {
            // Only a fresh start computes the flags; a recreated activity keeps the restored ones.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio248449_track_types, R.array.Radio248449_track_files);
            }

            // An expansion in progress shows the spinner, which a PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast later stops.
            if (Radio248449_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set up for tracking orientation over time
        final WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = w.getDefaultDisplay();
        if (d != null) {
            this.lastRotation = d.getRotation();
        }

        // -1 tells applyThemeColor to take the colour from the toolbar theme.
        this.applyThemeColor(-1);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Look up the service type in the preferences since the service might not be bound
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor binding; onStop resets both flags after unbinding, so
        // the next onStart binds again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            // Start audio service
            final Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the value this screen uses in every intent extra and service
            // assignment in the file.
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the service instance
            // arrives in playerConnection.onServiceConnected.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent, so a repeated onStart does not register it
        // twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Radio248449.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new Radio248449.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, failed-load, save, expand and error results.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Radio248449.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Returns at once while the service is unbound; onServiceConnected calls it again after
        // binding.
        this.updateNowPlaying();
    }

    /**
     * A value of -1 means the colour is taken from the toolbar theme; if that theme attribute
     * resolves to 0, primaryColor keeps its previous value. The final colour tints the play, pause
     * and stop icons with SRC_IN and colours the title and time texts.
     */
    private void applyThemeColor(int customWindowColor) {
        if (customWindowColor == -1) {

            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customWindowColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = customWindowColor;
            }
        }
        else {
            this.primaryColor = customWindowColor;
        }
        this.secondaryColor = this.primaryColor;

        // secondaryColor is recomputed from the final primary colour whenever the toolbar theme
        // resolves, and otherwise equals it.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        final ImageView imageView
                = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView imageViewPause
                = (ImageView) findViewById(R.id.pause);
        if (imageViewPause != null) {
            imageViewPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textViewTitle
                = (TextView) findViewById(R.id.track_title);
        if (textViewTitle != null) {
            textViewTitle.setTextColor(this.primaryColor);
        }
        final TextView textViewCurrent
                = (TextView) findViewById(R.id.time_current);
        if (textViewCurrent != null) {
            textViewCurrent.setTextColor(this.primaryColor);
        }

        final ImageView stopImageView
                = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, then stores the
     * enum name so getPlaybackMode returns it for later loads; commit writes synchronously. A null
     * or empty message shows no toast.
     */
    private void setPlaybackMode(final Playlist.ShuffleMode mode, final String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYBACK_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode, onto the activity's playlist and
     * into the audio preferences; the playlist manager receivers still set loaded playlists back
     * to OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Creates the Toast once with empty text and afterwards only changes the text and shows it
     * again.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 leaves the controls background unchanged; imageColor is passed on, where
     * -1 again means using the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int textColor, final int imageColor) {
        if (textColor != -1) {
            this.toolbarSwatchColor = textColor;

            LinearLayout linearLayoutBuffer =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayoutBuffer != null) {
                linearLayoutBuffer.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColor(imageColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to load the saved JSON file subject to maxAgeMillisecs; the result comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a fresh expansion.
     */
    private void startPlaylistLoad(final long maxAgeMillisecs) {
        final Intent startIntent
                = new Intent("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.LOAD", null, this, Radio248449_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248449_playlist.json");
        startIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(startIntent);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position so the list is in the same place when we come back
        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (this.playlistIsExpandable && !Radio248449_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the background scan; the field is dropped so no stale
        // task remains.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from Audio service
        if (this.serviceBound) {
            // Only a service that actually bound is unbound; both flags reset so the next onStart
            // binds again.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Unregister receivers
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

        // View references are dropped so setTrackTitle and resetSeekBar look them up again;
        // updateNowPlaying uses a null trackTitleView as its cue to set the title from the
        // service.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh spinner and clears the pending flag, so a restart does not show
        // the spinner unless a new expansion asks for it.
        stopRefreshSpinner();
    }


    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the item being fetched cleared before the activity
        // goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;

        // In case an error prevented us from unbinding
        this.audioService = null;

        // Stops the blink runnable so it no longer toggles the time view.
        this.blinkTask.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here: an EXPANDED status runs the expansion
        // again, SAVED reloads the file with a one-day maximum age, and any other status does
        // nothing.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio248449_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound kinds that requestRingtonePermission used as
        // request codes; on a grant, the pending track index is set as that sound. For example, a
        // grant for code 2 with pendingPermissionType 5 calls setAsSound(5, TYPE_NOTIFICATION).
        switch (requestCode) {
            case 1:
            {
                // If request is granted, continue with setting the ringtone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared after any result, granted or denied, including codes passed
        // to the superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


        // The item whose info is being fetched is saved, so the recreated activity has it when the
        // progress dialog is prepared again.
        if (this.gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the dialog only while it is shown; otherwise the key is
        // absent and onCreate defaults it to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressSpinnerActive);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

        savedInstanceState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // later save records the details dialog as closed.
                                Radio248449.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio248449.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the managed
                        // dialog, so the next showDialog builds and prepares it afresh.
                        if (Radio248449.this.trackInfoTask != null) {
                            Radio248449.this.trackInfoTask.cancel(true);
                            Radio248449.this.trackInfoTask = null;
                            Radio248449.this.gettingTrackInfoItem = null;
                            Radio248449.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog; each optional field below shows its heading, divider line and
        // text only when the value is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {

            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // With a null or empty artist, all three artist views are hidden rather than
                    // shown empty; the album, year, shoutcast and description blocks below follow
                    // the same rule.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    // This block shows the station status text that fillTrackInfo builds for live
                    // streams; file tags leave it empty, so it is hidden for files.
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    // The saved scroll offset is applied only when a description is shown, and it
                    // is posted so it runs after the dialog has laid out the text.
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Preparing the progress dialog starts the fetch for gettingTrackInfoItem; each branch
            // ends by opening DIALOG_TRACK_INFO from a callback or a handler post.
            final AudioItem item = this.gettingTrackInfoItem;

            if (item != null) {

                // For live streams, the station is queried only when hasChangedHtml reports that
                // the URL differs from lastBadHtml; otherwise the details open at once with
                // StationInfo.empty(), which fillTrackInfo treats as having no station data.
                if (item.type.isLiveStream()) {

                    if (hasChangedHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;

                        final StreamInfoTask stationInfoTask = new StreamInfoTask(new Radio248449$15(this, item));
                        // The running task is kept in trackInfoTask, so the progress dialog's
                        // cancel listener and onDestroy can cancel it.
                        this.trackInfoTask = stationInfoTask;
                        stationInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StationInfo.empty());
                    return;
                }

                this.gettingTrackInfoItem = item;

                // Receives the tags read from the file
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        Radio248449.this.trackInfoTask = null;
                        Radio248449.this.gettingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // The title falls back to the playlist title when the tag title is missing
                        // or empty; null tags leave artist, album and year empty, and the
                        // description always comes from the playlist item.
                        trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };

                // Asset tracks are opened from the playlist folder; for example, folder
                // "Radio248449/radio_playlist_10" and uri "a.mp3" give the path
                // "Radio248449/radio_playlist_10/a.mp3", while an empty or null folder uses the
                // uri alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;

                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and the
                        // details show only what the playlist item holds, through fillTrackInfo
                        // with no station data.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;

                        if (handler != null) {
                            // Show what the playlist knows about the track
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is read from its URI by RemoteInfoTask, using the same tag
                // listener.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed on a later handler turn
            // instead of staying open.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When showShareAction is set, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set; keeping the reference lets
        // startRefreshSpinner expand its action view, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressSpinnerActive) {
                startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        // Handle item selection
        switch (item.getItemId()) {

            // This entry always answers with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            case R.id.refresh:
                // Save the list position before reloading so we can come back in the same place
                saveListPosition();

                // Runs the expansion from resources through the manager again, which also starts
                // the spinner.
                loadDefaultPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;

            // The repeat entries act only when a playlist exists; otherwise isHandled stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            // Prefers the service's now-playing text, skipping the no_track string, and appends
            // the URI for a remote item; for example, text "Song X" on a remote item with uri U
            // gives listening_to("Song X") followed by a space and U. Without a current service
            // track, the text is built from the activity playlist's current item.
            case R.id.share: {
                String text = "";
                String title;
                AudioItem currentItem;

                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildListeningToText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string filled with the ColorUtils
                // label.
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, this.toolbarThemeAttr))
                        : text;
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                isHandled = true;
                break;
            }

            // The shuffle entries leave isHandled false, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Sends the service's stop action through startService; without a bound service the
            // item is still reported as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;

            default:
                break;
        }


        return isHandled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Code 50 is the return from the system write-settings screen opened by
            // requestWriteSettingsPermission; if writing is now allowed, the pending ringtone
            // request resumes with its stored kind and index, otherwise the pending pair is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionType != -1) {
                        requestRingtonePermission(this.pendingPermissionRequest, this.pendingPermissionType);
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending sound kind and track index, then explains the need; OK opens the system
     * write-settings screen for this package with request code 50, while Cancel, another button or
     * dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int id) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionType = id;

        final String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio248449.this.pendingPermissionRequest = -1;
                        Radio248449.this.pendingPermissionType = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio248449.this.pendingPermissionRequest = -1;
                Radio248449.this.pendingPermissionType = -1;
            }
        };
        showPermissionDialog(rationale, listener, cancelListener);
    }

    /**
     * Storage permission is checked next. If it is missing, it is requested with the sound kind as
     * the request code, so onRequestPermissionsResult knows which sound to set; a rationale dialog
     * comes first when the system says one should be shown. If it is already granted, the sound is
     * set at once and the pending pair cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int id) {
        this.pendingPermissionRequest = ringtoneType;
        this.pendingPermissionType = id;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored kind as the request code, because this listener
                                // runs later and only the fields still carry it.
                                ActivityCompat.requestPermissions(Radio248449.this,new String[]{permission}, Radio248449.this.pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio248449.this.pendingPermissionRequest = -1;
                                Radio248449.this.pendingPermissionType = -1;
                                break;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio248449.this.pendingPermissionRequest = -1;
                        Radio248449.this.pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(rationale, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        ringtoneType);
            }
            return;
        }

        // Permissions are okay so go ahead and continue
        switch (ringtoneType) {
            case 1:
                setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(id, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionType = -1;
    }

    /**
     * Both buttons share one click listener; each caller's listener separates them by the which
     * argument, and dismissing the dialog goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before M, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a track that is
     * not a live stream, and a phone radio for ringtones only; each failure shows a toast. Success
     * hands the item, the asset folder and the RingtoneManager type to SetRingtoneService, whose
     * results are broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int id, final int ringtoneType) {
        // Can only set ringtones if there is an external storage that is mounted
        if (isExternalStorageMounted()) {

            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(id)) {
                    item = this.playlist.getItem(id);
                }

                if (item != null) {

                    // Live streams cannot become sounds; the toast names the sound kind through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio248449.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone; notification and alarm sounds pass this check
                    // on devices without one.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio248449.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio248449.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(Radio248449.this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio248449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio248449.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Builds the listening_to text from the item's tags. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)", and title only gives "Song"; a remote item then
     * gets a space and its URI appended.
     */
    private String buildListeningToText(final AudioItem item) {
        String label = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Inside the parentheses, the present parts among artist, album and year are
                // joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        label += year;
                    }

                    label += ")";
                }
                else {
                    label = title;
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                // Without a title the label is just the URI, and without a URI as well it stays
                // empty inside the listening_to string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Maps the RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int stringId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(stringId);
    }


    /**
     * MEDIA_MOUNTED means mounted for reading and writing; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Expand the playlist from the track resources and save it */
    private void loadDefaultPlaylist() {
        final Intent intent
                = new Intent("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248449_PlaylistManager.class);

        final Playlist.PlaylistExpander builder
                = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio248449/radio_playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The playlist is built with folder, modes and id but without the resource arrays, and it
        // is placed in the manager's static current-playlist slot before the service starts; the
        // extras name the four resource arrays and the file, SAVE_AFTER_EXPANDING asks the manager
        // to write the result, and the PLAYLIST_EXPANDED broadcast stops the spinner started
        // below.
        Radio248449_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248449_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248449_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248449_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248449_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248449_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /** Cause the UI list to be redrawn */
    private void refreshList() {

        // Does nothing before onCreate has found the list view.
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and both listeners,
        // plus the row layout; later calls swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter
                    = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio248449);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the index saveListPosition stored, or 0 if none was stored.
        this.restoreListPosition();

        // Autoplay needs both a playlist and a bound service. An intent track plays when the
        // service is stopped, or paused on another playlist, and is consumed either way; for
        // example, track 3 with the service paused on this same list does not play, and
        // autoPlayTrack becomes -1. Otherwise pendingAutoPlayRefresh plays track 0 under the same
        // condition.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (this.pendingAutoPlayRefresh) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                        this.playTrack(0);
                    }
                }
                else {
                    // No autoplay wanted
                    return;
                }
            }
            this.pendingAutoPlayRefresh = false;
        }
    }


    /**
     * Moves the playlist to the index, then hands the playlist to the service with autostart off
     * and sends the play action with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The track comes from the adapter; with no adapter or no item at that index nothing is
        // sent, although the playlist index has already moved.
        final AudioItem track = (adapter != null) ? adapter.getItem(index) : null;

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes updateNowPlaying set the title again from the
            // service.
            this.trackTitleView = null;

            // Bind with the service if it isn't already bound
            if (!serviceBound) {
                // Binding with the play intent lets the connection callback refresh the controls;
                // in that case the direct updateNowPlaying call below is skipped.
                this.serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }


    /** Save the current list position */
    private void saveListPosition() {

        // Records the first fully visible row, using 0 when no row is fully visible, together with
        // the playlist's playback state name and current index.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Uses the activity's private preferences, which are separate from the audio
            // preferences that hold the modes.
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Get the list position if it was saved */
    private void restoreListPosition() {
        // Reads back listIndex, defaulting to 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /** Save the playlist through the playlist manager */
    private void savePlaylist() {
        // The playlist travels to the manager through its static current-playlist slot, set before
        // the SAVE action starts; the manager answers with PLAYLIST_SAVED.
        final Intent startIntent
                = new Intent("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.SAVE", null, this, Radio248449_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248449_playlist.json");
        Radio248449_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(startIntent);

    }


    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setTimeText has looked up the time view; each tick alternates
            // between visible and invisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling refresher: it shows the service position and reposts itself 1000 ms later
     * only while the service is playing, so pausing or stopping ends the chain. A position of -1
     * shows "0:00", and without a seek bar only the time text changes.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Update every second
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Update every second
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the time view on first use and then keeps the reference.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause ends up visible when both views exist: pause only when
     * isPlaying is true and the service plays this activity's playlist. For example, a service
     * playing another screen's list leaves play showing here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPlay = true;

        if (isPlaying && isPlayingThisPlaylist()) {
            showPlay = false;
        }

        if (this.playButton == null) {
            this.playButton =
                    (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPlay) {
                this.playButton.setVisibility(View.VISIBLE);
            }
            else {
                this.playButton.setVisibility(View.GONE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton =
                    (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (!showPlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the time view exists, and forces it visible so it is not left hidden
     * mid-blink.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Finds the seek bar on first use, zeroes it and shows "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False when either the service or the playlist is missing; sameness is decided by
     * Playlist.isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks for the file on disk at the
     * path the service gives.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /** Handles the player control buttons */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist; pause and stop send the service's own actions. All three do
        // nothing while the service is unbound.
        if (v != null) {
            final int buttonID = v.getId();

            // We can get this event even if we're not bound to the service
            if (buttonID == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonID == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (buttonID == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (buttonID == R.id.prev) {
                // When the service is not playing this list, previous and next only move this
                // playlist's own position and redraw the rows; otherwise the service's previous or
                // next action is sent.
                if (!isPlayingThisPlaylist()) {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio248449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                }
            }

            else if (buttonID == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio248449.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                }
            }

            else if (buttonID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // saying which is now on.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }

            else if (buttonID == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts
                // as OFF, so the service and preferences still get ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }


    // Subclass of BroadcastReceiver for the broadcasts we want to receive
    public class AudioServiceReceiver extends BroadcastReceiver {


        /**
         * Ignores every broadcast unless the bound service plays this activity's playlist, so
         * another list's events do not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateString
                        = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                final AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {

                    // Preparing shows the service's now-playing text and the pause button, stops
                    // blinking and zeroes the position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    }

                    // Stopped resets the position, shows play, stops blinking and blanks the title
                    // unless it already shows the no_track string.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing refreshes title and time through updateNowPlaying, which also starts
                    // the once-a-second progress updates.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    // Paused shows play and blinks the time until playing or stopping resumes.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }

                    default:
                        break;
                }

                // After any state change the rows are redrawn, so their play-state markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, defaulting to 0; without a seek bar only
                // the time text is set.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition =
                            intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // "Now Playing" text may be different from the station information.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; while the service is stopped, a new text
                // is blanked unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    // No need to update the playing text when stopped
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text; a null message leaves it
                // unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }


        }


    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Subclass of BroadcastReceiver for the broadcasts we want to receive
    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {

            }


        }


    }

    // Subclass of BroadcastReceiver for the broadcasts we want to receive
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the loaded list goes to the service
                // when the service has no playlist or its playlist is the same as the one this
                // screen showed.
                boolean playThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playThisPlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode
                        = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode = getPlaybackMode();

                // The loaded list is read from the manager's static slot; repeat is set to OFF and
                // shuffle taken from the stored preference, and nothing happens if the slot is
                // empty.
                Playlist loadedPlaylist = Radio248449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    // syncServicePlaylist aligns the service's current track with the new list,
                    // refreshList rebinds the adapter and may autoplay, and savePlaylist writes
                    // the list back to file.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A paused service playing this list resumes the blinking time after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources.
                loadDefaultPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, but without saving (the expand request already asked
                // the manager to save) and without refreshing the now-playing controls; the
                // spinner stops even if no playlist came back.
                boolean playThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        playThisPlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode
                        = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio248449_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; a null status is ignored and an unknown
                // name makes valueOf throw.
                final String statusName = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }

            }
        }

    }


    /**
     * With the refresh item present, expands its action view and clears the pending flag; without
     * it, the flag makes onCreateOptionsMenu start the spinner later.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressSpinnerActive = false;
        }
        else {
            // Start the spinner when we inflate it in the menu creation function
            this.progressSpinnerActive = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the pending flag.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressSpinnerActive = false;
    }

    /**
     * Returns "radio_event": "Radio" lowercased to "radio" plus "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding the shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins; a missing or unrecognised name falls back to the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;

        // The stored mode name is read first
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            final String name = sp.getString(PLAYBACK_MODE, null);
            if (name != null) {
                try {
                    mode = Playlist.ShuffleMode.valueOf(name);
                }
                catch (IllegalArgumentException e) {
                    mode = null;
                }
            }
        }

        if (mode == null) {
            // See if we can get it from the playlist
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }

            // Get it from the service so at least they match
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }

            // Use the default
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /** Update the UI with the current state of the audio service */
    private void updateNowPlaying() {
        // Does nothing unless the bound service plays this activity's playlist.
        if (this.audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        // Update the controls
        if (audioService.hasCurrentTrack()) {
            // The title is set from the service only when the view reference was dropped (by
            // onStop or playTrack) or never looked up; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                setTimeText("0:00");
            }

            // Starts the progress chain while playing; the runnable reposts itself only as long as
            // playback continues.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000); // Update every second
                }
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /** Hand the playlist to the audio service, keeping the service's current track when it plays the same list */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens. If the service has a list
        // that does not match this one and is not the same as the new one, the service keeps its
        // own list; otherwise it receives the new one, with the playback state copied over when it
        // had a list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if it points, in the new list, at
                    // the item the service reports as current. Otherwise it is searched for in the
                    // new list, first as an item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // For example, the service at index 4 while the new list holds its current
                    // item at 2 sets index 2; only a valid index is applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so the saved state and the
     * stopped-state checks still see it.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /** Connect to the service */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder carries a reference to the service; after storing it and marking the service
        // bound, the controls are refreshed and blinking resumes if playback is paused on this
        // list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the Binder from the service and then our service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the service holds a non-empty list that is the same as this one, the activity and
            // adapter adopt the service's object, so indexes and states match; if its list is
            // empty or null, it receives this playlist, with autostart off in both cases.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service is playing it, use the service's list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // If the service doesn't have a list then hand it the current one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // The condition reads as stopped, or paused on a different list, since && binds
                // tighter than ||; the intent track is consumed either way.
                if (autoPlayTrack >= 0) {

                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlayRefresh = false;
                    return;
                }
                // Unlike refreshList, this plays track 0 without checking the service state.
                if (pendingAutoPlayRefresh) {
                    playTrack(0);
                    pendingAutoPlayRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /** Connection to the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service taken from the binder and marks it bound.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the Binder from the service and then our service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The current file is set before loadAndMerge is called with the screen's own cache
            // file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248449_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops the cache session.
            cacheBound = false;
            cacheSession = null;
        }
    };


    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * what the service is playing, returning whether any entry changed; the activity field must be
     * assigned before execute, since every step reads through it.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Radio248449 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            // Either the audio service is available to compare states with, or there is only the playlist
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // With a bound service, playing states are reconciled as well as files.
                if (this.activity.audioService != null) {
                    final boolean playThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // each item instead of the service's current item.
                    final AudioItem audioItem = playThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {

                            String url = item.uri;

                            boolean thisItemPlaying = item.isSameAs(audioItem);

                            if (cacheService.isInCache(url)) {

                                CacheItem info
                                        = cacheService.getCacheItem(url);

                                // A pinned entry is unpinned when caching is off or its file is
                                // missing; an unpinned DOWNLOADED entry is pinned if its file
                                // exists and reset to NONE if not, and marks the pass dirty either
                                // way.
                                if (info.pinned) {
                                    if (!(cachingEnabled && this.activity.cacheFileExists(info.fileName))) {
                                        // The cached file is gone
                                        cacheService.setPinned(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For downloaded items verify that the file is there
                                    if (cachingEnabled && this.activity.cacheFileExists(info.fileName)) {
                                        cacheService.setPinned(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // With auto-download on, QUEUED entries for downloadable, non-live
                                // items are downloaded again; PLAYING or STREAMING entries for
                                // items the service is not playing are set to STOPPED.
                                CacheItem.CacheState state = info.state;
                                if (autoCache
                                        && state == CacheItem.CacheState.QUEUED) {
                                    // Try to cache it again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playThisPlaylist || !thisItemPlaying))
                                {
                                    // Stale state: the service isn't playing this item
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The playing item is marked even without a cache entry: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (playThisPlaylist && thisItemPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }

                // No audio service
                else {
                    // Without a service only the file checks run: pinned entries whose file
                    // exists, and unpinned entries not in DOWNLOADED state, are skipped, and every
                    // other cached entry is changed and marks the pass dirty.
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = this.activity.playlist.getItem(i);

                        if (item != null) {

                            String url = item.uri;

                            if (cacheService.isInCache(url)) {

                                CacheItem info
                                        = cacheService.getCacheItem(url);

                                if (info.pinned) {
                                    if (cachingEnabled && this.activity.cacheFileExists(info.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(url, false);
                                }
                                else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.cacheFileExists(info.fileName)) {
                                        cacheService.setPinned(url, true);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed in the condition; a cancelled task or a
            // pass with no changes leaves the list as it is.
            Boolean dirty = (Boolean)result;

            // Redraw the list if any cache states changed
            if (!isCancelled() && dirty && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    // ---------------------- TRACK INFO ------------------------------------

    void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        // Clears the fetch state at once; on the UI handler it then removes the progress dialog,
        // fills the fields and opens the details dialog with the scroll reset.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, stationInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * With station data, a non-empty song title is appended after two line separators, so
     * "Station" and "Tune" give "Station", a blank line, then "Tune"; the shoutcast text lists
     * online status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared.
     */
    private void fillTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        String stationText;
        // Compared by identity with the StationInfo.empty() object, so only that exact object
        // counts as no data.
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (stationInfo.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + stationInfo.getSongTitle()) : item.title);

            // A status of 0 reads as offline, and any other value as online.
            stationText = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, stationInfo.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, stationInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            stationText = "";
        }
        trackInfoShoutcast = stationText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; for example, with lastBadHtml null, any
     * non-null URL returns true.
     */
    private boolean hasChangedHtml(final String url) {
        return (url != null && !url.equals(this.lastBadHtml));
    }


    /**
     * Details dialog state: the open flag, the shown strings and the scroll offset all pass
     * through onSaveInstanceState and onCreate, so a recreated activity can fill the dialog again.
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
     * gettingTrackInfoItem is the item whose info is being fetched, and trackInfoTask the running
     * fetch; both are cleared when a result arrives, on cancel and on destroy.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Inflated in onCreateDialog and reused each time the details dialog is prepared.
     */
    private View trackInfoView;


    /**
     * Loads the content ad again once the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    // --------------------------------- ITEM CLICK LISTENERS ------------------------------

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes from the adapter are ignored; any other index plays at once.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action, which
     * onContextItemSelected decodes; an invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int item) {
        if (playlist != null && playlist.isValidIndex(item)) {
            AudioItem audioItem = playlist.getItem(item);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // The track info entry is offered only when the item exists; the other entries
                // depend only on their flags.
                menu.add(AUDIO_TRACK_INFO_GROUP, item, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsSound.
            if (this.ringtoneAllowed && hasPhoneService()) {

                menu.add(AUDIO_RINGTONE_GROUP, item, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {

                menu.add(AUDIO_NOTIFICATION_GROUP, item, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {

                menu.add(AUDIO_ALARM_GROUP , item, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {

                menu.add(AUDIO_SHARE_GROUP, item, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group id for the track info entry; the other group constants are declared after
     * onContextItemSelected.
     */
    private static final int AUDIO_TRACK_INFO_GROUP = 6;


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An item id of -1 is not a track index, so the item goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Setting the item before showDialog matters: preparing the progress dialog reads
        // gettingTrackInfoItem to start the fetch.
        if (groupId == AUDIO_TRACK_INFO_GROUP) {
            // Show the track info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);

                if (audioItem != null) {
                    this.gettingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound kind first makes sure system settings can be written, then asks for
            // storage access; kinds 1, 2 and 3 travel through the pending fields and the request
            // codes.
            case AUDIO_RINGTONE_GROUP: {
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }

            case AUDIO_NOTIFICATION_GROUP: {
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }

            case AUDIO_ALARM_GROUP: {

                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }

            // Shares the row's listening_to text, with the ColorUtils label as fallback for empty
            // text; a missing playlist or item shows an error toast instead.
            case AUDIO_SHARE_GROUP: {
                if (this.shareAllowed) {
                    Intent sendIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String text = buildListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getLabel(this, this.toolbarThemeAttr));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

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
            }

            // Download and play applies only to downloadable, non-live items; the PLAY intent for
            // the service, with index, player type, playlist id, manager prefix and title, is
            // wrapped in a PendingIntent that the cache fires once the download finishes.
            case 11: {   // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so this one and the playlist-load one do not match and replace each
                        // other.
                        int pendingIntentId = RequestCodes.next();

                        final Playlist playlistToPlay = this.playlist;
                        final String trackTitle = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                        if (playlistToPlay != null) {
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlistToPlay.id);
                        }

                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248449_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent = Radio248449_PlaylistManager.createLoadIntent(this, "Radio248449_playlist.json");
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, pendingIntentId, intent, 0);

                        if (pendingIntent != null) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Start the audio cache service to download the track and play it when ready
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads only, with AUTOPLAY false when the service has to be started with an
            // intent.
            case 12: {   // Download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Start the audio cache service to download the track
                            Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancels the item's download in progress; needs a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {   // Play
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause acts only when the service plays this list and this row is its current track.
            case 16: {   // Pause track
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {   // Stop track
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);

                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stops playback if this row is the service's current track of this list, then unpins
            // its cache entry; otherwise it only unpins. The rows are redrawn when anything
            // changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean listChanged = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        this.audioService.stopPlayback();

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPinned(this.playlist.getUri(trackIndex), false);
                        }
                        listChanged = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setPinned(this.playlist.getUri(trackIndex), false);
                        listChanged = true;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or through a DELETE intent that
            // starts the cache service.
            case 19: {   // Delete download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            // Start the audio cache service to delete the track
                            Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Group ids for the long-press entries; the ringtone, notification and alarm ids equal the
     * sound kind codes 1 to 3 used in the permission flow.
     */
    private static final int AUDIO_RINGTONE_GROUP = 1;
    private static final int AUDIO_NOTIFICATION_GROUP = 2;
    private static final int AUDIO_ALARM_GROUP = 3;
    private static final int AUDIO_SHARE_GROUP = 4;
}
