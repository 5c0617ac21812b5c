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
 * The activity is its own listener for the control buttons and for the adapter's row clicks and
 * context menus, which is why refreshPlaylistView passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Shoutcastradio_1599834560_447e3344c2 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One file name is used for every load, save and expand request and for the load intent built
     * in the fetch path, so the list saved in onStop is the one a later load reads back.
     */
    private static final String FILENAME_PLAYLIST = "Shoutcastradio_1599834560_447e3344c2_playlist.json";
    /**
     * Appended to the class-name prefix to name the cache index that the cache connection merges
     * into the service when it connects.
     */
    private static final String AUDIO_CACHE_SUFFIX = "_cache.dat";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow, and it differs from the permission codes below so the two callbacks cannot be
     * confused.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;

    /**
     * These three codes serve both as runtime permission request codes and as values of
     * pendingPermissionCode; onRequestPermissionsResult and requestStoragePermission map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM in that order.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    // Group ids of the track context menu
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * For every group, onContextItemSelected reads the playlist index from the menu item's id, not
     * from the group, so each entry added with contextMenu.add must pass the track index as its
     * item id.
     */
    private static final int TRACK_FETCH_GROUP = 11;
    private static final int TRACK_DOWNLOAD_GROUP = 12;
    private static final int TRACK_CANCEL_GROUP = 13;
    private static final int TRACK_PLAY_GROUP = 14;
    private static final int TRACK_PLAY_AGAIN_GROUP = 15;
    private static final int TRACK_PAUSE_GROUP = 16;
    private static final int TRACK_STOP_GROUP = 17;
    private static final int TRACK_RELOAD_GROUP = 18;
    private static final int TRACK_RELEASE_GROUP = 19;

    /**
     * These three keys are written to getPreferences storage by saveScrollPosition and outlive the
     * process; the keys that follow go into the instance-state Bundle only.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds a Parcelable AudioItem, the item whose info fetch was under way, rather than a flag;
     * onCreate treats its presence as a pending info request.
     */
    private static final String KEY_SHOWING_TRACK_INFO_LOADING = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";


    private static boolean firstLaunch = true;
    /**
     * Stays -1 until onCreate fills it from ColorUtils.getDefaultColor; both share paths pass it
     * to ColorUtils.getLabel to build fallback text when nothing else describes the track.
     */
    int themeId = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds REQUEST_CODE_RINGTONE, NOTIFICATION or ALARM while a ringtone request is in progress
     * and -1 otherwise; grant, denial, dialog cancel, a refused settings screen and an immediate
     * success each reset it together with pendingTrackIndex.
     */
    private int pendingPermissionCode = -1;
    /**
     * This holds the playlist index of the chosen track. The RingtoneManager
     * type is picked from pendingPermissionCode instead.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made elsewhere is picked up
     * each time the screen becomes visible.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so successive mode messages update one Toast instead of creating a new
     * one per call.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme during onCreate when the toolbar theme attribute resolves;
     * secondaryColor is then derived from it, and the play, pause and stop icons and the title and
     * time texts are tinted with primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a primary colour other than -1,
     * and used as the background of the music controls.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect, while
     * bindRequested is set as soon as bindService is called; onStart checks both so a second bind
     * is not issued while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * All five flags start true and no method in this class changes them; they decide which
     * context menu entries are offered and whether the share action stays in the toolbar.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * A non-null receiver means it is registered with localBroadcastManager; onStart creates and
     * registers each one only when null and onStop unregisters and nulls it, so repeated start and
     * stop cycles never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view: captured in onSaveInstanceState, restored
     * in onCreate, reapplied by onPrepareDialog, and reset to 0 by showTrackInfo for each newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * Filled by showTrackInfo and restored from the Bundle; onPrepareDialog hides every section
     * whose string is null or empty, and only the title falls back to a placeholder text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the info dialog is open; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is saved in the Bundle so a fetch cut short by
     * recreation starts again, and showTrackInfo clears it once results are ready.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo drops the reference when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream's uri against this value; when they are equal the info
     * dialog opens with empty station info instead of starting a stream fetch. It is volatile and
     * carried across recreation in the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether onRestart and onStop talk to the playlist manager at all; a list that is not
     * expandable is rebuilt from resources in onCreate and never saved.
     */
    private boolean playlistExpandable;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored, and compared against the no_track string when playback stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from Playlist.isExpandable on a
     * fresh start and the Bundle restores it afterwards.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the launching intent, or -1; whichever of onServiceConnected and
     * refreshPlaylistView first has both the service and the playlist plays it and resets this to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the service and playlist are both ready; both consumers
     * clear it after acting, so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the activity hands over a retained instance for a configuration change and
     * false again on the next onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service; the result can be
            // null, which is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls at once so a track that was already playing before the bind
            // shows its title, time and pause button.
            updateProgressDisplay();

            // A paused service should show a steady time, so blinking started by an earlier state
            // broadcast is stopped here.
            if (audioService != null && isCurrentPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.stop();
            }
            if (playlist == null || audioService == null)
                return;
            Playlist serviceList = audioService.getPlaylist();
            // An empty service lets this screen hand over its playlist; autoStart is turned off so
            // passing the list does not start playback by itself.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            else if (playlist.isSameAs(serviceList)) {
                playlist = serviceList;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(serviceList);
            }

            // A specific track wins over autoPlayFirst and both are cleared so a reconnect does
            // not replay; a launch with AutoPlayTrack 4 calls playTrack(4) and leaves
            // autoPlayTrack at -1 and autoPlayFirst false.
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

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service is pointed at its working file and the index named
            // from this class plus AUDIO_CACHE_SUFFIX is merged in, so downloads recorded for this
            // screen are known to the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599834560_447e3344c2" + AUDIO_CACHE_SUFFIX);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The session belongs to the connection, so losing the service drops it too.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current-time text, despite the blinker's name; titleVisible flips
     * after every set and starts false, so the first tick hides the text and the next one shows it
     * again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean titleVisible = false;
    /**
     * Created with the activity object on the main thread, so runnables posted through it may
     * touch views and show or remove dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private Playlist playlist;

    /**
     * Cached lookups; playTrack and onStop set trackTitleView to null, and updateProgressDisplay
     * rewrites the title only when it is null, so nulling it makes the next update show the
     * service's now-playing text.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Looked up only when a Stopped state arrives; while it is null the progress code updates the
     * time text alone.
     */
    private SeekBar seekBar;

    private CacheSession cacheSession;
    /**
     * Cancelled and dropped in onStop so the sync work does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver is registered, since onStart and onStop both go through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599834560_447e3344c2_activity_title);

        // The stub is swapped for the radio_controls layout; setInflatedId(-1), which is
        // View.NO_ID, lets the inflated root keep whatever id its layout gives it, and the stub is
        // hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Each control is looked up only if not cached yet and is wired to this activity only when
        // found, so a layout without a given button simply lacks that control.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is used without a null check, so the layout chosen in setContentView must
        // contain it; setHasFixedSize(true) tells RecyclerView that adapter changes do not alter
        // its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = ColorUtils.getDefaultColor(this);

        // True when track info was showing or being fetched before a restart
        boolean trackInfoRequested;
        // On recreation, trackInfoRequested becomes true when the info dialog was open or a fetch
        // was in progress, which later switches the saved playlist load to a max age of 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_SHOWING_TRACK_INFO_LOADING);
            if (pendingTrackInfoItem != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts back the title text that was showing, which also stores it in statusText again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // track the launch asked for.
        if (intent != null && savedInstanceState == null) {
            final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
            final String EXTRA_FROM_NOTIFICATION = "fromNotification";
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast delivers the list when it is done.
        if (Shoutcastradio_1599834560_447e3344c2_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // isExpandable decides this only on a fresh start. After a recreation, the
                // values restored from the bundle above are kept.
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599834560_447e3344c2_track_types,
                        R.array.Shoutcastradio_1599834560_447e3344c2_track_files);
                playlistExpandable = needRefreshAction;
            }
            // The animation may be deferred until the menu exists; startRefreshAnimation records
            // that case.
            if (Shoutcastradio_1599834560_447e3344c2_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else {
            // With the manager idle, an expandable playlist is requested from the saved file,
            // while a fixed one is built right here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599834560_447e3344c2_track_types,
                    R.array.Shoutcastradio_1599834560_447e3344c2_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 milliseconds, one day, on a normal start and 0 when
                // track info was showing or being fetched before the restart.
                final long maxAge = !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // The folder literal matches the one in expandPlaylist and the fallback in
                // onPrepareDialog, where asset track uris are resolved relative to it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599834560_447e3344c2/radio_playlist_30";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599834560_447e3344c2_track_files,
                        R.array.Shoutcastradio_1599834560_447e3344c2_track_titles,
                        R.array.Shoutcastradio_1599834560_447e3344c2_track_descriptions,
                        R.array.Shoutcastradio_1599834560_447e3344c2_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference through getPlaylistMode, while repeat
                // always starts OFF.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which the fetch path also sends to the
                // service as PLAYLIST_ID.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Passing -1 makes applyToolbarTheme resolve colours from the toolbar theme rather than
        // from a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Starts the manager's LOAD action on the shared playlist file; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599834560_447e3344c2_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Supplies the layout that onCreate searches; it must contain the recycler, which onCreate
     * dereferences without a check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599834560_447e3344c2_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A grant for one of the three ringtone codes sets the sound for the track kept in
     * pendingTrackIndex, and a denial does nothing further; other codes go to the base class. For
     * example, code 2 granted with pendingTrackIndex 7 calls setAsRingtone(7, TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including those passed to the base class, so a stale index never
        // carries into a later request.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen, a refused permission abandons the
        // pending request, while a granted one moves on to the storage step with the saved code
        // and index; the base class sees every result.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (!canWriteSettings()) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
            else if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A swatch primary colour other than -1 becomes the controls' background, and the swatch's
     * secondary colour is passed on as the tint for the control icons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(secondaryColor);
    }

    /**
     * -1 means the colour is taken from the toolbar_theme attribute; if that attribute does not
     * resolve, this.primaryColor keeps its previous value. secondaryColor starts as a copy of
     * primaryColor and is replaced only when the themed context can be built.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context toolbarThemeId = ThemeUtils.getThemedContext(this, resId);
                primaryColor = ThemeUtils.getPrimaryColor(toolbarThemeId);
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context toolbarThemeId = ThemeUtils.getThemedContext(this, resId);
            this.secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeId, this.primaryColor);
        }
        // Icons are tinted with SRC_IN so only their shapes take the colour; each view lookup is
        // skipped when that view is missing.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when sharing is allowed and
        // removed otherwise.
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and any animation deferred
        // before the menu existed starts now; the base class finishes through its three-argument
        // overload.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, start once the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created after the work finished does not start an
     * animation that nothing would stop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = false;
        handled |= super.onPrepareOptionsMenu(menu);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track string, plus the uri for a remote item; next comes the playlist's
                // current item, then the app label. A remote item playing "Song" yields the
                // listening_to text for "Song", a space, then the item's uri.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                // goto_current_track only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because refreshPlaylistView, run when the
                // expanded list arrives, restores from the saved index.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The shuffle items leave handled false, so after the mode changes the item is still
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one handled stays false and the item
                // goes to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent is built from the service's own stop action and class, so it
                    // reaches the running service's component.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only when non-null, and the scroll offset only while the dialog
        // is showing; otherwise no offset is written and onCreate falls back to 0.
        if (pendingTrackInfoItem != null)
            outState.putParcelable(KEY_SHOWING_TRACK_INFO_LOADING, pendingTrackInfoItem);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start so a player-type change made elsewhere applies when the screen
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 3 and BIND_AUTO_CREATE, which creates
        // the service if it is not running; the result arrives in audioServiceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts;
            // the two below cover ringtone results and the playlist manager's outcomes.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Redraws at once if audioService is already set; otherwise the connection callback
        // redraws when the bind completes.
        updateProgressDisplay();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded: an EXPANDED status triggers a fresh expansion, a
        // SAVED status a load with the one-day age, and any other status leaves the current list
        // alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1599834560_447e3344c2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding, since both would write the same
        // playlist file.
        if (playlistExpandable && !Shoutcastradio_1599834560_447e3344c2_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads the services from a worker thread, so it is cancelled before they
        // are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Nulling the cached views makes later updates look them up again and lets
        // updateProgressDisplay rewrite the title on return.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row, playback state and current track to per-activity
        // preferences before the screen may be torn down.
        saveScrollPosition();
        retainingInstance = false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch, drops the pending item and the service reference, and stops the
        // blinker so its timer no longer touches the time view once the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (titleBlinker != null)
            titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration-change path before the base class builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void updateProgressDisplay() {
        // Needs the service to hold this screen's list; a position of -1 is shown as "0:00", and
        // while playing progressUpdater is posted 1000 ms later to keep the time moving.
        if (audioService == null || !isCurrentPlaylistActive())
            return;
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        }
        else {
            setTimeText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position on each run, writes it to the seek bar when present and to
        // the time text, and reposts itself 1000 ms later only while the service is playing, so
        // the chain ends on pause or stop.
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);

                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean play) {
        // Exactly one of play and pause is visible, pause only when the flag is true and this
        // screen's list is the service's; a true flag while the service plays another list still
        // shows play.
        boolean isPlaying = play && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentPlaylistActive() {
        // Both references must be set and the lists equivalent by isSameAs; prev, next, the state
        // receiver and the progress display use it to decide whether the service's state belongs
        // to this screen.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // The write-settings permission is checked at runtime only from API 23; earlier releases
        // report true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The cursor on this screen's list moves first, then the row's item comes from the adapter;
     * without both an item and a service nothing is sent. The list goes to the service with
     * autoStart off, and a PLAY intent with the index starts playback.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forces the next progress update to show the new track's title.
            trackTitleView = null;
            // When not yet bound, the same PLAY intent doubles as the bind intent and the
            // connection callback redraws; otherwise the controls are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateProgressDisplay();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        // Play resumes from the list's current index, or track 0 when there is no
                        // list.
                        int startingTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", startingTrack);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, previous goes to the service; otherwise
                    // only this screen's cursor moves and the rows redraw, and without a list a
                    // toast explains.
                    if (isCurrentPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    // Same three-way split as previous, with the local cursor advanced as a MANUAL
                    // step.
                    if (isCurrentPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes read from the preference, with a toast
                    // naming the new state.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so a tap while
                    // ALL_TRACKS is set turns it OFF with the repeat_is_off toast; a missing list
                    // counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // An index outside the playlist yields no entries at all; a null item gets the generic
        // header and no info entry.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_GROUP,
                    index, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry is offered only on devices that report telephony; notification, alarm
        // and share need only their flags.
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(RINGTONE_GROUP,
                    index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(NOTIFICATION_GROUP,
                    index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(ALARM_GROUP,
                    index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(SHARE_GROUP,
                    index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int menuItemIndex = item.getItemId();
        // An item id of -1 goes straight to the base class; every group listed below returns true,
        // even when its checks end up doing nothing, and unknown groups go to the base class.
        if (menuItemIndex != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Showing the progress dialog is enough to fetch: onPrepareDialog
                            // starts the task for pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        // The write-settings permission is secured first; the storage permission
                        // step follows, either here or after the settings screen returns.
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_CODE_RINGTONE, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, menuItemIndex);
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, menuItemIndex);
                    }
                    break;
                case ALARM_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_CODE_ALARM, menuItemIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, menuItemIndex);
                    }
                    break;
                case SHARE_GROUP:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                String text = buildTrackDescription(audioItem);
                                // If the description comes back empty, the app label text takes
                                // its place.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                case TRACK_FETCH_GROUP: {
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null &&
                                contextItem.isDownloadable() &&
                                !contextItem.type.isLiveStream()) {
                            // The cache service fires this play PendingIntent after the download;
                            // each PendingIntent gets its own code from RequestCodes.next, since
                            // PendingIntents differing only in extras would otherwise be matched
                            // to an earlier one.
                            int downloadRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = contextItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1599834560_447e3344c2_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            // The play request also carries a PendingIntent for loading the saved
                            // playlist file, along with the playlist id, the manager's action
                            // prefix and the title.
                            Intent loadIntent = Shoutcastradio_1599834560_447e3344c2_PlaylistManager.loadIntent(this, FILENAME_PLAYLIST);
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    downloadRequestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // The bound cache service is called directly when available;
                                // otherwise the DOWNLOAD action with the autoplay extras starts
                                // it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(contextItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", contextItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case TRACK_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(menuItemIndex);
                        if (contextItem != null &&
                                contextItem.isDownloadable() &&
                                !contextItem.type.isLiveStream()) {
                            // A plain download with autoplay off, by direct call when the cache
                            // service is bound and by intent otherwise.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", contextItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.downloadFile(contextItem.uri);
                            }
                        }
                    }
                    break;
                }
                case TRACK_PLAY_GROUP:
                case TRACK_PLAY_AGAIN_GROUP:
                    playTrack(menuItemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case TRACK_RELOAD_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean reloaded = false;
                        // For the current track of the list the service holds, playback stops and
                        // the saved progress goes back to 0; for other tracks only the progress is
                        // reset, which needs the cache service. Rows redraw only when one of these
                        // happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            reloaded = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            reloaded = true;
                        }
                        if (reloaded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case TRACK_RELEASE_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Removing the cached copy uses the bound service when present and the
                            // DELETE action otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case TRACK_CANCEL_GROUP: {
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                case TRACK_PAUSE_GROUP:
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service holds.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case TRACK_STOP_GROUP:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean hasCachedFile(String fileName) {
        // False for a null or empty name or without the cache service; otherwise the service's
        // path for the name is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void requestStoragePermission(int requestCode, int index) {
        // Saved before any branch so the dialog buttons and the permission callback know which
        // sound and track to set.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okButtonClicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request reads pendingPermissionCode when the button is
                                // pressed, so onRequestPermissionsResult receives the same code
                                // stored above.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599834560_447e3344c2.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelButtonClicked = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        okButtonClicked,
                        cancelButtonClicked);
            } else {
                // Without a rationale to show, the system request is made directly with the
                // caller's code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // With the permission already held, the sound is set at once and the pending state
            // cleared, since no callback will follow.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen;
     * onActivityResult continues from REQUEST_CODE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionCode, int contextItemIndex) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = contextItemIndex;

        DialogInterface.OnClickListener okButtonClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen show the entry for this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelButtonClicked = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okButtonClicked,
                cancelButtonClicked);
    }

    private void showPermissionDialog(String message,
                                            DialogInterface.OnClickListener okButtonListener,
                                            DialogInterface.OnCancelListener cancelButtonListener) {
        // Both buttons go to the same click listener, which tells them apart by which, while back
        // or an outside tap reaches the cancel listener, so every way out of the dialog is
        // handled.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelButtonListener)
                .create()
                .show();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Applied to this screen's list and to the service's list, which may be separate objects,
        // then stored by enum name so getPlaylistMode can read it back with valueOf; commit writes
        // synchronously.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service and this screen's list both get the mode, and it is stored by enum name
        // under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing; otherwise the single cached Toast gets the new
        // text.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the list shown
                // until now: true when the service has no list or holds an equivalent one.
                boolean autoStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getMediaRepeatStyle();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list is taken from the manager's static slot; if that is empty
                // nothing changes.
                Playlist pendingList = Shoutcastradio_1599834560_447e3344c2_PlaylistManager.getLoadedPlaylist();
                if (pendingList != null) {
                    playlist = pendingList;
                    // Loaded lists always start with repeat OFF from getMediaRepeatStyle and
                    // shuffle from the stored preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerWithPlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded list is saved back at once through the same file.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();
                    boolean isLoaded = audioService != null && isCurrentPlaylistActive();
                    boolean isPaused = isLoaded && audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPaused) {
                        if (titleBlinker != null)
                            titleBlinker.stop();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file falls back to expanding the playlist from
                // resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but not saved here because expandPlaylist asked the manager
                // to save after expanding; the animation stops even when no list arrived.
                boolean autoStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getMediaRepeatStyle();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pendingList = Shoutcastradio_1599834560_447e3344c2_PlaylistManager.getLoadedPlaylist();
                if (pendingList != null) {
                    playlist = pendingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerWithPlaylist(playlist);
                    refreshPlaylistView();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, since valueOf throws
                // for any other text; only ERROR_EXPANDING acts, by stopping the animation.
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the base class calls this once per id until removeDialog discards the
        // instance, and onPrepareDialog on every showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling kills the task and removes the dialog, so the next showDialog builds
                // it anew and onPrepareDialog starts a fresh fetch; with no task running the
                // cancel does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Runs on every showing; values come from the fields filled by showTrackInfo or
                // restored from the Bundle.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0)
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, trackInfoShoutcast and description each show heading,
                    // divider line and text only when their string is non-empty, and hide all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the view has not been laid out yet
                                // when the dialog is prepared, and scrollTo would have nothing to
                                // scroll.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Each showing of the progress dialog, including one rebuilt after recreation,
                // starts a fetch for the pending item.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose uri differs from lastBadHtml is queried by
                        // StreamInfoTask; otherwise the info dialog opens at once with empty
                        // station info.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            StreamInfoTask.DownloadListener resultHandler = new StreamInfoListenerB(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, StationInfo.empty(), null);
                        }
                    }
                    else {
                        pendingTrackInfoItem = trackItem;
                        // Non-live items get empty station info, their own title and description,
                        // and the tags read by the task.
                        TrackInfoCallback resultHandler = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                // The dialog gets empty station info with the item's own title
                                // and description, and the file's tags.
                                showTrackInfo(trackItem, StationInfo.empty(), trackInfo);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = trackItem.uri;
                                // Assets live under the playlist's folder, or the fixed folder
                                // without a playlist; uri "a.mp3" in folder "f" opens "f/a.mp3",
                                // and an empty folder leaves the uri as is.
                                String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599834560_447e3344c2/radio_playlist_30";
                                if (folder != null && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(trackItem, null, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultHandler);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{trackItem.uri});
                        }
                        break;
                    }
                }
                else {
                    // With nothing to fetch, the progress dialog is removed on the next turn of
                    // the main loop rather than inside its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private boolean isNewHtml(String html) {
        // False for a null uri or one equal to lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Reconciles the cache service's entries with this screen's playlist and the player's state on
     * a worker thread, then redraws the rows if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute; doInBackground dereferences it and reads its services
         * and playlist.
         */
        Shoutcastradio_1599834560_447e3344c2 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a Boolean; a cancelled task skips the redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            Playlist activePlaylist = activity.playlist;
            if (activePlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once for the whole pass, so a change during the loop
                // takes effect on the next run.
                boolean keepRemoteCopy = CacheSettings.isCacheEnabled();
                boolean downloadOnComplete = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With a different list in the service, sameList is false and the
                    // current-track block below is skipped for every row.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on each row so onStop's cancel ends a long pass
                    // early.
                    for (int i=0; i<itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String audioPath = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(audioPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioPath);
                                // A pinned entry stays pinned only while caching is on and its
                                // file exists; with caching off every pinned entry is unpinned.
                                if (cacheItem.pinned) {
                                    boolean hasRemoteCopy = keepRemoteCopy &&
                                            activity.hasCachedFile(cacheItem.fileName);
                                    if (!hasRemoteCopy) {
                                        activity.audioCacheService.setPinned(audioPath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasRemoteCopy = keepRemoteCopy &&
                                            activity.hasCachedFile(cacheItem.fileName);
                                    if (hasRemoteCopy) {
                                        activity.audioCacheService.setPinned(audioPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadOnComplete && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, depending on isStreaming, and PAUSED while it is paused.
                            if (sameList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioPath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pin and download reconciliation runs;
                    // playback marks are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            if (activity.audioCacheService.isInCache(trackId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);
                                if (cacheItem.pinned) {
                                    boolean hasRemoteCopy = keepRemoteCopy &&
                                            activity.hasCachedFile(cacheItem.fileName);
                                    if (hasRemoteCopy) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(trackId, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasRemoteCopy = keepRemoteCopy &&
                                            activity.hasCachedFile(cacheItem.fileName);
                                    if (hasRemoteCopy) {
                                        activity.audioCacheService.setPinned(trackId, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and missing views are skipped.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's list, so playback
            // started from another playlist does not change these controls.
            if (!isCurrentPlaylistActive())
                return;
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing shows the new title, the pause button, a blinking time and a reset
                    // seek bar and time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing redraws from the service, which also schedules progress updates,
                        // and keeps the time blinking.
                        updateProgressDisplay();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows play and stops the blinking so the time stays visible as
                        // set.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.stop();
                        break;
                    case Stopped:
                        // Stopped resets seek bar and time, shows play and blanks the title unless
                        // it already shows the no_track text.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; a text arriving while stopped blanks
                // the title unless the title already shows no_track.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }
                setTrackTitle(trackName);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it unchanged.
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void setAsRingtone(int contextItemIndex, int soundType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and telephony for the ringtone type; each failure explains itself in a toast.
        if (!isExternalStorageMounted()) {
            String extraNoExternalStorageMessage  = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(soundType));
            Toast.makeText(this, extraNoExternalStorageMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(contextItemIndex))
            audioItem = playlist.getItem(contextItemIndex);
        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                String extraMessage = getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(soundType));
                Toast.makeText(this, extraMessage, Toast.LENGTH_LONG).show();
                return;
            }

            boolean hasTelephony = hasTelephony();
            if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // The chosen item, the playlist folder for asset lookup and the sound type go to
            // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
            Intent bgIntent = new Intent(this, SetRingtoneService.class);
            bgIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
            bgIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            bgIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(bgIntent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

    }

    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? true : false;
    }

    private String ringtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        int typeRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeRes);
    }


    private void setTrackTitle(String title) {
        // statusText is set even if the view is missing, so the text is still saved and restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    /**
     * Asks the manager to rebuild the list from the four resource arrays passed by id, and to save
     * it to the shared file afterwards; the result returns through the PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Shoutcastradio_1599834560_447e3344c2_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599834560_447e3344c2/radio_playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist pendingPlaylist = expander.build();
        // The empty list is placed in the manager's static slot before the service starts, so it
        // is there when the EXPAND action runs.
        Shoutcastradio_1599834560_447e3344c2_PlaylistManager.setLoadedPlaylist(pendingPlaylist);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599834560_447e3344c2_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599834560_447e3344c2_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599834560_447e3344c2_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599834560_447e3344c2_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Started last so the animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        // The adapter is built once and later only pointed at the new list, so rows are reused
        // across reloads; the saved scroll index is then reapplied.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599834560_447e3344c2));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list; a
                // service playing or paused on this list is left alone. For example, AutoPlayTrack
                // 2 with a stopped service calls playTrack(2), and autoPlayTrack is reset either
                // way.
                boolean notRunning = audioService.isStopped() || (audioService.isPaused() && !isSameList);
                if (notRunning)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (!autoPlayFirst)
                return;
            else {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                boolean notRunning = audioService.isStopped() || (audioService.isPaused() && !isSameList);
                if (notRunning)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }
    private void syncPlayerWithPlaylist(Playlist listToSync) {
        // Callers first set playlist to the new list, so the matches test compares the service's
        // list with the list being synced; the current index is recomputed only when the service's
        // list is equivalent but does not match.
        if (audioService != null && listToSync != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(listToSync))
                        return;
                    // The service's index is kept when the new list has the service's current item
                    // at that position; otherwise the item is searched for, first as an item and
                    // then by uri. If the service's index 3 plays uri U and the new list has U at
                    // 5, the current index becomes 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(listToSync.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = listToSync.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = listToSync.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (listToSync.isValidIndex(trackIndex))
                        listToSync.setCurrentIndex(trackIndex);
                }
                // The new list takes the service's playback state, then replaces the service's
                // list; an unrelated service list returns early and is left in place.
                listToSync.playbackState = audioService.getState();
            }
            audioService.setPlaylist(listToSync);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by any code that opens the same name, unlike getPreferences used for
        // the scroll position, which is tied to this activity.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name must be a ShuffleMode constant, since valueOf throws otherwise; without
        // one the mode comes from the playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private static Playlist.RepeatMode getMediaRepeatStyle() {
        // Loaded and expanded lists always start with repeat OFF through this method.
        return Playlist.RepeatMode.OFF;
    }

    private void saveScrollPosition() {
        if (layoutManager == null)
            return;
        // -1, when no row is fully visible such as with an empty list, is stored as 0, so a
        // restore always gets a valid start position.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.SAVE", null,
                this, Shoutcastradio_1599834560_447e3344c2_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The list is handed over through the manager's static slot before the SAVE action starts,
        // since only the file name travels in the intent.
        Shoutcastradio_1599834560_447e3344c2_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo, final TrackInfo tags) {
        // Cleared at once, possibly off the main thread, while all dialog and field work is posted
        // to the main thread through handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackInfo;
                    // Station info is compared by reference with StationInfo.empty(); any other
                    // object adds its song title and listener figures.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = stationInfo.getSongTitle();
                        // Title "Jazz" with song title "Tune" becomes "Jazz", two line separators,
                        // then "Tune"; an empty song title keeps the item title alone.
                        if (description.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online; the current, unique, peak and max
                        // listener counts and the bitrate follow, one per line.
                        trackInfo = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfo += lineSeparator;
                        trackInfo += getString(R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners);
                        trackInfo += lineSeparator;
                        trackInfo += getString(R.string.metadata_peak_listeners,
                                stationInfo.peakListeners);
                        trackInfo += lineSeparator;
                        trackInfo += getString(R.string.metadata_max_listeners,
                                stationInfo.maxListeners);
                        trackInfo += lineSeparator;
                        trackInfo += getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Missing tags give empty strings, which hide the artist, album and year
                    // sections in onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is removed first, so only the info dialog is left
                    // showing.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private String buildTrackDescription(AudioItem audioItem) {
        // Always wrapped in the listening_to string, even when the item is null or has neither
        // title nor uri.
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Title "T" with artist "A", no album and year "Y" gives "T (A, Y)"; title alone
                // stays "T", and a remote item then gets a space and its uri appended.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = title + " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                else
                    listeningTo = title;
                if (audioItem.isRemote()) {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // Without a title the uri stands alone, and with neither one the result wraps an
                // empty string.
                listeningTo = audioItem.uri;
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

}
