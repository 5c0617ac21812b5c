/*
 * Screen for a fixed radio playlist that builds or loads the playlist, shows it in a RecyclerView
 * and drives a bound AudioService by sending it start-service intents for play, pause, stop,
 * previous and next. When the track arrays count as expandable, a separate playlist manager
 * service loads, expands and saves the playlist and reports back through local broadcasts, which
 * PlaylistManagerReceiver turns into the shared playlist field; otherwise the playlist is built
 * straight from the resource arrays in onCreate. onStart binds the audio service and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them. Row context menus open
 * a track info dialog filled by background tasks, set ringtone, notification or alarm sounds
 * behind a system-settings step and a storage-permission step, share the track, or reach the cache
 * service. Shuffle and repeat modes are written to both the local and the service playlist and
 * stored in shared preferences.
 */
package com.mivorio.dev241078.app883936;

import android.Manifest.permission;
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
 * Acts as the click listener for the control buttons and as the row-click and row-context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in all
 * three roles.
 */
public class Radio248437 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The default color of the app
     */
    int defaultThemeColor = -1;
    /**
     * Color applied to the playback controls
     */
    private int primaryColor = -536870913;
    /**
     * Contrast color derived from the toolbar theme
     */
    private int accentColor = -536870913;
    /**
     * Color from the toolbar swatch
     */
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it about the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * These flags gate both halves of a context menu action: onCreateItemContextMenu adds an entry
     * only when its flag is set, and onContextItemSelected acts on that entry only when the same
     * flag is still set. The ringtone entry also needs isPhone() to be true when the menu is
     * built.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Gates the SHARE_TRACK row entry in the same two places as the flags above.
     */
    private boolean shareContextEnabled = true;
    /**
     * Read in onCreateOptionsMenu: true keeps the share item as an always-shown toolbar action,
     * false removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The state of the title blinker - true if visible
     */
    private boolean titleBlinkOn = false;
    /**
     * The handler used to post dialog updates
     */
    private final Handler handler = new Handler();
    /**
     * The one file name this screen uses with the playlist manager: it goes into the LOAD, SAVE
     * and EXPAND intents and into the load intent built for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio248437_playlist.json";
    /**
     * Screen rotation when the activity was created.
     */
    private int lastRotation = -1;
    /**
     * Obtained in onCreate before onStart runs, because onStart registers all three receivers on
     * it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered; onStart checks for null so a second onStart
     * without an onStop cannot register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; onPostExecute of the task checks isCancelled, so a
     * cancelled pass does not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from showTrackInfo until the dialog is confirmed or cancelled; saved across recreation
     * so onPrepareDialog knows to fill the view, and read by onCreate to pick a zero max age for
     * the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once per dialog instance in onCreateDialog and filled again in each
     * onPrepareDialog, since a managed dialog keeps its view between showings.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view: captured from the live view in
     * onSaveInstanceState, restored after layout by a posted scrollTo, and reset to 0 each time
     * showTrackInfo builds new info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's row texts; a null or empty value hides the whole row
     * (heading, line and text) in onPrepareDialog, and all of them survive recreation through the
     * saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog has work to start; it
     * is saved as a parcelable so a fetch interrupted by recreation is started again when
     * onPrepareDialog runs.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's uri: when they are equal the network query is
     * skipped and an empty StationInfo is shown. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is expandable and thus has a refresh menu option
     */
    private boolean playlistExpandable;
    /**
     * Whether to start playing the first track after the playlist is refreshed
     */
    private boolean autoPlayFirst;

    /**
     * Set while the instance is retained across a configuration change
     */
    @SuppressWarnings("unused")
    private boolean retainingInstance;
    /**
     * Set in onCreate and used without a null check by the click and context handlers; its adapter
     * is created lazily by refreshPlaylistView once a playlist exists.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in onPause and before a refresh, and to scroll back
     * to it after each refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item used to indicate activity in expanding the playlist
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved across recreation so
     * a rotation mid-expansion keeps spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item when set and
     * removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Current status text, either now playing or error
     */
    private String statusText;
    /**
     * The track to play automatically once the playlist and service are ready
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist shown in the list
     */
    private Playlist playlist;
    /**
     * The track for which a sound setting is pending
     */
    private int pendingTrackIndex = -1;
    /**
     * The last ringtone option requested. Used when requesting permissions.
     */
    private int pendingRequestCode = -1;
    /**
     * Set by playerConnection when the bind completes and nulled in onDestroy; until then every
     * playback action silently does nothing, and progressUpdater stops reposting itself.
     */
    private AudioService audioService;
    /**
     * Bound to the playback service. Can remain true in the background
     */
    private boolean serviceBound = false;
    /**
     * Currently binding to the service.
     */
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection. When it is null the download and delete actions fall back to
     * start-service intents aimed at AudioCacheService with the same uri.
     */
    private AudioCacheService audioCacheService;
    /**
     * Handle to cache entry
     */
    private CacheSession audioCacheHandle;
    /**
     * Bound to the cache service.
     */
    private boolean cacheBound;
    /**
     * The playback type to use
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These views are looked up lazily wherever they are used; trackTitleView and seekBar are
     * nulled in onStop and trackTitleView also in playTrack, which forces a fresh lookup and, in
     * updateNowPlaying, a fresh title.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Blinks a view in time with given time segments. Used to blink the progress text view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            //blink the progress view
            if (timeCurrentView != null)
            {
                // Applies the state flipped on the previous tick, then flips it again, so ticks
                // alternate hidden and shown; because titleBlinkOn starts false the first tick
                // hides the elapsed time.
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Used to show a toast when the repeat mode is changed
     */
    private Toast toast = null;
    /**
     * The runnable which updates the seek progress and elapsed time once per second
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the UI thread because it is posted with postDelayed on a view; each run reposts
        // itself for one second later only while the service reports playing.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has no position; the time text then falls
                    // back to "0:00".
                    int seekPosition = audioService.getPosition();

                    //update the seekbar
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Stopping the repost when playback is not running ends the once-a-second
                    // chain; updateNowPlaying posts it again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Same update without a seek bar: only the elapsed time text changes, and the
                    // chain is continued on the time view instead.
                    int seekPosition = audioService.getPosition();

                    //update the elapsed time
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Picks the primary control color and tints the controls. An argument of -1 means "use the
     * toolbar theme": the primary color is read from it, and if no toolbar theme attribute
     * resolves, primaryColor keeps its earlier value. Any other argument is used as is.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            //get the native theme color from the toolbar
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        //derive the accent color from the toolbar theme
        accentColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        //apply the new primary color to the main controls
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // write-settings screen; the grant is read back with canWriteSettings rather than from
        // resultCode.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                //the permission was granted, request the actual sound
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex= -1;
            }
        }
        // super still runs for every request code, including 50, so the base activity sees results
        // it started itself.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets the appropriate sound setting as requested, with permissions if necessary.
     *
     * @param requestCode The code specifying which activity to invoke
     * @param trackIndex The position of the track in the playlist
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stores the pair before any asynchronous step, because the permission result and the
        // rationale dialog come back later and read the track from pendingTrackIndex. The request
        // code doubles as the runtime permission request code, so codes 1 to 3 reach the matching
        // case in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Setting a sound needs two grants: the write-settings grant checked by the caller and,
        // here, write access to external storage.
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,  permission.WRITE_EXTERNAL_STORAGE))
            {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode at this point, so the result lands in the
                                        // same case of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio248437.this,
                                                new String[] {permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case  DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing, or any button other than OK, drops the pending
                                        // pair so no later callback acts on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Backing out of the dialog counts as a refusal and clears the
                                // pair the same way.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            //we have permission, do it
            switch (requestCode)
            {
                // Codes 1 to 3 are the RingtonePermissionRequestCode values mapped to the matching
                // RingtoneManager type; any other code sets nothing but still clears the pending
                // pair below.
                case 1: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // The request is finished once the service is started, so the pending pair is cleared
            // for the next menu choice.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the service which loads the saved playlist.
     * @param maxAgeMillis Maximum age in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to read PLAYLIST_FILENAME. The answer comes back to
        // PlaylistManagerReceiver as PLAYLIST_LOADED, which installs the playlist, or
        // PLAYLIST_NOT_LOADED, which starts an expansion; the maximum age travels as an extra and
        // is applied by the manager.
        Intent loadIntent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.LOAD", //intent action
                null, //uri
                this, //context
                Radio248437_PlaylistManager.class //service class to be started
        );
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                //play the current track of the playlist
                if (audioService != null)
                {
                    // The local playlist is handed to the service first so the track index sent
                    // next refers to it; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The action string and target class come from the bound service instance, so
                    // the intent always reaches the service this screen is bound to.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent as start-service intents; before the bind completes
                    // these taps do nothing.
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(playIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(playIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                //skip to previous track
                if (isPlayingCurrentPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(playIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (viewId == R.id.next)
            {
                //skip to next track
                if (isPlayingCurrentPlaylist())
                {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(playIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL. getShuffleMode prefers the stored preference, so the toggle
                // follows what was last saved.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current
                // mode counts as OFF, so the first tap selects ONE_TRACK; setRepeatMode still
                // updates the service and the preference in that case.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248437_activity_title);

        //get references to the ui elements
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            // The controls stub is replaced by the radio controls layout; -1 is View.NO_ID, so the
            // inflated root keeps the id it has in its own layout.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached, and each routes its clicks to
        // onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        //get the recycler view
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        //use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it to label the app when there is
        // nothing else to share.
        if (defaultThemeColor ==  -1)
        {
            defaultThemeColor = ColorUtils.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // A pending info item alone is enough to count as fetching info, even when the dialog
            // flag was false, so the playlist load below asks for a fresh copy.
            gettingTrackInfo = savedInstanceState.getBoolean(Radio248437.Extra.SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(Radio248437.Extra.LAST_BAD7_HTML);
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(Radio248437.Extra.GETTING_TRACK_INFO);
            if (pendingInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(Radio248437.Extra.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Radio248437.Extra.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Radio248437.Extra.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Radio248437.Extra.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Radio248437.Extra.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Radio248437.Extra.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Radio248437.Extra.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(Radio248437.Extra.STATUS_TEXT);
            // The saved status line is shown at once, before the service connects and may replace
            // it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(Radio248437.Extra.START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(Radio248437.Extra.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Radio248437.Extra.PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // A track index requested by the launching intent, or -1 for none. It is played only
            // once both the playlist and the service are ready, by whichever of
            // refreshPlaylistView and onServiceConnected runs last.
            autoPlayTrack = intent.getIntExtra(Radio248437.Extra.AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        //get or expand the playlist
        if (!Radio248437_PlaylistManager.isLoadingOrExpanding(this))
        {
            //set playlist info from arrays
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248437_track_types, R.array.Radio248437_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                //try to load the existing playlist if it's not too old
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // maxAge is 0 when the info dialog is showing or pending, and 86,400,000 ms (24
                // hours) otherwise; either way the load result arrives later in
                // PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            }
            else
            {
                //the playlist is static, we can create it immediately from the arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The asset folder is later prefixed to asset uris by the info lookup in
                // onPrepareDialog and passed to the ringtone service with each item.
                builder.folder = "Radio248437/radio_playlist_2";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio248437_track_files, R.array.Radio248437_track_titles, R.array.Radio248437_track_descriptions, R.array.Radio248437_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // Using the class name as id gives every build of this screen's playlist the same
                // id.
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                // The static playlist is ready immediately, so the adapter is created and the
                // saved list position restored in this same call.
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is still busy, the flags are recomputed only on a fresh start;
            // after recreation the values restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                // The chained assignment gives needRefreshAction and playlistExpandable the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio248437_track_types, R.array.Radio248437_track_files);
            }
            //we were expanding the playlist
            if (Radio248437_PlaylistManager.isExpanding(this))
            {
                // The menu usually does not exist yet at this point, so startRefreshAnimation
                // records startProgressWhenReady and onCreateOptionsMenu starts the animation
                // later.
                startRefreshAnimation();
            }
        }

        //set audio stream type
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //load the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        //make sure we know original display orientation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Rotation is read from the default display at creation time.
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // once a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Builds the two managed dialogs of this screen; any other id goes to the base activity.
        Dialog dialog = null;
        switch(dialogId)
        {
            case DialogId.TRACK_INFO:
                //build the view using the general layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both ways of closing the dialog clear the flag, so the saved state stops
                        // asking for the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DialogId.GETTING_TRACK_INFO:
                // An indeterminate progress dialog shown while the info fetch runs; the fetch
                // itself is started in onPrepareDialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog so a later request prepares a fresh one. If no task exists yet,
                        // the dialog simply closes and pendingInfoItem is kept.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item is forced to always show as an action and given the
        // share icon; with sharing off it is removed.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; holding it in refreshMenuItem
        // lets the refresh animation expand and collapse its action view, and a deferred animation
        // starts here.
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
        // The content ad is loaded again into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        //always cancel the info task
        if (infoTask != null)
        {
            // The task is cancelled with interruption allowed, so a fetch still running cannot
            // later call back into this destroyed screen through infoTask.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // With the service reference gone, progressUpdater stops reposting itself on its next run.
        audioService = null;
        // Stops the paused-state blinking so its timer does not outlive the screen.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position)
    {
        //We may get called if we're in the middle of playlist refresh
        if (position < 0) return;

        //play the track
        playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId)
        {
            // Only shows a toast; no scrolling happens for this item.
            case R.id.goto_current_track:
                //toast that the current track is not in view
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                //expand the playlist
                saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // The message is chosen in order: the service's now-playing text, unless it is
                // empty or the no-track text, followed by the uri of a remote current item;
                // otherwise the local current item through buildNowPlayingText; otherwise the app
                // label. For example, "Song" playing from a remote uri gives the listening_to text
                // for "Song" followed by a space and the uri.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        // A space separates the title text from the uri only when there is title
                        // text to separate.
                        if (message.length() > 0) message = message + " ";
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    //now uses the current track
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty message at this point means neither the service nor the playlist
                // supplied anything, so the app label is shared instead.
                if (message.length() == 0)
                {
                    //just share the app
                    message = this.getString(R.string.listening_to, ColorUtils.getLabel(this, defaultThemeColor));
                }
                //share the message
                Intent sendIntent = new Intent();
                // A plain ACTION_SEND intent, started directly without a chooser.
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(sendIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
            // for these ids.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; without one, handled stays false
                // and the base class gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even when the service is not bound and nothing is sent.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(playIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and the playlist's playback state are written on every pause, so they
        // are current before the screen can be stopped or killed.
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // Fills the info dialog from the trackInfo fields each time it is shown, but only while
        // showingTrackInfo is true.
        if (dialogId == DialogId.TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = null;
                View rowHeader = null;
                View rowContent = null;
                //title
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title shows the "no title" string rather than a blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                //artist
                rowHeader = trackInfoView.findViewById(R.id.artist_heading);
                rowContent = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional row is handled the same way: with text, its heading, line and text
                // view are all shown; without text, all three are hidden. The same pattern repeats
                // for album, year, shoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.VISIBLE);
                    if (rowContent != null) rowContent.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.GONE);
                    if (rowContent != null) rowContent.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                //album
                rowHeader = trackInfoView.findViewById(R.id.album_heading);
                rowContent = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.VISIBLE);
                    if (rowContent != null) rowContent.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.GONE);
                    if (rowContent != null) rowContent.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                //year
                rowHeader = trackInfoView.findViewById(R.id.year_heading);
                rowContent = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.VISIBLE);
                    if (rowContent != null) rowContent.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.GONE);
                    if (rowContent != null) rowContent.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                //shoutcast
                rowHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                rowContent = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast row holds the station status and listener block built by
                // showTrackInfo, or nothing for items with no station data.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.VISIBLE);
                    if (rowContent != null) rowContent.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.GONE);
                    if (rowContent != null) rowContent.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                //description
                rowHeader = trackInfoView.findViewById(R.id.description_heading);
                rowContent = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.VISIBLE);
                    if (rowContent != null) rowContent.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Only the description row restores scrolling, since it is the part that
                        // can overflow the dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            //restore the scroll position once the view is laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (rowHeader != null) rowHeader.setVisibility(View.GONE);
                    if (rowContent != null) rowContent.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DialogId.GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog is what starts the fetch, so re-showing it after
            // recreation with a restored pendingInfoItem starts the fetch again.
            if (pendingInfoItem != null)
            {
                final AudioItem item = pendingInfoItem;
                //live streams are queried for stream metadata
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the network query and shows
                    // title-only info at once.
                    boolean newStream = this.isNewHtml(item.uri);
                    if (newStream)
                    {
                        pendingInfoItem = item;
                        // The task gets its callback built with this activity and the item; the
                        // stream uri is the task's only parameter.
                        TrackInfoTask task = new StreamInfoTask(new Radio248437$15(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // StationInfo.empty() makes showTrackInfo show only the item title, with a
                        // blank metadata block.
                        showTrackInfo(item, StationInfo.empty());
                    }
                }
                else
                {
                    //Get track info from file tags
                    pendingInfoItem = item;
                    // One callback object serves both the asset task and the remote task.
                    final TrackInfoCallback callback = new Radio248437$16(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            //Open AssetFileDescriptor from assets
                            String assetName = item.uri;
                            // Asset uris are relative to the playlist's folder. With folder
                            // "Radio248437/radio_playlist_2" and uri "track.mp3" the asset opened
                            // is "Radio248437/radio_playlist_2/track.mp3"; a null or empty folder
                            // leaves the uri unchanged.
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName))
                            {
                                assetName = folderName + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        }
                        catch (final IOException ioe)
                        {
                            // On failure the task and item are dropped and the result is still
                            // shown, as the title with no tag data.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                //Show error dialog
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DialogId.GETTING_TRACK_INFO);
                                        showTrackInfo(item, StationInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any item that is neither a live stream nor an asset is read from its uri
                        // by the remote task.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                //Remove dialog if no info task required
                if (handler != null) handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DialogId.GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the request codes sent by setSoundWithPermission; each uses the track
        // stored in pendingTrackIndex before the permission prompt.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes not used by this screen go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, including those for other request codes.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists involve the manager; a static playlist needs nothing on
        // restart.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED means an expansion finished while the screen was stopped, so the expansion
            // is run again; SAVED reloads the file with a 24-hour maximum age. Any other status
            // does nothing here.
            PlaylistStatus status = Radio248437_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                //the expand finished while we were in the background, refresh the playlist
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change; onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        // The key is written only for a pending item; onCreate reads a missing key as null, which
        // means no fetch to restart.
        if (pendingInfoItem != null) out.putParcelable(Radio248437.Extra.GETTING_TRACK_INFO, pendingInfoItem);
        out.putString(Radio248437.Extra.LAST_BAD7_HTML, lastBadHtml);
        out.putBoolean(Radio248437.Extra.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt(Radio248437.Extra.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        out.putString(Radio248437.Extra.TRACK_INFO_TITLE, trackInfoTitle);
        out.putString(Radio248437.Extra.TRACK_INFO_ALBUM, trackInfoAlbum);
        out.putString(Radio248437.Extra.TRACK_INFO_ARTIST, trackInfoArtist);
        out.putString(Radio248437.Extra.TRACK_INFO_YEAR, trackInfoYear);
        out.putString(Radio248437.Extra.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        out.putString(Radio248437.Extra.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        out.putBoolean(Radio248437.Extra.START_PROGRESS_WHEN_READY, startProgressWhenReady);
        out.putBoolean(Radio248437.Extra.NEED_REFRESH_ACTION, needRefreshAction);
        out.putBoolean(Radio248437.Extra.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        out.putString(Radio248437.Extra.STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is re-read from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the reference arrives
            // later in playerConnection.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Each filter lists exactly the actions its receiver's onReceive compares against,
            // with the default category added.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start the service is not bound yet, so this does nothing and
        // onServiceConnected calls it again once the reference arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stores the playlist when leaving the screen, unless the manager is already saving or
        // expanding and would overwrite it anyway.
        if (playlistExpandable && !Radio248437_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }
        if (cacheSyncTask != null)
        {
            // A cache pass still running is cancelled with interruption allowed; its loops check
            // isCancelled on each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            // Unbinds only when the bind completed; resetting both flags lets the next onStart
            // bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            // While stopped, no service or manager broadcasts reach this screen; nulling the
            // fields lets onStart register fresh receivers.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        //UI elements
        trackTitleView = null;
        // Dropping cached views forces a fresh lookup after the screen comes back.
        seekBar = null;
        //make sure progress stops
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int defaultColor)
    {
        // -1 means the swatch has no dark color, in which case the controls keep their background.
        if (primaryDarkColor != -1)
        {
            toolbarColor = primaryDarkColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // -1 as the default color falls back to the toolbar theme inside applyThemeColors.
        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The shared audio screen layout, which holds the controls stub, the list and the ad
        // container used in onCreate.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio248437_activity_title);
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
        // The parent screen classes are read from a string array resource rather than named in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private boolean isNewHtml(String html)
    {
        // Null is never new; any other string is new unless it equals lastBadHtml, so while
        // lastBadHtml is null every non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With tags the title gets a parenthesised suffix of artist, album and year in
                // that order, joined by ", " and skipping empty ones. For example title "Song",
                // artist "A", no album, year "1999" gives "Song (A, 1999)"; with only an album "B"
                // it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    //build complex now playing from tags
                    nowPlaying = title + " (";
                    if (hasArtist)
                    {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum)
                        {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying = nowPlaying + album;
                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else
                {
                    nowPlaying = title;
                }
                //if the item's uri may be shared, add it
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0) nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + item.uri;
                }
            } else
            {
                //no title, use the uri
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        // Because the result always goes through listening_to, it is not empty even when
        // nowPlaying is, so callers' empty-text checks see the formatted string.
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The general audio player service connection
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; if that reference yields nothing,
            // audioService stays null and the checks below skip all work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Called now because the title, progress and buttons could not be filled before the
            // service existed.
            updateNowPlaying();
            //Also make sure our blinker state is correct
            if (audioService != null)
            {
                // If this screen's playlist is paused in the service, the elapsed time starts
                // blinking as it does after a Paused broadcast.
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            //the call could be made after the playlist is expanded
            if (playlist != null && audioService != null)
            {
                //check the playlist versus the service playlist - audio service might have one that has expanded since we started
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist as ours may be the
                // expanded copy, so its object replaces ours and the adapter is pointed at it;
                // both sides then share one instance.
                if (newPlaylist != null && newPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        //audioService has the expanded version of our playlist, just get the reference to it
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        //refresh the playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else
                {
                    //use our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A start-up track is played only when the service is stopped, or paused on a
                // different playlist; it is consumed either way. For example, with autoPlayTrack 2
                // and the service paused on this same playlist, nothing starts and the paused
                // track is kept.
                if (autoPlayTrack >= 0)
                {
                    //a track was requested at startup, play it
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // autoPlayFirst plays the first row under the same one-shot rule.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    };

    /**
     * The general audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache service is told which shared file it works on, then given this screen's
            // own cache file through loadAndMerge.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248437_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache session handle belongs to the old connection and is dropped with it.
            audioCacheHandle = null;
        }

    };

    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, because it is saved with the instance
        // state and compared in the Stopped and now-playing handlers.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private static String getEventName()
    {
        // Yields "radio_event", from "Radio" in lower case plus the suffix.
        return ("Radio".toLowerCase() + "_event");
    }

    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            // The local current index is set first, so the list highlight follows even when the
            // service is not bound yet.
            playlist.setCurrentIndex(index);
        }

        //get the item at this index
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The item comes from the adapter, so before refreshPlaylistView has created one
            // nothing plays.
            item = adapter.getItem(index);
        }

        //just tell player to play item at this position
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is turned off and the exact index is sent, so the service plays this row
            // rather than resuming elsewhere.
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Nulling the cached title view makes updateNowPlaying write the new track title,
            // since it sets the title only when that view is not cached.
            trackTitleView = null;
            //this will set the nowplaying and start the seekbar
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else updateNowPlaying();
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound, a local playlist exists and the service's playlist
        // is the same playlist by isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is refused.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void setAsRingtone(int position, int ringtoneType)
    {
        //this requires external storage
        if (Radio248437.isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                //set ringtone with the ringtone service
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        //cannot set ringtones to live streams
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        //display a warning - usually to tablets
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, its asset folder and the RingtoneManager type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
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
            //tell the user the bad news
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; otherwise any phone type but
        // PHONE_TYPE_NONE does, so a device without a cellular radio is not a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receiver for ringtone service broadcasts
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

    private void refreshPlaylistView()
    {
        // Nothing to show before onCreate has found the list.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created on the first playlist and reused afterwards with the new
            // playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248437));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the row saved by saveListPosition.
        restoreListPosition();
        //start a pending track if the service is not busy with another playlist
        if (playlist != null && audioService != null)
        {
            // Same one-shot rule as onServiceConnected: a pending track plays only when the
            // service is stopped, or paused on another playlist, and is consumed either way.
            // Whichever of these two methods runs last while both the playlist and the service are
            // ready handles it.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    // With nothing pending the method returns before clearing autoPlayFirst, which
                    // is already false.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                {
                    playTrack(0);
                }
            }
            // Any pending first-track request ends here, whether or not it played.
            autoPlayFirst = false;
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Callers have already stored newPlaylist in the playlist field, so this asks
                // whether the service's playlist still matches it. When it does not and is also
                // not the same playlist, the method returns and the service keeps its own.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // For example, if the service is on index 4 but item 4 of the new list is a
                    // different track, the playing item is looked up: found as an object at 2, or
                    // by uri at 2, index 2 becomes current; found nowhere, the new list keeps its
                    // own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item playing. Otherwise the playing item is searched in the new list,
                    // first by object, then by uri. A result of -1 leaves the new list's current
                    // index as it was.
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
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or when its playlist matches or is the
            // same as the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshAnimation()
    {
        // With no menu item yet the request is remembered for onCreateOptionsMenu; with one, its
        // action view is expanded now.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapses the spinning action view and drops any request still waiting for the menu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                //we have a playlist from the loader
                boolean isPlaying = false;
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Computed before the playlist field is replaced: true when the service has no
                    // playlist or holds the same playlist as the current one.
                    isPlaying = audioPlaylist == null || audioPlaylist.isSameAs(playlist);
                }
                // A loaded playlist always starts with repeat off and takes the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio248437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // The adapter gets the new playlist and the list scrolls back to the saved
                    // row.
                    refreshPlaylistView();
                    // The freshly loaded playlist is written back to the manager's slot and saved
                    // to the file again.
                    savePlaylistState();
                    // isPlaying can be true only when audioService was non-null above, so the
                    // service is not null here.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The title, time and buttons follow the new playlist at once, and a paused
                    // service restarts the blinking.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //couldn't load playlist, expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //playlist was saved
            }
            else if ("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                //playlist got expanded
                boolean isPlaying = false;
                // Handled like a loaded playlist but without a save, since the expansion request
                // asked the manager to save after expanding.
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    isPlaying = audioPlaylist == null || audioPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio248437_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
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
                // The animation stops even when the manager's slot held no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.ERROR".equals(action))
            {
                //something went wrong
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expansion error stops the refresh animation; other error
                        // statuses change nothing here.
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

    private void expandPlaylist()
    {
        // Uses the application context for the intent, unlike the load and save intents.
        Intent expandIntent = new Intent(
            "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.EXPAND", //intent action
            null, //uri
            this.getApplicationContext(), //context
            Radio248437_PlaylistManager.class //service class to be started
        );
        // An empty playlist with this screen's folder, source, modes and id is placed in the
        // manager's shared slot before the service starts; the track arrays are passed by resource
        // id.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio248437/radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio248437_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248437_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248437_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248437_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248437_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expanded playlist is saved to PLAYLIST_FILENAME by the manager, which is why the
        // EXPANDED handler does not save it.
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        //update the refresh item
        startRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        //the view has context info associated with it
        int position = menuItem.getItemId();
        // An item without a position is not one of this screen's row entries and goes to the base
        // activity.
        if (position != -1)
        {
            int groupId = menuItem.getGroupId();
            AudioItem item = null;
            Intent playIntent = null;
            switch (groupId)
            {
                case ContextMenuGroup.TRACK_INFO:
                    //show track metadata
                    if (playlist != null && (item = playlist.getItem(position)) != null)
                    {
                        // Storing the item and showing the progress dialog is enough:
                        // onPrepareDialog starts the lookup from pendingInfoItem.
                        pendingInfoItem = item;
                        showDialog(DialogId.GETTING_TRACK_INFO);
                    }
                    break;
                case ContextMenuGroup.SET_AS_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant comes first; when it is missing the pair is
                        // stored and the settings screen is offered, and onActivityResult
                        // continues with the storage-permission step.
                        if (canWriteSettings()) setSoundWithPermission(RingtonePermissionRequestCode.RINGTONE, position);
                        else requestWriteSettingsPermission(RingtonePermissionRequestCode.RINGTONE, position);
                    }
                    break;
                case ContextMenuGroup.SET_AS_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings()) setSoundWithPermission(RingtonePermissionRequestCode.NOTIFICATION, position);
                        else requestWriteSettingsPermission(RingtonePermissionRequestCode.NOTIFICATION, position);
                    }
                    break;
                case ContextMenuGroup.SET_AS_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings()) setSoundWithPermission(RingtonePermissionRequestCode.ALARM, position);
                        else requestWriteSettingsPermission(RingtonePermissionRequestCode.ALARM, position);
                    }
                    break;
                case ContextMenuGroup.SHARE_TRACK:
                    if (shareContextEnabled)
                    {
                        playIntent = null;
                        if (playlist != null)
                        {
                            item = playlist.getItem(position);
                            if (item != null)
                            {
                                //share the track
                                String message = this.buildNowPlayingText(item);
                                if (message.length() == 0)
                                {
                                    //just share the app
                                    message = this.getString(R.string.listening_to, ColorUtils.getLabel(this, defaultThemeColor));
                                }
                                playIntent = new Intent();
                                playIntent.setAction(Intent.ACTION_SEND);
                                playIntent.setType("text/plain");
                                playIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (playIntent != null)
                        {
                            this.startActivity(playIntent);
                        }
                    }
                    break;
                case ContextMenuGroup.DOWNLOAD_STREAM:
                    //download the track and play it once downloaded
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntent.getService with an equal
                            // intent and the same code returns the existing PendingIntent instead
                            // of a new one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248437_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }
                            // A load intent for this screen's playlist file is wrapped as a second
                            // PendingIntent and carried inside the play intent, along with the
                            // playlist id and the manager's action prefix.
                            Intent loadIntent = Radio248437_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly with the autoplay
                                // intent; otherwise a DOWNLOAD intent with the same uri and
                                // autoplay intent starts the cache service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", //intent action
                                            null, //uri
                                            getApplicationContext(), //context
                                            AudioCacheService.class //service class to be started
                                    );
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // No download starts when the autoplay PendingIntent could not be
                                // created.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case ContextMenuGroup.DOWNLOAD_TRACK:
                    //cache a single track
                    if (playlist != null && (item = playlist.getItem(position)) != null)
                    {
                        //check for streaming item
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Same split as the download-and-play case, but with autoplay off: a
                            // start-service intent when unbound, a direct call when bound.
                            if (audioCacheService == null)
                            {
                                playIntent = new Intent(
                                        "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", //intent action
                                        null, //uri
                                        getApplicationContext(), //context
                                        AudioCacheService.class //service class to be started
                                );
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                this.startService(playIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;
                case ContextMenuGroup.DELETE_TRACK:
                    // Deleting the cached file needs a bound cache service; without one this entry
                    // does nothing.
                    if (playlist != null && audioCacheService != null && (item = playlist.getItem(position)) != null)
                    {
                        //just remove the file
                        audioCacheService.removeCachedFile(item.uri);
                    }
                    break;
                // PLAY and STREAM share one path, since playTrack lets the service decide how to
                // play the item.
                case ContextMenuGroup.PLAY:
                    //play the item - fall through
                case ContextMenuGroup.STREAM:
                    //stream the item
                    playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case ContextMenuGroup.PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; on any other row they do nothing.
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                case ContextMenuGroup.STOP:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(playIntent);
                    }
                    break;
                case ContextMenuGroup.CLEAR_TRACK_CACHE:
                    //clear the saved playback position of the selected track
                    //if playing current track, will stop playing first
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        //check for match between playlist and current track
                        boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (match)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was changed, so stale progress
                        // marks disappear.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ContextMenuGroup.DELETE_DOWNLOAD:
                    if (playlist != null)
                    {
                        item = playlist.getItem(position);
                        if (item != null)
                        {
                            // Deletion uses a DELETE start-service intent when the cache service
                            // is not bound and a direct call when it is.
                            if (audioCacheService == null)
                            {
                                playIntent = new Intent(
                                        "com.mivorio.dev241078.app883936.AudioCache.action.DELETE", //intent action
                                        null, //uri
                                        getApplicationContext(), //context
                                        AudioCacheService.class //service class to be started
                                );
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                this.startService(playIntent);
                            }
                            else
                            {
                                audioCacheService.removeCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups are left to the base activity.
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group counts as handled, even when its conditions stopped it from doing
            // anything.
            return true;
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Determines if the application can write Android system settings. Android 6.0 Marshmallow requires permission to do so.
     *
     * @return Whether settings can be written or not
     */
    private boolean canWriteSettings()
    {
        // Below API level M there is no separate grant, so writing settings is allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Requests permission to write the system settings.  If {@link #pendingRequestCode} and {@link #pendingTrackIndex} are set,
     * then they will be used to set the ringtone once permission is granted, otherwise the user will have to select the
     * menu option again.
     *
     * @param code The specific sound option
     * @param trackIndex The track to be set
     */
    private void requestWriteSettingsPermission(int code, int trackIndex)
    {
        // Stored first so onActivityResult can continue with the same track after the settings
        // screen closes.
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page of the package named in the uri
                                // and waits for request code 50 in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                startActivityForResult(intent, 50);
                                break;
                            case  DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing or any other button drops the pending pair, so
                                // returning from elsewhere does not set a sound.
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
                        // Backing out of the dialog counts as a refusal.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows an AlertDialog with the supplied message, along with OK and Cancel buttons
     *
     * @param message The message to show in the dialog
     * @param listener The listener to call when OK or Cancel is pressed
     * @param cancelListener The listener to call when the dialog is cancelled
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, and tells them apart by the which argument it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DialogId.GETTING_TRACK_INFO);
                // A null info means the fetch failed. StationInfo.empty() means nothing was
                // queried. Both show only the item title and a blank metadata block.
                if (info == null || info == StationInfo.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    String delimiter = System.getProperty("line.separator");
                    // A non-empty song title is placed under the item title after a blank line:
                    // item "Station" and song "Song" give "Station", an empty line and "Song".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + delimiter + delimiter + info.getSongTitle() : item.title;
                    // Builds the station block one fact per line: online or offline from a
                    // non-zero status, current and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = Radio248437.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                            Radio248437.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                            Radio248437.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                            Radio248437.this.getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                            Radio248437.this.getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Stream info has no tag data, so artist, album and year are blanked and their
                // rows hide in onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The dialog is shown with the fields just set; onPrepareDialog copies them into
                // the view.
                showDialog(DialogId.TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    private void savePlaylistState()
    {
        // Saves asynchronously through the manager: the playlist is put in the manager's shared
        // slot and the SAVE action names the file; the manager answers with PLAYLIST_SAVED.
        Intent saveIntent = new Intent(
            "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.SAVE", //intent action
            null, //uri
            this, //context
            Radio248437_PlaylistManager.class //service class to be started
        );
        saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio248437_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        // The stored preference wins whenever present; valueOf throws IllegalArgumentException for
        // a stored name that is not a ShuffleMode constant.
        String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        if (stored != null) mode = Playlist.ShuffleMode.valueOf(stored);
        // Without a stored mode, the local playlist is asked first, then the service, and
        // SEQUENTIAL is the default.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
        }
        //save in prefs
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        //save in prefs
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One Toast object is created once and then re-texted and shown again, so quick
            // repeated taps update the same toast.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's playback state and current track.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) first = 0;
            // Activity-private preferences, separate from the shared player preferences file.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", first);
                    //save the state of the player
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named preferences file opened in private mode (0); the shuffle and repeat preferences
        // live here.
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    private void restoreListPosition()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            // Defaults to the top row when nothing has been saved.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Rows outside the playlist get no entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            //get the track
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // Each entry is added with the action as its group and the row position as its
                // item id, which is how onContextItemSelected recovers both.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(ContextMenuGroup.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A row whose item is missing gets a generic header and no track info entry, but
                // may still get the sound and share entries.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            //Add ringtone context menu item
            if (ringtoneEnabled && this.isPhone())
            {
                // The ringtone entry is offered only on phones, matching the tablet refusal in
                // setAsRingtone.
                contextMenu.add(ContextMenuGroup.SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            //Add notification sound context menu item
            if (notificationEnabled)
            {
                contextMenu.add(ContextMenuGroup.SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            //Add alarm sound context menu item
            if (alarmEnabled)
            {
                contextMenu.add(ContextMenuGroup.SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
            {
                contextMenu.add(ContextMenuGroup.SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings({"SwitchIntDef"})
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = "";
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException. The shown callers only pass those three types.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    final class CacheSyncTask extends AsyncTask
    {
        Radio248437 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Records whether any cache state was changed, which decides the redraw in
            // onPostExecute.
            boolean changed = false;
            //update the cache state of the playlist items
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                //get preferences
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                String itemFile;
                CacheItem cacheItem = null;
                if (activity.audioService != null)
                {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise AudioItem.empty() stands for it, so no row counts as current.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            itemFile = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(itemFile))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(itemFile);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone from disk.
                                if (cacheItem.pinned)
                                {
                                    if (!cacheEnabled || !this.isCached(activity, cacheItem.fileName))
                                    {
                                        //should not be in cache now
                                        activity.audioCacheService.setPinned(itemFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    //could possibly be in the cache, need to check the file
                                    if (cacheEnabled && this.isCached(activity, cacheItem.fileName))
                                    {
                                        // A downloaded, unpinned entry is pinned when caching is
                                        // on and its file exists; otherwise its state drops to
                                        // NONE. Either way the row changed.
                                        activity.audioCacheService.setPinned(itemFile, true);
                                    }
                                    else
                                    {
                                        //nope, it's out of cache
                                        activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                //update the cache state
                                CacheItem.CacheState itemState = cacheItem.state;
                                //check for auto-download
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // With auto-download on, a queued downloadable, non-live item
                                    // is put in the download queue.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        //put the track in the download queue
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    //if any state is set to playing or streaming and it shouldn't be, release it
                                    if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    {
                                        // A PLAYING or STREAMING state is released to STOPPED on
                                        // every row except the service's current item of this
                                        // playlist.
                                        if (!isCurrentPlaylist || !isCurrentItem)
                                        {
                                            activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current row's state follows the service whether or not the item
                            // is in the cache: streaming, playing or paused. For example, with the
                            // service paused on row 3 of this playlist, row 3 becomes PAUSED.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                //currently playing item
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    //only process download and delete
                    int count = activity.playlist.size();
                    // Without a service only the pinned and downloaded checks run; queue and
                    // playback states are left alone.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            itemFile = audioItem.uri;
                            if (activity.audioCacheService.isInCache(itemFile))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(itemFile);
                                if (cacheItem.pinned)
                                {
                                    if (!cacheEnabled || !this.isCached(activity, cacheItem.fileName))
                                    {
                                        //should not be in cache now
                                        activity.audioCacheService.setPinned(itemFile, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    //could possibly be in the cache, need to check the file
                                    if (cacheEnabled && this.isCached(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(itemFile, true);
                                    } else
                                    {
                                        //nope, it's out of cache
                                        activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return changed;
        }

        private boolean isCached(Radio248437 activity, String filename)
        {
            boolean cached = false;
            // A null or empty file name, or no cache service, counts as not cached; otherwise the
            // file at the service's path must exist.
            if (activity.audioCacheService != null && filename != null && filename.length() > 0)
            {
                //get the cache file path
                String filePath = activity.audioCacheService.getFilePath(filename);

                //see if it's cached
                cached = new File(filePath).exists();
            }
            return cached;
        }

        @SuppressWarnings("RedundantCast")
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only when the pass was not cancelled, changed something and the list still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    private void updateNowPlaying()
    {
        // Only the playlist the service is playing updates the title, time and buttons; otherwise
        // the display is left as it is.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                //the current track title may or may not be in the list, but we know what it is
                if (trackTitleView == null)
                {
                    // The title is taken from the service only when the title view is not cached,
                    // which is the case after onStop or playTrack.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                //get the current track position
                int seekPosition = audioService.getPosition();
                // -1 from the service means no position, shown as "0:00".
                String progress = "0:00";
                if (seekPosition != -1)
                {
                    progress = TimeFormatter.format(seekPosition);
                }
                setTimeText(progress);
                // While playing, the once-a-second updater is started from here.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Buttons follow the service's playing flag; updatePlayPauseButtons also checks that
            // this playlist is the one playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text)
    {
        // The time view is looked up on first use and cached afterwards.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows and play hides only when the service is playing this playlist; in every
        // other case play shows and pause hides. For example, playing another screen's playlist
        // leaves play visible here.
        boolean on = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (on) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (on) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            //Make sure this is for us
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch (playerState)
                {
                    case Preparing:
                        // While preparing, the new title shows, the pause button appears early,
                        // blinking stops with the time made visible, and progress restarts at
                        // zero.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            //stop blinking and restore visibility
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Entering Playing refreshes the display and starts the progress updater
                        // through updateNowPlaying.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            //stop blinking and restore visibility
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up here if it is not cached, then reset with the
                        // time text.
                        if (seekBar == null) seekBar = (SeekBar)Radio248437.this.findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            //stop blinking and restore visibility
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop any status text other than the no-track text is cleared, which
                        // also removes an old error message.
                        if (statusText != null && !statusText.equals(Radio248437.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blinker, which toggles the elapsed time until
                        // playback resumes or stops.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                //for now, refresh the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                //just update the seek progress
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                //just update the now playing text
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text is shown as the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Radio248437.this.getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        // While stopped, a new text replaces a status line other than the no-track
                        // text with an empty line.
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(Radio248437.this.getString(R.string.no_track)))
                        {
                            //clear text if it's an error message
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action))
            {
                //nothing to do
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                //show the error message
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // The error is kept in statusText through setTrackTitle, so it survives
                    // recreation; a missing message leaves the current line.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ids for the managed dialogs, passed to showDialog and removeDialog and switched on in
     * onCreateDialog and onPrepareDialog.
     */
    private interface DialogId
    {
        /**
         * The track info dialog
         */
        int TRACK_INFO = 2;
        /**
         * The dialog that displays while obtaining track info
         */
        int GETTING_TRACK_INFO = 3;
    }

    /**
     * Group ids for row context menu entries. onCreateItemContextMenu adds entries in TRACK_INFO,
     * SET_AS_RINGTONE, SET_AS_NOTIFICATION, SET_AS_ALARM and SHARE_TRACK, while
     * onContextItemSelected handles every group listed here.
     */
    private class ContextMenuGroup
    {
        /**
         * Context menu group for ringtone menu items.
         */
        static final int SET_AS_RINGTONE = 1;
        /**
         * Context menu group for notification sound menu items.
         */
        static final int SET_AS_NOTIFICATION = 2;
        /**
         * Context menu group for alarm sound menu items.
         */
        static final int SET_AS_ALARM = 3;
        /**
         * Context menu group for share menu items.
         */
        static final int SHARE_TRACK = 4;
        /**
         * Context menu group for track info menu item.
         */
        static final int TRACK_INFO = 6;
        /**
         * Context menu group for downloading an item and playing it when done.
         */
        static final int DOWNLOAD_STREAM = 11;
        /**
         * Context menu group for download item.
         */
        static final int DOWNLOAD_TRACK = 12;
        /**
         * Context menu group for removing a cached file.
         */
        static final int DELETE_TRACK = 13;
        /**
         * Context menu group for play audio item.
         */
        static final int PLAY = 14;
        /**
         * Context menu group for stream item.
         */
        static final int STREAM = 15;
        /**
         * Context menu group for pause item.
         */
        static final int PAUSE = 16;
        /**
         * Context menu group for stop item.
         */
        static final int STOP = 17;
        /**
         * Context menu group for clearing the saved playback position.
         */
        static final int CLEAR_TRACK_CACHE = 18;
        /**
         * Context menu group for deleting a downloaded item.
         */
        static final int DELETE_DOWNLOAD = 19;

    }

    /**
     * Keys for the saved instance state read in onCreate and written in onSaveInstanceState;
     * AUTOPLAY_TRACK is read from the launching intent instead.
     */
    private interface Extra
    {
        /**
         * Key for lastBadHtml in the saved state.
         */
        String LAST_BAD7_HTML = "LastBad7Html";
        /**
         * Flag that the info dialog is currently showing
         */
        String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        String TRACK_INFO_TITLE = "TrackInfoTitle";
        String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        String TRACK_INFO_ARTIST = "TrackInfoArtist";
        String TRACK_INFO_YEAR = "TrackInfoYear";
        String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        /**
         * Holds the item when showing info loading dialog
         */
        String GETTING_TRACK_INFO = "GettingTrackInfo";
        /**
         * The scroll position of the description text view in the dialog
         */
        String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        /**
         * Whether the progress bar is spinning. Needed for screen rotates.
         */
        String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        /**
         * Flag that refresh action is shown
         */
        String NEED_REFRESH_ACTION = "NeedRefreshAction";
        /**
         * Whether the playlist is expandable
         */
        String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        /** Last status text displayed
         *
         */
        String STATUS_TEXT = "StatusText";
        /**
         * The track to play once the playlist is ready
         */
        String AUTOPLAY_TRACK = "AutoPlayTrack";
    }

    /**
     * These values serve as runtime permission request codes and as the literal cases 1, 2 and 3
     * in setSoundWithPermission and onRequestPermissionsResult, so changing one means changing
     * those cases too.
     */
    private interface RingtonePermissionRequestCode
    {
        /**
         * Permission to set the ringtone (request code)
         */
        int RINGTONE = 1;
        /**
         * Permission to set the notification sound (request code)
         */
        int NOTIFICATION = 2;
        /**
         * Permission to set the alarm sound (request code)
         */
        int ALARM = 3;
    }

}
