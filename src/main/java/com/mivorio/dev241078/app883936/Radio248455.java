/*
 * Screen that lists a playlist of audio tracks and streams and controls playback by sending action
 * intents to AudioService. It binds that service in onStart and unbinds it in onStop, together
 * with three local broadcast receivers. The playlist is either built in place from resource arrays
 * or, when those arrays are expandable, loaded, expanded and saved by Radio248455_PlaylistManager,
 * whose results come back through PlaylistManagerReceiver. AudioServiceReceiver,
 * updatePlaybackState and the progress runnables keep the title, elapsed time, seek bar and
 * play/pause buttons in step with the service, and the receiver ignores broadcasts unless the
 * service holds a playlist that isSameAs this screen's. The row context menu offers ringtone,
 * share, track-info, download and cache actions, and its ringtone requests pass through
 * write-settings and storage permission steps that carry the choice in pendingPermissionType and
 * pendingTrackIndex.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio248455 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and put back on screen in onCreate. A Stopped broadcast or a now-playing
     * update compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Background pass over the playlist's cache entries; onStop cancels it and drops the
     * reference, and onPostExecute skips its redraw once cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in audioServiceConnection and set to null only in onDestroy. Nearly
     * every playback action checks it and quietly does nothing while it is null, so a tap before
     * the bind completes has no effect.
     */
    private AudioService audioService;
    /**
     * Set when audioCacheConnection connects. Download and delete actions call it directly when it
     * is present and otherwise start AudioCacheService with an intent carrying the same uri.
     * Cancelling a download and resetting progress work only through this reference.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager. onStart creates and registers one only when the field is null, and onStop
     * unregisters it and sets the field back to null, so repeated starts never register a receiver
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast manager obtained in onCreate; all three receivers are registered and
     * unregistered through it, so they hear only broadcasts sent through LocalBroadcastManager
     * inside this app.
     */
    private LocalBroadcastManager broadcastManager;
    private Radio248455.AudioServiceReceiver audioServiceReceiverInstance;
    private Radio248455.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Primary color from onToolbarSwatchReady, also painted onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Root view of dialog 2, inflated when that dialog is created. onPrepareDialog fills its rows
     * and onSaveInstanceState reads its scroll offset, and both check it for null first.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is written to the bundle only while the
     * dialog is showing, restored with a default of 0, and set back to 0 whenever showTrackInfo
     * fills in a new track.
     */
    int trackInfoScrollY;
    int defaultColor = -1;
    /**
     * The six trackInfo strings are the rows of dialog 2. onPrepareDialog shows a row's heading,
     * divider and text only when its string is non-null and non-empty; showTrackInfo sets artist,
     * album and year to "", so those rows are hidden after a station lookup.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or a cancel clears it.
     * It is saved across recreation. When it is restored true, or a lookup item is restored,
     * onCreate asks the playlist manager for a load with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata lookup dialog 3 is running. It is set before showDialog(3) and cleared
     * as soon as the lookup reports back, fails to start or is cancelled. It is saved as a
     * parcelable so a recreated activity still knows which item was being queried.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata lookup. It is stored before execute is called so that dialog 3's cancel
     * listener and onDestroy can cancel it; showTrackInfo and the stream callback clear it when a
     * result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because the stream lookup's callback writes it. Holds the URL of the last stream
     * whose lookup failed with a lasting error. isNewText compares against it, so a repeated
     * request for that URL shows the item's own details without querying the server again. Saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need the playlist manager. When true, the playlist is loaded,
     * expanded and saved through Radio248455_PlaylistManager, onStop saves it and onRestart
     * reloads it. When false, onCreate builds the playlist directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected and updateTrackList first has both a playlist and
     * a service plays track 0 and clears it; a requested autoPlayTrack takes precedence. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Context-menu group (1 ringtone, 2 notification sound, 3 alarm) and row index waiting on a
     * permission; both are -1 when nothing is pending. Declining, cancelling or finishing the
     * request resets them, while the positive buttons leave them for onActivityResult or
     * onRequestPermissionsResult.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    /**
     * Single Toast reused by showToast: each new message replaces the text of the same toast and
     * shows it again instead of creating another one.
     */
    private Toast toast;
    /**
     * Playlist shown in the list. It can be replaced by the service's own instance when
     * onServiceConnected finds the two are the same, or by the manager's playlist when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    /**
     * Tint for the control icons and the title and time texts. Both tints keep this starting value
     * until applyToolbarColors is handed a vibrant color or finds a toolbar theme.
     */
    private int themeColor;
    private int themeColorVariant;
    /**
     * audioServiceBinding is set when bindService is called and cleared, with audioServiceBound,
     * only in onStop. onStart binds only when both are false, so a second start before the
     * connection arrives does not bind again.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private CacheSession cacheSession;
    private boolean audioCacheBound;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Feature switches, all true from the constructor. They decide which entries
     * onCreateItemContextMenu adds and are checked again in onContextItemSelected before acting.
     * showShareAction decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * The control buttons are looked up lazily, both in onCreate and in updatePlayPauseButtons,
     * and only while the field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found in onCreate. The handlers that redraw rows call getAdapter on it directly, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Present only when onCreateOptionsMenu kept the refresh item; start and stopRefreshAnimation
     * expand and collapse its action view and do nothing else with it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the animation once the item exists. Saved across recreation and
     * cleared by stopRefreshAnimation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * seekBar, timeCurrentView and trackTitleView are looked up lazily; onStop sets seekBar and
     * trackTitleView to null so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Blink timer built in the constructor around a runnable that toggles the visibility of the
     * elapsed time on each tick. Paused broadcasts stop it, Preparing, Stopped and Playing start
     * it, and onDestroy stops it.
     */
    private BlinkTimer progressHider;
    /**
     * Flipped on every blink tick; true means the next tick makes the elapsed time visible.
     */
    private boolean blinkOn;
    private TextView trackTitleView;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity; lookup
     * results use it to remove and show dialogs and toasts there.
     */
    private final Handler handler;
    /**
     * Display rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent, -1 when absent. It is
     * played once a playlist and the service are both available, only if the service is stopped or
     * paused on a different playlist, and it is reset to -1 either way.
     */
    private int autoPlayTrack;
    /**
     * Refreshes the seek bar and elapsed time from the service. It reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater;
    /**
     * Static switch checked before any lookup error toast is shown.
     */
    private static boolean enabled = true;

    /**
     * Sets the defaults the lifecycle methods rely on: -1 for rotation and autoplay, every feature
     * switch on, and STREAM as the player mode. It also builds the two service connections, the
     * blink timer and the progress runnable that onStart, the receivers and updatePlaybackState
     * use.
     */
    public Radio248455() {
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.themeColorVariant = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationSoundAllowed = true;
        this.alarmSoundAllowed = true;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The service is marked bound and the controls are refreshed before the playlists
                // are reconciled, so updatePlaybackState already sees the new reference.
                Radio248455.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio248455.this.audioServiceBound = true;
                Radio248455.this.updatePlaybackState();
                // The service is already paused on this playlist, so the blink timer is stopped,
                // as AudioServiceReceiver does on a Paused broadcast.
                if (Radio248455.this.audioService != null && Radio248455.this.isPlaylistCurrent()
                        && Radio248455.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio248455.this.progressHider != null) {
                        Radio248455.this.progressHider.stop();
                    }
                }

                // Reconciles with the service. A non-empty service playlist that isSameAs this one
                // replaces the activity's object, so both sides share one instance and its current
                // index, and the adapter is switched to it. A missing or empty service playlist is
                // replaced by this one. A non-empty, different service playlist is left as it is.
                if (Radio248455.this.playlist != null && Radio248455.this.audioService != null) {
                    Playlist service = Radio248455.this.audioService.getPlaylist();
                    if (service != null && service.size() != 0) {
                        if (Radio248455.this.playlist.isSameAs(service)) {
                            Radio248455.this.playlist = service;
                            Radio248455.this.audioService.playerType = 3;
                            Radio248455.this.audioService.setAutoStart(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio248455.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(service);
                            }
                        }
                    } else {
                        Radio248455.this.audioService.setPlaylist(Radio248455.this.playlist);
                        Radio248455.this.audioService.playerType = 3;
                        Radio248455.this.audioService.setAutoStart(false);
                    }

                    // A requested track beats autoPlayPending. It plays only if the service is
                    // stopped, or paused on another playlist, so music already playing here is not
                    // restarted, and the request is dropped either way. Example: autoPlayTrack 2
                    // with the service paused on this playlist plays nothing and sets
                    // autoPlayTrack to -1.
                    if (Radio248455.this.autoPlayTrack >= 0) {
                        if (Radio248455.this.audioService.isStopped() || (Radio248455.this.audioService.isPaused()
                                && !Radio248455.this.playlist.isSameAs(Radio248455.this.audioService.getPlaylist()))) {
                            Radio248455.this.playTrack(Radio248455.this.autoPlayTrack);
                        }
                        Radio248455.this.autoPlayTrack = -1;
                        Radio248455.this.autoPlayPending = false;
                    } else if (Radio248455.this.autoPlayPending) {
                        Radio248455.this.playTrack(0);
                        Radio248455.this.autoPlayPending = false;
                    }

                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; audioService keeps its last value, which only onDestroy
                // clears.
                Radio248455.this.audioServiceBound = false;
            }
        };
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Radio248455.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio248455.this.audioCacheBound = true;
                // The cache service is pointed at "audio_cache.dat" first and then merges
                // "Radio248455_cache.dat" into it.
                Radio248455.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio248455.this.audioCacheService.loadAndMerge("Radio248455_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // cacheSession is tied to the cache connection and is dropped with it.
                Radio248455.this.audioCacheBound = false;
                Radio248455.this.cacheSession = null;
            }
        };

        // Makes the elapsed time blink while playback is paused.
        this.progressHider = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the elapsed-time view. Starting from blinkOn false, the view
                // becomes INVISIBLE and the flag true; the next tick makes it VISIBLE and sets the
                // flag false again. Nothing happens until setTimeText has found the view.
                if (Radio248455.this.timeCurrentView != null) {
                    TextView view;
                    if (Radio248455.this.blinkOn) {
                        view = Radio248455.this.timeCurrentView;
                    } else {
                        view = Radio248455.this.timeCurrentView;
                    }

                    int visibility;
                    if (Radio248455.this.blinkOn) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    Radio248455.this.blinkOn = !Radio248455.this.blinkOn;
                }
            }
        }
        );
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Works with or without a seek bar, and a position of -1 is shown as "0:00". The
                // repost goes through whichever view is present, so the next run comes back on the
                // UI thread after one second.
                if (audioService != null) {
                    if (Radio248455.this.seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            Radio248455.this.seekBar.setProgress(position);
                            Radio248455.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio248455.this.seekBar.setProgress(position);
                            Radio248455.this.setTimeText("0:00");
                        }

                        if (Radio248455.this.audioService.isPlaying()) {
                            Radio248455.this.seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            Radio248455.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio248455.this.setTimeText("0:00");
                        }

                        if (Radio248455.this.audioService.isPlaying()) {
                            Radio248455.this.timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        }
        ;
    }

    /**
     * These overrides answer fixed questions from MivorioActivity: no custom window color, a
     * toolbar, the analytics title and the type "Radio", and that this is not a detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio248455_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the shared checker whether the "material" parent can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {

        return Radio248455.parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The grant is judged by canWriteSettings rather than
     * resultCode. If access was granted and a request is pending, the storage step runs with the
     * same group and row; otherwise the pending pair is dropped. Other codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar and the shuffle and repeat indicators by view id. Play, pause and
     * stop send action intents to the service and do nothing without it. Previous and next go to
     * the service only when it holds this playlist. Otherwise they move this playlist's current
     * index and redraw the rows, or toast when there is no playlist.
     */
    @Override
    public void onClick(View paramView) {
        if (paramView != null) {
            Intent prevIntent;
            int viewId = paramView.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service receives this playlist first and is started at its current
                    // index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex = 0;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    Radio248455.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }

                return;
            }

            if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    prevIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                }

                return;
            }

            if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    prevIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                }

                return;
            }

            RecyclerView.Adapter adapter;
            if (viewId == R.id.prev) {
                if (this.isPlaylistCurrent()) {
                    prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

                return;
            }

            if (viewId == R.id.next) {
                if (this.isPlaylistCurrent()) {
                    prevIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

                return;
            }

            // Shuffle toggles from the mode getPlaylistMode reports, which reads the stored
            // preference first, so the toggle follows the saved choice rather than the playlist
            // object.
            if (viewId == R.id.indicator_shuffle) {
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode. With
                // no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Gate used by the receivers, buttons and autoplay: true only when both the service and a
     * playlist exist and the service's playlist isSameAs this one.
     */
    private boolean isPlaylistCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Context-menu items carry the row index as item id and the action as group id. An id of -1
     * and unknown groups go to super; every handled group returns true even when its checks
     * stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            AudioItem playerItem;
            switch (item.getGroupId()) {
                // Groups 1 to 3 ask for write-settings access first when it is missing; with it
                // they go straight to the storage-permission step. Both steps record the group and
                // row as pending.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares plain text through ACTION_SEND. The text is built from the row's item,
                // with a label for defaultColor as the fallback. A toast replaces the share when
                // there is no playlist or no item at that row.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            playerItem = playlist.getItem(position);
                            if (playerItem != null) {
                                String shareText = buildNowPlayingText(playerItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, defaultColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                // Records the item and opens progress dialog 3; onPrepareDialog then starts the
                // lookup for gettingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        playerItem = playlist.getItem(position);
                        if (playerItem != null) {
                            gettingTrackInfoItem = playerItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play, for downloadable items that are not live streams. A PLAY
                // intent for AudioService carries the row, player type, playlist id, manager
                // prefix, an optional title and a PendingIntent that makes the manager load
                // "Radio248455_playlist.json". That intent is then wrapped in a PendingIntent and
                // given to the cache service with the download request.
                case 11:
                    if (playlist != null) {
                        playerItem = playlist.getItem(position);
                        if (playerItem != null && playerItem.isDownloadable() && !playerItem.type.isLiveStream()) {
                            // Each PendingIntent takes its own code from RequestCodes.next().
                            // PendingIntents whose intents differ only in extras and share a
                            // request code resolve to the same one, so a reused code would hand
                            // back older extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = playerItem.title;
                            Intent audioServiceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                                    null, this, AudioService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio248455_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }
                            Intent playlistIntent = Radio248455_PlaylistManager.createLoadIntent(this,
                                    "Radio248455_playlist.json");
                            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                            if (playIntent != null) {
                                // With a cache reference the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the same uri, AUTOPLAY true
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playerItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playerItem.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with AUTOPLAY false, limited to the same kind of items as group
                // 11.
                case 12:
                    if (playlist != null) {
                        playerItem = playlist.getItem(position);
                        if (playerItem != null && playerItem.isDownloadable() && !playerItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playerItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            } else {
                                audioCacheService.downloadFile(playerItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the cache reference; there is no intent route for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        playerItem = playlist.getItem(position);
                        if (playerItem != null) {
                            audioCacheService.cancelDownload(playerItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 act only when the service holds this playlist and the row is
                // its current index; pause or stop is then sent as an intent. Any other row is
                // ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = sameAsCurrent && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = sameAsCurrent && playlist.isCurrentIndex(position);
                        if (playable) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // On the playing row, playback stops at once and the row's saved progress goes
                // back to 0 when the cache service is present. On any other row only the progress
                // reset is done, and only with a cache service. Rows are redrawn only when
                // something was stopped or reset.
                case 18:
                    boolean playable = false;
                    boolean playingItem;
                    if (audioService != null && playlist != null) {
                        boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
                        playingItem = sameAsCurrent && playlist.isCurrentIndex(position);
                        if (playingItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            playable = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            playable = true;
                        }
                        if (playable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the row's cached file, either directly or through a DELETE intent when
                // no cache reference exists.
                case 19:
                    if (playlist != null) {
                        playerItem = playlist.getItem(position);
                        if (playerItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheServiceIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playerItem.uri);
                                startService(cacheServiceIntent);
                            } else {
                                audioCacheService.removeCachedFile(playerItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the controls into the ViewStub, wires the buttons and list,
     * restores saved state and reads the autoplay extra. It then starts a manager load, builds the
     * playlist in place, or waits for a load already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio248455_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which tells the ViewStub to keep the id of the inflated layout's
            // root.
            musicControls.setInflatedId(-1);
            View prevButton = musicControls.inflate();
            if (prevButton == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getDefaultColor(this);
        }

        boolean found = false;
        // Restores what onSaveInstanceState wrote, so the keys must match there, including
        // "LastBad7Html". found becomes true when a track-info dialog or lookup was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            found = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                found = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back straight away; setTrackTitle looks the view up itself.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is requested from it and
        // the refresh action is shown; otherwise the playlist is built here. When a load is
        // running, the playlist will arrive by broadcast. In that case only the flags are set
        // (unless they were restored) and the animation is restarted if the manager is expanding.
        if (!Radio248455_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248455_track_types,
                    R.array.Radio248455_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms on a normal start, that is 24 × 60 × 60 × 1000,
                // one day. It is 0 when a track-info dialog or lookup is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !found ? 86400000L : 0L);
            } else {
                // Built synchronously from the four track arrays. It uses the stored shuffle mode
                // and the same folder, source, repeat OFF and class-name id that expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248455/radio_playlist_15";
                expander = expander
                        .fromResources(this, R.array.Radio248455_track_files,
                                R.array.Radio248455_track_titles, R.array.Radio248455_track_descriptions,
                                R.array.Radio248455_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248455_track_types,
                        R.array.Radio248455_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio248455_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no vibrant color yet, so applyToolbarColors falls back to the toolbar theme's
        // primary color.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while that info
     * is looked up; other ids go to super. Dialog 2's view is inflated here but filled in
     * onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        ProgressDialog progressDialog;
        switch (id) {
            default:
                result = super.onCreateDialog(id);
                break;
            case 2:
                // OK and cancel both clear showingTrackInfo, so the next save no longer records
                // the dialog as open.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Radio248455.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio248455.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the running lookup, clears its state and
                // removes the dialog, so the next showDialog(3) builds a fresh one. With no task
                // running, the cancel only closes it.
                progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio248455.this.metadataTask != null) {
                            Radio248455.this.metadataTask.cancel(true);
                            Radio248455.this.metadataTask = null;
                            Radio248455.this.gettingTrackInfoItem = null;
                            Radio248455.this.removeDialog(3);
                        }
                    }
                }

                );
                break;
        }

        return result;
    }

    /**
     * The share action stays only when showShareAction is set. The refresh item stays only when
     * needRefreshAction is set, and a refresh animation requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareAction;
        if (this.showShareAction) {
            shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(2);
                if (shareAction != null) {
                    shareAction.setShowAsAction(2);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so it does not report into a destroyed activity, then stops the
     * blink timer.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        this.progressHider.stop();
        super.onDestroy();
    }

    /**
     * Share text order: first the service's now-playing text when it has a track (skipped when it
     * equals the no_track string), followed by the item's uri for a remote item. Next comes the
     * local playlist's current item, and last a label for defaultColor. Example: text "Song" on a
     * remote item with uri u gives the listening_to text for "Song", then a space and u.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                AudioItem item1;
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String itemText = this.audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0 &&
                            !itemText.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, itemText);
                    }

                    item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    item1 = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(item1);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.defaultColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            // Saves the scroll position first so updateTrackList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Radio248455.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Repeat entries report unhandled when there is no playlist, which lets super see the
            // item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Shuffle entries change the mode but leave handled false, so
            // super.onOptionsItemSelected is still called for them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
        }

        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Saves the list position, playback state and current index to this activity's preferences
     * whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills every row from the trackInfo fields; each row's heading, divider line
     * and text are shown only when its string is non-empty and hidden otherwise. For dialog 3 it
     * starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                String trackTitle;
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackTitle = this.trackInfoTitle;
                    } else {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }

                    textView.setText(trackTitle);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                artistLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                artistLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                artistLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted, so the scroll happens after this method returns rather than
                        // while the dialog is still being filled.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio248455.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried with StreamInfoTask, unless their URL is the last one that
            // failed; then the item's own details show at once with empty station info. Assets go
            // through AssetInfoTask with a descriptor opened from the playlist folder, and other
            // items through RemoteInfoTask. Without an item, the dialog is removed and a toast is
            // posted.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewText(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            /** What onError reported: the stream URL and the failure. */
                            private String html;
                            private Throwable exception;

                            // html keeps the URL, and exception receives an InvalidStreamException
                            // for the ErrorType whose code matches. A code that matches no type
                            // leaves exception null, so onStationInfo treats the result as a
                            // success.
                            @Override
                            public void onError(String url, int code) {
                                html = url;
                                for (InvalidStreamException.ErrorType type : InvalidStreamException.ErrorType.values()) {
                                    if (type.code == code) {
                                        exception = new InvalidStreamException(type, url);
                                    }
                                }
                            }

                            @Override
                            public void onStationInfo(final StationInfo info) {
                                // Cleared first, so once the callback has run, onDestroy and the
                                // progress dialog's cancel listener see no lookup in flight. A
                                // cancelled lookup reports nothing: neither a toast nor the dialog.
                                Radio248455.this.metadataTask = null;
                                Radio248455.this.gettingTrackInfoItem = null;

                                // The toast and the dialog removal are posted to handler so they
                                // run on the activity's thread.
                                if (exception != null) {
                                    if (Radio248455.this.handler != null) {
                                        Radio248455.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio248455.this.removeDialog(3);
                                                String message = "";
                                                // The message depends on the error type:
                                                // CONNECTION_FAILED adds the exception's detail and
                                                // INVALID_RESPONSE adds the stream URL kept in html.
                                                // Types without a case leave the message empty, and
                                                // showToast ignores empty messages.
                                                if (exception instanceof IOException) {
                                                    message = Radio248455.this
                                                            .getString(R.string.metadata_unable_to_access_server,
                                                                    new Object[]{exception.getMessage()});
                                                } else {
                                                    // A failure of neither kind removes the dialog
                                                    // without any toast.
                                                    if (!(exception instanceof InvalidStreamException)) {
                                                        return;
                                                    }

                                                    InvalidStreamException streamExc = (InvalidStreamException) exception;
                                                    switch (streamExc.getError()) {
                                                        case INVALID_URL:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_invalid_url);
                                                            break;
                                                        case NO_CONNECTION_INFO:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_no_connection_info);
                                                            break;
                                                        case SERVER_ERROR:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_server_error);
                                                            break;
                                                        case UNSUPPORTED_SERVER:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_unsupported_server);
                                                            break;
                                                        case CONNECTION_FAILED:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_connection_failed,
                                                                            new Object[]{streamExc.getDetail()});
                                                            break;
                                                        case SOCKET_TIMEOUT:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_socket_timeout);
                                                            break;
                                                        case INVALID_RESPONSE:
                                                            message = Radio248455.this
                                                                    .getString(R.string.metadata_invalid_response,
                                                                            new Object[]{html});
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }

                                                if (enabled) {
                                                    Radio248455.this.showToast(message);
                                                }

                                            }
                                        });
                                    }

                                    // Transient failures (connection failed, timeout, no
                                    // connection info) clear lastBadHtml so the URL can be looked
                                    // up again, and still go on to show whatever info arrived. Any
                                    // other stream error records the URL and returns without
                                    // showing the info dialog. A non-null exception of another
                                    // class changes nothing here and also goes on to
                                    // showTrackInfo.
                                    if (exception instanceof InvalidStreamException) {
                                        InvalidStreamException streamExc = (InvalidStreamException) exception;
                                        switch (streamExc.getError()) {
                                            case CONNECTION_FAILED:
                                            case SOCKET_TIMEOUT:
                                            case NO_CONNECTION_INFO:
                                                Radio248455.this.lastBadHtml = null;
                                                break;
                                            default:
                                                Radio248455.this.lastBadHtml = html;
                                                return;
                                        }
                                    }
                                } else {
                                    Radio248455.this.lastBadHtml = null;
                                }

                                Radio248455.this.showTrackInfo(item, info);
                            }
                        };
                        // Stored before execute so cancel and onDestroy can reach the task.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    // Non-stream items, both assets and remote files, fetch the item's tags
                    // instead of StationInfo.
                    TrackInfoCallback callback = new Radio248455$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.metadataTask = assetTask;

                        try {
                            String fileName = item.uri;
                            // The asset path is the playlist folder, a slash and the uri: folder
                            // "Radio248455/radio_playlist_15" with uri "track.mp3" opens
                            // "Radio248455/radio_playlist_15/track.mp3". Without a playlist the
                            // same default folder is used; a null or empty folder leaves the uri
                            // alone.
                            String folder = this.playlist != null ? this.playlist.folder : "Radio248455/radio_playlist_15";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ex) {
                            // An asset that cannot be opened clears the lookup state at once, then
                            // posts the dialog removal and a toast naming the uri.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio248455.this.removeDialog(3);
                                        if (Radio248455.enabled) {
                                            Radio248455.this.showToast(
                                                    Radio248455.this.getString(R.string.metadata_could_not_open_asset, new Object[]{item.uri}));
                                        }

                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio248455.this.removeDialog(3);
                        if (Radio248455.enabled) {
                            Radio248455.this.showToast(Radio248455.this.getString(R.string.error_no_selected_item));
                        }

                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the pending group passed to requestPermissions. A grant sets the sound
     * with ringtone type 1, 2 or 4; group 3 becomes 4, the value getRingtoneTypeName reads as
     * alarm. The pending pair is cleared for every code, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: after refreshing ads it reads the manager's status. EXPANDED
     * triggers a new expansion, SAVED a load with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248455_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Only records that an instance is being retained; the value returned is whatever the
     * superclass provides.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog and written only while the dialog is showing;
     * otherwise the key is absent and onCreate restores 0. The other values are always written,
     * nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrolling = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrolling != null) {
                this.trackInfoScrollY = scrolling.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type and binds to AudioService with a START intent unless it is already
     * bound or binding. It then registers any of the three local receivers that are not registered
     * and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent service = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(service, this.audioServiceConnection, 1);
        }

        IntentFilter filter;
        if (this.audioServiceReceiverInstance == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiverInstance = new Radio248455.AudioServiceReceiver();
            if (this.audioServiceReceiverInstance != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiverInstance, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache pass, unbinds from the service and unregisters all receivers. It drops the cached
     * views so they are looked up again after a restart, and stops the refresh animation, which
     * also clears startProgressWhenReady.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio248455_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.audioServiceReceiverInstance != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiverInstance);
            this.audioServiceReceiverInstance = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A primaryColor of -1 leaves the control background as it is. vibrantColor is passed on,
     * where -1 means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int vibrantColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
    }

    /**
     * Example: with vibrantColor -1 and a toolbar theme, themeColor becomes the theme's primary
     * color; with no theme it keeps its previous value. themeColorVariant starts equal to
     * themeColor and becomes the theme's secondary color when a theme exists. Only themeColor is
     * applied below, as a SRC_IN filter on the play, pause and stop icons and as the title and
     * time text color.
     */
    private void applyToolbarColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                vibrantColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = vibrantColor;
            }
        } else {
            this.themeColor = vibrantColor;
        }

        this.themeColorVariant = this.themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.themeColorVariant = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * First step for groups 1 to 3 when write-settings access is missing, with the pending pair
     * recorded before the dialog. The positive button opens the system write-settings screen for
     * this app's package with request code 50, and onActivityResult continues from there. The
     * negative button, any other button and a cancel drop the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio248455.this.pendingPermissionType = -1;
                        Radio248455.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Radio248455.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio248455.this.pendingPermissionType = -1;
                        Radio248455.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio248455.this.pendingPermissionType = -1;
                Radio248455.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Storage step. With WRITE_EXTERNAL_STORAGE already granted, the sound is set at once (group 3
     * maps to type 4) and the pending pair is cleared. Otherwise a rationale dialog or a direct
     * request asks for it. The group is used as the request code so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -2:
                                        Radio248455.this.pendingPermissionType = -1;
                                        Radio248455.this.pendingTrackIndex = -1;
                                        return;
                                    case -1:
                                        // The request code is read from pendingPermissionType when
                                        // the button is pressed, not from the type argument.
                                        ActivityCompat.requestPermissions(Radio248455.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio248455.this.pendingPermissionType);
                                        return;
                                    default:
                                        Radio248455.this.pendingPermissionType = -1;
                                        Radio248455.this.pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio248455.this.pendingPermissionType = -1;
                                Radio248455.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setRingtone(this.pendingTrackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(this.pendingTrackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(this.pendingTrackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * maxAge is the maximum age in milliseconds passed to the manager along with the playlist
     * file name.
     */
    private void loadPlaylist(long maxAge) {
        // PlaylistManagerReceiver adopts the manager's playlist on a PLAYLIST_LOADED broadcast and
        // starts an expansion on PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.LOAD",
                null, this, Radio248455_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248455_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * The mode is written to this playlist, to the service's playlist (which may be a different
     * object) and to the PLAYLIST_MODE preference that getPlaylistMode reads first, so playlists
     * built or loaded later start with it. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode. The
     * REPEAT_MODE preference is stored, while playlists built or loaded in this class start with
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Clears the lookup state on the calling thread, then, on the handler's thread, swaps progress
     * dialog 3 for dialog 2 filled from the item and the station info. Artist, album and year are
     * set to "" so their rows hide, the description comes from the item and the scroll offset
     * restarts at 0.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        this.metadataTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio248455.this.removeDialog(3);
                    String stationInfoText = "";
                    // Station info counts as present only when it is not the very object
                    // StationInfo.empty() returns. With a song title, the dialog title is the item
                    // title, two line separators and then the song title.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (stationInfo.getSongTitle().length() > 0) {
                            Radio248455.this.trackInfoTitle =
                                    item.title + newLine + newLine + stationInfo.getSongTitle();
                        } else {
                            Radio248455.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The block lists current and unique
                        // listeners, peak, maximum and bitrate on separate lines.
                        stationInfoText = Radio248455.this
                                .getString(stationInfo.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine + Radio248455.this
                                .getString(R.string.metadata_current_listeners, new Object[]{stationInfo.currentListeners, stationInfo.uniqueListeners}) +
                                newLine + Radio248455.this
                                .getString(R.string.metadata_peak_listeners, new Object[]{stationInfo.peakListeners}) +
                                newLine + Radio248455.this
                                .getString(R.string.metadata_max_listeners, new Object[]{stationInfo.maxListeners}) +
                                newLine + Radio248455.this
                                .getString(R.string.metadata_bitrate, new Object[]{stationInfo.bitrate});
                    } else {
                        Radio248455.this.trackInfoTitle = item.title;
                    }

                    Radio248455.this.trackInfoShoutcast = stationInfoText;
                    Radio248455.this.trackInfoArtist = "";
                    Radio248455.this.trackInfoAlbum = "";
                    Radio248455.this.trackInfoYear = "";
                    Radio248455.this.trackInfoDescription = item.description;
                    Radio248455.this.trackInfoScrollY = 0;
                    Radio248455.this.showingTrackInfo = true;
                    Radio248455.this.showDialog(2);
                    Radio248455.this.isNewText(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the controls in step with the service's local broadcasts. Every broadcast is ignored
     * unless the service holds this playlist, so a screen showing another playlist is not updated.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio248455.this.isPlaylistCurrent()) {
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf accepts nothing else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, the pause button and the elapsed time
                    // at 0:00, and starts the blink timer.
                    case Preparing:
                        if (Radio248455.this.audioService != null) {
                            Radio248455.this.setTrackTitle(Radio248455.this.audioService.getNowPlayingText());
                        }

                        Radio248455.this.updatePlayPauseButtons(true);
                        if (Radio248455.this.progressHider != null && Radio248455.this.timeCurrentView != null) {
                            Radio248455.this.progressHider.start();
                            Radio248455.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio248455.this.seekBar != null) {
                            Radio248455.this.seekBar.setProgress(0);
                        }

                        Radio248455.this.setTimeText("0:00");
                        break;
                    // Stopped zeroes the seek bar and time and shows the play button; the title is
                    // blanked unless it already shows the no_track string.
                    case Stopped:
                        Radio248455.this.resetSeekAndTime();
                        Radio248455.this.updatePlayPauseButtons(false);
                        if (Radio248455.this.progressHider != null && Radio248455.this.timeCurrentView != null) {
                            Radio248455.this.progressHider.start();
                            Radio248455.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio248455.this.statusText != null && !Radio248455.this.statusText.equals(Radio248455.this.getString(R.string.no_track))) {
                            Radio248455.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and stops the blink timer.
                    case Paused:
                        Radio248455.this.updatePlayPauseButtons(false);
                        if (Radio248455.this.progressHider != null) {
                            Radio248455.this.progressHider.stop();
                        }
                        break;
                    // Playing goes through updatePlaybackState, which restarts the progressUpdater
                    // loop.
                    case Playing:
                        Radio248455.this.updatePlaybackState();
                        Radio248455.this.updatePlayPauseButtons(true);
                        if (Radio248455.this.progressHider != null && Radio248455.this.timeCurrentView != null) {
                            Radio248455.this.progressHider.start();
                            Radio248455.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so they can show which track is in which
                // state.
                RecyclerView.Adapter playlistAdapter = Radio248455.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar when present and always updates the time
                // text; a missing extra counts as position 0.
                if (Radio248455.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Radio248455.this.seekBar.setProgress(position);
                    Radio248455.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Radio248455.this.setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. While the service is stopped
                // and the title is not no_track, incoming text is replaced by "", which keeps the
                // title blank: after a Stopped broadcast sets statusText to "", a later text
                // update leaves it blank.
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Radio248455.this.audioService != null &&
                            Radio248455.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio248455.this.statusText != null &&
                            !Radio248455.this.statusText.equals(Radio248455.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio248455.this.getString(R.string.no_track);
                }

                Radio248455.this.setTrackTitle(text);


            } else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // An error broadcast that carries a message shows it in the title line; one
                // without a message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio248455.this.setTrackTitle(error);
                }

            }
        }
    }

    /**
     * One listener serves both buttons, so it tells them apart by which: -1 for the positive
     * button and -2 for the negative one.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null text that differs from lastBadHtml. With lastBadHtml null, every
     * non-null URL counts as new; null text never does.
     */
    private boolean isNewText(String text) {
        return text != null && !text.equals(this.lastBadHtml);
    }

    // Brings the cache entries of the playlist's tracks in line with the cache settings and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the pass reads and updates from the background
         * thread.
         */
        Radio248455 activity;

        /**
         * Walks the playlist one item at a time, stopping early once cancelled, and returns
         * whether any cache entry changed so onPostExecute knows whether to redraw. Without a
         * playlist or a cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, the current item is the service's own only when the service
                // holds this playlist; otherwise AudioItem.empty() is compared against each item
                // instead.
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();
                    dataChanged = false;

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Pin rules: a pinned entry loses its pin when caching is off or its
                            // file is missing. An unpinned DOWNLOADED entry is pinned when caching
                            // is on and the file exists, and reset to NONE otherwise. Example:
                            // DOWNLOADED with caching on and the file gone becomes NONE.
                            if (this.activity.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && Radio248455.isFileCached(this.activity, cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(path, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Radio248455.isFileCached(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                // Queued entries start downloading when auto-download is on and
                                // the item is a downloadable non-stream. PLAYING or STREAMING
                                // entries that are not the service's current item on this playlist
                                // become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, whether or not it has a cache entry.
                            if (isCurrent && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules apply; play states are left alone.
                    int size = this.activity.playlist.size();
                    dataChanged = false;

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && Radio248455.isFileCached(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPinned(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && Radio248455.isFileCached(this.activity, cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a pass that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter = this.activity.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions need no separate grant, so
     * they count as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid row, not a live
     * stream, and a phone for ringtone type 1. Each failure toasts and returns; otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type. The type must
     * be 1, 2 or 4, since the live-stream and storage toasts pass it to getRingtoneTypeName.
     */
    private void setRingtone(final int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = Radio248455.this.getRingtoneTypeName(type);
                        Toast.makeText(Radio248455.this,
                                Radio248455.this.getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtone type 1 needs telephony; notification and alarm sounds do not.
                    if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String typeName = this.getRingtoneTypeName(type);
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to their labels. Any other type, such as the context-menu group 3, throws
     * IllegalArgumentException, so callers convert group 3 to 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    /**
     * Looks the time view up only while the field is null; when the layout has no such view, the
     * call does nothing.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Example: title "T", artist "A", no album and year "Y" gives "T (A, Y)"; a title with no
     * artist, album or year stays "T". Remote items add a space and the uri, and without a title
     * the uri alone is used. The result is always wrapped in the listening_to string, even for a
     * null item, where it wraps "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                hasArtist = itemArtist != null && itemArtist.length() > 0;
                hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = itemTitle + " (";
                    if (hasArtist) {
                        itemText = itemText + itemArtist;
                        if (hasAlbum) {
                            itemText = itemText + ", " + itemAlbum;
                        }

                        if (hasYear) {
                            itemText = itemText + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemText = itemText + itemAlbum;
                        if (hasYear) {
                            itemText = itemText + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemText = itemText + itemYear;
                    }

                    itemText = itemText + ")";
                } else {
                    itemText = itemTitle;
                }

                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }

                    itemText = itemText + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemText = item.uri;
            }
        }

        itemText = this.getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Zeroes the seek bar, looking it up if needed, and sets the time to 0:00.
     */
    private void resetSeekAndTime() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Acts only while the service holds this playlist. The title is taken from the service only
     * when trackTitleView is null, which holds before the first lookup and after onStop or
     * playTrack dropped it. With a track, the time shows its position (0:00 for -1), and while
     * playing the progress loop is scheduled one second out.
     */
    private void updatePlaybackState() {
        if (this.audioService != null && this.isPlaylistCurrent()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Pause shows and play hides only when playing is true and the service holds this playlist:
     * playing true with the service on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && this.isPlaylistCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Hands newPlaylist to the service. If the service holds a different object that is not
     * isSameAs newPlaylist, nothing changes. For an equal but separate object the current index is
     * carried over. Whenever the service already had a playlist, its playback state is copied onto
     * newPlaylist, and a service without one simply receives it.
     */
    private static void syncPlaylistWithService(Radio248455 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Prefer the service's own index, but only while that slot of the new list holds
                    // the item the service is playing. Otherwise look the playing item up in the new
                    // list, first by item, then by url.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 and row 3 of the new list holds the
                    // playing item, so 3 is kept. If row 3 holds something else and the item sits
                    // at row 5 by item or uri, 5 is used. If it is not found, or nothing is
                    // playing, the new list keeps its own index.
                    if (index == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 3;
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the stored shuffle mode, sync it with the service and rebuild the list.
     * Only LOADED saves it back and refreshes the controls, and only EXPANDED stops the refresh
     * animation. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with status
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: true when a service
                // exists and has either no playlist or one that isSameAs the old one, and false
                // without a service.
                boolean playing = !(Radio248455.this.audioService == null ||
                        Radio248455.this.audioService.getPlaylist() != null &&
                                !Radio248455.this.audioService.getPlaylist().isSameAs(Radio248455.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio248455.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio248455_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio248455.this.playlist = loadedPlaylist;
                    Radio248455.this.playlist.repeatMode = repeatMode;
                    Radio248455.this.playlist.shuffleMode = shuffleMode;
                    Radio248455.syncPlaylistWithService(Radio248455.this, Radio248455.this.playlist);
                    Radio248455.this.updateTrackList();
                    // The loaded playlist, now carrying this screen's repeat and shuffle modes, is
                    // written back through savePlaylist.
                    Radio248455.this.savePlaylist();
                    if (playing) {
                        Radio248455.this.audioService.setPlaylist(Radio248455.this.playlist);
                        Radio248455.this.audioService.playerType = 3;
                    }

                    Radio248455.this.updatePlaybackState();
                    if (Radio248455.this.audioService != null && Radio248455.this.isPlaylistCurrent() &&
                            Radio248455.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio248455.this.progressHider != null) {
                            Radio248455.this.progressHider.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio248455.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = !(Radio248455.this.audioService == null ||
                        Radio248455.this.audioService.getPlaylist() != null &&
                                !Radio248455.this.audioService.getPlaylist().isSameAs(Radio248455.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio248455.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio248455_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio248455.this.playlist = loadedPlaylist;
                    Radio248455.this.playlist.repeatMode = repeatMode;
                    Radio248455.this.playlist.shuffleMode = shuffleMode;
                    Radio248455.syncPlaylistWithService(Radio248455.this, Radio248455.this.playlist);
                    Radio248455.this.updateTrackList();
                    if (playing) {
                        Radio248455.this.audioService.setPlaylist(Radio248455.this.playlist);
                        Radio248455.this.audioService.playerType = 3;
                    }
                }

                Radio248455.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be the exact name of a PlaylistStatus constant.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                Radio248455.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }

                }
            }
        }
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
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty messages are ignored; others reuse the single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * Only PHONE_TYPE_NONE (0) counts as no phone; when the TelephonyManager is unavailable, the
     * device is treated as having one.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            result = false;
        }

        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean mustStart = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            mustStart = false;
        }

        this.startProgressWhenReady = mustStart;
    }

    /**
     * Collapses the action view when present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.SAVE", null, this, Radio248455_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248455_playlist.json");
        Radio248455_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to expand the track arrays and to save the result. Unlike onCreate, the
     * expander here is given no arrays, only folder, source, modes and id; the arrays travel as
     * resource ids in the intent. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio248455_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248455/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist expansionPlaylist = expander.build();
        Radio248455_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248455_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248455_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248455_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248455_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248455_playlist.json");
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * True only when a cache service exists, the name is non-empty and the path the service gives
     * for it exists on disk.
     */
    private static boolean isFileCached(Radio248455 activity, String path) {
        boolean cached = false;
        if (activity.audioCacheService != null) {
            if (path != null && path.length() > 0) {
                String fileName = activity.audioCacheService.getFilePath(path);
                if (new File(fileName).exists()) {
                    cached = true;
                }
            }
        }

        return cached;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. With a playlist and a service, it makes the same autoplay choice as
     * onServiceConnected.
     */
    private void updateTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio248455);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean playlistChanged;
                // Example: autoPlayTrack 4 with the service stopped plays row 4, while with the
                // service paused on this same playlist nothing plays. Either way autoPlayTrack
                // returns to -1 and autoPlayPending is cleared.
                if (this.autoPlayTrack >= 0) {
                    playlistChanged = !this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && playlistChanged) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With neither a requested track nor autoPlayPending there is nothing to
                    // start, so the method returns here.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    playlistChanged = !this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && playlistChanged) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * One preferences file, opened in private mode (0), holds the PLAYLIST_MODE and REPEAT_MODE
     * keys.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Order: the stored PLAYLIST_MODE, then this playlist's mode, then the service's, then
     * SEQUENTIAL. A stored value must be an exact ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        String stored = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (stored != null) result = Playlist.ShuffleMode.valueOf(stored);
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, 0 when never saved, and scrolls the
     * list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }

    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION). With a
     * playlist, it also saves the playlist's playback state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager !=  null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0)
            return;

        this.playTrack(position);
        Radio248455.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Sets this playlist's current index, then takes the item from the adapter; without an item or
     * a service nothing else happens. The PLAY intent is sent and trackTitleView is dropped, so
     * the next updatePlaybackState reads the title from the service. If the service is not bound,
     * a bind with the same intent is started and the refresh is left to onServiceConnected.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playerItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if(playerItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back, and the
     * group id picks the action. Track info is offered only when the row has an item, and the
     * ringtone entry only on a device with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
