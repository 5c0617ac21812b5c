/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService connection for cached copies. The playlist is built straight from resource
 * arrays in onCreate, or, when Playlist.isExpandable says so, it is loaded, expanded and saved by
 * the playlist manager service, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a service sync and a fresh adapter. Buttons,
 * menu items and per-item context menu entries send action intents to the services, and
 * AudioServiceReceiver mirrors the broadcasts the audio service sends back into the title, elapsed
 * time, play/pause buttons and list. onStart binds the service and registers receivers, and onStop
 * undoes both. Auto-play waits until both the playlist and the service connection exist. Track
 * information is fetched into fields that survive recreation through the saved instance state and
 * is shown in a managed dialog.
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
 * Activity that is also the click listener for the playback buttons and the item-click and
 * context-menu listener handed to its own PlaylistAdapter in setupRecyclerAdapter.
 */
@SuppressWarnings("all")
public class Shoutcastradio_1599835545_af4d719968 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    private static boolean dataLoaded = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker =
        new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 so that onCreate fills it from ColorUtils.getDefaultColor only once; the value
     * is later passed to ColorUtils.getLabel when a share text falls back to the app label.
     */
    int appNameResId = -1;
    /**
     * Last text given to setTrackTitle, even when no title view was found; it is saved as
     * "StatusText", restored in onCreate and compared with the no_track string by the receiver
     * before the title is cleared.
     */
    private String statusText;

    // Permission request codes
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * The three ringtone codes serve both as the type stored in pendingRequestType and as the
     * request code for requestPermissions, so onRequestPermissionsResult can match them directly;
     * they are not RingtoneManager types and are mapped to those in setRingtoneWithPermission.
     */
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Both are -1 when no permission flow is pending; they are set before any prompt is shown and
     * reset on every outcome, whether granted, refused, cancelled or completed.
     */
    private int pendingRequestType = -1;
    private int pendingPermissionItem = -1;

    // Dialog ids
    protected static final int DLG_TRACK_INFORMATION         = 2;   // Track information
    /**
     * Progress dialog id; preparing this dialog is what starts the track information fetch for
     * pendingTrackInfoItem in onPrepareDialog.
     */
    protected static final int DLG_GETTING_TRACK_INFORMATION = 3;

    /**
     * Filled by playbackConnection from the binder and set to null again only in onDestroy, so
     * after an unbind it can still be non-null while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The activity's playlist; onServiceConnected and PlaylistManagerReceiver may replace it with
     * another instance, so code that needs the playing list compares through isSameAs rather than
     * by reference.
     */
    private Playlist playlist;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;                // View used for displaying track information
    /**
     * Scroll offset of the track information dialog, saved only while the dialog shows and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * These formatted strings are what the track information dialog displays; they are written by
     * showTrackInfo, the tag callback or the error paths, and each is saved and restored under its
     * own key so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;                     // Formatted track information
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;                 // Formatted Shoutcast information
    String trackInfoDescription;

    /**
     * Item whose information is being fetched; saved as a Parcelable under "GettingTrackInfo", and
     * its presence on restore makes onCreate pass a zero max age to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running information task; cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared whenever a result or error is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Page text kept by ShowTrackInfoDownloadListener for error codes -3 and -1;
     * isDifferentFromLastHtml compares a stream URI with it, and volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadPageHtml;

    /**
     * The {@link ServiceConnection} for connecting to the {@link AudioService}.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once the AudioService binding is up: it takes the service from the binder,
        // refreshes the playback controls, reconciles the playlists and then performs any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to ServiceBinder, so this connection only works with a service
            // returning that binder type; serviceRef.get() can return null, which every later step
            // checks.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackView();

            // If the service is paused on this activity's playlist, the blinker restarts so the
            // elapsed time flashes again after the activity comes back.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // If the service has no playlist, give it ours. If it has the same playlist,
            // use the service's instance.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same as ours is adopted, so the list
                // and the service share one instance with the service's current index and state; a
                // non-empty but different playlist is left alone, so connecting does not interrupt
                // another activity's playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every place in this class that configures the service uses the same
                        // player type value 3 and turns auto-start off.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it is given ours before any
                    // playTrack call needs it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending; for example
                // AutoPlayTrack 2 plays index 2, then both markers are cleared so a later
                // reconnect does not start it again, and the return skips the second check.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference, which is why playTrack
        // rebinds when it finds serviceBound false.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set by cacheConnection; the context menu and CacheSyncTask fall back to starting
     * AudioCacheService with intents, or skip cache work, while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * The {@link ServiceConnection} for connecting to the
     * {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The current file name is set before the activity's own cache file is merged, so the
            // merge goes into that file.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599835545_af4d719968_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session is dropped along with the connection.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Lowercases "Radio" and appends "_event", so the result is always "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599835545_af4d719968_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Created on the first showToast call and reused after that.
     */
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyToolbarColors replaces them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested blocks a second bindService
     * while the first is still pending, and onStop resets both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Feature flags
    private boolean ringtoneEnabled = true;
    /**
     * These feature flags decide which context menu items are added and whether their handlers
     * act.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the action bar or is removed.
     */
    private boolean showShareAction = true;

    /**
     * Toggled on each blinker tick; it holds the visibility that the next tick will apply.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; dialog work from the
     * fetch callbacks goes through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * These receivers are created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each start registers a fresh set.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index to play automatically, read from the "AutoPlayTrack" extra on first creation; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * On each tick the elapsed time view is shown or hidden in turn, so the time flashes while
     * playback is paused; it starts on Paused and stops, with the view forced visible, on
     * Preparing, Stopped and Playing, and in onDestroy.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Polls the service position and shows it as elapsed time, and as seek bar progress when a
     * seek bar exists; -1 from getPosition shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedTime("0:00");
                    }
                    // The updater reposts itself 1000 ms later only while the service is playing,
                    // so the loop ends on its own after pause or stop; updatePlaybackView starts
                    // it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Show current playback position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedTime(TimeFormatter.format(position));
                    } else {
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the track arrays need the playlist manager, which then loads, expands and saves
     * the playlist; false means onCreate builds the playlist directly, and onStop and onRestart
     * skip manager work.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Set only when the menu keeps the refresh item; while it is null, start and stop of the
     * refresh animation only change progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean progressStartPending;
    /**
     * Decides whether the options menu keeps the refresh item; it is set when the playlist is
     * expandable and saved as "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;

    /**
     * True while the track information dialog is meant to be visible; its OK button and cancel
     * listener clear it, and it is saved so onCreate can tell that a dialog was open.
     */
    boolean showingTrackInfo;

    //region Audio control view references

    private SeekBar seekBar;
    /**
     * These views are looked up lazily with findViewById; onStop nulls trackTitleView and seekBar
     * so they are found again, which for the title also means the service's text is shown again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    //endregion

    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the scroll position through findFirstCompletelyVisibleItemPosition
     * and scrollToPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Background color applied to the music controls once a swatch other than -1 arrives.
     */
    private int toolbarSwatchColor;

    // region Audio facilities

    /**
     * {@code getRingtoneTypeName()} returns the display name of the type of sound being set.
     * @param type sound type (RingtoneManager.TYPE_*)
     * @return the name of the sound type
     * @throws IllegalArgumentException for any other type
     */
    private String getRingtoneTypeName(int type) {
        // Used only inside toast messages; an unexpected type throws before any toast is shown.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * setRingtoneFromItem uses {@link SetRingtoneService} to assign a ringtone ({@link AudioItem},
     * identified by its index in the playlist. The ringtoneType indicates what to be set.
     * @param index        Index in the current playlist of the item to assign
     * @param ringtoneType Type to assign to RINGTONE, NOTIFICATION, or ALARM
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, item found at a valid
        // index, item not a live stream, and phone service present when the type is RINGTONE; each
        // failure shows a long toast and starts nothing, so notification and alarm sounds still
        // work on devices without telephony.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index such as -1 leaves item null, which leads to the
                // could-not-get-item toast instead of a getItem call.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {

                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras; the service's RINGTONE_SET and ERROR broadcasts arrive at
                            // SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * playTrack commands the {@link AudioService} to play the track at the specified index of
     * the {@link Playlist} shown by the {@link PlaylistAdapter}.
     * @param trackIndex The index of the track in the {@link Playlist}.
     */
    private void playTrack(int trackIndex) {
        // The current index is set first so the list shows the new selection even when nothing can
        // be played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken through the adapter, whose playlist may be the service's instance
        // after onServiceConnected; nothing happens when the adapter, the item or the service is
        // missing, so a click before binding is not queued.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                // The service is given the playlist again before the play intent, so an index
                // always refers to the list the user sees.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
                                              this, audioService.getClass());
                playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                startService(playTrackIntent);
                // Clearing the cached title view makes updatePlaybackView write the service's
                // now-playing text, since it sets the title only when this view is null.
                trackTitleView = null;

                // audioService can still be set after onServiceDisconnected, so the play intent is
                // also used to bind again; otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playTrackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackView();
                }
            }
        }
    }

    /**
     * Request that the {@link SetRingtoneService} assign the {@link AudioItem} at {@code itemIndex} to the phone ringer, notification, or an alarm, depending on {@code ringtoneType}.
     * @param ringtoneType Ringtone type to assign (Ringtone, Notification, or Alarm)
     * @param itemIndex    Index of item in the playlist to assign
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        // The pending values are stored first so the dialog buttons, onActivityResult and
        // onRequestPermissionsResult can recover which request to finish.
        pendingRequestType = ringtoneType;
        pendingPermissionItem = itemIndex;
        // ringtoneType here is one of the PERMISSION_SET_* codes; without storage permission it
        // becomes the requestPermissions request code, after a rationale dialog when Android asks
        // for one.
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Shoutcastradio_1599835545_af4d719968.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, and any button other than OK, abandons the request
                                    // so a later grant cannot act on stale values.
                                    pendingRequestType = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }},
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingPermissionItem = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Storage permission is already granted, so the code is mapped to its RingtoneManager
            // type and the request completes now; an unknown code does nothing but still clears
            // the pending values.
            switch (ringtoneType) {
                case PERMISSION_SET_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     * @param maxAge maximum age of the saved playlist, in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED
        // leads to expandPlaylist in PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.action.LOAD",
                             null, this,
                             Shoutcastradio_1599835545_af4d719968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835545_af4d719968_playlist.json");
        // onCreate passes 86400000 ms, which is 24 hours, normally, and 0 when a track information
        // dialog was showing or being fetched.
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant, so this returns true; from API 23
        // the system answers through Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false, for example on a Wi-Fi-only tablet, which hides the ringtone context item.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount or missing storage makes ringtone
        // assignment show the no-storage toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise the file is
        // checked at the path the cache service builds for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds a share line from the item's tags, for example title "Song", artist "A", no album and
     * year "1999" gives "Song (A, 1999)"; a remote item gets a space and its URI appended, and an
     * item with no title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Every path, including a null item with empty text, goes through the listening_to format,
        // so the result is never returned unwrapped.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A saved mode wins; Enum.valueOf throws IllegalArgumentException if the stored name is no
        // longer a constant.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // Without a saved mode the playlist's mode is used, then the service's, and SEQUENTIAL
        // when neither exists.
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
     * showToast displays transient messages (using Toast) when the message text is
     * non-null and has at least one character.
     * @param text - text of the message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is created lazily and reused, so each new message replaces the text
            // of the one being shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * {@code requestWriteSettingsPermission} asks the user to allow writing system settings.
     * @param ringtoneType Type of setting to write (ringtone, notification or alarm)
     * @param itemIndex    Index of item in the playlist to assign
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingPermissionItem = itemIndex;

        // The OK button opens the system screen for this package; the outcome arrives in
        // onActivityResult under PERMISSION_WRITE_SETTINGS, which checks canWriteSettings again
        // and resumes with the stored pending values.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
           new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                    startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed-name preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position and
        // current track go instead to the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Refreshes title, elapsed time and buttons only when the service is on this activity's
     * playlist; with no current track only the time resets to "0:00".
     */
    private void updatePlaybackView() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is taken from the service only when the cached view is null, which
                    // playTrack and onStop arrange, so an error message or cleared title set by
                    // the receiver is not overwritten on each call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Reflect current play state
                    int position = audioService.getPosition();
                    setElapsedTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // Starts the progress loop one second later; the runnable keeps
                            // reposting itself while the service plays.
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setElapsedTime("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both exist and the service's playlist is the same as ours by isSameAs,
        // whatever the instance.
        return ((audioService != null) && (playlist != null) && (
                playlist.isSameAs(audioService.getPlaylist())));
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int trackIndex = 0;
            // NO_POSITION, for example with an empty list, is stored as 0 so restoreListPosition
            // always gets a valid start.
            trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Remember scroll location
                    editor.putInt("listIndex", trackIndex);

                    if (playlist != null) {
                        // Playback state and current index are stored with the scroll index;
                        // commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top of the list when nothing was saved.
            int itemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    private void setupRecyclerAdapter() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only hand it the new playlist so scroll state and listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist,
                            R.layout.audio_list_row_shoutcastradio_1599835545_af4d719968));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both the playlist and the service; onCreate usually reaches here before
        // binding, in which case onServiceConnected performs the play.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track plays only if the service is stopped, or paused on another
                // playlist, so a paused track of this playlist is not replaced; autoPlayTrack is
                // cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)){
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the return leaves autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private void savePlaylistFile() {
        // The playlist is put into the manager's shared slot before the SAVE action starts, and
        // the fixed JSON file name is passed as the target.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.action.SAVE",
                             null, this,
                             Shoutcastradio_1599835545_af4d719968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835545_af4d719968_playlist.json");
        Shoutcastradio_1599835545_af4d719968_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            // Both our playlist and the service's are updated because they may be different
            // instances, then the mode is saved under PLAYLIST_MODE; menu callers pass null text
            // and show no toast.
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

        // The service gets the mode through setRepeatMode, our playlist through its field, and
        // REPEAT_MODE in preferences keeps it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void startRefreshAnimation() {
        // With no refresh menu item yet, the request is only recorded, and onCreateOptionsMenu
        // starts the animation once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even when no menu item exists, so a stopped refresh is not
        // replayed later.
        progressStartPending = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it plays this playlist; for example, playback of
        // another activity's list leaves the play button showing and the pause button hidden.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        // The fetch is finished, so the task and pending item are cleared before the UI work.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            // Posted to mainHandler so a listener calling from another thread still touches
            // dialogs and fields on the UI thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFORMATION);

                    // StationInfo.empty() is compared by reference, so only that exact instance
                    // falls to the plain-title branch.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title after a blank line,
                        // using the platform line separator.
                        trackInfoTitle = stationInfo.getSongTitle().length() > 0
                                         ? item.title + ls + ls + stationInfo.getSongTitle()
                                         : item.title;
                        // Station status online or offline followed by lines for current and
                        // unique listeners, peak listeners, max listeners and bitrate.
                        trackInfoShoutcast = getString(stationInfo.status != 0
                                                       ? R.string.metadata_status_online
                                                       : R.string.metadata_status_offline)
                                             + ls +
                                             getString(R.string.metadata_current_listeners,
                                                       Integer.valueOf(stationInfo.currentListeners),
                                                       Integer.valueOf(stationInfo.uniqueListeners)) + ls +
                                             getString(R.string.metadata_peak_listeners,
                                                       Integer.valueOf(stationInfo.peakListeners)) + ls +
                                             getString(R.string.metadata_max_listeners,
                                                       Integer.valueOf(stationInfo.maxListeners)) + ls +
                                             getString(R.string.metadata_bitrate,
                                                       Integer.valueOf(stationInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no tag metadata
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description always comes from the playlist item for streams.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFORMATION);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // False for a null URI, and false when the URI equals the kept page text, in which case
        // onPrepareDialog shows empty station info without fetching.
        return (uri != null && !uri.equals(lastBadPageHtml));
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        // The same listener serves OK and Cancel, told apart by its which argument, while the
        // cancel listener covers back presses and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * setTrackTitle sets the title of the track being played.
     *
     * @param title the text to display
     */
    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so it survives in statusText even when the
        // layout has no title view.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setElapsedTime(String elapsedTimeText) {
        // The view is found lazily and cached; the progress loop and the blinker use the same
        // cached reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTimeText);
        }
    }

    /**
     * Applies the given color to the playback controls; -1 uses the toolbar theme's color.
     */
    private void applyToolbarColors(int primary) {
        // -1 asks for the toolbar theme's primary color; if that theme attribute is absent the
        // previous primaryColor is kept.
        if (primary == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The secondary color starts as the primary and is recomputed from the toolbar theme when
        // there is one.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // The primary color tints the play, pause and stop icons with SRC_IN and colors the title
        // and elapsed-time text.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play sends the current index, or 0 without a playlist, along with player type 3
            // after giving the service our playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playTrackIntent = new Intent(audioService.getPlayAction(), null,
                                                  this, audioService.getClass());
                    playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                                             playlist != null ? playlist.getCurrentIndex() : 0);
                    playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(playTrackIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass());
                    startService(pauseTrackIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null,
                                                  this, audioService.getClass());
                    startService(stopTrackIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only our playlist's current index moves and the list redraws, with no
                // playback started.
                if (isPlayingPlaylist()) {
                    Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null,
                                                    this, audioService.getClass());
                    startService(prevTrackIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list; otherwise
                // the local playlist advances with reason MANUAL.
                if (isPlayingPlaylist()) {
                    Intent nextTrackIntent = new Intent(audioService.getNextAction(), null,
                                                    this, audioService.getClass());
                    startService(nextTrackIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                                      getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // it counts as OFF, so the first tap turns on repeat for one track.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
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

    /**
     * Binds to AudioService once per start, registers the three local receivers and refreshes the
     * controls; onStop undoes the binding and the registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from starting while the first is still connecting, for
        // example when playTrack has already bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playTrackIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null,
                                                this, AudioService.class);
            playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(playTrackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // localBroadcastManager is created in onCreate, which always runs before onStart; each
            // filter lists every action its receiver dispatches on.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again.
        updatePlaybackView();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels cache syncing, unbinds,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable) {
            if (!Shoutcastradio_1599835545_af4d719968_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset so the next onStart binds again; audioService keeps its reference.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Nulling the title view makes the next updatePlaybackView show the service's text again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the control background alone; the text color goes to
     * applyToolbarColors, where -1 means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then either asks the
     * manager for the playlist or builds it from resources, and finally sets volume stream, ad and
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599835545_af4d719968_activity_title);

        // Inflate the radio controls into the stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as their click listener here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation of this instance asks ColorUtils for a value.
        if (appNameResId == -1) {
            appNameResId = ColorUtils.getDefaultColor(this);
        }

        boolean hasTrackInfoTask = false;

        // Each key read here is written under the same name in onSaveInstanceState, including
        // "LastBad7Html" and "GettingTrackInfo".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when state was saved counts as a pending track info task.
            hasTrackInfoTask = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so the controls do not start blank before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Intent extras are read only on first creation, so recreation after rotation does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding nothing new is requested; otherwise an
        // expandable playlist is loaded from its saved file and a fixed one is built here.
        if (!Shoutcastradio_1599835545_af4d719968_PlaylistManager.isLoadingOrExpanding(this)) {
            int typesId = R.array.Shoutcastradio_1599835545_af4d719968_track_types;
            int filesId = R.array.Shoutcastradio_1599835545_af4d719968_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesId, filesId);

            // A 24-hour max age is used normally; 0 is passed when a track information dialog was
            // showing or being fetched.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                if (!showingTrackInfo && !hasTrackInfoTask) {
                    loadPlaylist(86400000);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // The fixed playlist is built from the files, titles, descriptions and types
                // arrays with the same folder, source, modes and class-name id as in
                // expandPlaylist, then attached to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599835545_af4d719968/radio_playlist_39";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Shoutcastradio_1599835545_af4d719968_track_files,
                    R.array.Shoutcastradio_1599835545_af4d719968_track_titles,
                    R.array.Shoutcastradio_1599835545_af4d719968_track_descriptions,
                    R.array.Shoutcastradio_1599835545_af4d719968_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                setupRecyclerAdapter();
            }

        } else {
            // On a fresh start while the manager is busy, the flags are still computed so the
            // refresh item appears; after recreation they came from the saved state.
            if (savedInstanceState == null) {
                int typesId = R.array.Shoutcastradio_1599835545_af4d719968_track_types;
                int filesId = R.array.Shoutcastradio_1599835545_af4d719968_track_files;
                playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
                refreshActionNeeded = playlistExpandable;
            }

            // The animation request is only recorded if the menu is not built yet.
            if (Shoutcastradio_1599835545_af4d719968_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist depends on the manager: EXPANDED expands again, SAVED
        // reloads with a 24*60*60*1000 = 86,400,000 ms max age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599835545_af4d719968_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    private void expandPlaylist() {
        // The component uses the application context; the expander builds a playlist with this
        // activity's folder, source, shuffle mode, repeat OFF and class-name id, which goes into
        // the manager's shared slot.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.action.EXPAND",
                             null, getApplicationContext(),
                             Shoutcastradio_1599835545_af4d719968_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599835545_af4d719968/radio_playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Shoutcastradio_1599835545_af4d719968_PlaylistManager.setSharedPlaylist(expander.build());
        // The four resource array ids and the file name go as extras, with saving requested after
        // expanding, which is why the EXPANDED broadcast handler does not save on its own.
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
            R.array.Shoutcastradio_1599835545_af4d719968_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Shoutcastradio_1599835545_af4d719968_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Shoutcastradio_1599835545_af4d719968_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Shoutcastradio_1599835545_af4d719968_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835545_af4d719968_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, playback state and current index are written on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when one exists; onCreate treats its presence as a fetch
        // to resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPageHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch, stops the blinker and drops the service reference before the
        // activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread, reading the
     * activity's fields; doInBackground returns a Boolean telling whether any entry changed, and
     * onPostExecute redraws the list for it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Shoutcastradio_1599835545_af4d719968 activity;

        @Override
        protected Object doInBackground(Object[] ignore) {
            boolean updatesNeeded = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Pinning depends on both CacheSettings.isCacheEnabled() and the cached file
                // existing; autoDownload enables downloads of queued items.
                boolean deleteOnPlay = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), and isCurrentItem is only acted on together with
                    // isPlayingPlaylist.
                    AudioItem currentItem = isPlayingPlaylist
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between items.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A pinned entry is unpinned when caching is disabled or its file
                                // is gone.
                                if (cacheItem.pinned) {
                                    // Unpin items whose file is missing
                                    boolean hasFile = deleteOnPlay && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.audioCacheService.setPinned(fromUri, false);
                                        updatesNeeded = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists;
                                    // otherwise it resets to NONE, for example after the file was
                                    // deleted outside the app.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isPinned = deleteOnPlay && activity.cachedFileExists(cacheItem.fileName);
                                        if (isPinned) {
                                            activity.audioCacheService.setPinned(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updatesNeeded = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start downloading it
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                           cacheStatus == CacheItem.CacheState.STREAMING) {
                                    // Do not update state of current file
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current item of this playlist is marked STOPPED.
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updatesNeeded = true;
                                    }
                                }
                            }
                            // Reflect the service's state for the current track
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                                                         activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updatesNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updatesNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only pin and download state is reconciled; the continue
                    // statements skip items that need no change so they do not set updatesNeeded.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    // Unpin items whose file is missing
                                    boolean hasFile = deleteOnPlay && activity.cachedFileExists(cacheItem.fileName);
                                    if (hasFile) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isPinned = deleteOnPlay && activity.cachedFileExists(cacheItem.fileName);
                                    if (isPinned) {
                                        activity.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatesNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return updatesNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object value) {
            // The Boolean from doInBackground is unboxed; a cancelled task or a pass with no
            // change skips the redraw.
            boolean updatesNeeded = (Boolean)value;
            if (!isCancelled()) {
                if (updatesNeeded) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio menu, pins share to the action bar or removes it, and keeps the
        // refresh item only when refreshActionNeeded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed is started now that the item is
        // available.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            // refreshMenuItem becomes null so later start and stop calls only change the pending
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is preferred, skipping the no_track text, with
                // the URI of a remote item appended; without a current service track the
                // playlist's current item is used when its index is not -1.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty result falls back to the app label inside the listening_to format.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                    startService(stopTrackIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it again.
        this.retainingInstance = true;
        Object retainMe = super.onRetainCustomNonConfigurationInstance();
        return retainMe;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach it; OK and cancel both mark the dialog as no longer shown.
        case DLG_TRACK_INFORMATION:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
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
            break;

        case DLG_GETTING_TRACK_INFORMATION:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch, clears the pending item
                    // and removes the dialog so it is created fresh next time; with no task
                    // running nothing happens.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DLG_GETTING_TRACK_INFORMATION);
                    }
                }
            });
            break;

        default:
            // Other dialog ids go to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled from the trackInfo fields; each section's heading, divider and
        // text appear only when its text is non-empty and are all set to GONE otherwise.
        if (id == DLG_TRACK_INFORMATION) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                   ? trackInfoTitle
                                   : getString(R.string.track_has_no_title);
                    trackInfoTextView.setText(title);
                }
                /********** Artist text **********/
                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineDivider = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineDivider != null) {
                        artistLineDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineDivider != null){
                        artistLineDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                /********** Album text **********/
                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineDivider = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineDivider != null) {
                        albumLineDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineDivider != null) {
                        albumLineDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                /********** Year text **********/
                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineDivider = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineDivider != null) {
                        yearLineDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineDivider != null) {
                        yearLineDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                /********** Shoutcast text **********/
                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineDivider != null) {
                        shoutcastLineDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineDivider != null) {
                        shoutcastLineDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                /********** Description text **********/
                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineDivider = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineDivider != null) {
                        descriptionLineDivider.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text is laid out;
                        // the offset is restored only when there is a description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineDivider != null) {
                        descriptionLineDivider.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFORMATION) {
            // Preparing the progress dialog starts the fetch for the pending item; with none, the
            // dialog is removed through a posted runnable.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A live stream is fetched as station info unless its URI is null or equals
                    // the kept page text, in which case empty station info is shown at once.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new ShowTrackInfoDownloadListener(this, item));
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final AudioItem trackItem = item;
                    // Callback for tag-based information, used by both the asset and the remote
                    // task.
                    TrackInfoCallback mediaHandler =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo mediaInfo) {
                                // Tags that cannot be read take the error path.
                                if (mediaInfo == null) {
                                    error(null);
                                    return;
                                }
                                // Clears the pending state and removes the progress dialog before
                                // showing the result.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DLG_GETTING_TRACK_INFORMATION);

                                String title = trackItem.title;
                                String album = mediaInfo.album != null ? mediaInfo.album : "";
                                String artist = mediaInfo.artist != null ? mediaInfo.artist : "";
                                String year = mediaInfo.year != null ? mediaInfo.year : "";
                                // The tag description is used when non-empty, otherwise the
                                // playlist item's own description.
                                String description = mediaInfo.description != null && !mediaInfo.description.isEmpty()
                                                     ? mediaInfo.description
                                                     : trackItem.description;

                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(DLG_TRACK_INFORMATION);
                            }

                            // Fills the dialog with the item's title and description, or
                            // media_information_is_not_available when the description is empty,
                            // with all tag fields blank.
                            private void error(Exception e) {
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DLG_GETTING_TRACK_INFORMATION);
                                            String description = trackItem.description;
                                            if (description == null || description.isEmpty()) {
                                                description = getString(R.string.media_information_is_not_available);
                                            }

                                            trackInfoTitle = trackItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DLG_TRACK_INFORMATION);
                                        }
                                    });
                                }
                            }
                        };

                    // Asset items are opened from the assets with the playlist folder as prefix,
                    // for example folder "x" and URI "a.mp3" give "x/a.mp3"; an empty or null
                    // folder leaves the URI as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(mediaHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            uri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFORMATION);
                                        String description = item.description;
                                        if (description == null || description.isEmpty()) {
                                            description = getString(R.string.media_information_is_not_available);
                                        }

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DLG_TRACK_INFORMATION);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URI by the remote task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(mediaHandler);

                        trackInfoTask = remoteInfoTask;

                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFORMATION);
                        }
                    });
                }
            }
        }
    }

    /*
     * Context menu group ids, used in onContextItemSelected()
     */

    private final static int DLG_GROUP_TRACK_INFO = 6;

    /**
     * In the context menu the group id picks the action and the item id carries the playlist
     * index.
     */
    private final static int DLG_GROUP_RINGTONE = 1;
    private final static int DLG_GROUP_NOTIFICATION_SOUND = 2;
    private final static int DLG_GROUP_ALARM_SOUND = 3;
    private final static int DLG_GROUP_SHARE = 4;

    private final static int DLG_GROUP_PRELOAD = 11;
    private final static int DLG_GROUP_ADD_TO_CACHE = 12;
    private final static int DLG_GROUP_REMOVE_FROM_CACHE = 13;
    private final static int DLG_GROUP_PLAY = 14;
    private final static int DLG_GROUP_PLAY_FROM_CACHE = 15;
    private final static int DLG_GROUP_PAUSE = 16;
    private final static int DLG_GROUP_STOP = 17;
    private final static int DLG_GROUP_REFRESH_NOW = 18;
    private final static int DLG_GROUP_DELETE_FROM_DEVICE = 19;

    /**
     * Builds a menu only for a valid index; track info needs a non-null item, the ringtone entry
     * also needs phone service, and each sound or share entry needs its feature flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(DLG_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(DLG_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(DLG_GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(DLG_GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(DLG_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are playlist indexes, so -1 marks an item not built here and goes to the
        // superclass.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case DLG_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        // The item is stored before showDialog so onPrepareDialog finds it and
                        // starts the fetch.
                        pendingTrackInfoItem = item;
                        showDialog(DLG_GETTING_TRACK_INFORMATION);
                    }
                }
            }
            break;
            case DLG_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings permission is checked first; once granted,
                    // setRingtoneWithPermission checks storage permission and then assigns the
                    // sound.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, itemIndex);
                    }
                }
                break;
            case DLG_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case DLG_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_SET_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_SET_ALARM, itemIndex);
                    }
                }
                break;
            case DLG_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // buildNowPlayingText always wraps its text, so the empty check here
                            // falls through to the built text.
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case DLG_GROUP_PRELOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Preloading applies only to downloadable items that are not live streams; a
                    // pending PLAY intent with the index, playlist id, manager prefix and title is
                    // attached so playback can start after the download.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemIndex);
                        playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599835545_af4d719968_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        // A pending load intent travels with the play intent; each PendingIntent
                        // gets its own RequestCodes.next() code so Android keeps them as distinct
                        // intents.
                        Intent loadPlaylistIntent = Shoutcastradio_1599835545_af4d719968_PlaylistManager.getLoadIntent(this,
                                "Shoutcastradio_1599835545_af4d719968_playlist.json");
                        playTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playTrackIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads directly; otherwise the DOWNLOAD
                            // action is started with the autoplay flag and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DLG_GROUP_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Without the cache service the download is requested by intent with
                        // autoplay off.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            case DLG_GROUP_REMOVE_FROM_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        audioCacheService.removeCachedFile(item.uri);
                    }
                }
                break;
            case DLG_GROUP_PLAY:
            // Both play groups start the track through the same playTrack path.
            case DLG_GROUP_PLAY_FROM_CACHE:
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case DLG_GROUP_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen
                // index is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case DLG_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case DLG_GROUP_REFRESH_NOW:
                if (audioService != null && playlist != null) {
                    boolean refreshed = false;
                    // For the current track playback stops and the stored progress resets to 0;
                    // for other tracks only the progress resets, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        refreshed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        refreshed = true;
                    }
                    if (refreshed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DLG_GROUP_DELETE_FROM_DEVICE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        // Without the cache service the deletion is requested by the DELETE action
                        // intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.removeCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled in the switch reports true, even when its conditions let nothing
        // happen.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request only when permission
        // was granted and both pending values are set; a refusal clears them.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingPermissionItem);
                }
            } else {
                pendingRequestType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] permissionResults) {
        // Request codes are the PERMISSION_SET_* values; an empty result array, as for an
        // interrupted request, counts as not granted.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (permissionResults.length > 0 &&
                    permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                if (permissionResults.length > 0 &&
                    permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM:
                if (permissionResults.length > 0 &&
                    permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, permissionResults);
                break;
        }
        // Pending values are cleared after every result, including codes passed to the superclass.
        pendingRequestType = -1;
        pendingPermissionItem = -1;
    }

    /*
     * Service handling
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist, so another activity's
         * playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00
                        // before playback actually starts.
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing calls updatePlaybackView, which also restarts the one-second
                        // progress loop.
                        updatePlaybackView();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list redraws after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTime(TimeFormatter.format(seekPosition));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped a non-empty text is
                // blanked unless the title already reads no_track, for example a late track name
                // arriving after stop.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title; a missing message leaves it as it is.
                    setTrackTitle(errorMessage);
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
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service. If the service holds the same
     * playlist, its current track and playback state carry over to the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receiver has already stored the new playlist in the playlist field, so the matches
        // check compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist that matches needs no index recovery; one that is neither
                // matching nor the same as the new list belongs to other playback, and the method
                // returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points, in the new playlist, at
                    // the track the service is actually on. Otherwise the track is searched in the
                    // new playlist, first as an item and then by URI. The result stays -1 when
                    // neither search finds it, and isValidIndex then leaves the new playlist's
                    // current track as it was.
                    if (playingTrack == -1 ||
                        !AudioItem.areSame(newPlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingTrack = newPlaylist.indexOf(currentItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // For example, if the service is on its index 4 but the new list holds that
                    // item at 2, indexOf returns 2 and the new playlist's current index becomes 2.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }

                // Copy the service's playback state
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns the playlist manager's broadcasts into a new playlist, an expand request or the end of
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service had no
                // playlist or was on the previous one.
                boolean playingUs = audioService != null && (
                   (audioService.getPlaylist() == null) ||
                   (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1599835545_af4d719968_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    // A loaded playlist always gets repeat OFF and the saved or derived shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // The loaded playlist is saved back through the manager after the adapter is
                    // set up.
                    savePlaylistFile();

                    if (playingUs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackView();

                    // A paused service on this playlist restarts the blinker after the reload.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingUs = audioService != null && (
                   (audioService.getPlaylist() == null) ||
                   (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1599835545_af4d719968_PlaylistManager.getSharedPlaylist();
                // Same adoption as on load, without saving here because the expand request asked
                // for a save afterwards; the animation stops even when no playlist arrived.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (playingUs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                                        "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING stops the refresh animation; valueOf throws for an
                    // unknown status name.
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

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Listener for the station information task; it keeps references to the activity and to the
     * requested item and forwards results to them.
     */
    static final class ShowTrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
        final Shoutcastradio_1599835545_af4d719968 outer;
        final AudioItem item;
        ShowTrackInfoDownloadListener(Shoutcastradio_1599835545_af4d719968 outer, final AudioItem finalItem) {
            this.outer = outer;
            item = finalItem;
        }

        @Override
        public final void onStationInfo(StationInfo stationInfo) {
            // showTrackInfo posts its UI work to the main handler, so this may be called from any
            // thread.
            outer.showTrackInfo(item, stationInfo);
        }

        @Override
        public final void onError(final String html, final int error) {
            // Keep the page contents for these error codes
            if (error == -3 || error == -1) {
                outer.lastBadPageHtml = html;
            }
        }
    }
}
