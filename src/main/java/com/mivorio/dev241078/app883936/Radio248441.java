/*
 * Shows a playlist of audio items, live streams among them, and drives a bound AudioService to
 * play it, with playback controls, a track-info dialog, sharing and setting a track as a phone
 * sound. The playlist is either built straight from resource arrays in onCreate or loaded,
 * expanded and saved by Radio248441_PlaylistManager, whose results arrive as local broadcasts.
 * onStart binds the service and registers three receivers, and onStop undoes both, so the service
 * and the playlist can arrive in either order. Auto-play runs in whichever of onServiceConnected
 * or refreshPlaylistAdapter first sees both. Storage and system-settings permissions use round
 * trips that park the chosen sound type and row in pendingType and pendingItem.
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
 * The activity is its own button click listener and the PlaylistAdapter's row-click and
 * context-menu listener, so taps on buttons and rows, and row context menus, all land in this
 * class's handlers.
 */
public class Radio248441 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background color from the toolbar swatch, painted onto the controls area; it is only set
     * when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;

    // UI objects
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Stays -1 until onCreate replaces it with ColorUtils.getDefaultColor; the share paths then
     * pass it to ColorUtils.getLabel to build fallback text.
     */
    int stationId = -1;

    // Need handler for callbacks to the UI thread
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null value means it is registered right now.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; CacheSyncTask describes the reconciliation pass it runs.
     */
    private CacheSyncTask cacheTask;

    /**
     * Non-null only while the options menu holds the refresh item; showRefreshProgress and
     * hideRefreshProgress fall back to the progressWhenReady flag when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is meant to be visible; it is saved in instance state, and
     * onPrepareDialog only fills the dialog views when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Holds the string StreamInfoListener.onError last received with code -3 or -1; isNewHtml
     * compares live-stream uris against it to skip a repeat station query. Volatile, so a write
     * made on any thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; it is cleared once a result or failure is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Row whose info is being fetched; it is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
     * onPrepareDialog knows what to query, and it is saved as a Parcelable across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * re-applied in onPrepareDialog; it is reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog content, filled by setStationTrackInfo,
     * TrackInfoLoadedCallback or the asset fallback; a null or empty value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheSession cacheSession;

    private Playlist playlist;

    /**
     * Last text given to setTrackTitle. It survives recreation, and the Stopped and now-playing
     * handlers use it to tell whether the no_track text is showing.
     */
    private String statusText;
    /**
     * Result of Playlist.isExpandable on the resource arrays. When true, the playlist goes through
     * the manager service (load, expand, save) instead of being built inline in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for row 0 to start once both the service and the playlist exist; it is cleared after
     * that attempt.
     */
    private boolean shouldAutoPlay;
    private boolean isRetaining;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * starts the progress once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists,
     * and it is saved in instance state.
     */
    private boolean needRefresh;
    /**
     * Row named by the launching intent's AutoPlayTrack extra, or -1 for none; it is used once and
     * then reset to -1.
     */
    private int autoPlayIndex = -1;

    // Playback
    private int pendingType = -1;
    /**
     * pendingType and pendingItem hold the sound type (1 ringtone, 2 notification, 3 alarm) and
     * the row across a permission or settings round trip. Both go back to -1 when that round trip
     * ends.
     */
    private int pendingItem = -1;
    /**
     * Bound service instance: null until onServiceConnected and again after onDestroy. Most
     * handlers check it for null before sending intents built from its actions and class.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused Toast, so showToast replaces the text of a message already showing instead of
     * queuing another.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyToolbarColor, which onCreate calls once and
     * onToolbarSwatchReady calls again.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // UI data
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate and read without null checks by playTrack, onClick and the receivers, so it
     * must exist before any of them runs.
     */
    protected RecyclerView recyclerView;

    // Behavior options
    private boolean serviceBound = false;
    /**
     * serviceBound marks a live connection and bindRequested a bind already in flight; together
     * they keep onStart from binding twice before onServiceConnected runs.
     */
    private boolean bindRequested = false;

    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu shows share as an always-visible toolbar action; when false,
     * it removes the share item.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility the blink runnable applies to the time view on its next tick; it flips on every
     * tick.
     */
    private boolean titleVisible = false;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks that come before setCurrentTimeText has found the time view do nothing and
            // leave titleVisible unchanged.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    private int rotation = -1;

    /**
     * Created in onCreate. onStart registers the receivers on it and onStop unregisters them, so
     * both depend on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    // Cache
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Once connected, the cache service is given audio_cache.dat as its current file and asked to
     * load and merge Radio248441_cache.dat. On disconnect the reference flag and session are
     * cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // This is called when the connection with the service has been
            // established, giving us the service object to use with the Service directly.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set current file
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Load and merge settings data
            audioCacheService.loadAndMerge("Radio248441_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the controls and restarts the blink if this
        // playlist is paused. Then it syncs playlists. When the service already holds a non-empty
        // playlist that isSameAs ours, the activity adopts the service's object. When the service
        // holds none or an empty one, ours is handed over. A different non-empty service playlist
        // is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // This is called when the connection with the service has been
            // established, giving us the service object to use with the Service directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackOfOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {

                // If the service is already playing, we may have to display
                // and highlight the current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist when it is the one we display.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment activity and service refer to one object, so index
                        // and mode changes made here are made on the list the service holds.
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

                // Both this callback and refreshPlaylistAdapter need the service and the playlist,
                // so the one that runs second performs the auto-play. Playback starts only when
                // the service is stopped, or paused on another playlist. Example: AutoPlayTrack 4
                // with the service stopped plays row 4, then resets the index to -1 so the request
                // does not repeat.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackOfOurPlaylist())) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing serviceBound makes onStop skip unbindService for this connection.
            serviceBound = false;
        }
    };

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248441_activity_title);
    }

    // Connect play buttons (and others) to click handlers.
    @Override
    public void onClick(View view) {
        // Only the play, pause, stop, prev, next, shuffle and repeat ids are handled; other views
        // are ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play sends the whole playlist again, with its current index (0 when there is no
                // playlist), as a play intent built from the service's own action and class.
                // Nothing happens while the service is unbound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    startPlayingIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                    startPlayingIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(startPlayingIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                } else if (id == R.id.prev) {
                    // While the service plays this playlist, prev and next go to the service.
                    // Otherwise only the local cursor moves and the list redraws to mark the new
                    // current row, and no playback starts.
                    if (isPlaybackOfOurPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlaybackOfOurPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles on the mode from getPlaylistMode: SEQUENTIAL switches to
                    // SHUFFLE, and any other mode switches to SEQUENTIAL.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist
                    // the cycle starts from OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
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
        }
    }

    // Options menu - general options

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either promoted to an always-visible action with its icon or removed
        // entirely.
        if (shareActionVisible) {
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
        // The refresh item is kept only for expandable playlists. If showRefreshProgress ran
        // before the menu existed, progressWhenReady is set and the progress starts now that the
        // item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called whenever we call invalidateOptionsMenu()
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        // Share text prefers the service's now-playing text, skipped when it equals the no_track
        // string, and appends the current item's uri when that item is remote. Without a current
        // service track it describes the playlist's current row. An empty message falls back to
        // listening_to with the station label. Example: now-playing text Jazz Hour on a remote
        // item gives listening_to(Jazz Hour), a space, then the uri.
        if (id == R.id.share) {
            String message = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before the refresh, so refreshPlaylistAdapter can scroll
            // back to it when the expanded playlist arrives.
            saveScrollPosition();
            loadPlaylistFromResources();
            eventName();
            getActivityTitleForAnalytics();
        } else {
            handled = false;
        }
        // Items marked handled return true without calling the superclass; every other item goes
        // to super.
        return handled || super.onOptionsItemSelected(item);
    }

    // Context menu

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group id the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share); onContextItemSelected reads both back. Nothing is added
        // for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony, and isPhoneAvailable treats a missing
            // TelephonyManager as available.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row position comes from the item id set in onCreateItemContextMenu; -1 means no row
        // and goes straight to the superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {

            case 6:
                // Track info
                if (playlist != null) {
                    // Starts the info flow: gettingTrackInfo names the row, and onPrepareDialog
                    // for the progress dialog launches the matching fetch task.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // Setting a system sound needs write-settings access first. Without it the
                    // request is parked and the settings screen is offered, and onActivityResult
                    // later resumes through setAsSound.
                    if (canWriteSettings()) {
                        setAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Shares the row's describeItem text. A missing playlist or null item shows an
                    // error toast, and nothing is sent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = describeItem(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

            case 11: {

                // Need to queue the downloaded item and play it when it's downloaded.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // The play and load PendingIntents get separate RequestCodes.next()
                        // values. The system treats PendingIntents with the same request code and
                        // filter-equal intents as one, and it does not compare extras.
                        int requestCode = RequestCodes.next();

                        // Play intent with an additional PendingIntent to load the playlist
                        Playlist itemPlaylist = playlist;
                        String title = item.title;
                        // The play intent carries the row, player type 3, the playlist id, the
                        // manager's action prefix and the title when there is one. It also carries
                        // a second PendingIntent that asks Radio248441_PlaylistManager to load
                        // Radio248441_playlist.json.
                        Intent playPendingIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playPendingIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                        playPendingIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            playPendingIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playPendingIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248441_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playPendingIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }

                        // Add intent for playlist manager to load playlist
                        Intent loadPlaylistIntent = Radio248441_PlaylistManager.loadIntent(this, "Radio248441_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        playPendingIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        // Create PendingIntent for the play intent
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playPendingIntent, 0);

                        // The download goes through the bound cache service when there is one.
                        // Otherwise a DOWNLOAD intent carries the same uri, the auto-play flag and
                        // the PendingIntent.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Queue download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only remote, non-live items are downloaded; live streams and local items are
                    // skipped with no message.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Play / resume
                this.playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // Player error
                if (audioService != null && playlist != null) {
                    // Resets the row's cached progress to 0, and stops playback too when that row
                    // is what the service is playing. The list redraws only when something
                    // changed, which needs the current-row case or a bound cache service.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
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
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // With a bound cache service the file is removed directly and deleteIntent
                        // stays null. Without one, a DELETE intent for the uri is started.
                        Intent deleteIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.removeCachedFile(item.uri);
                        } else {
                            deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                        }
                        if (deleteIntent != null) {
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown group ids go to the superclass. Every known group returns true, even
                // when its conditions skipped the action.
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // -- placeholder item
            return;
        }
        this.playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Parks the request, then checks permission to write external storage. If it is missing, the
     * method asks for it, with a rationale dialog first when the platform suggests one. The sound
     * type is the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to a
     * RingtoneManager type. With permission it applies the sound now. Example: group 2 on row 5
     * with access granted calls setSoundAs(5, TYPE_NOTIFICATION).
     */
    private void setAsSound(int type, int position) {
        pendingType = type;
        pendingItem = position;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user sees
                // the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request permission. The negative
                        // button, any other button and cancel all clear the parked request.
                        switch (which) {

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingItem = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType doubles as the request code and matches the cases in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Radio248441.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            break;

                        default:
                            pendingType = -1;
                            pendingItem = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu group to a RingtoneManager type. Any other value sets nothing, but the
            // parked request is still cleared.
            switch (type) {

            case 1:
                setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSoundAs(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingType = -1;
            pendingItem = -1;
        }
    }

    /**
     * Parks the request, then asks the user before opening the system write-settings screen for
     * this package with request code 50. onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingItem = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingType = -1;
                    pendingItem = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItem = -1;
            }
        });
    }

    // Dialogs

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both OK and Cancel and tells them apart by the button constant
        // it receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed-dialog ids for showDialog: DIALOG_GETTING_TRACK_INFO is the wait step and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once and reused until removeDialog discards them. Content
        // for each showing is set in onPrepareDialog, and the progress dialog is removed after
        // each fetch so the next request builds a new one.
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both ways of closing the dialog clear showingTrackInfo, so instance state no
                    // longer asks to reopen it.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            return dialog;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the wait cancels the running task and forgets the row.
                    // removeDialog makes sure the next request creates a new progress dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section (artist, album, year, station, description) shows its
        // heading, divider and text only when its string is non-empty; otherwise all three are
        // GONE. An empty title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is set and the content view exists;
            // otherwise they keep what they last showed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; ScrollView clamps scrollTo to the content height, so an earlier
                            // call could land short.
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For the wait dialog, starts one fetch for gettingTrackInfo: a station query for live
            // streams, asset metadata for local assets, or remote metadata for other items.
            // Results go to showTrackInfo or TrackInfoLoadedCallback, which swap this dialog for
            // the info dialog.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream uri equal to lastBadHtml is not queried again, and the dialog
                    // opens at once with StationInfo.empty().
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset
                            String trackUri = item.uri;
                            // Asset paths are relative to the playlist folder, and a null or empty
                            // folder uses the uri as it is. Example: folder
                            // Radio248441/radio_playlist_6 and uri a.mp3 open
                            // Radio248441/radio_playlist_6/a.mp3.
                            String playlistPath = playlist.folder;
                            String assetPath = playlistPath != null && !"".equals(playlistPath) ? playlistPath + "/" + trackUri : trackUri;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // If the asset cannot be opened, the info dialog still opens with only
                            // the title and description. The dialog swap is posted so it runs
                            // after this onPrepareDialog call returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Button states

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Play and pause swap visibility. A playing service counts only when it plays this
        // activity's playlist, so playback started elsewhere leaves the play button showing here.
        boolean playing = isPlaying && isPlaybackOfOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Leaves the time view visible, because the blink may stop on a hidden tick; nothing
        // happens before the time view has been found.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the time text back to the start; the Stopped broadcast uses it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onDestroy() {

        // Cancels any fetch still running and drops the service reference. Unbinding itself
        // happens in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position, player state and current row every time the screen leaves the
        // foreground.
        saveScrollPosition();
        isRetaining = false;
    }

    /**
     * Marks the activity as being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        if (gettingTrackInfo != null) {
            // gettingTrackInfo is written only when non-null; onCreate treats its presence as a
            // reason to restore the info flow.
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // These keys must match the ones onCreate reads, LastBad7Html included exactly as spelled.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is captured only while the info dialog is up. Otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setAsSound, and a denial or empty result
        // sets nothing. The parked request is cleared in every case, including codes passed to the
        // superclass.
        switch (requestCode) {

        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundAs(pendingItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundAs(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundAs(pendingItem, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable playlist, the manager's stored status decides. EXPANDED
        // expands again from resources. SAVED reloads the saved file with a maximum age of
        // 86400000 ms (one day). Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248441_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If access is now granted and a
        // request is parked, setAsSound runs it, which may still ask for storage permission.
        // Otherwise the parked request is dropped.
        switch (requestCode) {

        case 50:
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItem != -1) {
                    setAsSound(pendingType, pendingItem);
                }
            } else {
                pendingType = -1;
                pendingItem = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The activity is about to become visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 3 travel in the bind intent, and bindRequested blocks a second bind
            // until onStop resets it.
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect the broadcast receivers.
        if (audioServiceReceiver == null) {
            // The receivers are registered on the LocalBroadcastManager, so they only get
            // broadcasts sent through it inside this app's process.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the broadcast receiver with the intent filter object.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the broadcast receiver with the intent filter object.
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // These five manager actions report the results of loading, expanding and saving, and
            // errors, back to this screen.
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the broadcast receiver with the intent filter object.
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, serviceFilter);
            }
        }

        // Brings the controls up to date for a service that may already be bound; before binding
        // completes, audioService is null and nothing changes.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means there is no background swatch, so the controls keep their color. The text color
        // is still applied, and a -1 there makes applyToolbarColor use the theme instead.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsArea = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsArea != null) {
                controlsArea.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it. Then
        // it cancels the cache task, unbinds and unregisters. Resetting the flags and fields lets
        // the next onStart bind and register again.
        if (playlistExpandable && !Radio248441_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect the broadcast receivers.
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

        // Nulling trackTitleView makes the next updatePlaybackUi write the title again, since it
        // only sets the title while that view is unknown; resetProgress looks the seek bar up
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The playlist goes to the manager through setLoadedPlaylist, not in the intent; the SAVE
     * intent only names the file.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.SAVE", null, this, Radio248441_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248441_playlist.json");
        Radio248441_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load Radio248441_playlist.json with the given maximum age in
     * milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * actions: it adopts the loaded list or expands from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.LOAD", null, this, Radio248441_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248441_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    // Broadcast receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into UI updates, but drops every broadcast while the service is not
     * playing this playlist, so playback from other screens never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackOfOurPlaylist()) {
                return;
            }
            // Service state
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Preparing shows the new title and zeroes the position. Stopped resets progress
                // and blanks the title unless it is the no_track text. Playing refreshes
                // everything. Paused starts the time blink. After any state the list redraws, so
                // the row indicators follow.
                switch (playbackState) {

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Clear track title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. If the service is stopped while a real
                // title is showing, the title is blanked instead of replaced.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the current one, a missing
     * saved list leads to expansion from resources, and an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is checked against the old playlist, before it is replaced. A null
                // service counts as no match, and a service with no playlist counts as a match.
                boolean matchesMyPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matchesMyPlaylist = false;
                }

                // The replacement takes the stored shuffle mode from getPlaylistMode and starts
                // with repeat OFF.
                Playlist.RepeatMode repeatModeWas = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeWas = getPlaylistMode();
                Playlist savedPlaylist = Radio248441_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatModeWas;
                    playlist.shuffleMode = shuffleModeWas;
                    // applyPlaylistToService may move the new list's current index onto the track
                    // the service is playing. The adapter then shows the new list, and the list is
                    // saved straight back.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (matchesMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackOfOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesMyPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    matchesMyPlaylist = false;
                }

                Playlist.RepeatMode repeatModeWas = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleModeWas = getPlaylistMode();
                Playlist savedPlaylist = Radio248441_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatModeWas;
                    playlist.shuffleMode = shuffleModeWas;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    if (matchesMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion ends the refresh progress whether or not a playlist was delivered.
                hideRefreshProgress();
            } else if ("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the progress. valueOf throws
                    // IllegalArgumentException for a status string that is not a PlaylistStatus
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Reconciles the cache state of the playlist's tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute reach the playlist, the services and the list only
         * through this reference, so it must be set before execute().
         */
        Radio248441 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Walks every playlist row, brings its cache entry in line with the files on disk and
            // with what the service plays, and returns whether any entry changed. The walk stops
            // early when cancelled. Nothing happens without a playlist and a bound cache service.
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean cacheAuto = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service the pass also corrects the playing and streaming
                // states; without one, the loop below only reconciles pinning.
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each row is compared with
                    // AudioItem.empty() instead, so no row counts as current.
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // Pinned entries are unpinned when storage is off or their file is
                                // gone. Unpinned DOWNLOADED entries are pinned when the file
                                // exists, or set to NONE when it does not. Example: a DOWNLOADED
                                // row whose file was deleted becomes NONE and marks the pass as
                                // modified.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // -- downloaded file is gone...
                                        activity.audioCacheService.setPinned(trackUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                        // -- downloaded file is gone...
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED row restarts its download only when auto-download is on
                                // and the item is remote and not live. A PLAYING or STREAMING row
                                // that is not the service's current track is set to STOPPED.
                                if (cacheAuto && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !currentTrack)) {
                                    // -- cache state says we're playing, but we're not
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips
                            // the row without marking a change.
                            if (playlistMatch && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Same pin reconciliation as above; each continue skips a row that needs no
                    // change, so only a real update sets modified.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isInCache(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // -- downloaded file is gone...
                                    activity.audioCacheService.setPinned(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                        // -- downloaded file is gone...
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list redraws only after a pass that finished, changed something and still has a
            // RecyclerView to update.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A file counts as available only with a bound cache service and a non-empty name whose path
     * from that service exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores a playlist built from the folder and mode settings as the manager's loaded playlist.
     * It then asks the manager to EXPAND it from the four resource arrays and save the result to
     * Radio248441_playlist.json, and shows progress until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void loadPlaylistFromResources() {
        Intent expandPlaylistIntent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248441_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio248441/radio_playlist_6";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same value the inline build in onCreate uses, so both
        // paths produce playlists with one id.
        playlistExpander.id = getClass().getName();
        Radio248441_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio248441_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio248441_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248441_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248441_track_types);
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248441_playlist.json");
        expandPlaylistIntent.putExtra(
                "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then scrolls to
     * the saved position. It is one of the two places that can start auto-play; onServiceConnected
     * is the other.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio248441));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Play selected track, if any
        if (playlist != null && audioService != null) {
            // A pending AutoPlayTrack row takes priority over shouldAutoPlay. If the service is
            // playing something, nothing starts, but the request is still used up.
            if (autoPlayIndex >= 0) {
                boolean connectedToUs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !connectedToUs)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean connectedToUs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !connectedToUs)) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    // Play a track
    private void playTrack(int index) {
        // Moves the playlist cursor to the row even when playback cannot start, then sends the
        // whole playlist and the index to the service. The track is looked up through the adapter,
        // so a row the adapter returns as null plays nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayingIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            startService(startPlayingIntent);
            // Clearing trackTitleView makes the following updatePlaybackUi write the new
            // now-playing title.
            trackTitleView = null;
            // When the connection has gone, the play intent is also used to bind again, and
            // onServiceConnected refreshes the controls once it runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startPlayingIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Utility methods

    private void setCurrentTimeText(String time) {
        // The view is looked up lazily and cached; until the controls exist the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when there is no title view, so later checks and the saved
        // state still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the service position and reschedules itself after 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop. A position of -1 shows 0:00. It posts on the
     * seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the display name for a ringtone type.
     * @param type
     *              The ringtone type whose name is desired. Must be one of
     *              {@link RingtoneManager#TYPE_RINGTONE},
     *              {@link RingtoneManager#TYPE_NOTIFICATION}, or
     *              {@link RingtoneManager#TYPE_ALARM}.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        // Any other type throws IllegalArgumentException; every caller here passes one of the
        // three RingtoneManager constants.
        switch (type) {

        case RingtoneManager.TYPE_RINGTONE:
            typeNameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeNameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            typeNameId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Builds title (album, artist, year) from the parts that are present, appends the uri for
     * remote items and wraps the result in listening_to. With no title it uses the uri alone.
     * Example: title Evening, artist Band, year 1990 on a local item gives listening_to(Evening
     * (Band, 1990)). A null item gives listening_to with an empty string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    message = item.uri;
                }
            } else {
                message = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", ";
                            message += artist;
                        }
                        if (hasYear) {
                            message += ", ";
                            message += year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", ";
                            message += year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 on; earlier releases need no runtime grant
        // for this, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as available; otherwise any phone type but
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int type = TelephonyManager.PHONE_TYPE_NONE;
        type = telephonyManager == null ? type : telephonyManager.getPhoneType();
        return telephonyManager == null || type != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Called by StreamInfoListener with a station result, and directly with StationInfo.empty()
     * for a uri matching lastBadHtml. The task and row are cleared at once. The dialog swap is
     * posted to handler, which runs it on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStationTrackInfo(item, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setStationTrackInfo(AudioItem item, StationInfo stationInfo) {
        String stationText;
        // Station info is compared by reference with StationInfo.empty(). A real result puts the
        // song title under the item title after two line breaks and builds five lines: online or
        // offline from status != 0, current and unique listeners, peak, maximum, and bitrate.
        // Artist, album and year are always cleared here.
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            String linebreak = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getSongTitle().length() > 0
                    ? item.title + linebreak + linebreak + stationInfo.getSongTitle() : item.title;
            stationText = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + linebreak
                    + getString(R.string.metadata_current_listeners,
                            stationInfo.currentListeners, stationInfo.uniqueListeners)
                    + linebreak
                    + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)
                    + linebreak
                    + getString(R.string.metadata_max_listeners, stationInfo.maxListeners)
                    + linebreak
                    + getString(R.string.metadata_bitrate, stationInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            stationText = "";
        }
        trackInfoShoutcast = stationText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isPlaybackOfOurPlaylist() {
        // Return true when the currently-playing playlist is one we're displaying
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Always returns radio_event; the lowercasing runs on a constant.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Compares with equals, not identity; a null string never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and
     * playback state. If the service's list does not match the old one, the new list is applied
     * only when it isSameAs the service's list; otherwise the method returns without touching the
     * service. Example: the service is on row 3 but the new list holds the playing item at row 5,
     * so row 5 becomes current.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // See if current track is selected.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it points, in the new list, at the item
                    // being played. Otherwise the current item is looked up there, first as an
                    // object and then by URI. The index stays -1 if neither is found.
                    if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index still at -1, or out of range, leaves the new list's current index
                    // as it was built.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both our playlist and the service's, which may be different objects. It
     * then stores the mode name under PLAYLIST_MODE so getPlaylistMode and later builds reuse it;
     * commit writes synchronously. A null or empty message, as the menu paths pass, shows no
     * toast.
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
     * Repeat goes through the service's setRepeatMode. It is then set on our playlist and stored
     * under REPEAT_MODE in the shared preferences file.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because onStart, which runs next, registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248441_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking a new one.
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play music
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause music
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop music
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Connect tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = ColorUtils.getDefaultColor(this);
        }

        // Restore instance state
        boolean shouldLoadTrackInfo = false;
        // Restores the dialog and menu state written by onSaveInstanceState. An open info dialog
        // or a saved gettingTrackInfo sets shouldLoadTrackInfo, which below drops the playlist's
        // maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            shouldLoadTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                shouldLoadTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if any
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once the service and the playlist are both ready;
            // -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist.
        shouldAutoPlay = false;

        // If the manager is not already loading or expanding, an expandable playlist is loaded
        // with a maximum age of 86400000 ms (one day), or 0 while track info is being restored.
        // Otherwise the list is built inline from the resource arrays and shown at once.
        if (!Radio248441_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expand the playlist here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248441_track_types,
                    R.array.Radio248441_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMilliseconds = (!showingTrackInfo && !shouldLoadTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // -- shortcut when not using service
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248441/radio_playlist_6";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Radio248441_track_files,
                        R.array.Radio248441_track_titles, R.array.Radio248441_track_descriptions,
                        R.array.Radio248441_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start works out the flags that a restore would
            // have supplied, and an expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio248441_track_types, R.array.Radio248441_track_files);
                needRefresh = playlistExpandable;
            }
            boolean pending = Radio248441_PlaylistManager.isExpanding(this);
            if (pending) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take colors from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * A textColor of -1 means the primary color is taken from the toolbar theme, and the previous
     * value is kept when there is no theme. The secondary color is derived from the primary. The
     * play, pause and stop icons are tinted with SRC_IN, and the title and time text use the
     * primary color.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Scrolls the list back to where the user was on the last visit.
     */
    private void restoreScrollPosition() {
        // Reads the activity-private preferences from getPreferences, a different file from
        // getPrefs; on a first visit it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int DEFAULT_INDEX = 0;
            int index = prefs.getInt("listIndex", DEFAULT_INDEX);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shared file for the shuffle and repeat choices, separate from the activity-private
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Remembers the list position, the player state and the current track for future visits.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * A stored PLAYLIST_MODE wins. Otherwise the mode comes from our playlist, then from the
     * service, then defaults to SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode
     * name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) shuffleMode = Playlist.ShuffleMode.valueOf(stored);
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
     * Shows the given text as a toast.
     * @param message
     *            the message to display
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress. With no menu yet, the request
     * is parked in progressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState
     * keeps.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not start the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. It sets the title only while the title
     * view is unknown, and shows the current position or 0:00. It starts the one-second progress
     * loop while playing and syncs the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackOfOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String time = "0:00";
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones, telephony. The first failed check shows its toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundAs(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the activity and the row for a StreamInfoTask; a station result goes to showTrackInfo,
     * which opens the info dialog.
     */
    static final class StreamInfoListener implements StreamInfoTask.DownloadListener {
        final Radio248441 owner;
        final AudioItem item;

        StreamInfoListener(Radio248441 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void onStationInfo(StationInfo stationInfo) { owner.showTrackInfo(item, stationInfo); }

        @Override
        public final void onError(String s, int i) {
            // Codes -3 and -1 store the string in lastBadHtml, so isNewHtml skips that uri next
            // time; other codes change nothing.
            if ((i == -3) || (i == -1)) owner.lastBadHtml = s;
        }
    }

    /**
     * Fills the dialog fields from the fetched TrackInfo on the asset and remote paths. A null
     * info leaves artist, album and year empty, so those sections stay hidden.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio248441 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio248441 radio, AudioItem audioItem) {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog goes first; the info dialog is shown once the fields are set.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.trackInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist= info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.gettingTrackInfo = null;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
