/*
 * Shows a playlist of tracks and radio streams in a list with play, pause and stop controls, and
 * runs playback by sending action intents to a bound AudioService instead of playing audio itself.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved in the background by Radio248451_PlaylistManager, which reports back through
 * local broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so broadcasts reach this
 * activity only while it is started. The activity's playlist and the service's playlist are
 * compared with isSameAs, and most UI updates only happen when they match. Context menu items set
 * a track as ringtone, notification or alarm sound after a write-settings and then a storage
 * permission step, share it, manage its cached download, or open a track information dialog that
 * background tasks fill.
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
 * A simple audio player (and shoutcast internet radio player).
 */
public class Radio248451 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material"
     * to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Colors
    int accentColor = -1;
    /**
     * Holds the app-bar swatch from onToolbarSwatchReady, which also paints it as the background
     * of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColors
     * overwrites this initial value from the toolbar theme or from a swatch.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor by ThemeUtils when the toolbar theme attribute is set, and equal
     * to primaryColor otherwise.
     */
    private int secondaryColor = -536870913;
    /**
     * Which sound slot a pending request is for: 1 ringtone, 2 notification, 3 alarm, and -1 when
     * nothing is pending. It outlives the settings screen and permission dialogs so their
     * callbacks know what to set.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that goes with pendingRequestCode; every path that ends a request resets
     * both to -1 together.
     */
    private int pendingTrackIndex = -1;
    // services
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered: onStart creates and registers it only
     * when null, and onStop unregisters and nulls it, so it is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection when the cache service binds and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * When null, cache actions from the context menu start AudioCacheService with an intent
     * carrying the same data instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate before onStart registers any receiver on it, so the receivers only see
     * local broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * These five flags gate which context menu entries and whether the share action are offered;
     * the context menu handler checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    // Track information dialog
    private View trackInfoView;
    /**
     * True while track information dialog 2 is on screen; it is saved and restored with the
     * instance state and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the information dialog, read from its ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog; each newly shown dialog starts at 0.
     */
    int trackInfoScrollY;
    /**
     * The title, album, artist, year, station and description texts fill dialog 2; fillTrackInfo
     * writes them and they are saved with the instance state so the dialog can be shown again
     * without fetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up; it is parcelled into
     * the saved state so a recreated activity restarts the fetch, and null means nothing is
     * pending.
     */
    AudioItem pendingTrack;
    /**
     * The running background info task; cancelling progress dialog 3 or destroying the activity
     * cancels it and nulls this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewHtml compares against: a live stream whose URI equals it skips the stream info
     * fetch and shows only the item's own data. Being volatile, a write from any thread is seen by
     * later reads.
     */
    volatile String lastBadHtml;
    // Toast
    private Toast toast = null;
    // Flags
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop resets both flags after unbinding.
     */
    private boolean bindPending = false;
    /**
     * Decides whether the playlist goes through the playlist manager, is saved in onStop and is
     * reloaded in onRestart; it is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both playlist and service are available; onCreate clears it
     * and the connection and refreshList clear it after trying.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that showRefreshAction was called before the options menu existed;
     * onCreateOptionsMenu expands the refresh action then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation read in onCreate, or -1 when no display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 for none;
     * onServiceConnected or refreshList uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    // Playlist
    private Playlist playlist;
    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Its adapter is created lazily by refreshList, so code that reaches the adapter checks it for
     * null first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    // options
    private MenuItem refreshMenuItem;
    // Blinking of the current time display
    private boolean blinkVisible = false;
    // Status text
    private String statusText;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run there.
     */
    private final Handler mainHandler = new Handler();
    // Cleared when the cache service disconnects.
    private CacheSession cacheSession;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each tick flips currentTimeView between visible and invisible; state broadcasts start it for
     * Playing, Preparing and Stopped and stop it for Paused, and onDestroy stops it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTimeText, so it can still be null on
            // the first ticks.
            if (currentTimeView != null)
            {
                // Uses the flag and then inverts it, so successive ticks alternate showing and
                // hiding the time.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Describe a track.
     *
     * @param item the audio item to describe
     * @return a human-readable description of the track.
     */
    private String describeTrack(AudioItem item)
    {
        // Stays empty for a null item or for one with neither title nor URI; the format call at
        // the end still wraps it.
        String theTrack = "";

        if (item != null)
        {
            String title = item.title;

            // Only a titled item gets artist, album and year; an untitled one falls back to its
            // URI alone.
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Builds "Title (Artist, Album, Year)" and leaves out missing parts with their
                // commas; for example title "Song", no artist, album "Live" and year "1999" gives
                // "Song (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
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
                // Remote items get their URI after a space, so a listener can open the stream from
                // the shared text.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                theTrack = title;
            }
            else
            {
                // An untitled item with an empty or null URI leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    theTrack = item.uri;
                }
            }
        }
        // The built text is passed as the argument of the listening_to format string, which gives
        // the final description.
        return this.getString(R.string.listening_to, theTrack);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, do nothing.
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the playlist position and its group id picks the action: 1 ringtone,
     * 2 notification, 3 alarm, 4 share and 6 track information, which onContextItemSelected maps
     * back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Out-of-range positions or a missing playlist produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        // Set track title and add track information menu item
        AudioItem item = playlist.getItem(position);
        // The track information entry is only offered when the item exists; otherwise a generic
        // header is used.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, since setting a ringtone on a device without a
        // phone is refused in setAsRingtone.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio248451_activity_title);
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

    /**
     * Parent class names come from a string array resource.
     */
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
     * Reachability is decided by the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * trackIndex is the playlist position of the chosen track; it reaches setAsRingtone as its
     * position argument. Request codes 1, 2 and 3 stand for ringtone, notification and alarm,
     * matching the context menu groups. Both values are stored before any request, because
     * onRequestPermissionsResult and the rationale dialog read them back from the fields.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check whether the permission is already granted or not.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // No permission yet. First, see if we should show a rationale for requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale should be shown, a confirm dialog comes first; only its
                // positive button asks for the permission, while negative, other buttons and
                // cancelling clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the request code
                                        // back from the field rather than capturing the parameter.
                                        ActivityCompat.requestPermissions(Radio248451.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale needed, so just ask for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // We already have permission, so go ahead and set the ringtone.
            switch (requestCode)
            {
                // Permission already held: request codes 1, 2 and 3 map straight to the ringtone,
                // notification and alarm types, and any other code does nothing.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No permission callback follows on this path, so the pair is cleared here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission; whether access was granted is read again with
     * canWriteSettings, and resultCode is not looked at.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // With write access granted and a pending pair present, the flow continues to
                    // the storage permission step, which may set the sound at once.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are those passed by requestStoragePermission; the sound is set for
     * pendingTrackIndex only when the first result is a grant, and an empty result array, as for
     * an interrupted request, counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pair is cleared after every result, granted or not and whatever the code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio248451_playlist.json with the given maximum
     * age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.action.LOAD",
                null, this, Radio248451_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248451_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248451_activity_title);
        // The controls stub is replaced by the radio_controls layout; with the inflated id set to
        // NO_ID the inflated root keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, so controls from the inflated
        // layout can be found; missing buttons are skipped.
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
        // The audio_main layout must contain the recycler view, because it is used without a null
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // -1 marks an unset accent colour, which is replaced by the ColorUtils default.
        if (accentColor == -1)
        {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean retrievingInfo;
        // retrievingInfo becomes true when the info dialog was showing or a fetch was pending;
        // either case later forces a playlist load with maximum age 0.
        if (savedInstanceState != null)
        {
            retrievingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retrievingInfo;

            // These keys match the ones written by onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                retrievingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before the service connects and
            // updates it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Refresh and expandable flags are restored here; the branch below recomputes them
            // only on a fresh start.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            retrievingInfo = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // -1 when the intent has no auto-play extra.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, the playlist is either loaded
        // through it (expandable) or built right here from resources.
        if (!Radio248451_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expand or load the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248451_track_types, R.array.Radio248451_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A plain start passes 86400000 ms, which is 24 hours; restoring with the info
                // dialog showing or a fetch pending passes 0.
                long maxAge = !showingTrackInfo && !retrievingInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays; the folder set here is the same one reloadPlaylist uses and is
                // prefixed to asset names when track information is read.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio248451/radio_playlist_12";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio248451_track_files,
                        R.array.Radio248451_track_titles,
                        R.array.Radio248451_track_descriptions,
                        R.array.Radio248451_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same value reloadPlaylist gives its playlist, so
                // playlists built on either path carry the same id.
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();

                // Creates or updates the adapter and may start auto-play if the service is already
                // bound.
                refreshList();
            }
        }
        else
        {
            // Playlist already held by the playlist manager
            if (savedInstanceState == null)
            {
                // The manager is busy, so the playlist field stays null until a manager broadcast
                // delivers it; on a fresh start the flags are recomputed, after recreation the
                // restored values stand.
                refreshNeeded = playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio248451_track_types, R.array.Radio248451_track_files);
            }
            // Is playlist being expanded as we speak?
            if (Radio248451_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // This activity controls playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad loads into the same layout again.
        AdManager.loadContentAd(this, parent);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track information and dialog 3 is the progress shown while it is fetched;
     * managed dialogs are created once and kept until removeDialog, while onPrepareDialog
     * refreshes them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // The progress dialog can be cancelled by the user; that is the only way to abort a
            // running fetch besides onDestroy.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the task, drops pendingTrack and discards the dialog so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch;
                // with no task running nothing happens.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is allowed the share item always shows in the action bar with its icon;
        // otherwise it is removed.
        if (shareActionAllowed)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; its reference lets showRefreshAction
        // and hideRefreshAction expand or collapse it, and it is null when removed.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a refresh progress that showRefreshAction had to defer because the menu did
            // not yet exist.
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the base class handles the delayed load, the content ad is loaded into the same layout
     * as in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parent);
    }

    @Override
    public void onDestroy()
    {
        // The fetch task is cancelled so its result no longer reaches this instance.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // onSaveInstanceState has already run before destruction, so a saved pendingTrack survives
        // in the bundle and the fetch restarts in the recreated activity.
        pendingTrack = null;

        audioService = null;
        // Stops the blinking so it no longer toggles the time view.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        if (id == R.id.play)
        {
            // Play hands the playlist to the service with player type 3 and starts it at the
            // playlist's current index, or at 0 with no playlist; nothing happens while the
            // service is not bound.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                action.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                action.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(action);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, previous and next are forwarded to it;
            // otherwise only the playlist's current index moves and the list is redrawn so the
            // highlighted row follows.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, and SEQUENTIAL switches to
            // SHUFFLE, with a toast either way.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the next one is ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position stored by onCreateItemContextMenu; -1 means the
        // item did not come from that menu and goes to the base class.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem trackItem;
        int group = item.getGroupId();
        // Track information stores the item and shows progress dialog 3; onPrepareDialog then
        // starts the fetch.
        if (group == 6)
        {
            // Show information about the selected track
            if (playlist != null)
            {
                trackItem = playlist.getItem(menuItemIndex);
                if (trackItem != null)
                {
                    pendingTrack = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (group)
        {
            // For groups 1 to 3 the write-settings permission comes first: without it the settings
            // screen is requested and onActivityResult continues to the storage step, which then
            // calls setAsRingtone.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            // The share text comes from describeTrack; an empty text falls back to a label for the
            // accent colour.
            case 4:
                // Share the selected track
                if (shareAllowed)
                {
                    Intent action = null;
                    if (playlist != null)
                    {
                        trackItem = playlist.getItem(menuItemIndex);
                        if (trackItem != null)
                        {
                            String theTrack = describeTrack(trackItem);
                            if (theTrack.length() == 0)
                            {
                                theTrack = this.getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, theTrack);
                            action = sendIntent;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (action != null)
                    {
                        startActivity(action);
                    }
                }
                break;

            // Group 11 downloads the track and plays it when the download finishes; live streams
            // and items that are not downloadable are skipped.
            case 11:
                // Download the selected track and play it when finished
                if (playlist != null)
                {
                    trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent apart from others built
                        // for the same service with flag 0, which would otherwise be matched and
                        // reused.
                        final int autoplayRequestCode = RequestCodes.next();
                        Playlist availablePlaylist = this.playlist;
                        String title = trackItem.title;

                        // Intent that plays the track once the download has finished
                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the index, player type 3, playlist id, the
                        // manager's action prefix, the title and a PendingIntent that reloads the
                        // saved playlist, so the audio service gets everything it needs from the
                        // intent.
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (availablePlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", availablePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248451_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio248451_PlaylistManager.createLoadIntent(this, "Radio248451_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // This PendingIntent goes to the cache service as the autoplay intent
                        // together with the download request.
                        PendingIntent downloadAndPlayIntent = PendingIntent.getService(this, autoplayRequestCode,
                                playIntent, 0);

                        if (downloadAndPlayIntent != null)
                        {
                            // A bound cache service gets a direct call; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay flag and intent as
                            // extras.
                            if (audioCacheService != null)
                            {
                                // Service is bound, call the download API:
                                audioCacheService.download(trackItem.uri, false, true, downloadAndPlayIntent);
                            }
                            else
                            {
                                // Service is not bound, fire off the request using a single Intent:
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
                                        downloadAndPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without auto-play, directly when bound and by intent when not.
            case 12:
                // Download the selected track
                if (playlist != null)
                {
                    trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;

            // Group 13 can only cancel through a bound cache service; without one nothing happens.
            case 13:
                // Cancel the download of the selected track
                if (playlist != null && audioCacheService != null)
                {
                    trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both just play the selected track.
            case 14:
            case 15:
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop only act when the selected row is the current track of the playlist
            // the service holds; auto-start is turned off before the action is sent.
            case 16:
                // Pause the selected track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the selected track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Group 18 stops playback when the row is the current track and resets its cache
            // progress to 0; with no bound cache service and a row that is not current, nothing
            // changes.
            case 18:
                // Remove the selected track from the cache, stopping it first if it is playing
                if (audioService != null && playlist != null)
                {
                    // The list is redrawn only when something was changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, directly when the cache service is bound and with
            // a DELETE intent otherwise.
            case 19:
                // Delete any cached file the selected track might have
                if (playlist != null)
                {
                    trackItem = playlist.getItem(menuItemIndex);
                    if (trackItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.removeCachedFile(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        if (id == R.id.share)
        {
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the URI of a remote item; without a current track it
            // describes the playlist's current item, and as a last resort uses the accent colour
            // label.
            String theTrack = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                {
                    theTrack = this.getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                // The URI is appended even when there is no title text, so a remote item with no
                // now-playing text shares its URI alone.
                if (item1 != null && item1.isRemote())
                {
                    if (theTrack.length() > 0)
                    {
                        theTrack += " ";
                    }
                    theTrack += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                theTrack = describeTrack(playlist.getCurrentItem());
            }
            if (theTrack.length() == 0)
            {
                theTrack = this.getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, theTrack);
            startActivity(sendIntent);
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // The shuffle items change the mode without a toast and leave handled false, so the
            // base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Repeat items are only handled with a playlist present; without one they fall through
            // to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track)
        {
            // Going to the current track only shows a toast here.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Reload playlist, preserving position.
            saveListState();

            // saveListState runs first so that restoreScrollPosition, called from refreshList
            // after the reload, scrolls back to the same row.
            reloadPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        // Unhandled items, and handled ones whose flag stayed false, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the scroll row and the playlist's playback state and index so refreshList can
        // restore them.
        saveListState();
        // A configuration change sets this flag only after onPause has run, so on that instance it
        // stays true until destruction.
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is reloaded if its status warrants it.
        if (playlistExpandable)
        {
            // Only expandable playlists refresh the ad and react to the manager's stored status
            // here.
            AdManager.refresh();

            PlaylistStatus status = Radio248451_PlaylistManager.readStatus(this);
            // An EXPANDED status rebuilds the playlist through a full expansion, SAVED reloads the
            // file with a 24 hour maximum age, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while it is meant to be showing and its view exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null)
        {
            TextView contents = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (contents != null)
            {
                // An empty or missing title shows the track_has_no_title text.
                contents.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each section, here artist and then album, year, station and description, shows its
            // heading, divider line and text when the text is non-empty and hides all three with
            // GONE otherwise; fillTrackInfo sets artist, album and year to empty strings, so after
            // it those sections are hidden.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            contents = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (contents != null)
                {
                    contents.setText(trackInfoArtist);
                    contents.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (contents != null)
                {
                    contents.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            contents = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (contents != null)
                {
                    contents.setText(trackInfoAlbum);
                    contents.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (contents != null)
                {
                    contents.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            contents = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (contents != null)
                {
                    contents.setText(trackInfoYear);
                    contents.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (contents != null)
                {
                    contents.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            contents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (contents != null)
                {
                    contents.setText(trackInfoShoutcast);
                    contents.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (contents != null)
                {
                    contents.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            contents = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (contents != null)
                {
                    contents.setText(trackInfoDescription);
                    contents.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied only when a description is shown, since
                    // that is what makes the content long enough to scroll.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        // Posted so the scroll happens after the new text has been laid out.
                        scroll.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (contents != null)
                {
                    contents.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // For dialog 3 the fetch starts for pendingTrack: non-live assets and remote files are
            // read by their tasks, live streams are queried for station information unless their
            // URI equals lastBadHtml.
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                if (!item.type.isLiveStream())
                {
                    pendingTrack = item;
                    TrackInfoCallback callback = new Radio248451$16(this, item);

                    // Asset items are opened from the APK and read by AssetInfoTask; other
                    // non-live items go to RemoteInfoTask with their URI.
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetInfoTask(callback);
                        try
                        {
                            String assetFile = item.uri;
                            // The playlist folder is prefixed to the asset name; for example
                            // folder "Radio248451/radio_playlist_12" and URI "track.mp3" open
                            // "Radio248451/radio_playlist_12/track.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                assetFile = folder + "/" + assetFile;
                            }
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the APK.
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            ((AssetInfoTask) trackInfoTask).execute(afd);
                        }
                        catch (IOException e)
                        {
                            // Asset could not be opened.
                            e.printStackTrace();
                            // On failure the task and pending item are cleared and the dialog
                            // still opens with the item's own data, posted so it runs after the
                            // current dialog preparation.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StationInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // The remote task receives the item URI.
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
                else
                {
                    // Check if this item is a stream that can fetch stream info
                    if (isNewHtml(item.uri))
                    {
                        // The stream task reports through its callback, which shows the dialog
                        // when done.
                        pendingTrack = item;

                        trackInfoTask = new StreamInfoTask(new Radio248451$15(this, item));

                        ((StreamInfoTask) trackInfoTask).execute(item.uri);
                    }
                    else
                    {
                        // A stream whose URI equals lastBadHtml gets the dialog at once with empty
                        // station info.
                        showTrackInfo(item, StationInfo.empty());
                    }
                }
            }
            else
            {
                // No pending track anymore
                if (mainHandler != null)
                {
                    // Nothing is pending, such as after a cancelled fetch, so the progress dialog
                    // is discarded, posted so it runs after the current show returns.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called when the user comes back to this activity.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Note that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks this instance as going through a configuration change before the base class
        // returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state upon rotating the screen/restarting the activity
     *
     * @param bundle a bundle to store values in
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Save track info dialog stuff
        if (pendingTrack != null)
        {
            // Stored only while a fetch is pending; onCreate treats its presence as a running
            // fetch and restarts it.
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        // lastBadHtml is saved even when null, so the restored value matches.
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise nothing is
        // stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved every time, nulls included, so the dialog can be rebuilt after
        // recreation.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh and expandable flags let onCreate and onCreateOptionsMenu restore the
        // refresh state.
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on every start.
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Binding only starts when not bound and no bind is in flight; the intent carries the
        // START action and player type 3, BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected completes the setup.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected and holds this playlist; onServiceConnected
        // calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Save playlist, unless it isn't expandable or the manager is busy with it.
        super.onStop();
        // An expandable playlist is saved unless the manager reports it is saving or expanding
        // already.
        if (playlistExpandable && !Radio248451_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The cache sync task is cancelled so it does not report into a stopped activity.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound and resets both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Each receiver is unregistered and nulled so onStart creates and registers a new one.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; setTrackTitle and the Stopped branch look them up again, and
        // updatePlaybackUi sets the title from the service when the title view is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any deferred progress.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int appBarSwatchRgb, int systemBarSwatchRgb)
    {
        // -1 means no app-bar swatch, which leaves the controls background unchanged.
        if (appBarSwatchRgb != -1)
        {
            toolbarColor = appBarSwatchRgb;
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null)
            {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The system-bar swatch, or -1, then tints the controls.
        applyToolbarColors(systemBarSwatchRgb);
    }

    /**
     * The activity is leaving the foreground.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Set the content view
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Apply the toolbar colors to the playback controls.
     */
    private void applyToolbarColors(int statusBackgroundColor)
    {
        // Without a given color, use the control color of the toolbar theme.
        if (statusBackgroundColor == -1)
        {
            // A theme id of 0 means the attribute is unset, and primaryColor keeps its previous
            // value.
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = statusBackgroundColor;
        }
        // The secondary colour starts as the primary and is derived from the toolbar theme when
        // one is set.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // SRC_IN replaces the icon colours with primaryColor while keeping their shape; the title
        // and time texts take the same colour.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the track title when it changes
     *
     * @param title the new track title
     */
    private void setTrackTitle(String title)
    {
        // statusText is stored even if the view is missing, so onSaveInstanceState keeps the
        // latest title.
        statusText = title;
        // The view is cached after the first lookup; onStop and playTrack null it so it is looked
        // up again.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Update the current play time text
     *
     * @param milliseconds the formatted current track play time
     */
    private void setCurrentTimeText(String milliseconds)
    {
        // Looked up once and cached; the blinker and the state broadcasts rely on this field being
        // set.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(milliseconds);
        }
    }

    /**
     * Show a short toast message, reusing the same toast.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0)
        {
            // One Toast is reused so quick mode toggles replace its text instead of queuing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by which; cancelling
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show the track information dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        // The task and pending item are cleared before posting, so a state save in between does
        // not restart the fetch.
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null)
        {
            // The dialog work is posted to mainHandler, so it runs on the main thread whichever
            // thread calls this.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog opens, and the info
                    // dialog starts scrolled to the top.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track information fields from the item and the station info.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info)
    {
        String shoutcastText;
        // Info counts as present only when it is not the very object StationInfo.empty() returns,
        // since the comparison is by reference.
        if (info != null && info != StationInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            // A current song title is added after a blank line; for example "Station" and song
            // "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines: online when status is non-zero and offline otherwise, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are always emptied here, so only title, station text and
        // description can show.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String url)
    {
        // Null URLs return false, and so does a URL equal to lastBadHtml; with lastBadHtml null
        // every non-null URL returns true.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName)
    {
        // Needs a bound cache service and a non-empty file name; the service maps the name to a
        // path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hand the given playlist to the audio service, keeping the current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            // A service without a playlist simply receives the new one with nothing copied from
            // it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // If the service playlist already matches the activity's playlist, the index is
                // left as it is.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service holding a different playlist is left alone and is not given the
                    // new one.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point, in the new list, at the item playing,
                    // the index is found again there. It is looked up first by item, then by
                    // URL. A miss gives -1, which leaves the new list's own current index alone.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // For example, if the service is at index 4 on item X and the new list holds X
                    // at index 2, the new list's current index becomes 2; a miss leaves it
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // From here the service holds the new playlist object and player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A service connection to handle connecting to and disconnecting from the background audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        /**
         * Handles connecting to the player service
         * @param name      the name of the binding service (unused)
         * @param binder    the service binder
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the service's ServiceBinder, and its reference can yield null, which
            // is why the code below checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so the controls reflect the service at once; it returns early unless the
            // service holds this playlist.
            updatePlaybackUi();

            // A paused service on this playlist stops the time display from blinking.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            // Reconciliation needs the activity's playlist; until a manager broadcast supplies it,
            // only the UI update above happens.
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a service holding the same playlist instead
                // gives its own instance to the activity, so both work on one object and the
                // adapter is pointed at it.
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(newPlaylist))
                {
                    // Use the service's instance of the same playlist
                    playlist = newPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // And refresh the list view
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    // The adapter is only updated if it exists; it switches to the service's
                    // instance.
                    if (adapter != null)
                    {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // The auto-play index plays only when the service is stopped or paused on another
                // playlist, and is consumed either way; for example a service paused on this
                // playlist keeps its position and the request is dropped.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending auto-play starts track 0 without checking the service state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        /**
         * Unbinds when the service disconnects
         * @param name  the name of the service (unused)
         */
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared, so onStop no longer calls unbindService.
            serviceBound = false;
        }
    };

    /**
     * A service connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Sets the current cache file before merging in this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248451_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * A broadcast receiver for manipulating the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Called when messages are received.
         *
         * @param context context the receiver is running in
         * @param intent  an intent describing the message received
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service holds this playlist, which also covers
            // the time before the service connects.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // The intent is not for this activity
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to be an exact PlaybackState name; a null or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Playing refreshes the controls, shows pause and makes the time blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;

                    // Preparing shows the service's now-playing text and resets the seek bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar, looking it up again if needed, sets the time to
                    // 0:00 and shows play.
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
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                // The time text is updated from the SEEK_POSITION extra, and the seek bar too when
                // it is known.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String currentTitle = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; a real text is blanked while the
                // service is stopped and the current title is not the placeholder.
                if (currentTitle == null || currentTitle.length() == 0)
                {
                    currentTitle = getString(R.string.no_track);
                }
                else
                {
                    // Blank the title
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        currentTitle = "";
                    }
                }
                setTrackTitle(currentTitle);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                // Display error message
                String error = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // For a loaded playlist, playOnRefresh is computed before the field changes, so it
            // compares the service's playlist with the old one, or is true when the service has
            // none.
            if ("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playOnRefresh = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager keeps the loaded playlist where getCurrentPlaylist returns it; null
                // leaves everything unchanged.
                Playlist newPlaylist = Radio248451_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Repeat is reset to OFF and shuffle taken from preferences on every load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is carried over first, then the list is refreshed,
                    // the playlist saved and handed to the service when playOnRefresh allows.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (playOnRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are refreshed, and a paused service on this playlist stops the
                    // blinking.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by a full expansion.
                reloadPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expansion is handled like a load except that nothing is saved here, since the
                // expand request asked the manager to save afterwards, and the refresh progress is
                // hidden.
                boolean playOnRefresh = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio248451_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (playOnRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING hides the
                // refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // CacheItem Task

    /**
     * A background task to synchronize displayed track states with the actual cache state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before the task runs, since both doInBackground and onPostExecute read
         * through it.
         */
        Radio248451 activity;

        @Override
        protected Boolean doInBackground(Void... nothing)
        {
            boolean result = false;
            // Reconciling needs the playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service holds this playlist its current item marks the playing row;
                    // otherwise rows are compared against AudioItem.empty() instead.
                    boolean currentListShown = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentListShown ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isSameAudioItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(key))
                            {
                                CacheItem.CacheState newState;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned)
                                {
                                    if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(key, false);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    // An unpinned downloaded entry is pinned when caching is on
                                    // and its file exists, and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        {
                                            activity.audioCacheService.setPinned(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                newState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // entries marked playing or streaming that are not the current row
                                // are set to STOPPED.
                                if (autoDownload && newState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (newState == CacheItem.CacheState.PLAYING ||
                                        newState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!currentListShown || !isSameAudioItem)
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a service doing none of these skips the row.
                            if (currentListShown && isSameAudioItem)
                            {
                                // Keep record of the item that's currently playing
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                activity.audioCacheService.setStatus(key, state);

                                result |= true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only pinning is reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.isInCache(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A pinned entry with caching on and its file present is left
                                // untouched.
                                if (cacheItem.pinned)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(key, false);
                                    result |= true;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result |= true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // True when any entry changed, which makes onPostExecute redraw the list.
            return result;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list still exists.
            if (!this.isCancelled() && result && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // "Radio" lowercased gives "radio", so the result is "radio_event".
        String s = "Radio";
        s = s.toLowerCase();
        return s + "_event";
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.action.SAVE",
                null, this, Radio248451_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248451_playlist.json");
        // The playlist is placed with the manager before the SAVE intent starts, so the service
        // saves this instance.
        Radio248451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void reloadPlaylist()
    {
        // Start the expander service
        Intent expand = new Intent("com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio248451_PlaylistManager.class);
        // Built with the same folder, source, modes and id as in onCreate but without the resource
        // arrays, which go to the service as resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248451/radio_playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // This playlist is placed with the manager before the EXPAND intent starts, so the service
        // expands it.
        Playlist newPlaylist = expander.build();

        // Retain the new playlist
        Radio248451_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The four array ids must be parallel arrays, as in onCreate; the file name and save flag
        // make the manager save the result, and completion arrives as PLAYLIST_EXPANDED.
        expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248451_track_files);
        expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248451_track_titles);
        expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248451_track_descriptions);
        expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248451_track_types);
        expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248451_playlist.json");
        expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    private void refreshList()
    {
        // Before onCreate sets up the list nothing can be shown.
        if (trackList == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio248451);
            trackList.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by saveListState, or to the top when none was stored.
        restoreScrollPosition();

        // Auto-play is only tried once both playlist and service exist; otherwise the flags stay
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither an auto-play index nor a pending auto-play, nothing more is done.
                return;
            }

            // A pending auto-play is cleared after one try, whether or not it played.
            autoPlayPending = false;
        }
    }

    // Return SharedPreferences to read/write from

    private SharedPreferences getPrefs()
    {
        // This shared preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys, apart from
        // the activity-private preferences used for list state.
        return this.getSharedPreferences(
                "com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    // Return the current shuffle mode

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The stored name must be a ShuffleMode name, or valueOf throws.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) shuffleMode = Playlist.ShuffleMode.valueOf(stored);
        // Without a stored mode, the playlist's mode is used, then the service's, and SEQUENTIAL
        // as the last choice.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Set the shuffle mode in the current playlist

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is set on the activity's playlist and the service's playlist, which may be the
        // same object.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new mode right after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Set the repeat mode in the current playlist

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter, while the activity's playlist field is set
        // directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by name under REPEAT_MODE.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

// =============================================================================================
// ListView management
// =============================================================================================

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save current list state to preferences.
     */
    private void saveListState()
    {
        if (listLayoutManager != null)
        {
            // Stores the first completely visible row.
            int currentIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            if (currentIndex == RecyclerView.NO_POSITION)
            {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        // The playlist's playback state and current index are stored together with
                        // the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

// =============================================================================================
// Common UI
// =============================================================================================

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds the same playlist, whatever its playback state.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a separate user grant; earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // The pair is stored so onActivityResult can continue the request after the settings
        // screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page that manages write-settings access for
                                // this app's package, with request code 50 for onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev241078.app883936");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Does the device have telephony?
     *
     * @return true unless the device reports no phone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns whether the external storage is mounted or not. The return value indicates whether
     * the storage is read- write (true) or read-only (false).
     *
     * @return true if storage is mounted and usable, false otherwise.
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Return the translated name of the given ringtone type
     *
     * @param ringtoneType the Android Ringtone type
     * @return a string with the localized name of the ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;
        // Maps the three RingtoneManager types to their names; for example TYPE_ALARM gives the
        // alarm_sound string.
        switch (ringtoneType)
        {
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
                // Any other type throws, so callers must pass one of the three constants.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    private void showRefreshAction()
    {
        // With the menu item present the action view is expanded at once; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Show it once the menu item exists
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapses the action view if present and always drops a deferred request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Does nothing unless the service is bound and holds this playlist.
        if (audioService == null || !isPlayingThisPlaylist())
        {
            return;
        }

        if (audioService.hasCurrentTrack())
        {
            // The title is taken from the service only when the title view is not cached, as after
            // onStop or playTrack.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // A position of -1 shows 0:00.
            String time = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTimeText(time);

            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Starts the one-second updates that progressUpdater keeps posting while the
                // service plays.
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }

        // Set play/pause button state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * A task to update the current time display for the seekbar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run updates the time from the service and posts itself again after one second
            // while the service plays.
            if (audioService != null)
            {
                // With a seek bar its progress is set too, including -1 for an unknown position,
                // and the next run is posted on the seek bar.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated and the next run is posted on
                // the time view.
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
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Update the sensibility of play and pause buttons
     *
     * @param playing true to disable play and enable pause, false to enable play and disable
     *                pause.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; for example playing
        // true while the service plays another list still shows play.
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isThisPlaylist)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isThisPlaylist)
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
     * Play a track.
     *
     * @param index the position of the track to play
     */
    private void playTrack(int index)
    {
        // The current index is set before the checks, so the list marks the track even if nothing
        // plays.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; without an adapter, an item or a service nothing is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null)
        {
            return;
        }

        // Tell service about new playlist and to start at new index
        audioService.setPlaylist(playlist);
        // The service gets the playlist, player type 3 and auto-start off before the PLAY intent
        // with the index; the title view is then nulled so updatePlaybackUi takes the title from
        // the service.
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        action.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
        startService(action);

        // Set track title
        trackTitleView = null;

        // Set button state
        if (!serviceBound)
        {
            // Not bound yet: bind with the play intent, and onServiceConnected updates the UI.
            bindPending = true;
            bindService(action, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound: the controls are updated at once.
            updatePlaybackUi();
        }
    }

    private void setAsRingtone(int position, int ringtoneType)
    {
        // The checks run in order: mounted storage, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // Invalid positions give a null item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // Live streams cannot become a sound; the toast names the requested type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // reports through broadcasts that SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

}
