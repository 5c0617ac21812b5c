/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by sending it play, pause, stop, previous and
 * next intents. The playlist is either built straight from resource arrays in onCreate or, when
 * expandable, produced by Radio248462_PlaylistManager and delivered through local broadcasts that
 * PlaylistManagerReceiver turns into a new list handed to the service. AudioServiceReceiver and
 * progressUpdater keep the title, time text, seek bar and play/pause buttons in step with the
 * service, but only while it plays this screen's playlist. onStart binds the service and registers
 * the receivers, and onStop unbinds and unregisters each of them, so these calls always come in
 * pairs.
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter listeners, so
 * one activity instance receives list taps, long-press menus and button presses. Most view and
 * service state is rebuilt between onStart and onStop. The track info fields and the flags under
 * the SAVED_ keys are carried across recreation by onSaveInstanceState and read back in onCreate.
 */
public class Radio248462 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Read only in onCreate on a fresh start. Its int value becomes autoPlayTrack, which is -1
     * when the extra is absent, and that track is played once the service connects.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * The same file name goes to the playlist manager for LOAD, SAVE and EXPAND requests and into
     * the load PendingIntent of the download-and-play action, so all of them read and write one
     * stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio248462_playlist.json";
    /**
     * The asset folder for lists built from resources. onPrepareDialog also falls back to it when
     * it joins an asset track's path and there is no playlist to supply a folder.
     */
    private static final String PLAYLIST_ASSET = "Radio248462/radio_playlist_20";
    /**
     * Set as the cache service's current file when it connects. Entries stored under
     * CACHE_FILE_LEGACY are then merged into it through loadAndMerge.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CACHE_FILE_LEGACY = "Radio248462_cache.dat";

    /**
     * Keys for the track index and player type extras that go on the play intents sent to
     * AudioService here, including the one wrapped in a PendingIntent for download-and-play.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev241078.app883936.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE";
    /**
     * Written both to audioService.playerType and into EXTRA_PLAYER_TYPE each time this screen
     * hands its playlist to the service or binds it.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It is the maximum age passed to
     * loadPlaylist, except in onCreate while track info is being restored, where 0 is passed
     * instead.
     */
    private static final long ONE_DAY = 86400000L;
    private static final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Bundle keys for the pending track info fetch, the dialog's field texts and scroll offset,
     * the refresh flags and the status line. onSaveInstanceState writes each key and onCreate
     * reads the same key back, so the two sides must stay paired.
     */
    private static final String SAVED_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own preferences from getPreferences, which are separate from the
     * named file returned by getPrefs. saveScrollPosition writes all three keys, and
     * restoreScrollPosition reads only the top index.
     */
    private static final String PREF_LIST_STATE = "playerState";
    private static final String PREF_TOP_INDEX = "listIndex";
    private static final String PREF_LIST_TRACK = "currentTrack";

    private static final int CONTENT_LAYOUT = R.layout.audio_main;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static boolean INITIALIZED = true;

    private static final String ACTIVITY_TYPE = "Radio";
    private static final String EVENT_SUFFIX = "_event";
    /**
     * -1 means no theme has been chosen yet; onCreate replaces it with ColorUtils.getDefaultColor.
     * Both share paths pass it to ColorUtils.getLabel to build their fallback text.
     */
    int themeId = -1;
    /**
     * Static, so every instance shares it. isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The last text given to setTrackTitle. It is saved in the bundle and compared with the
     * no_track string to decide when a stopped state may blank the title.
     */
    private String statusText;

    /**
     * The list this screen shows and plays. It can be replaced by the service's copy when that
     * copy isSameAs it, or by the manager's list after a load or expand broadcast, so a reference
     * taken earlier can go stale.
     */
    private Playlist playlist;
    private int swatchColor;

    /**
     * Taken from the binder on connection and nulled in onDestroy. Most methods check it for null
     * first, because it stays null until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheConnection. While it is null, download and delete requests go to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession cacheBinding;

    /**
     * Cancelled and cleared in onStop. Its loops check isCancelled on every step, so they stop
     * early once it is cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * The content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts shown in the track info dialog, filled by fillTrackInfo or TrackInfoLoadCallback
     * and saved across recreation. Each one hides its heading and line when it is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // task to fill in info on a track for the track info box
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * The page address whose stream info fetch last failed with one of the codes
     * TrackResolveListener records. isNewHtml compares against it, so that page is not fetched
     * again. It is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * In that case the list arrives asynchronously, is saved in onStop and is reloaded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the list are ready. serviceConnection
     * and refreshList clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * These values serve twice: as group ids in the track context menu and as request codes for
     * the storage permission. That lets onRequestPermissionsResult tell which sound type was asked
     * for.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Ids of the managed dialogs. onCreateDialog builds them, and onPrepareDialog fills them or
     * starts their work each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // request code for handling write settings permission
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Both are -1 when nothing is pending. pendingRequestType holds the track's list position, not
     * a ringtone type. The pair is kept while the user visits a permission screen, so
     * onActivityResult or onRequestPermissionsResult can replay the request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily. trackTitleView and seekBar are dropped in onStop so the
     * next lookup finds the current views.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already shown instead
     * of adding a second toast.
     */
    private Toast toast = null;
    /**
     * The colors that tint the playback controls. applyToolbarColor replaces them from the toolbar
     * theme or from the swatch text color.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and stops onStart from binding a second
     * time before onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which context-menu items are offered and whether share sits in the
     * action bar. onContextItemSelected checks the chosen item against them again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    /**
     * The list view and its layout manager. The layout manager also finds and restores the first
     * visible row that is kept in preferences.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible.
     */
    private boolean progressToggle = false;
    /**
     * Created on the thread that builds the activity. showTrackInfo and the error paths of
     * onPrepareDialog post to it, so their dialog changes run after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set by startRefreshSpin when the refresh menu item does not exist yet. onCreateOptionsMenu
     * starts the spin once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item at all. It is set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and it is saved
     * so onCreate can tell the dialog is being restored.
     */
    boolean showingTrackInfo;

    private int displayRotation = -1;

    // track index passed in the intent; remembered until the service is attached
    private int autoPlayTrack = -1;

    /**
     * On connection it takes the service from the binder and refreshes the controls, then
     * reconciles playlists. It adopts the service's copy when that copy isSameAs ours, and hands
     * ours over when the service has no list or an empty one. A different, non-empty service
     * playlist is left alone, and any pending auto-play runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // update status text, position, etc. (if anything is playing)
            updateNowPlaying();

            // Starts the paused-state blink at once when the binding completes while the service
            // is already paused on our playlist.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink(Radio248462.this);
            }

            if (playlist != null && audioService != null) {
                // see what the audio service is doing
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    // the service is already using our playlist, so use its copy
                    if (playlist.isSameAs(playing)) {
                        // Adopting the service's instance means later index and mode changes made
                        // here act on the list the service plays. The adapter is pointed at the
                        // same instance.
                        playlist = playing;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    // service is not using a playlist, so use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                }

                // An index from the launching intent wins over autoPlayPending. Both are cleared
                // so a later reconnection does not play again; for example, an extra of 4 plays
                // track 4 once and resets autoPlayTrack to -1.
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Keeps audioCacheService in step with the cache binding. On connect it points the service at
     * the current cache file and merges the older file into it; on disconnect it clears the flag
     * and the binding handle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(CACHE_FILE);
            audioCacheService.loadAndMerge(CACHE_FILE_LEGACY);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * The blink timer's tick. It alternates currentTimeView between VISIBLE and INVISIBLE, and
     * does nothing while that view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, with -1 shown as "0:00". It
     * reschedules itself one second later only while the service is playing, so it ends once
     * playback stops. It posts on the seek bar when one is held, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative position is ignored. Any other position goes to playTrack, which also needs the
     * adapter to have an item at that position.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the list position and its group id names the action; onContextItemSelected
     * reads both back. The track info item appears only when the position holds an item, and the
     * ringtone item also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(PERMISSION_REQUEST_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            // Group 4 must match the share case in onContextItemSelected.
            final int shareGroup = 4;
            menu.add(shareGroup, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write settings screen.
     * @param requestCode Standard requestCode argument
     * @param resultCode Standard resultCode argument
     * @param data Standard data argument
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen opened by requestWriteSettingsPermission returns with
        // this code. If the permission is now granted, the stored menu action is replayed through
        // saveWithPermission; if not, the pending values are dropped so no later result can replay
        // a stale request.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    saveWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by the clicked view's id. Play, pause and stop need a bound service, while
     * previous and next fall back to moving our own list's cursor when the service is not playing
     * our playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service first, then asks it to start at our
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                       (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, Radio248462.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays our list, the request goes to it. Otherwise only our own
            // cursor moves, and the list is redrawn to show the new current row.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio248462.this,
                        audioService.getClass());
                startService(intent);
            } else {
                // if we're not playing yet, work on our own playlist
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // if we're not playing yet, work on our own playlist
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // setPlaylistMode saves to preferences
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle moves SEQUENTIAL to
                // SHUFFLE and everything else to SEQUENTIAL.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist the
            // cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The group id picks the action and the item id gives the list position. Ringtone,
     * notification and alarm first need write-settings access, which is requested through a system
     * screen when it is missing. Groups 11 to 19 cover download, cache and playback actions, and
     * each does nothing when the playlist, item or service it needs is absent. Any other group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items carrying id -1 did not come from onCreateItemContextMenu, so they go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean handled = true;
        int errorMessageId;
        AudioItem audioItem;

        switch (item.getGroupId()) {
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case PERMISSION_REQUEST_RINGTONE:
            if (ringtoneAllowed) {
                // Below Android M, canWriteSettings is always true, so these cases go straight to
                // the storage permission check in saveWithPermission.
                if (canWriteSettings()) {
                    saveWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                }
            }
            break;
        case PERMISSION_REQUEST_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(PERMISSION_REQUEST_ALARM, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                }
            }
            break;
        case 4: // share
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        String shareText = describeNowPlaying(listItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    ColorUtils.getLabel(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessageId = R.string.error_no_playlist;
                    Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 11: { // download and play
            if (playlist == null) {
                break;
            }

            audioItem = playlist.getItem(position);
            if (audioItem == null) {
                break;
            }
            // Live streams and items not marked downloadable are skipped without a message.
            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                // not downloadable
                break;
            }
            // The play request and the playlist-load request are wrapped in separate
            // PendingIntents, each with a code from RequestCodes.next(). The system treats
            // PendingIntents for one component that differ only in extras as the same unless their
            // request codes differ.
            int reqCode = RequestCodes.next();
            Playlist destinationPlaylist = playlist;
            String audioTitle = audioItem.title;

            Intent playService = new Intent(
                    "com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
            playService.putExtra(EXTRA_TRACK_INDEX, position);
            playService.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            if (destinationPlaylist != null) {
                playService.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", destinationPlaylist.id);
            }
            playService.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio248462_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
                playService.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", audioTitle);
            }
            Intent playlistLoadService = Radio248462_PlaylistManager.createLoadIntent(
                    this, PLAYLIST_FILE);
            playService.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadService, 0));
            // built before the download starts, because the cache service launches it when done
            PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playService, 0);
            // With the cache service bound, the download starts through a direct call. Otherwise
            // the same request goes out as a DOWNLOAD intent with AUTOPLAY set, carrying the
            // PendingIntent to fire afterwards.
            if (pendingIntent != null) {
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent cacheService = new Intent(
                            "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheService.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                    cacheService.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                    cacheService.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(cacheService);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            } else {
                errorMessageId = R.string.error_unable_to_start_audio_service;
                Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case 12: // download
            if (playlist == null) {
                break;
            }

            audioItem = playlist.getItem(position);
            if (audioItem == null) {
                break;
            }
            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                // not downloadable
                break;
            }
            // Download without autoplay, either through a DOWNLOAD intent with AUTOPLAY false or
            // through the bound service's downloadFile.
            if (audioCacheService == null) {
                intent = new Intent(
                        "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                startService(intent);
            } else {
                audioCacheService.downloadFile(audioItem.uri);
            }
            break;
        case 13: // cancel download
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14: // play
        case 15:
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        case 16: // pause
            // Pause and stop act only when the service plays our playlist and the chosen row is
            // its current track. Any other row is ignored.
            if (audioService == null || playlist == null) {
                break;
            }
            if (!playlist.isSameAs(audioService.getPlaylist())) {
                break;
            }
            if (!playlist.isCurrentIndex(position)) {
                break;
            }

            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            intent = new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;
        case 17: // stop
            if (audioService == null || playlist == null) {
                break;
            }
            if (!playlist.isSameAs(audioService.getPlaylist())) {
                break;
            }
            if (!playlist.isCurrentIndex(position)) {
                break;
            }

            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;
        case 18: // delete
            if (audioService == null || playlist == null) {
                break;
            }
            // If the row is the playing track, playback stops and its cache progress is reset to
            // 0. For any other row only the progress reset happens, which needs a bound cache
            // service. The list is redrawn only when one of these changes happened.
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoStart(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                }
                changed = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
                changed = true;
            }

            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }

            break;
        case 19: // remove from cache
            if (playlist == null) {
                break;
            }
            audioItem = playlist.getItem(position);
            if (audioItem == null) {
                break;
            }
            if (audioCacheService == null) {
                intent = new Intent(
                        "com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                startService(intent);
            } else {
                audioCacheService.removeCachedFile(audioItem.uri);
            }
            break;
        default:
            handled = false;
            break;
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * The order matters. The controls stub and buttons must exist before applyToolbarColor tints
     * them at the end, and recyclerView must be set before refreshList runs in the non-expandable
     * branch. Saved state is read before the playlist is loaded so the maximum age can depend on
     * whether track info is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248462_activity_title);

        final int controlsStub = R.id.music_controls;
        ViewStub stub = (ViewStub)findViewById(controlsStub);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // bind the recyclerview to the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ColorUtils.getDefaultColor(this);
        }

        // true when the track info dialog is showing or being fetched
        boolean restoringTrackInfo;

        // A saved pendingItem means a track info fetch was running. That counts as restoring even
        // when the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_TRACK_INFO_DIALOG);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_TRACK_INFO_STATE);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(SAVED_PROGRESS_STATE);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is used only on a fresh start. After recreation the same launching
        // intent would otherwise play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, the path is chosen here. An expandable list is
        // requested from the manager and arrives through PlaylistManagerReceiver; a plain list is
        // built from the four resource arrays and shown at once.
        if (!Radio248462_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248462_track_types, R.array.Radio248462_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes 86400000, while a start with the track info
                // dialog up or a fetch pending passes 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? ONE_DAY : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_ASSET;
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Radio248462_track_files,
                        R.array.Radio248462_track_titles,
                        R.array.Radio248462_track_descriptions,
                        R.array.Radio248462_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                refreshList();
            }
        } else {
            // A load is already running, so no new request is sent and its result arrives as a
            // broadcast. Expandability is recomputed only on a fresh start, since after recreation
            // it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                         Playlist.isExpandable(this, R.array.Radio248462_track_types, R.array.Radio248462_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio248462_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // the hardware volume buttons control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Called once per id until removeDialog discards that dialog. The track info view is kept in
     * trackInfoView because onPrepareDialog fills it each time the dialog is shown.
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
                    public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and forgets the item.
                    // removeDialog makes the next showDialog build a fresh dialog, whose
                    // preparation starts a new fetch.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        Radio248462.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and its spin starts here if startRefreshSpin ran before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // we don't have an ad area until after we call setContentView
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any track info fetch, forgets the pending item and stops the blink timer before the
     * activity goes. The service reference is dropped here, while unbinding itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Share text is chosen in order: the service's now-playing text plus the uri of a remote item;
     * then our list's current item through describeNowPlaying; and last the listening_to text with
     * the theme label. The shuffle items leave handled false, so after changing the mode they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so refreshList can restore it when the
            // new list arrives.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            // share what's playing, or else the current item of our playlist
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem listItem = playlist.getCurrentItem();
                shareText = describeNowPlaying(listItem);
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, the playback state and the current index each time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the trackInfo fields into the
     * view; for DIALOG_GETTING_TRACK_INFO it starts the fetch for pendingItem, so showing the
     * progress dialog is what begins the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleText;
        TextView artistText;
        TextView albumText;
        TextView yearText;
        TextView shoutcastText;
        TextView descriptionText;
        View artistHeading;
        View artistLine;
        View albumHeading;
        View albumLine;
        View yearHeading;
        View yearLine;
        View shoutcastHeading;
        View shoutcastLine;
        View descriptionHeading;
        View descriptionLine;
        String trackTitle;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled when the flag is off or the view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }

            titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title string; any other title is
                // shown as it is.
                trackTitle = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null) {
                    if (trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    }
                }
                titleText.setText(trackTitle);
            }

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field follows one rule: a non-empty value shows its heading, divider
            // line and text, and a null or empty one hides all three with GONE so no gap is left.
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

            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                    // restore the scroll position once the layout is done
                    final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem track = pendingItem;
            if (track != null) {
                // Live streams are looked up with StreamInfoTask unless their page failed before.
                // In that case the dialog opens at once with empty station info.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingItem = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackResolveListener(this, track));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    // this page was rejected before, so show what we have
                    showTrackInfo(track, StationInfo.empty());
                    return;
                }

                pendingItem = track;
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, track);

                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;
                    try {
                        String assetFilePath = track.uri;
                        // Example: folder "Radio248462/radio_playlist_20" and uri "a.mp3" give
                        // "Radio248462/radio_playlist_20/a.mp3". A null or empty folder leaves the
                        // uri as the path.
                        String playlistFolder = playlist != null ? playlist.folder : PLAYLIST_ASSET;
                        String path = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + assetFilePath : assetFilePath;
                        AssetFileDescriptor fd = getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio248462.this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up remotely by their
                // uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{track.uri});
                return;
            }
            // Reached when no item is pending. The progress dialog is closed and an error toast is
            // shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio248462.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the user's answer to a runtime permission request.
     * @param requestCode the original requestCode argument sent with the permission request
     * @param permissions full list of permissions requested
     * @param grantResults results parallel to permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromMenu(pendingRequestType, ringtoneType);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromMenu(pendingRequestType, ringtoneType);
            }
            break;
        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtoneFromMenu(pendingRequestType, ringtoneType);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For an expandable playlist the ad is refreshed and the manager's stored status decides the
     * next step. EXPANDED triggers a fresh expand, and SAVED reloads the file if it is at most one
     * day old. Any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio248462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only when it is set, and onCreate treats its presence as a fetch to
     * resume. The scroll offset is read from the live view only while the dialog shows; otherwise
     * no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVED_TRACK_INFO_STATE, pendingItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SAVED_TRACK_INFO_DIALOG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_PROGRESS_STATE, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the service once per start, asking it for the START action with the radio player type,
     * and registers the three local receivers. The controls are refreshed at the end.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so a start and stop cycle never registers one twice.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls only if the service is still held. On a first start audioService
        // is null and onServiceConnected does this instead.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service and unregisters all three receivers. The cached title view and seek bar
     * are dropped, and stopRefreshSpin also clears startProgressWhenReady.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio248462_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text color is passed on, where
     * -1 again means use the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(CONTENT_LAYOUT);
    }

    /**
     * Builds the share text for one item and always wraps it in the listening_to string. A remote
     * item gets its uri after the title, and with no title the uri alone is used.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album and year "1999" give "Song (A,
                // 1999)". Only album "B" gives "Song (B)", and none of the three leaves "Song".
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item's uri is appended after a space, so "Song" with uri U becomes
                // "Song U".
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title the uri alone is used. With neither, the text is empty but is
                // still passed to listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then makes sure the storage permission is held. If it is missing, the
     * user is asked, either after a rationale dialog or directly, and the grant arrives in
     * onRequestPermissionsResult. If it is held, the sound is set at once and the pending values
     * are cleared.
     */
    private void saveWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio248462.this,
                                            new String[]{PERMISSION_WRITE_STORAGE}, pendingRequestCode);
                                    return;
                                }
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            }
            // Without a rationale to show, the system permission dialog is requested directly with
            // the sound request code, which onRequestPermissionsResult maps back to a
            // RingtoneManager type.
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION_WRITE_STORAGE}, requestCode);
            return;
        }

        // The permission is already held, so the request code is mapped to its RingtoneManager
        // type and applied immediately.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            setRingtoneFromMenu(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            setRingtoneFromMenu(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case PERMISSION_REQUEST_ALARM:
            setRingtoneFromMenu(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Records the request and shows a rationale. OK opens the system write-settings screen for
     * this package with REQUEST_CODE_WRITE_SETTINGS, whose return onActivityResult handles. Any
     * other button, or cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons, and the listeners tell them apart by which, treating
     * anything but BUTTON_POSITIVE as a refusal. Back or a touch outside the dialog goes to the
     * cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE, passing the maximum age in milliseconds.
     * PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED leads to a full expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.action.LOAD", null,
                this, Radio248462_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists from Android M on. Earlier versions have no such runtime
     * check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks that the file at the service's path for that name exists on disk.
     */
    private static boolean isFileCached(Radio248462 activity, String fileName) {
        if (activity.audioCacheService == null) {
            return false;
        }
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File file = new File(activity.audioCacheService.getFilePath(fileName));
        return file.exists();
    }

    /**
     * Tests whether a page was rejected before as track metadata.
     * @param html the page address of a pending track info request
     * @return true if it has not been rejected before
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands a newly loaded list to the service. In both shown callers self.playlist has already
     * been set to the new list. If the service holds a list that neither matches it nor isSameAs
     * it, nothing is handed over. If the service list isSameAs the new one without matching, the
     * current index is carried over to the new list.
     */
    private static void setPlaylistFromManager(Radio248462 self, Playlist playlist) {
        if (self.audioService == null || playlist == null) {
            return;
        }

        Playlist serviceList = self.audioService.getPlaylist();

        if (serviceList != null) {
            if (!serviceList.matches(self.playlist)) {
                if (!serviceList.isSameAs(playlist)) {
                    return;
                }

                int newIndex = -1;

                // keep the service's current track current in the new list
                int oldIndex = serviceList.getCurrentIndex();
                // The old index is kept only while the new list still holds the item the service
                // is playing there. For example, index 3 holding the current item stays 3.
                boolean samePlayer = oldIndex != -1 && AudioItem.areSame(
                        playlist.getItem(oldIndex), self.audioService.getCurrentItem());

                if (!samePlayer) {
                    // match the playing item first by attributes, then by uri
                    AudioItem audioItem = self.audioService.getCurrentItem();
                    if (audioItem != null) {
                        newIndex = playlist.indexOf(audioItem);
                        if (newIndex == -1) {
                            newIndex = playlist.indexOfUri(audioItem.uri);
                        }
                    }
                } else {
                    newIndex = oldIndex;
                }

                if (playlist.isValidIndex(newIndex)) {
                    playlist.setCurrentIndex(newIndex);
                }
            }

            // Whenever the service holds a list, its playback state is copied onto the new list.
            playlist.playbackState = self.audioService.getState();
        }

        self.audioService.setPlaylist(playlist);
        self.audioService.playerType = PLAYER_TYPE_RADIO;
    }

    /**
     * Null or empty messages are dropped. Otherwise the single Toast is created on first use and
     * gets the new text each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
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

    /**
     * -1 means take the primary color of the toolbar theme. If the theme attribute does not
     * resolve, toolbarColor keeps its earlier value. Any other color is used directly. The play,
     * pause and stop icons and both text views are then tinted with toolbarColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        toolbarAccentColor = toolbarColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarColor);
        }

        // set playback control colors
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, an item at the position,
     * not a live stream, and telephony for the ringtone type. Each failure shows a toast and
     * returns, and only a request that passes them all reaches SetRingtoneService.
     */
    private void setRingtoneFromMenu(int position, int ringtoneType) {
        if (!isStorageMounted()) {
            String title = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, title, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            int errorMessageId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String infoMessage = getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, infoMessage, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed
        // without it.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            int infoMessageId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, infoMessageId, Toast.LENGTH_LONG).show();
            return;
        }

        // Sends the item, its playlist folder and the RingtoneManager type. SetRingtoneReceiver
        // listens for the RINGTONE_SET and ERROR actions named after this service.
        Intent service = new Intent(this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(service);
    }

    /**
     * Looks up the time view on first use. If the layout has no such view, the text is silently
     * dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves our cursor to the track, then asks the service to play that index. The adapter must
     * hold an item at the position, or nothing is sent to the service.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, i);

            startService(intent);

            // the title view is looked up again so the new track's title gets shown
            trackTitleView = null;

            // If the binding has dropped, the play intent is also used to bind again, and
            // onServiceConnected refreshes the controls. Otherwise they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the text is saved and
     * restored with the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException; for example 99 gives the message "Invalid type: 99".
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
     * Always returns "radio_event": "Radio" lowercased, followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return ACTIVITY_TYPE.toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * Seeds the manager with a list built from an expander that carries our folder, id and modes.
     * It then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING, so the
     * expanded list is stored in PLAYLIST_FILE. PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * later stops the spin started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248462_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST_ASSET;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio248462_PlaylistManager.setCurrentPlaylist(expander.build());

        int filesResource = R.array.Radio248462_track_files;
        int titlesResource = R.array.Radio248462_track_titles;
        int descriptionsResource = R.array.Radio248462_track_descriptions;
        int typesResource = R.array.Radio248462_track_types;

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", filesResource);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", titlesResource);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionsResource);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResource);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * Creates the adapter on first use and repoints it at the current list afterwards, then
     * restores the saved scroll row. With a bound service it plays either the track from the
     * intent or, when autoPlayPending is set, track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio248462);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or when
                // it is paused on some other playlist. A service paused on our own list keeps its
                // track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file used for the shuffle and repeat modes, unlike getPreferences, which
     * is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order: the saved PLAYLIST_MODE, this playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // The stored string must be a ShuffleMode constant name, as setPlaylistMode writes it;
        // Enum.valueOf throws for any other string.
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
     * Shows the track info dialog for an item.
     * @param audioItem the item the info is about
     * @param stationInfo station metadata, or the empty instance when there is none
     */
    private void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(Radio248462.this, audioItem, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. Station info that is neither null nor the instance
     * returned by StationInfo.empty() adds the song title and a block of station lines. Artist,
     * album and year are always emptied, and the description comes from the item.
     */
    private static void fillTrackInfo(Radio248462 self, AudioItem item, StationInfo info) {
        String shoutcast;
        if (info != null && info != StationInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" with song title "Tune" gives "Station", two line
            // separators, then "Tune". An empty song title leaves just "Station".
            self.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(self.getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(self.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(self.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(self.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(self.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            self.trackInfoTitle = item.title;
            shoutcast = "";
        }
        self.trackInfoShoutcast = shoutcast;
        self.trackInfoArtist = "";
        self.trackInfoAlbum = "";
        self.trackInfoYear = "";
        self.trackInfoDescription = item.description;
    }

    /**
     * The manager takes the list from setCurrentPlaylist, so the list is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.action.SAVE", null,
                this, Radio248462_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio248462_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Applies the mode to our list and to the service's list, which may be a different instance.
     * The mode's name is stored under PLAYLIST_MODE, where getPlaylistMode reads it first; commit
     * writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist list = null;

        if (audioService != null) {
            list = audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and on our list, then stores its name under REPEAT_MODE
     * with a synchronous commit. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt(PREF_TOP_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, and 0 is
     * stored instead. The playback state and current index are stored only when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_TOP_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_LIST_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_LIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // stops blinking the current time and leaves it visible
    private static void stopBlink(Radio248462 self) {
        if (self.blinker != null && self.currentTimeView != null) {
            self.blinker.stop();
            self.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate for most service-facing UI updates. It is false when either the service or our
     * playlist is missing.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // blinks the current time while paused
    private static void startBlink(Radio248462 self) {
        if (self.blinker != null) {
            self.blinker.start();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. A read-only mount or any other state fails the check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, its action view is expanded now. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // the menu isn't ready yet; start when it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request, so a
     * menu built later does not start a spin.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays our list. The title is set only while trackTitleView
     * is null, which playTrack and onStop arrange, so a title set in the meantime is not
     * overwritten.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);

                // The one-second updater is started only while playing, and it stops itself once
                // playback ends.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The play button is hidden and the pause button shown only while the service is playing our
     * own playlist. In every other case the play button shows.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean hidePlayControl = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlayControl) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlayControl) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar if needed, sets it to 0 and shows "0:00".
     */
    private static void resetProgress(Radio248462 self) {
        if (self.seekBar == null) {
            self.seekBar = (SeekBar) self.findViewById(R.id.seekbar);
        }
        if (self.seekBar != null) {
            self.seekBar.setProgress(0);
        }
        self.setTimeText("0:00");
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
     * Reacts to the playlist manager's results. A loaded or expanded list replaces ours with
     * repeat OFF and the stored shuffle mode, and goes to the service and the adapter. A failed
     * load falls back to expanding, and errors stop the refresh spin only when the status is
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // hand the new list to the service only if it is idle or playing our playlist
                boolean servicePlaylist = true;
                // Computed before playlist is replaced, so it compares against the list shown
                // until now. It is true when the service exists and holds either no list or one
                // that isSameAs ours.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaylist = false;
                }

                // A loaded list always starts with repeat OFF and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio248462_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(Radio248462.this, playlist);
                    refreshList();
                    savePlaylist();

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink(Radio248462.this);
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored list could be used, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    servicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio248462_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(Radio248462.this, playlist);

                    refreshList();

                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spin stops even when the manager had no list to give.
                stopRefreshSpin();
            } else if ("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.Radio248462.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status must be a PlaylistStatus name for valueOf, and only ERROR_EXPANDING
                // has an effect.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshSpin();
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

    /**
     * Follows audio service broadcasts to keep the controls up to date.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only react while the service plays our playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be a PlaybackState constant name for valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing already shows the pause button and a zeroed time before any position
                // arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);
                    stopBlink(Radio248462.this);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // The controls and time reset, and the title is blanked unless it already shows
                // no_track.
                case Stopped:
                    resetProgress(Radio248462.this);
                    updatePlayControls(false);
                    stopBlink(Radio248462.this);

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayControls(true);
                    stopBlink(Radio248462.this);
                    break;
                case Paused:
                    updatePlayControls(false);
                    startBlink(Radio248462.this);
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so its rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                }
                setTimeText(TimeFormatter.format(seekPosition));
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped, a new
                // text is blanked instead unless the title already shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // as it was.
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback, in the
     * background. Each change it makes sets result, and onPostExecute then redraws the list.
     * Without a bound service only the pinned and downloaded checks run.
     */
    private class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio248462 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Cache settings are read once per run, so a change during the loop takes effect
                // on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoTransfer = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = currentPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String url = playlistItem.uri;
                        // When our list is not the one playing, nowPlayingItem is
                        // AudioItem.empty(), and a playlist item compared against it does not
                        // count as the playing track.
                        boolean sameTrack = playlistItem.isSameAs(nowPlayingItem);

                        if (owner.audioCacheService.isInCache(url)) {
                            CacheItem storedItem = owner.audioCacheService.getCacheItem(url);
                            // A pinned entry is unpinned when caching is off or its file is gone.
                            if (storedItem.pinned) {
                                boolean enabled = cacheEnabled && isFileCached(owner, storedItem.fileName);
                                if (!enabled) {
                                    owner.audioCacheService.setPinned(url, false);
                                    result = true;
                                }
                            } else if (storedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean enabled = cacheEnabled && isFileCached(owner, storedItem.fileName);
                                if (enabled) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = storedItem.state;
                            // With auto-download on, QUEUED entries start downloading, except live
                            // streams and items not marked downloadable.
                            if (autoTransfer && (state == CacheItem.CacheState.QUEUED)) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // marked as playing, but the service is not playing it
                                if (!currentPlaylist || !sameTrack) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // make the cache status of the current track match the service
                        if (currentPlaylist && sameTrack) {
                            // Playing sets STREAMING or PLAYING according to isStreaming, and
                            // paused sets PAUSED. Any other service state leaves the entry as it
                            // is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; no playback
                    // states are touched.
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String url = playlistItem.uri;

                        if (owner.audioCacheService.isInCache(url)) {
                            CacheItem storedItem = owner.audioCacheService.getCacheItem(url);
                            if (storedItem.pinned) {
                                boolean fileExists = cacheEnabled && isFileCached(owner, storedItem.fileName);
                                if (!fileExists) {
                                    owner.audioCacheService.setPinned(url, false);
                                    result = true;
                                }
                            } else if (storedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && isFileCached(owner, storedItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result.booleanValue() && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Passes StreamInfoTask results for one item back to the activity. Station info opens the
     * dialog through showTrackInfo.
     */
    static final class TrackResolveListener implements StreamInfoTask.DownloadListener {
        final Radio248462 radio;
        final AudioItem item;

        TrackResolveListener(Radio248462 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStationInfo(StationInfo info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String url, int responseCode) {
            // Only these two response codes store the failed URL. Any other code leaves lastBadHtml
            // unchanged.
            if (responseCode == -3 || responseCode == -1) {
                // isNewHtml then rejects this address, so the next request for the same page skips
                // the fetch and shows empty station info.
                radio.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives AssetInfoTask and RemoteInfoTask results for one item. Artist, album and year come
     * from the result, or are emptied when it is null. The station field is always emptied, and
     * the dialog opens at the top.
     */
    static final class TrackInfoLoadCallback implements TrackInfoCallback
    {
        final Radio248462 radio;
        final AudioItem item;

        TrackInfoLoadCallback(Radio248462 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.infoTask = null;
            radio.pendingItem = null;

            // Pass values found to the Dialog
            radio.trackInfoTitle = item.title;
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.trackInfoScrollY = 0;

            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
