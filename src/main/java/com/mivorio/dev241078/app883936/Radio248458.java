/*
 * Shows a radio playlist built from resource arrays and drives playback through a bound
 * AudioService. The playlist is either built directly or requested from
 * Radio248458_PlaylistManager, whose results reach PlaylistManagerReceiver as local broadcasts;
 * that receiver installs the playlist, reconciles it with the service's playlist and redraws the
 * list. Taps and menu entries become start-service intents for the audio, cache and ringtone
 * services, and AudioServiceReceiver maps playback broadcasts onto the controls only while
 * isPlayingPlaylist() holds. Track info is fetched by background tasks that post to uiHandler,
 * ringtone changes wait on permissions through the pending fields, and binding and receivers last
 * from onStart to onStop.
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

public class Radio248458 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Keys for misc activity state that should be saved when the activity changes.
    private static final String STATE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    /**
     * Every STATE_ key here is written in onSaveInstanceState and read back in onCreate, so both
     * sides must use the same constant. A value saved under one key and read under another
     * silently comes back as null, false or zero.
     */
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs. The first showDialog for an id builds the dialog through
     * onCreateDialog, and every show runs onPrepareDialog. removeDialog discards the instance, so
     * the next showDialog builds it again.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * These three request codes equal the mode values that setRingtoneWithPermission passes
     * straight to requestPermissions. onRequestPermissionsResult maps them back to ringtone types:
     * 1 to type 1, 2 to type 2 and 3 to type 4. Each constant must stay equal to its mode, or a
     * granted permission sets the wrong sound type or none.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen that requestWriteSettingsPermission opens
     * through startActivityForResult. onActivityResult acts only on this code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static boolean isFirstLaunch = true;

    /**
     * Shared by every instance; isParentReachable asks it about the "material" key as it stands.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from onToolbarSwatchReady whenever the swatch gives a primary color other than -1, and
     * then painted as the background of the music_controls layout.
     */
    protected int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and put back into the title
     * view in onCreate. AudioServiceReceiver compares it with the no_track string to decide
     * whether stream text should be blanked.
     */
    private String statusText;

    /**
     * AudioService reference, non-null if bound.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with localBroadcastManager in onStart, then
     * unregistered and set to null in onStop. onStart checks for null, so a non-null field means
     * the receiver is currently registered and must not be registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by audioCacheConnection. While audioCacheService is null, the download and delete paths
     * in onContextItemSelected start AudioCacheService with intents instead of calling it
     * directly.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The task that keeps the cache synced with the playlist.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState,
     * applied again in onPrepareDialog after a restart, and set back to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what onPrepareDialog shows. fillTrackInfo fills them for stations and
     * the TrackInfoCallback fills them for files. They are saved in instance state so a recreated
     * activity can refill the dialog without fetching again. An empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, and onPrepareDialog reads it to start the fetch. The result callbacks, the progress
     * dialog's cancel listener and onDestroy clear it. It is saved as a Parcelable across
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch in progress. It is kept so the progress dialog's cancel listener and
     * onDestroy can cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The last stream source for which no usable track info could be retrieved.
     */
    volatile String lastBadHtml;

    /**
     * If the playlist can be expanded, it should be refreshed when the activity is
     * started/resumed.
     */
    private boolean playlistExpandable;

    /**
     * True to start playing the first track when the playlist has been loaded.
     */
    private boolean autoPlayPending;

    /**
     * When true, the current configuration is doing a runtime change.
     */
    private boolean configChanging;

    /**
     * The view to display the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if the action should start showing progress before it is fully initialized.
     */
    private boolean startProgressWhenReady;

    /**
     * True to make sure that the refresh action is added to the action bar.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel.
     * onPrepareDialog fills the views only while it is true. After a restore it makes onCreate
     * load the playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;

    /**
     * Activity's current playlist.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with ColorUtils.getDefaultColor. The share paths pass it to
     * ColorUtils.getLabel when no listening text could be built.
     */
    int themeId = -1;
    /**
     * -1 in both fields means no ringtone request is waiting. While the storage permission prompt
     * or the write-settings screen is open, they hold the mode (1 to 3) and the track index. Each
     * exit of those flows shown here resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily by showToast and reused; its text is replaced on each call.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBindRequested stops onStart from calling bindService again while a bind is still
     * pending. onStop clears both, but only when the service had actually connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected, so a disabled action is refused even if its
     * group id arrives.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick will apply to the time view; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread. Work posted from task callbacks therefore runs where views and managed dialogs may
     * be touched.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Track to play when the service is finally bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection instance to control the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs when bindService connects. It keeps the service and refreshes the controls, then
        // reconciles playlists. When the service already holds a non-empty playlist that isSameAs
        // this one, the activity adopts the service's object so both share one index and state.
        // When the service has none or an empty one, this playlist is handed over. A track
        // requested by the launch intent, or else a pending auto-play, is started last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds the service through serviceRef.get(), which can return null. The null
            // checks below cover that.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            // Set even when serviceRef returns null, so later code must still test audioService
            // itself.
            serviceBound = true;

            updatePlaybackUi();

            // Paused playback of this playlist is shown by blinking the elapsed time.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // Start blinking the current time
                startBlinking();
            }

            // With no playlist yet, nothing is reconciled here. refreshPlaylistView handles the
            // launch track once the playlist arrives and the service is bound.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service plays a different non-empty playlist, that playlist is left
                    // untouched so its playback continues. isPlayingPlaylist then stays false, and
                    // this activity's controls ignore the service's broadcasts.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Got same playlist, probably from restored configuration.
                        playlist = servicePlaylist;

                        // Player type 3 goes with each point where this activity gives the service
                        // a playlist; auto start is turned off here as in playTrack.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Rebinding the adapter to the service's object makes the list show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service hasn't been given a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0)
                {
                    // The launch track starts only when the service is stopped, or paused on
                    // another playlist. If the service is playing, or paused on this playlist, the
                    // request is dropped so current playback is not interrupted. Example:
                    // AutoPlayTrack 2 with the service stopped plays track 2.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (! playlist.isSameAs(servicePlaylist))))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared even when nothing was played. The return skips the
                    // auto-play branch, so a launch track takes precedence over autoPlayPending.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Points the cache service at its working file first, then loads and merges this
            // activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248458_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // The session belongs to the binding, so it is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, which makes the blink
     * used while paused. stopBlinking forces the view visible again so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service position. It reposts itself after
     * 1000 ms only while the service reports playing, so the update chain ends by itself on pause
     * or stop. A position of -1 means there is no position and is shown as 0:00. updatePlaybackUi
     * starts the chain.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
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
                        // Repost for the next position update.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through currentTimeView instead.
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
                        // Repost for the next position update.
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the text describing what the user is listening to.
     *
     * @param item The item to get the listening-to text for.
     * @return the text representing what the user is listening to.
     */
    private String buildListeningText(AudioItem item)
    {
        // Stays empty when item is null, or when the item has neither a title nor an address.
        String listeningToText = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                final String artist = item.artist;
                final String album  = item.album;
                final String year   = item.year;

                final boolean needArtist = (artist != null) && (artist.length() > 0);
                final boolean needAlbum  = (album != null) && (album.length() > 0);
                final boolean needYear   = (year != null) && (year.length() > 0);

                // Details appear only when at least one of artist, album or year is non-empty,
                // joined with ", " in that order. Example: title "Song", artist "A", empty album
                // and year "1999" give "Song (A, 1999)". An empty artist with album "B" and year
                // "2001" gives "Song (B, 2001)". Only a year gives "Song (1999)".
                if ((needArtist) || (needAlbum) || (needYear))
                {
                    String details = title + " (";

                    if (needArtist)
                    {
                        details += artist;

                        if (needAlbum)
                        {
                            details += ", " + album;
                        }

                        if (needYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (needAlbum)
                    {
                        details += album;

                        if (needYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (needYear)
                    {
                        details += year;
                    }

                    title = details + ")";
                }

                // Remote items get their source address after a space, so the shared text names
                // the station; local items share only the title text.
                if (item.isRemote())
                {
                    // Append the station address.
                    listeningToText = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else
                {
                    listeningToText = title;
                }
            }
            else
            {
                // No title, use the source address if there is one.
                String uri = item.uri;

                // Without a title the address alone is used; with neither, the text stays empty.
                if ((uri != null) && (uri.length() > 0))
                {
                    listeningToText = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format, with listeningToText as its only
        // argument.
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Starts or continues setting a sound for a track, storing both arguments as pending first so
     * the permission callbacks can resume. Without storage write permission it either explains
     * first, with OK requesting the permission, or requests it directly with mode as the request
     * code; then it returns, and the result continues in onRequestPermissionsResult. With
     * permission it maps modes 1, 2 and 3 to types 1, 2 and 4. Example: mode 3 for track 5 calls
     * setRingtoneForTrack(5, 4).
     */
    private void setRingtoneWithPermission(int mode, int index)
    {
        pendingPermissionRequest = mode;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for a rationale after the user has declined before; the dialog's
            // OK then makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the stored mode as the request code. This equals mode
                                    // unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Radio248458.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
                                }
                                break;

                                default:
                                {
                                    // The negative Cancel button arrives here and abandons the
                                    // request.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, mode);
            return;
        }

        // Ringtone types are 1, 2 and 4, not 1 to 3. getRingtoneTypeName throws for any other
        // type, so this mapping must stay in step with it and with onRequestPermissionsResult.
        switch (mode)
        {
            case 1:
            {
                setRingtoneForTrack(index, 1);
            }
            break;

            case 2:
            {
                setRingtoneForTrack(index, 2);
            }
            break;

            case 3:
            {
                setRingtoneForTrack(index, 4);
            }
            break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the accepted age
     * in milliseconds. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.action.LOAD", null, this, Radio248458_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248458_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Shows the track info dialog for the item, using the stream information if there is any.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        // Clears the fetch state at once, then does all dialog work in a posted Runnable so it
        // runs on uiHandler's thread, whatever thread delivered the station info. The progress
        // dialog is removed before the info dialog is shown. The fields and showingTrackInfo are
        // set first because onPrepareDialog reads them during showDialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a station. With real stream info, the title gets the current
     * song after a blank line. Example: item title "Morning" and song "Tune" give "Morning", two
     * line separators, then "Tune". Artist, album and year are blanked so values from an earlier
     * file track are not shown, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info)
    {
        String shoutcastText;

        // StationInfo.empty() is compared by identity. It stands for "no stream info" and produces
        // no stream section.
        if ((info != null) && (info != StationInfo.empty()))
        {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;

            // The stream section has five lines: online or offline, current and unique listeners,
            // peak, maximum, and bitrate. A status of 0 reads as offline and any other value as
            // online.
            shoutcastText = new StringBuilder()
                .append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object. The mode's name is stored under PLAYLIST_MODE in the shared preferences, where
     * getShuffleMode reads it first. Options-menu callers pass a null message to change the mode
     * silently; the shuffle indicator passes a message for a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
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
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The enum name is stored so getShuffleMode can rebuild it with valueOf; commit
                // writes before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, the activity playlist through its
     * field, and the name is stored under REPEAT_MODE. As in setShuffleMode, a null or empty
     * message means no toast.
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

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by comparing which with
     * BUTTON_POSITIVE. Dismissing with back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and this
     * activity's playlist is the one in the service.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only for this activity's playlist; while another playlist plays in the
        // service, this screen keeps showing play. The buttons are looked up lazily in case they
        // are not resolved yet.
        boolean playlistIsPlaying = (playing) && (isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playlistIsPlaying)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playlistIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning here skips hiding pause below.
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the named file exists in the audio cache.
     */
    private boolean cacheFileExists(String fileName)
    {
        // False whenever the cache service is unbound or the name is null or empty. Otherwise it
        // checks the file at the path the cache service gives for the name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
    }

    /**
     * Returns true if the source hasn't already failed to give track info.
     */
    private boolean isChangedHtml(String stationUriStr)
    {
        // Only the most recent failing source is remembered, in lastBadHtml. Example: with
        // lastBadHtml null, any non-null address returns true. After a failure on address X, X
        // returns false and any other address returns true. A null address always returns false.
        return (stationUriStr != null) && (! stationUriStr.equals(lastBadHtml));
    }

    /**
     * Explains the need first. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes through setRingtoneWithPermission once
     * canWriteSettings is true. Any other answer, or a cancel, drops the pending request.
     */
    private void requestWriteSettingsPermission(final int mode, final int trackIndex)
    {
        pendingPermissionRequest = mode;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent manageIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                            manageIntent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));

                            startActivityForResult(manageIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        }
                        break;

                        default:
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dlog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Hands the newly loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service a freshly loaded playlist while keeping its current track. If the
        // service's playlist matches this activity's current one, the new playlist is handed over
        // as is. If it neither matches nor isSameAs the new one, the service is playing something
        // else and the method returns without touching it. Otherwise the current index is carried
        // over, and the service's playback state is copied.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {

                if (! servicePlaylist.matches(playlist))
                {
                    if (! servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept only when the new playlist's item at that
                    // index is the item being played. Otherwise that item is looked up in the new
                    // playlist, first as an item and then by its address.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service is on index 4. If the new playlist's item 4 is the
                    // service's current item, 4 is kept. If that item now sits at 6, indexOf gives
                    // 6. Failing that, indexOfUri looks it up by address, and failing both the
                    // index is -1.
                    if ((index == -1) || (! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())))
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

                    // An index of -1 or out of range is rejected, which leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the index search was skipped, so the list can draw the playing
                // or paused state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast starts with empty text and gets the real text
     * before each show.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the primary color from the toolbar theme attribute; any other value is
     * used directly, and onToolbarSwatchReady supplies its secondary swatch color this way. If the
     * attribute is missing and -1 was passed, primaryColor keeps its previous value. The primary
     * color then tints the play, pause and stop icons with SRC_IN and colors the title and time
     * text.
     */
    private void applyToolbarColor(int current)
    {
        if (current == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                current = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = current;
            }
        }
        else
        {
            primaryColor = current;
        }

        // secondaryColor equals the primary color unless the toolbar theme attribute exists.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);

        if (playImageView != null)
        {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);

        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);

        if (stopImageView != null)
        {
            stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for type 1 only, that the device has
     * phone service. Each failure shows a long toast and stops. On success SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void setRingtoneForTrack(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream can't be used as a ringtone.
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if ((! hasPhoneService()) && (type == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setRingtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Caches the time view on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays the specified track.
     */
    private void playTrack(int index)
    {
        // Marks the track as current first, so the list reflects the choice even when nothing else
        // can happen. Playback needs both an adapter item at the index and a bound service; the
        // service then gets this playlist and is started with its play action and the index.
        if (playlist != null)
        {
            // Set the currently selected position even if the service isn't started yet.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Start the service explicitly so that it keeps running when unbound.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);

            startService(startIntent);

            // updatePlaybackUi sets the title only while this cache is null, so clearing it makes
            // the next update read the service's now-playing text.
            trackTitleView = null;

            // When the service is not bound yet, the bind is requested and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * The text is also kept in statusText so it survives recreation and can be compared by the
     * broadcast receiver.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only types 1, 2 and 4 have names. Any other value, including mode 3, throws
     * IllegalArgumentException, so callers must map modes to types first.
     */
    private String getRingtoneTypeName(int type)
    {
        int messageResource;

        switch (type)
        {
            case 1:
            {
                messageResource = R.string.ringtone;
                break;
            }

            case 2:
            {
                messageResource = R.string.notification_sound;
                break;
            }

            case 4:
            {
                messageResource = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(messageResource);
    }

    /**
     * Gives "radio_event" in the default locale.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asynchronously expands the playlist in the background service.
     */
    private void expandPlaylist()
    {
        // Rebuilds the track list in the background. A playlist with this activity's folder,
        // source, shuffle mode, OFF repeat and class-name id is published to the manager through
        // setLoadedPlaylist before the service starts. The intent names the four resource arrays
        // and the file to save after expanding. The refresh action shows progress until
        // PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
        Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248458_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Radio248458/radio_playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Same settings as the direct build in onCreate but without fromResources, so the manager
        // fills the items from the arrays named below.
        Radio248458_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248458_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248458_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248458_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248458_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248458_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        // Creates the adapter on first use, with this activity as both item click and context menu
        // listener; later calls only swap the playlist in. The saved scroll position is then
        // restored. Auto-play follows the rules in onServiceConnected: a launch track beats a
        // pending auto-play, and either one plays only when the service is stopped or paused on
        // another playlist.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248458));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a bound service the pending requests are left for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (! isSamePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing is pending, so there is nothing to clear below.
                if (! autoPlayPending)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (! isSamePlaylist)))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences for this activity that are the same across instances.
     */
    private SharedPreferences getPrefs()
    {
        // One named preferences file shared by every instance, holding PLAYLIST_MODE and
        // REPEAT_MODE. Scroll data uses getPreferences instead, which is private to this activity
        // class.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the mode comes from the playlist, then the
     * service, then SEQUENTIAL. Example: stored "SHUFFLE" gives SHUFFLE even if the playlist is
     * SEQUENTIAL. valueOf throws for a name that is not a ShuffleMode constant, so the key should
     * only hold what setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) mode = Playlist.ShuffleMode.valueOf(stored);

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreScrollPosition()
    {
        // Falls back to the first row when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example while scrolled between two rows, and
            // it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    // The playback state name and current index are saved alongside the scroll
                    // position.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible after stopping, so a blink never leaves it hidden.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate used by most playback paths: true only when a service is bound and its playlist
     * isSameAs this activity's playlist.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if the app may change system settings such as the ringtone.
     */
    private boolean canWriteSettings()
    {
        // From API 23 on, changing system settings needs the write-settings grant; earlier
        // versions need no check.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show that work is in progress. Before
     * onCreateOptionsMenu has found the item, the flag records the request so the menu can apply
     * it once it exists. The flag is also saved in instance state.
     */
    private void showRefreshAction()
    {
        boolean startWhenReady;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            // The menu may not exist yet, so start the progress once it does.
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless this activity's playlist is the one in the service. With a current
     * track, the elapsed time is set from the position and, while playing, the one-second progress
     * chain starts. The play and pause buttons follow the playing state.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && (isPlayingPlaylist()))
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is written only while the view cache is empty, as on first use or
                // after playTrack or onStop. Otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it
                // current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if ((audioService.isPlaying()) && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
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
     * The manager takes the playlist from the static setLoadedPlaylist slot, not from the intent,
     * so the slot must be set before the service starts; the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.action.SAVE", null, this, Radio248458_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248458_playlist.json");
        Radio248458_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Plays the list item that the user tapped.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative positions are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        String button = getEventName();
        String label  = getActivityTitleForAnalytics();
    }

    /**
     * Sets up a context menu for the specified track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id names the action and the item id carries the list position, which
        // onContextItemSelected reads back as the track index. Track info is offered only for an
        // existing item, and the ringtone entry also needs phone service.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (hasPhoneService()))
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
        return getString(R.string.Radio248458_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Resumes the ringtone flow after the write-settings screen, but only if both pending
        // values are still set. setRingtoneWithPermission may still ask for storage permission.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                // System settings write permission wasn't granted, so don't set ringtone.
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        // super still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 with no playlist, so a play tap can take over from another playlist. It needs a
        // bound service. Previous and next go to the service only while it plays this playlist;
        // otherwise they move this playlist's current index and redraw the list.
        if (view != null)
        {
            final int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    String button = getEventName();
                    String label  = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current state through
                // getShuffleMode so a stored preference decides.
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
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        // Repeat current track.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        // Repeat all tracks.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        // Repeat off.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 marks an item from
        // elsewhere, which super handles.
        int selectedPlaylistItem = item.getItemId();

        if (selectedPlaylistItem == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only shows the progress dialog here; onPrepareDialog reads
        // pendingTrackInfoItem and starts the fetch.
        if (groupId == 6)
        {
            // Track info.
            if (playlist != null)
            {
                AudioItem item2 = playlist.getItem(selectedPlaylistItem);

                if (item2 != null)
                {
                    pendingTrackInfoItem = item2;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Writing system settings comes first. Without that grant, the write-settings
                    // screen is requested and the flow resumes in onActivityResult.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, selectedPlaylistItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, selectedPlaylistItem);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, selectedPlaylistItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, selectedPlaylistItem);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, selectedPlaylistItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, selectedPlaylistItem);
                    }
                }
            }
            break;

            case 4:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(selectedPlaylistItem);

                        if (item2 != null)
                        {
                            String msg = buildListeningText(item2);

                            // When the built text is empty, the theme label in the listening_to
                            // format is used instead.
                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", msg);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Download, then play. A PendingIntent for AudioService's play action carries the
            // track index, player type 3, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist. It is handed to the download as its
            // completion action, through the bound cache service or, when unbound, a DOWNLOAD
            // intent with AUTOPLAY set.
            case 11:
            {
                // Download, then play when done.
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(selectedPlaylistItem);

                    if ((item2 != null) && (item2.isDownloadable()) && (! item2.type.isLiveStream()))
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). The
                        // platform matches PendingIntents without comparing extras, and with flags
                        // 0 a match returns the earlier one with its old extras.
                        int playCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", selectedPlaylistItem);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248458_PlaylistManager.getPrefix());

                        if ((title != null) && (! title.isEmpty()))
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio248458_PlaylistManager.newLoadIntent(this, "Radio248458_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent complete = PendingIntent.getService(this, playCode, playIntent, 0);

                        if (complete != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item2.uri, false, true, complete);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", complete);
                                startService(downloadIntent);
                            }

                            String button = getEventName();
                            String label  = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
            {
                // Download without playing.
                if (playlist == null)
                {
                    break;
                }

                AudioItem item2 = playlist.getItem(selectedPlaylistItem);

                if ((item2 == null) || (! item2.isDownloadable()) || (item2.type.isLiveStream()))
                {
                    // Only applicable to on-demand audio files.
                    break;
                }

                // With the cache service unbound, the download request goes by intent with
                // AUTOPLAY false.
                if (audioCacheService == null)
                {
                    Intent offlineIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    offlineIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                    offlineIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                    startService(offlineIntent);
                }
                else
                {
                    audioCacheService.downloadFile(item2.uri);
                }
            }
            break;

            case 13:
            {
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if ((playlist == null) || (audioCacheService == null))
                {
                    break;
                }

                AudioItem item2 = playlist.getItem(selectedPlaylistItem);

                if (item2 != null)
                {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            break;

            // Both groups play the track.
            case 14:
            case 15:
            {
                playTrack(selectedPlaylistItem);

                String button = getEventName();
                String label  = getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Pause, only if the track is the current one of the playing playlist.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedPlaylistItem)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case 17:
            {
                // Stop, only if the track is the current one of the playing playlist.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedPlaylistItem)))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case 18:
            {
                // Cancel.
                if ((audioService != null) && (playlist != null))
                {
                    // changed records whether the list needs redrawing.
                    boolean changed = false;

                    // The current track of this playing playlist is stopped, and its cached
                    // progress is reset to 0 when the cache service is bound. Any other track only
                    // has its progress reset, which needs the bound cache service.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(selectedPlaylistItem)))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(selectedPlaylistItem), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(selectedPlaylistItem), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Remove cached item.
                if (playlist == null)
                {
                    break;
                }

                AudioItem item2 = playlist.getItem(selectedPlaylistItem);

                if (item2 != null)
                {
                    // A bound cache service removes the file directly; otherwise a DELETE intent
                    // does it.
                    if (audioCacheService == null)
                    {
                        Intent removeIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                        startService(removeIntent);
                    }
                    else
                    {
                        audioCacheService.removeCachedFile(item2.uri);
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores saved state
     * and reads the launch track. It then starts loading or builds the playlist, and finally sets
     * the volume stream, loads the content ad and applies the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248458_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(-1);

            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Listen for button taps.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only set while still -1, which keeps any value assigned earlier.
        if (themeId == -1)
        {
            themeId = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;

        // Restores the dialog and action state. A restored pending item counts as restoring track
        // info even when the dialog flag is false, and that changes the playlist load below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_IS_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO_ITEM);

            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            // The title view is filled at once, so the last status shows before the service
            // reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();

        // Launch extras are read only on a fresh start, so recreation does not replay
        // AutoPlayTrack.
        if ((launchIntent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved copy, and a
        // fixed one is built from the arrays and shown at once. When the manager is busy, its
        // result broadcast will bring the playlist. A fresh start still computes the expandable
        // flag, and a running expansion shows progress.
        if (! Radio248458_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248458_track_types, R.array.Radio248458_track_files);

            if (playlistExpandable)
            {
                // The refresh action is offered only for expandable playlists; onCreateOptionsMenu
                // removes it otherwise.
                needRefreshAction = true;

                // Accept a saved copy up to a day old, unless track info is being restored.
                loadPlaylist(((! showingTrackInfo) && (! restoringTrackInfo)) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio248458/radio_playlist_17";
                expander = expander.fromResources(this, R.array.Radio248458_track_files, R.array.Radio248458_track_titles, R.array.Radio248458_track_descriptions, R.array.Radio248458_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A restored activity keeps the flags read from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio248458_track_types, R.array.Radio248458_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio248458_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds each managed dialog once per id. The info dialog keeps its inflated view in
     * trackInfoView and clears showingTrackInfo on OK or cancel. The progress dialog is
     * indeterminate. Cancelling it cancels the fetch, clears the pending item and removes the
     * dialog, so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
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
            }
            break;

            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface progressDialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Share becomes an always-shown action with an icon, or is removed. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * applied here. Otherwise the item is removed and refreshMenuItem is null, so
     * showRefreshAction only records requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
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

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer before the
     * superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Called when an options item is selected.
     * @return True if the event was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat items count as handled only with a playlist. The shuffle items never set handled,
        // so they also reach super.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This screen has no jump to the current track; the item only reports that.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // Refresh track list
                saveScrollPosition();
                // The scroll position was saved first, so refreshPlaylistView can restore it when
                // the expanded list arrives.
                expandPlaylist();

                String button = getEventName();
                String label  = getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                // Repeat all tracks in the playlist.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Turn repeating off.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                // Repeat current song.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.share:
            {
                // Share text prefers the service's now-playing text, unless it equals no_track,
                // followed by the address of a remote current item. Without a service track it
                // uses the playlist's current item, and when both give nothing it uses the theme
                // label. Example: now playing "Song" on a remote item gives the listening_to text
                // for "Song", a space and the item's address.
                String msg = "";

                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track))))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();

                    if ((selectedItem != null) && (selectedItem.isRemote()))
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }

                        msg += selectedItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // No current service track, use current playlist track.
                    msg = buildListeningText(playlist.getCurrentItem());
                }

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", msg);

                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground. It also resets
     * configChanging, which onRetainCustomNonConfigurationInstance sets during a configuration
     * change.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Fills the track info dialog, or starts getting the track info for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlog)
    {
        // For the info dialog, each of five sections (artist, album, year, stream, description)
        // shows its heading, line and text when its field is non-empty, and hides all three
        // otherwise. An empty title shows track_has_no_title. For the progress dialog, this starts
        // the fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dlog);

        if (id == DIALOG_ID_TRACK_INFO)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the view has been laid out with the
                            // new description text.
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
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            // Three fetch paths. A live stream whose address has not failed before gets a
            // StreamInfoTask, while a failed one shows the item's own data at once. An asset file
            // gets an AssetInfoTask on its file descriptor. Anything else gets a RemoteInfoTask on
            // its address. File results arrive in the TrackInfoCallback below.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isChangedHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener()
                        {
                            @Override
                            public void onError(String url, int code)
                            {
                                // The null result that follows remembers the source.
                            }

                            @Override
                            public void onStationInfo(StationInfo info)
                            {
                                if (info == null)
                                {
                                    // Remember the source so it isn't requested again.
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, info);
                            }
                        });

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }

                    // This source already failed, so show what the item itself has.
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                // Callback for file results. A null info gives a null title and empty artist,
                // album and year, and a null or empty title falls back to the item's title. The
                // fields are set on uiHandler's thread before showDialog so onPrepareDialog sees
                // them.
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        final String title = (info != null) ? info.title : null;
                        final String artist = (info != null) ? info.artist : "";
                        final String album = (info != null) ? info.album : "";
                        final String year = (info != null) ? info.year : "";
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(DIALOG_ID_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                    trackInfoTask = assetInfoTask;

                    try
                    {
                        String assetName = item.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : "Radio248458/radio_playlist_17";
                        // Example: folder "Radio248458/radio_playlist_17" and item address "a.mp3"
                        // give "Radio248458/radio_playlist_17/a.mp3". A null or empty folder
                        // leaves the address alone.
                        String assetPath = ((assetFolder != null) && (! "".equals(assetFolder))) ? assetFolder + "/" + assetName : assetName;

                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio248458.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                trackInfoTask = remoteInfoTask;

                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item, the progress dialog is closed with an error toast.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Nothing to get info for.
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            Toast.makeText(Radio248458.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

    /**
     * Codes 1, 2 and 3 resume setRingtoneForTrack for the stored track with types 1, 2 and 4 when
     * the first result is granted; a denial or empty result does nothing. The pending values are
     * cleared afterwards for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForTrack(pendingPermissionTrack, 1);
                }
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForTrack(pendingPermissionTrack, 2);
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForTrack(pendingPermissionTrack, 4);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, a SAVED
     * status reloads a saved copy up to 86,400,000 ms (24 hours) old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio248458_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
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

    /**
     * Marks a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog is showing.
     * Otherwise the key is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_IS_SHOWING_TRACK_INFO, showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service, registers the broadcast receivers and updates the playback controls.
     */
    @Override
    public void onStart()
    {
        // Binds with the START action and player type 3 unless already bound or a bind is pending;
        // BIND_AUTO_CREATE creates the service if needed. Receivers are registered for playback,
        // ringtone and playlist manager broadcasts, and the controls are refreshed for an already
        // bound service.
        super.onStart();

        // The player type preference is read again on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((! serviceBound) && (! serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the broadcast receivers.
     */
    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding it. It
        // then cancels cache syncing, unbinds, unregisters the three receivers and drops cached
        // views so onStart begins from fresh state. Hiding the refresh action also clears any
        // deferred progress request.
        super.onStop();

        if ((playlistExpandable) && (! Radio248458_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these caches makes the next updatePlaybackUi rewrite the title and makes later
        // lookups resolve the views again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // -1 means the swatch has no primary color, and the controls background is left unchanged;
        // the secondary color is applied either way.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(secondaryColor);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No feedback is shown for either result.
            if (! "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's results. LOADED and EXPANDED install the published playlist
            // with repeat OFF and the stored shuffle mode, reconcile it with the service and
            // redraw the list. LOADED also saves it again and refreshes the controls. NOT_LOADED
            // starts an expansion, and an ERROR carrying status ERROR_EXPANDING hides the refresh
            // progress.
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it has none or is playing this one.
                boolean doSync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // doSync above was computed against the previous playlist, before the field is
                // replaced, so it says whether the service was idle or holding the old copy of
                // this list. A null result means there is nothing to install.
                Playlist loadedPlaylist = Radio248458_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Make sure the loaded playlist is saved.
                    savePlaylist();

                    // Handing over after syncServicePlaylist means that a service which had no
                    // playlist, or had the old copy of this one, ends up holding exactly the new
                    // object.
                    if (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        // Start blinking the current time
                        startBlinking();
                    }
                }

                return;
            }

            if ("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the track list, since there isn't a saved copy to load.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as LOADED, except there is no extra save, because expandPlaylist asked the
                // manager to save after expanding.
                boolean doSync = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio248458_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends even when no playlist was published.
                hideRefreshAction();
                return;
            }

            if ((! "com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                && ("com.mivorio.dev241078.app883936.Radio248458.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                final String statusValue = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                {
                    // valueOf throws for a string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignores every broadcast unless this activity's playlist is the one in the service.
            // STATE_CHANGED carries a PlaybackState name and updates the buttons, blink, seek bar
            // and title, then redraws the list so rows show the new state. POSITION_CHANGED moves
            // the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
            // message as the title.
            String action = intent.getAction();

            if (! isPlayingPlaylist())
            {
                // Nothing of interest when this activity's playlist isn't the one playing.
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing already shows pause and resets the position, so the new track
                    // starts from 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                        {
                            // Clear icecast track text, but leave no track text
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, play shows and the time blinks until playback resumes or
                    // stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as position 0.
                    final int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                final int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);

                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already shows no_track, so stale stream text does not
                // reappear.
                if ((text != null) && (text.length() != 0))
                {
                    // Prevent icecast data from appearing when the service is stopped.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED causes no change here. Only ERROR is handled, and only when it carries
            // a message.
            if ((! "com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action))
                && ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)))
            {
                final String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * AsyncTask that synchronizes the cache with the playlist's current state.
     *
     * Unpins cached items whose files should not be kept, pins downloaded files that should be,
     * re-queues queued items when auto-queue is on, and sets the cache status of the playing item
     * and of items that are marked active but are not.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services on the background thread without a null check.
         */
        Radio248458 activity;

        /**
         * Executes sync in background.
         *
         * @return {@code true} if at least 1 item's status has changed
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            // Walks the playlist and stops early once cancelled. With a bound playback service,
            // cached items are pinned or unpinned by the keep setting and file existence. Queued
            // items are downloaded when auto-download is on, and items marked playing or streaming
            // that are not the current item of this playing playlist are set to STOPPED. The
            // current item gets STREAMING, PLAYING or PAUSED. Without a service only the pinning
            // step runs.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoQueue  = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final boolean activityIsPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item is used instead of the service's
                    // item, and playlistItemIsCurrent is also combined with
                    // activityIsPlayingPlaylist before any status is set.
                    final AudioItem playlistCurrentItem = activityIsPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistItemCount = activity.playlist.size();

                    for (int i = 0; (i < playlistItemCount) && (! isCancelled()); ++i)
                    {
                        final AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null)
                        {
                            continue;
                        }

                        final String playlistItemSource     = playlistItem.uri;
                        final boolean playlistItemIsCurrent = playlistItem.isSameAs(playlistCurrentItem);

                        if (activity.audioCacheService.isInCache(playlistItemSource))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemSource);

                            if (cacheItem.pinned)
                            {
                                // Example: with keep-cache on and the pinned file deleted, the
                                // item is unpinned and changed becomes true; with keep-cache off,
                                // every pinned item is unpinned.
                                if (! ((keepCached) && (activity.cacheFileExists(cacheItem.fileName))))
                                {
                                    // Either we aren't supposed to be caching, or the file
                                    // doesn't actually exist anymore.
                                    activity.audioCacheService.setPinned(playlistItemSource, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unpinned item is pinned when its file should be
                                // kept and exists; otherwise its status is reset to NONE. Either
                                // way the list needs redrawing.
                                if ((keepCached) && (activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    // Should be pinned to keep the cache file.
                                    activity.audioCacheService.setPinned(playlistItemSource, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(playlistItemSource, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // Downloads are requested again only for downloadable on-demand items.
                            if ((autoQueue) && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if ((playlistItem.isDownloadable()) && (! playlistItem.type.isLiveStream()))
                                {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                && ((! activityIsPlayingPlaylist) || (! playlistItemIsCurrent)))
                            {
                                // This item isn't supposed to be active.
                                activity.audioCacheService.setStatus(playlistItemSource, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the current item of this playing playlist gets an active status,
                        // and a stopped service sets nothing.
                        if ((activityIsPlayingPlaylist) && (playlistItemIsCurrent))
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(playlistItemSource, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(playlistItemSource, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(playlistItemSource, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    final int playlistItemCount = activity.playlist.size();

                    for (int i = 0; (i < playlistItemCount) && (! isCancelled()); ++i)
                    {
                        final AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null)
                        {
                            continue;
                        }

                        final String playlistItemSource = playlistItem.uri;

                        if (activity.audioCacheService.isInCache(playlistItemSource))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemSource);

                            // Same pin rules as above; continue skips the changed flag for items
                            // left as they are.
                            if (cacheItem.pinned)
                            {
                                if ((keepCached) && (activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setPinned(playlistItemSource, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if ((keepCached) && (activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(playlistItemSource, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(playlistItemSource, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Updates the UI to reflect changes to the cache.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            // Runs on the main thread after doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            final Boolean changed = (Boolean) result;

            if ((! isCancelled()) && (changed) && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
