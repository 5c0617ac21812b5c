/*
 * Shows a list of radio tracks and stations and controls playback of it through a bound
 * AudioService. The playlist is built straight from resource arrays, or, when it is expandable,
 * loaded and expanded by Radio248475_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Player events from the service reach AudioServiceReceiver and update
 * the title, elapsed time, seek bar and play or pause buttons, but only while this screen's
 * playlist is the one the service holds. A per-track context menu leads to ringtone setting (gated
 * first by the write-settings permission, then by storage permission), sharing, a track-info
 * dialog fed by background tasks, and cache downloads. Bindings and receivers are set up in
 * onStart and released in onStop.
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. Row taps therefore arrive in onItemClick and long presses in
 * onCreateItemContextMenu, and both go through the same playTrack and onContextItemSelected paths
 * as the buttons and menu.
 */
public class Radio248475 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the key
     * "material", whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker sParentLookup = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the moment dialog 2 (track info) is shown until the user presses OK or cancels it.
     * It is saved across recreation, and while it is true onCreate loads the playlist with a max
     * age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * view, onPrepareDialog scrolls back to it, and every new info display resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. applyTrackInfo fills them,
     * onPrepareDialog shows each one that is non-empty, and all of them are carried through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while progress dialog 3 is up, and it
     * is saved as a Parcelable so that a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last station whose info came back null or as StationInfo.empty(). A second
     * request for the same URL skips the network and shows empty info at once.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not resolved yet; onCreate fills it once from ColorUtils. It labels share text when
     * nothing better is available.
     */
    int defaultColor = -1;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private CacheSession cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * -1 in both fields means no ringtone request is pending. Otherwise they hold the ringtone
     * kind (1, 2 or 3) and the track index, which must survive a trip through a permission prompt
     * or the system settings screen.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;

    private int secondaryTextColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by onServiceConnected. bindPending stops onStart from issuing a second
     * bindService while a connection is still on its way; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each of these flags gates both whether its context-menu entry is added and whether the
     * chosen action runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Toggled by the blink runnable on each tick; it decides whether the next tick shows or hides
     * the elapsed time.
     */
    private boolean timeVisible = false;
    /**
     * Last text put into the track title view. It is saved across recreation and compared with the
     * no_track string to decide when the title may be cleared.
     */
    private String statusText;
    /**
     * Created during construction, so its runnables run on the thread that built the activity.
     * Results of the info tasks are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean configChanging;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Once the service is bound, the connection reconciles this screen's playlist with the one the
     * service holds, then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service hands itself over through the binder's serviceRef; the null checks below
            // allow audioService to be null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused player whose playlist is this one makes the elapsed time blink, as the
            // Paused broadcast does.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist equal to ours, we adopt the service's
                // instance so that both sides share one current index and playback state, and we
                // point the adapter at it. If the service holds none or an empty one, ours is
                // handed over. A different non-empty playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track index from the launching intent takes priority over
                // pendingAutoPlay; both are cleared so that auto-play fires only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told which data file is current and then merges the
     * entries stored in this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio248475_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cached status is dropped together with the connection, since it came from that
            // service.
            cacheStatus = null;
        }
    };

    // Makes the elapsed time blink by toggling its visibility.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility, so the time is visible on every other tick; onDestroy and
            // the Stopped, Preparing and Playing broadcasts stop the timer.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates seek bar and elapsed time from the service's position, where -1 means no position
     * and shows "0:00". It reposts itself after 1000 ms only while the service reports playing, so
     * pausing or stopping ends the loop by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returns so that the seek-bar branch and the text-only branch below never run
                    // in the same tick.
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Saving runs in Radio248475_PlaylistManager. The intent carries only the file name, so the
     * playlist itself is passed through the static setCurrentPlaylist first; the service reads it
     * from there.
     */
    private void savePlaylist() {
        String filename = "Radio248475_playlist.json";
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.SAVE", null,
                this, Radio248475_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
        Playlist playlist = this.playlist;

        Radio248475_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so taps with no valid row do nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (isPhoneAvailable()) {
                    menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248475_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returning false leaves window colouring to the base class's default handling.
     */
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

    /**
     * Looks up whether a parent screen can be reached, using the shared checker and the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sParentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWhenPermitted(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play pushes our playlist to the service, then starts its play action at the
            // playlist's current index, or 0 with no playlist. With no service the code falls
            // through to the other id checks, none of which match, so nothing happens.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                startService(intent);

                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                return;
            }
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.prev) {
            // When the service is playing our playlist, the service moves to the previous track.
            // Otherwise only the local index moves and the list is redrawn; playback does not
            // start.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            // Same split as previous: the service advances when it owns our playlist, otherwise
            // the local playlist advances with reason MANUAL and the list is redrawn.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
        // SEQUENTIAL. The toast text states the new mode.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (current) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        boolean done = false;
        Intent intent = null;
        switch (id) {
            // Codes 1 to 3 are ringtone, notification sound and alarm sound; the same code doubles
            // as the permission request code. Without write-settings permission the user is first
            // sent through showWriteSettingsDialog.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(1, track);
                    } else {
                        showWriteSettingsDialog(1, track);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(2, track);
                    } else {
                        showWriteSettingsDialog(2, track);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(3, track);
                    } else {
                        showWriteSettingsDialog(3, track);
                    }
                }
                break;
            // Resets the stored playback progress of the track to 0. If the track is the current
            // one in the service's playlist, playback is stopped first. The list is redrawn only
            // when something changed; with no cache service, a non-current track changes nothing.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(track)) {
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            String uri = playlist.getUri(track);
                            cacheService.setProgress(uri, 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(track);
                        cacheService.setProgress(uri, 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 4:
                // Shares the item's "listening to" text as plain text through ACTION_SEND. When
                // the item or playlist is missing, a toast explains why and the intent stays null,
                // so nothing is started.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            String listeningText = buildListeningText(item1);
                            if (listeningText.length() == 0) {
                                listeningText = getString(
                                        R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog for id 3 then
                // starts the actual fetch.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }

                break;
            case 11:
                // Download-then-play applies only to downloadable items that are not live streams.
                // The PendingIntent plays this track index once the download ends, and carries the
                // playlist id, the manager prefix, the title when non-empty, and a second
                // PendingIntent that reloads the saved playlist file.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        boolean isOnline = item1.isDownloadable();
                        if (isOnline && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). Android treats PendingIntents with equal intents
                            // and the same request code as one, and with flags 0 it returns the
                            // existing one with its old extras. A reused code would therefore
                            // replay an earlier track index or playlist id.
                            int requestCode = RequestCodes.next();
                            // defaultPlaylist is the playlist at the moment of the request; its id
                            // lets the player find the right list later.
                            Playlist defaultPlaylist = playlist;

                            String title = item1.title;
                            Intent activityIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                                    null, this, AudioService.class);
                            activityIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", track);
                            activityIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (defaultPlaylist != null) {
                                activityIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
                                        defaultPlaylist.id);
                            }

                            String managerPrefix = Radio248475_PlaylistManager.getPrefix();

                            activityIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                    managerPrefix);
                            if (title != null && !title.isEmpty()) {
                                activityIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }
                            String playlistFilename = "Radio248475_playlist.json";

                            // The load intent is wrapped in its own PendingIntent, with its own
                            // fresh request code, so that it can be fired later to restore the
                            // playlist from its file.
                            Intent loadIntent = Radio248475_PlaylistManager.createLoadIntent(this, playlistFilename);

                            PendingIntent loadPI = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            activityIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                    loadPI);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, activityIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set to true
                                // and the PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Plain download without auto-play, again only for downloadable non-live items. It
                // goes through the bound service when present, otherwise through a DOWNLOAD intent
                // with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        boolean isOnline = item1.isDownloadable();
                        if (isOnline && !item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent1 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                intent = intent1;
                            } else {
                                cacheService.downloadFile(item1.uri);
                            }
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            case 14:
            // Both codes simply play the chosen track.
            case 15:
                playTrack(track);
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the track is the current one of the service's playlist
                // and that playlist equals ours; for any other track the intent stays null and
                // nothing is sent.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(track)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            case 17:
                // Stop follows the same rule as pause: only the current track of the active
                // playlist can be stopped from its menu.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(track)) {
                            isCurrentTrack = true;
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            case 19:
                // Deletes the cached copy of the track, directly through the bound service or
                // through a DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent intent1 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
                            intent = intent1;
                        } else {
                            cacheService.removeCachedFile(item1.uri);
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;
            default:
                // Group ids not handled here fall back to the base class, which then decides the
                // return value.
                return super.onContextItemSelected(item);
        }
        // Any handled group consumes the selection, even when its conditions did nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, which is where the layout these lookups rely on is set up.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248475_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates radio_controls into the music_controls slot. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep its own id. The stub is hidden if inflation returned
        // nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; updatePlayPauseButtons uses the same lazy lookup.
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

        // Set to 3 below when a saved state shows a track-info fetch was pending, which makes the
        // playlist load with a max age of 0.
        int heading = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never alter the RecyclerView's own size, which lets it skip relayout on
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }

        // Restores the dialog contents, the pending fetch, the status title and the refresh and
        // playlist flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                heading = 3;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();
        // The auto-play extra is read only on a fresh launch; a recreated activity would otherwise
        // replay the same track.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file. The max age is one day, 3600 * 24 * 1000 = 86,400,000 ms, or 0 while track info is
        // showing or pending. A non-expandable playlist is built here directly from the resource
        // arrays.
        if (!Radio248475_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248475_track_types,
                    R.array.Radio248475_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo && heading != 3) {
                    maxAge = 3600 * 24 * 1000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248475/radio_playlist_26";
                Playlist.PlaylistExpander expanded = expander.fromResources(this,
                        R.array.Radio248475_track_files, R.array.Radio248475_track_titles,
                        R.array.Radio248475_track_descriptions, R.array.Radio248475_track_types);
                // The built playlist's id is this class's name, which lets the service's playlist
                // be recognised as this screen's.
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getPlaylistMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.id = getClass().getName();
                playlist = expanded.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist. A fresh
            // launch still works out whether the refresh action is needed; an expansion in
            // progress starts the refresh animation, which waits for the menu if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio248475_track_types,
                        R.array.Radio248475_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio248475_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog kills the fetch and removes the dialog,
                        // so the next showDialog(3) builds and prepares it afresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }


        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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

        // The refresh item stays only for expandable playlists. If a refresh was asked for before
        // the menu existed (startProgressWhenReady), its animation starts now that the item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad when the base class asks for a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item; unmatched ids keep it false.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the options menu pass a null message, so setRepeatMode shows
                // no toast; without a playlist the item is left to super.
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

            // Shuffle changes are applied here, but handled stays false, so the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.refresh:
                // Saves the scroll position before re-expanding, so the rebuilt list can return to
                // the same row.
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers what the service is playing: its now-playing text (unless it is the no_track
            // string) plus the item's URI for remote items. Otherwise the playlist's current item
            // is used; an empty result falls back to a label built from defaultColor.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        shareText = buildListeningText(item1);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds "listening to" text from the title plus any album, year and artist in brackets. For
     * example, title T with album A, year Y and artist R gives "T (A, Y, R)"; without album it
     * gives "T (Y, R)". Remote items get " " and the URI appended. An item without a title uses
     * its URI alone, and null yields the format with an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String str = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                    } else {
                        if (hasYear) {
                            trackTitle += year;
                            if (hasArtist) {
                                trackTitle += ", " + artist;
                            }
                        } else {
                            if (hasArtist) {
                                trackTitle += artist;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                boolean isOnline = item.isRemote();
                if (isOnline) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                str = trackTitle;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, trackInfoShoutcast and description each have a heading, a
                // divider line and a text view. All three are hidden when the value is null or
                // empty, so the dialog lists only fields that carry data.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

            }
        } else {
            if (id == 3) {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Stations are queried with StreamInfoTask unless the same URL failed last
                    // time, in which case empty info is shown without a network call.
                    if (item.type.isLiveStream()) {
                        // Station
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            final AudioItem stationItem = item;

                            StreamInfoTask streamInfo = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStationInfo(StationInfo info) {
                                    // Null or the empty sentinel records the URL as bad; any real
                                    // info clears the record, so one good answer re-enables
                                    // lookups.
                                    if (info == null || info == StationInfo.empty()) {
                                        lastBadHtml = stationItem.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(stationItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // onStationInfo follows with null, which records the URL.
                                }
                            });
                            pendingTask = streamInfo;
                            streamInfo.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final AudioItem trackItem = item;

                        // Tracks report back through a Radio248475$16 callback built with this
                        // activity and the item; assets and remote files only differ in the task
                        // that reads them.
                        TrackInfoCallback callback = new Radio248475$16(this, trackItem);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfo = new AssetInfoTask(callback);
                            pendingTask = assetInfo;
                            try {
                                String filename = item.uri;
                                // Asset paths are the playlist folder joined to the item URI. For
                                // example, folder "Radio248475/radio_playlist_26" and URI "a.mp3"
                                // give "Radio248475/radio_playlist_26/a.mp3"; a null or empty
                                // folder leaves the URI as it is.
                                String audioFolder = playlist != null ? playlist.folder : "Radio248475/radio_playlist_26";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // info dialog is shown with only the item's own title and
                                // description, posted through the handler like a normal result.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            applyTrackInfo(trackItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted runnable that runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248475_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylistWithMaxAge(maxAge);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent inputIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
                    AudioService.class);
            inputIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(inputIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio248475.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio248475_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager with a playlist builder carrying folder, source, modes and id, then starts
     * EXPAND with the resource ids of files, titles, descriptions and types. It asks for the
     * result to be saved to the JSON file, and starts the refresh animation until the EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent inputIntent = new Intent("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio248475_PlaylistManager.class);

        String playlistFilename = "Radio248475_playlist.json";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248475/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio248475_PlaylistManager.setCurrentPlaylist(expander.build());

        inputIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248475_track_files);
        inputIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248475_track_titles);
        inputIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248475_track_descriptions);
        inputIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248475_track_types);
        inputIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", playlistFilename);
        inputIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(inputIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll state and
     * listeners survive; then restores the saved scroll position and handles any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio248475));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on a different playlist. Paused on this same playlist leaves the
                // user's pause alone. Example: stopped gives play; paused on ours gives no play.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit index, only pendingAutoPlay starts track 0; neither case plays
                // when the service is already playing.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * True only when a service is bound, a playlist exists, and the service holds the same
     * playlist; broadcasts and the play or pause buttons depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // Scrolls back to the row saved by saveListPosition, defaulting to row 0.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int position = p.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0. Playback state and current track index are written alongside when a
        // playlist exists, and commit writes them before returning.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Private preferences that hold the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name must be one of the ShuffleMode constants, as written by setShuffleMode.
     * Without a stored value the mode comes from the playlist, then from the service, and finally
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both our playlist and the service's playlist, which may be separate
     * objects, then persists it. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the playlist, and persists it under REPEAT_MODE.
     * PlaylistManagerReceiver sets repeat back to OFF whenever a playlist is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this app's package. That screen returns to onActivityResult with code 50; declining or
     * cancelling clears the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons, so which tells them apart: only
                        // the positive button opens settings, and every other value falls through
                        // to clearing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                startActivityForResult(intent, 50);
                                return;
                        }
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;

                    }
                });
    }

    /**
     * The write-settings permission exists only from API 23; earlier versions always count as
     * permitted.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Shows a two-button message dialog where OK and Cancel share one listener, which must switch
     * on the button id; dismissing without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The code (1, 2 or 3) selects the ringtone type and doubles as the permission request code.
     * The fields stay set while a permission prompt is open, and are cleared once the ringtone is
     * set or the request is declined.
     */
    private void setRingtoneWhenPermitted(int permissionRequestCode, int trackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        pendingTrackIndex = trackIndex;
        // External storage permission is checked next; without it the request code is reused for
        // the system prompt, so onRequestPermissionsResult can tell the ringtone kind.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int granted = ContextCompat.checkSelfPermission(this, permission);
        if (granted != PackageManager.PERMISSION_GRANTED) {
            boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission);
            // When Android suggests explaining the request, a rationale dialog comes first and its
            // OK button triggers the real prompt; otherwise the prompt is shown at once. In both
            // cases the fields stay set until the result arrives.
            if (showRequest) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio248475.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio248475.this.permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio248475.this.permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio248475.this.permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                return;
            }
        }


        // Permission is already held, so the ringtone is set at once; a code outside 1 to 3 sets
        // nothing.
        switch (permissionRequestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure shows its own toast. If all pass, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as available; only a reported phone type of NONE makes
     * this false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        boolean available;

        available = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    /**
     * Clears the pending fetch at once, then on the handler's thread replaces the progress dialog
     * with dialog 2 showing the new info, scrolled to the top.
     */
    private void showTrackInfo(AudioItem item, StationInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final StationInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(finalItem, finalInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(finalItem.uri);
                }
            });
        }
    }

    /**
     * With real station info the title gets the current song after two line separators, for
     * example "Station", then a blank line, then "Song". trackInfoShoutcast becomes status,
     * listeners, peak, max and bitrate lines. Otherwise only title and description are kept.
     * Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, StationInfo info) {
        if (info != null && info != StationInfo.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += sep + sep + info.getSongTitle();
            }
            trackInfoShoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + sep;

            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + sep;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + sep;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + sep;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when a cache service is bound and the file at the path it maps this name to exists
     * on disk.
     */
    private boolean isCached(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null URL counts as not different, so such stations go straight to empty info.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Hands the freshly loaded playlist to the service while keeping the service's place. If the
     * service's playlist does not match ours and is not the same list, nothing changes. Otherwise
     * the current index is checked against the playing item, then found by item and failing that
     * by URI, before playback state is copied over.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist iPlaylist = audioService.getPlaylist();
            if (iPlaylist != null) {
                if (!iPlaylist.matches(this.playlist)) {
                    if (!iPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int iCurrentTrack = iPlaylist.getCurrentIndex();
                    if (iCurrentTrack == -1 ||
                            !AudioItem.areSame(playlist.getItem(iCurrentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        iCurrentTrack = -1;
                        if (item != null) {
                            iCurrentTrack = playlist.indexOf(item);
                            if (iCurrentTrack == -1) {
                                iCurrentTrack = playlist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(iCurrentTrack)) {
                        playlist.setCurrentIndex(iCurrentTrack);
                    }
                }
                // Playback state is copied from the service even when the matching step is
                // skipped, so the list shows the real player state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives into saved
        // state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.LOAD", null,
                this, Radio248475_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248475_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before the options menu exists there is no item to expand, so startProgressWhenReady records
     * the request and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * -1 means take the colour from the toolbar theme; if the theme has none, the previous
     * textColor stays. The chosen colour tints the play, pause and stop icons and colours the
     * title and time text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        secondaryTextColor = this.textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.textColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause replaces play only when the player is playing and its playlist is ours; playback
        // of another playlist still shows play here.
        boolean showPause = isPlaying && isCurrentPlaylistActive();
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

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Moves the playlist to the position and starts the service's play action for that index. The
     * item is taken from the adapter, and with no item or no service nothing is sent.
     * trackTitleView is nulled so that updateNowPlayingUi rereads the title, and an unbound
     * service is bound again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                startService(i);
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Runs only while the service plays our playlist. The title is refreshed only when the title
     * view is not cached, and the progress loop is restarted after 1000 ms while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Every broadcast is ignored while the service's playlist is not ours, so another screen's
     * playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant, since valueOf is
                // applied to it.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    case Stopped:
                        // Stopped resets seek bar and time, shows play, stops blinking with the
                        // time left visible, and clears the title unless it already shows
                        // no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String text = "0:00";
                        setCurrentTimeText(text);
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button right away and zeroes
                        // the progress display.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes everything through updateNowPlayingUi, which also
                        // restarts the once-a-second progress loop.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the blink timer on the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row, so each row's state indicator follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions update the seek bar when one exists and always update the time
                // text.
                String position = "0:00";
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    position = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(position);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    position = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(position);
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the player is stopped, a new
                // non-empty text clears the title instead, unless no_track is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a missing message leaves the
                // title as is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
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
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: load and expand replace the playlist, a failed load triggers
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist defaultPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // activePlaylist is worked out before the playlist is replaced. It is true when
                // the service has no playlist or the same one as before, so the service is moved
                // onto the new list only when it was playing ours.
                boolean activePlaylist = false;
                if (audioService != null) {
                    activePlaylist = true;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null) {
                        if (!currentPlaylist.isSameAs(playlist)) {
                            activePlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager's playlist replaces ours with repeat OFF and the stored shuffle
                // mode. It is synced to the service and shown, then saved; expansion has its own
                // save step, so only the load path saves here.
                defaultPlaylist = Radio248475_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old file is rebuilt by expanding the resource lists.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean activePlaylist = false;
                if (audioService != null) {
                    activePlaylist = true;
                    defaultPlaylist = audioService.getPlaylist();
                    if (defaultPlaylist != null) {
                        if (!defaultPlaylist.isSameAs(playlist)) {
                            activePlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                defaultPlaylist = Radio248475_PlaylistManager.getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    playlist = defaultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops once expansion ends, whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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
     * Reconciles each playlist item's cache entry with the files on disk and with what the player
     * is doing. It returns whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio248475 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] inputs) {
            boolean changed = false;

            // Work needs both a playlist and a bound cache service, and is done on a background
            // thread.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean cacheAudioWhilePlaying = CacheSettings.isAutoDownloadEnabled();

                boolean isCurrent;
                if (activity.audioService != null) {
                    boolean activePlaylistExists = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When the service plays another playlist, comparing against an empty item
                    // makes no row current.
                    if (activePlaylistExists) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Pinned entries whose file is gone, or whose caching is off, are
                                // unpinned. Unpinned DOWNLOADED entries are pinned when the file
                                // exists, or else reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean availableOnDisk = enabled && activity.isCached(cacheItem.fileName);
                                    if (!availableOnDisk) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean availableOnDisk = enabled && activity.isCached(cacheItem.fileName);
                                        if (availableOnDisk) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // started. PLAYING or STREAMING marks on any item other than the
                                // current one become STOPPED.
                                if (cacheAudioWhilePlaying && state == CacheItem.CacheState.QUEUED) {
                                    boolean online = item.isDownloadable();
                                    if (online && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylistExists || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry is then set from the live player: STREAMING
                            // or PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (activePlaylistExists && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only pin and download state is reconciled. continue skips
                    // entries that need no change, so changed stays false for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean availableOnDisk = enabled && activity.isCached(cacheItem.fileName);
                                    if (!availableOnDisk) {
                                        activity.cacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean availableOnDisk = enabled && activity.isCached(cacheItem.fileName);
                                        if (availableOnDisk) {
                                            activity.cacheService.setPinned(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.cacheService != null) {
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object ret) {
            // The background result is a Boolean. The list is redrawn only when something changed
            // and the task was not cancelled.
            boolean changed = (Boolean) ret;
            if (!isCancelled() && changed) {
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
