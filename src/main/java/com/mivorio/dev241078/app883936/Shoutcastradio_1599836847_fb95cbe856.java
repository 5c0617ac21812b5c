/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService, with cached files handled through AudioCacheService. The playlist
 * is either built in place from resource arrays or obtained from the playlist manager service,
 * which loads a saved JSON file or expands the list and replies with local broadcasts handled by
 * PlaylistManagerReceiver. Playback commands go to the audio service as intents. Its state,
 * position and now-playing text come back through AudioServiceReceiver, which updates the title,
 * timer, seek bar and play/pause buttons. Context menu entries set a track as a ringtone,
 * notification or alarm sound after a write-settings and storage permission chain, share it,
 * manage its download, or open a track info dialog that a background task fills in. Bindings and
 * receivers are created in onStart and released in onStop, and view references cleared there are
 * looked up again lazily.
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

public class Shoutcastradio_1599836847_fb95cbe856 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task. onStop cancels it and drops the reference so a stopped activity
     * does not keep a scan running.
     */
    private Shoutcastradio_1599836847_fb95cbe856.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of the track info dialog (id 2). They are written by
     * the info callbacks, read in onPrepareDialog and carried across recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3). Non-null means a fetch
     * is pending; it is parcelled as "GettingTrackInfo" so a recreated activity can resume the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by every completion path.
     */
    TrackInfoTask loadTask;
    /**
     * Compared with a live stream's uri by hasNewHtml. It is volatile because it may be read off
     * the main thread, and it is persisted in the saved instance state.
     */
    volatile String lastHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0, and that
     * call clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh action is removed.
     * startProgressAnimation then sets startProgressWhenReady instead, and the menu callback
     * replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show its data. The dialog's OK and cancel listeners
     * clear it, and it is saved so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    /**
     * Starts at -1 and receives ColorUtils.getDefaultColor once in onCreate. ColorUtils.getLabel
     * uses it to build share text when no track description is available.
     */
    int fallbackTitle = -1;
    /**
     * pendingRingtoneType and pendingTrack carry the chosen menu action (1 to 3) and the list
     * position across the permission dialogs and system callbacks. -1 means nothing is pending,
     * and every end of the flow resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrack = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colour fields are overwritten by applyThemeColor, which onCreate calls, before anything
     * reads them.
     */
    private int themeColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding marks a bindService call that is
     * still in flight so onStart does not bind a second time. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink. Each blinker tick applies it to the time view and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Dialog removal and info display
     * are posted through it so they run outside the dialog callbacks and off task threads.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * Whichever of the service connection or refreshPlaylistAdapter first has both a playlist and
     * a service plays it and resets the value to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that brings each playlist item's cache entry in line with whether its file
     * exists and with the audio service's playback. It returns whether any entry changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground dereferences
         * it right away.
         */
        Shoutcastradio_1599836847_fb95cbe856 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean madeChanges = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Settings are read once per run, so a change during the scan only applies on the
                // next run.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean downloadWaiting = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays a different playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item, and no playing
                    // state is written below.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the scan at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioHref = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.isInCache(audioHref)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioHref);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file is still on disk; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(audioHref, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(audioHref, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(audioHref, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream. Starting a
                                // download is not counted as a change.
                                if (downloadWaiting && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(audioHref, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The service's current item then gets STREAMING or PLAYING according
                            // to isStreaming, or PAUSED. A stopped service leaves the entry as set
                            // above.
                            if (isCurrentPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    this.activity.audioCacheService.setStatus(audioHref, state);
                                    madeChanges = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(audioHref, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and file reconciliation runs. No
                    // playback states are written and no downloads start.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioHref = audioItem.uri;
                            if (this.activity.audioCacheService.isInCache(audioHref)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(audioHref);
                                if (cacheItem.pinned) {
                                    if (autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Skips the madeChanges assignment below, because a pinned
                                        // entry whose file is present needs no update.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(audioHref, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(audioHref, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(audioHref, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }

            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return madeChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean result = (Boolean)changed;
            // Redraws the list on the main thread only when the task was not cancelled and at
            // least one entry changed.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles audio service broadcasts. Every branch runs only while the service plays this
     * activity's playlist, so broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (Shoutcastradio_1599836847_fb95cbe856.this.isPlayingCurrentPlaylist()) {
                String errorMessage;
                if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                    errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a missing or unknown state name, so the service must
                    // send the exact PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(errorMessage);
                    switch(state) {
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            Shoutcastradio_1599836847_fb95cbe856.this.updatePlayPauseButtons(false);
                            Shoutcastradio_1599836847_fb95cbe856.this.startBlinking();
                            break;
                        case Playing:
                            // updatePlaybackUi reschedules the progress poller and may refresh the
                            // title before the buttons switch to pause.
                            Shoutcastradio_1599836847_fb95cbe856.this.updatePlaybackUi();
                            Shoutcastradio_1599836847_fb95cbe856.this.updatePlayPauseButtons(true);
                            Shoutcastradio_1599836847_fb95cbe856.this.stopBlinking();
                            break;
                        // Stopped resets the seek bar and time. The title is blanked unless it
                        // already shows the no-track text, which keeps that message visible.
                        case Stopped:
                            Shoutcastradio_1599836847_fb95cbe856.this.resetProgress();
                            Shoutcastradio_1599836847_fb95cbe856.this.updatePlayPauseButtons(false);
                            Shoutcastradio_1599836847_fb95cbe856.this.stopBlinking();
                            if (Shoutcastradio_1599836847_fb95cbe856.this.statusText != null && !Shoutcastradio_1599836847_fb95cbe856.this.statusText.equals(Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.no_track))) {
                                Shoutcastradio_1599836847_fb95cbe856.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button, and
                        // starts the timer from 0:00 before the first position arrives.
                        case Preparing:
                            if (Shoutcastradio_1599836847_fb95cbe856.this.audioService != null) {
                                Shoutcastradio_1599836847_fb95cbe856.this.setTrackTitle(Shoutcastradio_1599836847_fb95cbe856.this.audioService.getNowPlayingText());
                            }
                            Shoutcastradio_1599836847_fb95cbe856.this.updatePlayPauseButtons(true);
                            Shoutcastradio_1599836847_fb95cbe856.this.stopBlinking();
                            if (Shoutcastradio_1599836847_fb95cbe856.this.seekBar != null) {
                                Shoutcastradio_1599836847_fb95cbe856.this.seekBar.setProgress(0);
                            }
                            Shoutcastradio_1599836847_fb95cbe856.this.setTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    
                    // Any state change redraws the rows so their per-track markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Shoutcastradio_1599836847_fb95cbe856.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    
                } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0. The seek bar is updated only if it
                    // has been looked up, while the time text is always updated.
                    int pos;
                    if (Shoutcastradio_1599836847_fb95cbe856.this.seekBar != null) {
                        pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                        Shoutcastradio_1599836847_fb95cbe856.this.seekBar.setProgress(pos);
                        Shoutcastradio_1599836847_fb95cbe856.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                        Shoutcastradio_1599836847_fb95cbe856.this.setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no-track text. A title that arrives while the
                    // service is stopped is blanked unless no-track is already showing, so stale
                    // text does not return after a stop.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.no_track);
                    } else if (Shoutcastradio_1599836847_fb95cbe856.this.audioService != null && Shoutcastradio_1599836847_fb95cbe856.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1599836847_fb95cbe856.this.statusText != null && !Shoutcastradio_1599836847_fb95cbe856.this.statusText.equals(Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    Shoutcastradio_1599836847_fb95cbe856.this.setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                    errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Shoutcastradio_1599836847_fb95cbe856.this.setTrackTitle(errorMessage);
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
     * Reacts to the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, startPlaylistExpand and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the playlist held before the swap. It is false without a
                // service, and true when the service has no playlist or is playing the same list.
                // Only in that case is the service switched to the loaded list.
                boolean playlistIsCurrent = !(Shoutcastradio_1599836847_fb95cbe856.this.audioService == null || Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPlaylist() != null && !Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599836847_fb95cbe856.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599836847_fb95cbe856.this.getShuffleMode();
                // The manager passes the playlist through a static holder rather than in the
                // broadcast. A null result leaves the current list untouched.
                loadedPlaylist = Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1599836847_fb95cbe856.this.playlist = loadedPlaylist;
                    // Repeat is reset to OFF on every load, while shuffle comes from
                    // getShuffleMode so the user's saved choice survives the reload.
                    Shoutcastradio_1599836847_fb95cbe856.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599836847_fb95cbe856.this.playlist.shuffleMode = shuffleMode;
                    // Synced before the adapter refresh, so the service's current position carries
                    // over into the new list before rows and autoplay use it.
                    Shoutcastradio_1599836847_fb95cbe856.this.syncPlaylistWithService(Shoutcastradio_1599836847_fb95cbe856.this.playlist);
                    Shoutcastradio_1599836847_fb95cbe856.this.refreshPlaylistAdapter();
                    // The loaded list is saved again, which also republishes it through the
                    // manager's static holder.
                    Shoutcastradio_1599836847_fb95cbe856.this.savePlaylist();
                    if (playlistIsCurrent) {
                        Shoutcastradio_1599836847_fb95cbe856.this.audioService.setPlaylist(Shoutcastradio_1599836847_fb95cbe856.this.playlist);
                        Shoutcastradio_1599836847_fb95cbe856.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1599836847_fb95cbe856.this.updatePlaybackUi();
                    // A paused service resumes the blinking timer, because the UI was rebuilt for
                    // the new list.
                    if (Shoutcastradio_1599836847_fb95cbe856.this.audioService != null && Shoutcastradio_1599836847_fb95cbe856.this.isPlayingCurrentPlaylist()
                            && Shoutcastradio_1599836847_fb95cbe856.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1599836847_fb95cbe856.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays. That run
                // replies with PLAYLIST_EXPANDED.
                Shoutcastradio_1599836847_fb95cbe856.this.startPlaylistExpand();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent = !(Shoutcastradio_1599836847_fb95cbe856.this.audioService == null || Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPlaylist() != null && !Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599836847_fb95cbe856.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599836847_fb95cbe856.this.getShuffleMode();
                loadedPlaylist = Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Shoutcastradio_1599836847_fb95cbe856.this.playlist = loadedPlaylist;
                    Shoutcastradio_1599836847_fb95cbe856.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599836847_fb95cbe856.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599836847_fb95cbe856.this.syncPlaylistWithService(Shoutcastradio_1599836847_fb95cbe856.this.playlist);
                    Shoutcastradio_1599836847_fb95cbe856.this.refreshPlaylistAdapter();
                    if (playlistIsCurrent) {
                        Shoutcastradio_1599836847_fb95cbe856.this.audioService.setPlaylist(Shoutcastradio_1599836847_fb95cbe856.this.playlist);
                        Shoutcastradio_1599836847_fb95cbe856.this.audioService.playerType = 3;
                    }
                }
                Shoutcastradio_1599836847_fb95cbe856.this.stopProgressAnimation();

            } else if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1599836847_fb95cbe856.this.stopProgressAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the which argument: -1 is
     * the positive button and -2 the negative one.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, choiceListener)
                .setNegativeButton(android.R.string.cancel, choiceListener)
                .setOnCancelListener(cancelListener)
                .create();
        
        dialog.show();
    }
    
    /**
     * Final permission step before setting a sound. The type (1 ringtone, 2 notification, 3 alarm)
     * is stored and also used as the permission request code so onRequestPermissionsResult can
     * resume the right action. If permission is already granted, the request goes straight to
     * startSetRingtone.
     */
    private void requestStoragePermissionThenSet(int type, int position) {
        this.pendingRingtoneType = type;
        this.pendingTrack = position;
        
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, the user confirms in a dialog first. OK requests
            // the permission with the stored type as the code; the other button or a cancel drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType = -1;
                                Shoutcastradio_1599836847_fb95cbe856.this.pendingTrack = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599836847_fb95cbe856.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType);
                                break;
                            default:
                                Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType = -1;
                                Shoutcastradio_1599836847_fb95cbe856.this.pendingTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType = -1;
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu types 1 to 3 become ringtone types 1, 2 and 4. For example, the alarm entry on
            // row 5 arrives as type 3 and calls startSetRingtone(5, 1 << 2 = 4), the value
            // getRingtoneTypeName accepts for the alarm sound.
            switch(type) {
                case 1:
                    this.startSetRingtone(position, 1);
                    break;
                case 2:
                    this.startSetRingtone(position, 2);
                    break;
                case 3:
                    this.startSetRingtone(position, 1 << 2);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrack = -1;
        }

    }

    /**
     * Sends the user to the system screen that grants write-settings permission for this package,
     * using request code 50. onActivityResult checks the grant again and continues with the
     * storage step using the stored pending values.
     */
    private void requestWriteSettingsThenSet(int type, int position) {
        this.pendingRingtoneType = type;
        this.pendingTrack = position;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType = -1;
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingTrack = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599836847_fb95cbe856.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType = -1;
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1599836847_fb95cbe856.this.pendingRingtoneType = -1;
                Shoutcastradio_1599836847_fb95cbe856.this.pendingTrack = -1;
            }
        });
    }
    
    /**
     * Returns true below API 23 (M), where the runtime write-settings grant does not exist.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }
    
    /**
     * Compares with the value of Environment.MEDIA_MOUNTED, so read-only or removed storage counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Expands the refresh item's action view as a spinner. If the menu has not been created yet,
     * the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startProgressAnimation() {
        this.startProgressWhenReady = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner that should
     * already have stopped.
     */
    private void stopProgressAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A builder carrying
     * the folder, modes and id is published through the manager's static holder before the service
     * starts, so the manager can read it. The reply is PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599836847_fb95cbe856/radio_playlist_49";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599836847_fb95cbe856_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599836847_fb95cbe856_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599836847_fb95cbe856_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599836847_fb95cbe856_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836847_fb95cbe856_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMilliseconds as the age
     * extra. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836847_fb95cbe856_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }
    
    /**
     * The list to save is handed over through the static holder, not the intent, so it must be set
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836847_fb95cbe856_playlist.json");
        Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE. They are separate from
     * getPreferences, which stores the scroll position and playback snapshot.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Resolves shuffle in this order: the saved preference, the activity's playlist, the service,
     * then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Sets the mode on the activity's list and on the service's list, which may be the same
     * object, then stores it with a synchronous commit so getShuffleMode reads it back on the next
     * load.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * Repeat goes through the service's setter rather than writing its playlist field directly.
     * The mode is then written to the activity's list and persisted like shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }
    
    /**
     * Creates the adapter the first time, or swaps the playlist into the existing one, then
     * restores the saved scroll position. Autoplay needs both a playlist and a service; otherwise
     * the pending values wait for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599836847_fb95cbe856));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean playCurrent;
                // A requested track plays only if the service is stopped, or paused on another
                // list, so the user's paused track on this list is not replaced. For example, with
                // autoPlayTrack 2 and the service stopped, track 2 plays and the value is reset to
                // -1.
                if (this.autoPlayTrack >= 0) {
                    playCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playCurrent) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no autoplay request, track 0 starts only when a refresh asked for it;
                    // otherwise the method returns early without clearing anything.
                    if (!this.pendingPlaylistRefresh) {
                        return;
                    }
                    playCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playCurrent) {
                        this.playTrack(0);
                    }
                }
                this.pendingPlaylistRefresh = false;
            }

        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599836847_fb95cbe856_activity_title);
    }

    /**
     * Keeps statusText in step with the label. The receivers compare statusText with the no-track
     * text, and it is saved in the instance state. The view is looked up again after onStop or
     * playTrack clears it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }
    
    /**
     * Runs on each BlinkTimer tick. It applies the current phase to the time view and flips it, so
     * a paused timer alternates between visible and invisible. stopBlinking forces it visible
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView time;
            if (Shoutcastradio_1599836847_fb95cbe856.this.timeCurrentView != null) {
                time = Shoutcastradio_1599836847_fb95cbe856.this.timeCurrentView;
                int visibility = View.INVISIBLE;
                if (Shoutcastradio_1599836847_fb95cbe856.this.blinkVisible) {
                    visibility = View.VISIBLE;
                }
                time.setVisibility(visibility);
                Shoutcastradio_1599836847_fb95cbe856.this.blinkVisible = !Shoutcastradio_1599836847_fb95cbe856.this.blinkVisible;
            }
        }

    });
    
    /**
     * Looks the time view up lazily and does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so it stops on its own after a pause or stop. A position of -1 shows 0:00. The
     * callback posts on the seek bar if one was found, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1599836847_fb95cbe856.this.audioService != null) {
                int position;
                if (Shoutcastradio_1599836847_fb95cbe856.this.seekBar != null) {
                    position = Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPosition();
                    if (position != -1) {
                        Shoutcastradio_1599836847_fb95cbe856.this.seekBar.setProgress(position);
                        Shoutcastradio_1599836847_fb95cbe856.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1599836847_fb95cbe856.this.seekBar.setProgress(position);
                        Shoutcastradio_1599836847_fb95cbe856.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1599836847_fb95cbe856.this.audioService.isPlaying()) {
                        Shoutcastradio_1599836847_fb95cbe856.this.seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    position = Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPosition();
                    if (position != -1) {
                        Shoutcastradio_1599836847_fb95cbe856.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1599836847_fb95cbe856.this.setTimeText("0:00");
                    }
                    if (Shoutcastradio_1599836847_fb95cbe856.this.audioService.isPlaying()) {
                        Shoutcastradio_1599836847_fb95cbe856.this.timeCurrentView.postDelayed(this, 1000L);
                    }
                }

            }
        }
    };

    /**
     * Handles the transport buttons. Play hands the activity's list to the service and starts the
     * list's current index, or 0 without a list. Pause and stop are sent only to a bound service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.prev) {
                    // Previous and next go to the service only when it plays this list. Otherwise
                    // only the local cursor moves and the rows are redrawn, so the next Play
                    // starts from the new index.
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode and shows
                    // a toast that confirms the new state.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The current mode is
                    // read from the activity's list, or treated as OFF when there is no list.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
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
    }
    
    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Uses the activity's own preferences (key listIndex, default 0), which saveListState writes
     * in onPause.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row. -1, returned when no row is fully visible, is saved as
     * 0. It also records the playlist's playback state name and index. The commit is synchronous
     * so the values are on disk before the activity may be killed.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }
    
    /**
     * On connection, takes the cache service from the binder, points it at the shared cache file
     * and merges in this activity's own cache file. On disconnection, clears the bound flag and
     * cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Shoutcastradio_1599836847_fb95cbe856.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Shoutcastradio_1599836847_fb95cbe856.this.cacheBound = true;
            Shoutcastradio_1599836847_fb95cbe856.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Shoutcastradio_1599836847_fb95cbe856.this.audioCacheService.loadAndMerge("Shoutcastradio_1599836847_fb95cbe856_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Shoutcastradio_1599836847_fb95cbe856.this.cacheBound = false;
            Shoutcastradio_1599836847_fb95cbe856.this.cacheSession = null;
        }
    };
    
    /**
     * True only when both the service and a playlist exist and the service's list is the same as
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * On connection, refreshes the UI and resumes blinking if paused, then reconciles the
     * playlists. If the service holds a non-empty copy of the same list, the activity adopts the
     * service's object so both share one index and state. If the service has no list or an empty
     * one, it receives the activity's list. A different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Shoutcastradio_1599836847_fb95cbe856.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Shoutcastradio_1599836847_fb95cbe856.this.serviceBound = true;
            Shoutcastradio_1599836847_fb95cbe856.this.updatePlaybackUi();
            if (Shoutcastradio_1599836847_fb95cbe856.this.audioService != null && Shoutcastradio_1599836847_fb95cbe856.this.isPlayingCurrentPlaylist()
                    && Shoutcastradio_1599836847_fb95cbe856.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1599836847_fb95cbe856.this.startBlinking();
            }
            if (Shoutcastradio_1599836847_fb95cbe856.this.playlist != null && Shoutcastradio_1599836847_fb95cbe856.this.audioService != null) {
                Playlist audioServicePlaylist = Shoutcastradio_1599836847_fb95cbe856.this.audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Shoutcastradio_1599836847_fb95cbe856.this.playlist.isSameAs(audioServicePlaylist)) {
                        Shoutcastradio_1599836847_fb95cbe856.this.playlist = audioServicePlaylist;
                        Shoutcastradio_1599836847_fb95cbe856.this.audioService.playerType = 3;
                        Shoutcastradio_1599836847_fb95cbe856.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Shoutcastradio_1599836847_fb95cbe856.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Shoutcastradio_1599836847_fb95cbe856.this.audioService.setPlaylist(Shoutcastradio_1599836847_fb95cbe856.this.playlist);
                    Shoutcastradio_1599836847_fb95cbe856.this.audioService.playerType = 3;
                    Shoutcastradio_1599836847_fb95cbe856.this.audioService.setAutoStart(false);
                }
                // Pending autoplay takes priority over a pending refresh, and both flags are
                // cleared so refreshPlaylistAdapter does not start playback a second time.
                if (Shoutcastradio_1599836847_fb95cbe856.this.autoPlayTrack >= 0) {
                    Shoutcastradio_1599836847_fb95cbe856.this.playTrack(Shoutcastradio_1599836847_fb95cbe856.this.autoPlayTrack);
                    Shoutcastradio_1599836847_fb95cbe856.this.autoPlayTrack = -1;
                    Shoutcastradio_1599836847_fb95cbe856.this.pendingPlaylistRefresh = false;
                } else {
                    if (Shoutcastradio_1599836847_fb95cbe856.this.pendingPlaylistRefresh) {
                        Shoutcastradio_1599836847_fb95cbe856.this.playTrack(0);
                        Shoutcastradio_1599836847_fb95cbe856.this.pendingPlaylistRefresh = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Shoutcastradio_1599836847_fb95cbe856.this.serviceBound = false;
        }
    };

    /**
     * Requires recyclerView, which onCreate sets. The item is taken from the adapter, and when it
     * is missing or there is no service nothing is sent. The same play intent is reused to bind
     * when not yet bound. trackTitleView is cleared so that updatePlaybackUi rewrites the title.
     */
    private void playTrack(int audioTrackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(audioTrackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(audioTrackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", audioTrackIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Acts only when the service plays this list. The title is refreshed only while trackTitleView
     * is null, that is after onStop or playTrack cleared it. One progress poll is scheduled 1000
     * ms ahead when playing, and it continues on its own.
     */
    private void updatePlaybackUi() {
        String title;
        int length;
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                length = this.audioService.getPosition();
                if (length != -1) {
                    title = TimeFormatter.format(length);
                } else {
                    title = "0:00";
                }

                this.setTimeText(title);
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
     * Pause shows only when playing this list and play shows otherwise, so once both views are
     * found exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && this.isPlayingCurrentPlaylist();
        ImageButton playBtn;
        if (this.playButton == null) {
            playBtn = (ImageButton)this.findViewById(R.id.play);
            this.playButton = playBtn;
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton == null) {
            playBtn = (ImageButton)this.findViewById(R.id.pause);
            this.pauseButton = playBtn;
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Forces the time view visible after stopping, so a stop that lands in the hidden phase does
     * not leave the time hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * The seek bar is looked up here on first use, and onStop drops it again.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks that the
     * path the cache service gives for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Moves the playback position over to the newly loaded playlist when it replaces the one the service plays.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list matches the activity's current one, no index search is
                // made and only the state and the new list are handed over. When it matches
                // neither the current nor the new list, the service is left untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // A stored index of -1, or one that does not point at the service's current
                    // item in the new list, is replaced by a lookup of that item, first as an item
                    // and then by its href.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows show the right play or pause
                // marker.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * Builds the share text "title (album, artist, year)" and leaves out empty parts along with
     * their commas. For example, an empty album, artist "X" and year "1999" give "Song (X, 1999)".
     * Remote items append their uri, and an item without a title uses only its uri. The result
     * goes through the listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {
        String trackInfo = "";
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        if (item != null) {
            String album;
            if (item.title != null && item.title.length() > 0) {
                trackInfo = item.title;
                album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }

                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                }

                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }

                    trackInfo = trackInfo + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }

        return this.getString(R.string.listening_to, trackInfo);
    }
    
    /**
     * Reuses a single Toast, so a quick series of messages replaces the text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }
    
    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the index
     * is valid. It then refuses live streams, and refuses type 1 (ringtone) without telephony.
     * Otherwise it starts SetRingtoneService with the item, the folder and the type. ringtoneType
     * must be 1, 2 or 4, because getRingtoneTypeName throws for anything else.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps 1, 2 and 4 to their labels, the values of RingtoneManager's ringtone, notification and
     * alarm types. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch(ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(stringId);
    }
    
    /**
     * Request codes 1 to 3 are the menu actions passed by requestStoragePermissionThenSet. A
     * result of 0 is PERMISSION_GRANTED. An empty grantResults array, which is possible when the
     * request is interrupted, counts as denied. The pending values are cleared after every result,
     * including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrack, 1 << 2);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingTrack = -1;
    }

    @Override
    public void onItemClick(int positionInList) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (positionInList < 0) {
            return;
        }
        
        this.playTrack(positionInList);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * The group id selects the action and the item id carries the list position, which
     * onContextItemSelected decodes. The info entry (group 6) appears only for a non-null item,
     * and the ringtone entry only when ringtones are enabled and the device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int positionInList) {
        if (this.playlist != null && this.playlist.isValidIndex(positionInList)) {
            final AudioItem item = this.playlist.getItem(positionInList);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, positionInList, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            int fileIndex;
            if (this.ringtoneEnabled && this.hasTelephony()) {
                fileIndex = R.string.audio_context_menu_ringtone;
                menu.add(1, positionInList, 0, fileIndex);
            }

            if (this.notificationEnabled) {
                fileIndex = R.string.audio_context_menu_notification_sound;
                menu.add(2, positionInList, 0, fileIndex);
            }

            if (this.alarmEnabled) {
                fileIndex = R.string.audio_context_menu_alarm_sound;
                menu.add(3, positionInList, 0, fileIndex);
            }

            if (this.shareEnabled) {
                fileIndex = R.string.audio_context_menu_share;
                menu.add(4, positionInList, 0, fileIndex);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a list position, so such items go to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3. Its onPrepareDialog starts the
        // fetch, which then swaps in the info dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 first secure the write-settings grant, then storage permission, and only
        // then set the sound, each step resuming from the pending fields.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionThenSet(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares a text description of the chosen row, falling back to the ColorUtils
                // label when the description is empty. Missing playlist or item only shows a
                // toast.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = this.describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.fallbackTitle));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the item and has the cache service autoplay it. Two RequestCodes.next
            // values keep the play and reload PendingIntents distinct, since PendingIntents that
            // differ only in extras are otherwise matched as the same intent. The play intent
            // carries the playlist id, the manager prefix and a reload intent for the saved JSON,
            // so playback can rebuild the list.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599836847_fb95cbe856_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service is called directly; otherwise the download
                            // is started as a service intent carrying the same autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, by intent when the cache service is not bound.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this case does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing, so a menu opened on another row cannot affect playback.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Resets the row's saved progress to 0. If the row is the track now playing, playback
            // is stopped first. The rows are redrawn only if something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, by intent when the cache service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteFile(audioItem.uri);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Return from the write-settings screen (code 50). That screen gives no useful result
            // code, so the grant is checked again. On success the storage step resumes with the
            // pending values; otherwise they are dropped.
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 && this.pendingTrack != -1) {
                        this.requestStoragePermissionThenSet(this.pendingRingtoneType, this.pendingTrack);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrack = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * True for a non-null value that differs from lastHtml. While lastHtml is null, any non-null
     * value counts as new.
     */
    private boolean hasNewHtml(final String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the fetching progress. Each is built once until
     * removeDialog, and its contents are refreshed in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Inflates and keeps trackInfoView, so onPrepareDialog and onSaveInstanceState can
            // reach its fields. OK and cancel both clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Shoutcastradio_1599836847_fb95cbe856.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599836847_fb95cbe856.this.showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
                break;
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one and prepares a new fetch. A cancel with no task
            // running changes nothing.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Shoutcastradio_1599836847_fb95cbe856.this.loadTask != null) {
                            Shoutcastradio_1599836847_fb95cbe856.this.loadTask.cancel(true);
                            Shoutcastradio_1599836847_fb95cbe856.this.loadTask = null;
                            Shoutcastradio_1599836847_fb95cbe856.this.pendingItem = null;
                            Shoutcastradio_1599836847_fb95cbe856.this.removeDialog(3);
                        }
                    }
                };
                pd.setOnCancelListener(listener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    /**
     * For dialog 2, fills each section from the trackInfo fields and hides the heading, divider
     * line and text of every empty section. For dialog 3, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }

                    titleView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted, so it runs after the refilled text has been laid
                        // out and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1599836847_fb95cbe856.this.trackInfoScrollY);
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

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is fetched as station info only when its uri counts as new by
                // hasNewHtml. Otherwise the dialog opens at once with empty station info.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1599836847_fb95cbe856$15(this, item));
                        this.loadTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfoDialog(item, StationInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Shoutcastradio_1599836847_fb95cbe856.this.loadTask = null;
                            Shoutcastradio_1599836847_fb95cbe856.this.pendingItem = null;
                            Shoutcastradio_1599836847_fb95cbe856.this.removeDialog(3);
                            // The fetched title wins when it is non-empty; otherwise the item
                            // title is used. Missing info leaves album, artist and year as empty
                            // strings. The station section is cleared and the description always
                            // comes from the playlist item.
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoAlbum = info != null ? info.album : "";
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoArtist = info != null ? info.artist : "";
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoYear = info != null ? info.year : "";
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoShoutcast = "";
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoDescription = item.description;
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoScrollY = 0;
                            Shoutcastradio_1599836847_fb95cbe856.this.showingTrackInfo = true;
                            Shoutcastradio_1599836847_fb95cbe856.this.showDialog(2);
                        }
                    };
                    // Asset tracks are read from the APK through a file descriptor, which needs a
                    // playlist for its folder; other tracks are fetched by uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.loadTask = task;

                        try {
                            String fileSrc = item.uri;
                            String folder = this.playlist.folder;
                            // The asset path is folder/uri when the folder is non-empty. For
                            // example, folder "f" and uri "x.mp3" open "f/x.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileSrc = folder + "/" + fileSrc;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(fileSrc);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Shoutcastradio_1599836847_fb95cbe856.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Shoutcastradio_1599836847_fb95cbe856.this.removeDialog(3);
                    }
                });
            }
        }

    }
    
    /**
     * Can be called from a task's callback, so all dialog work is posted to the main thread. An
     * item with station info gets its song title below the station title after two line
     * separators, plus status, listener, peak, maximum and bitrate lines. StationInfo.empty() is
     * compared by identity and yields a title-only dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StationInfo info) {
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1599836847_fb95cbe856.this.removeDialog(3);
                    String shoutcastText;
                    if (info != null && info != StationInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            Shoutcastradio_1599836847_fb95cbe856.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text; any other value selects online.
                        int statusStringId = info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        shoutcastText = Shoutcastradio_1599836847_fb95cbe856.this.getString(statusStringId) + lineSep + Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSep + Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSep + Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSep + Shoutcastradio_1599836847_fb95cbe856.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Shoutcastradio_1599836847_fb95cbe856.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Shoutcastradio_1599836847_fb95cbe856.this.trackInfoShoutcast = shoutcastText;
                    Shoutcastradio_1599836847_fb95cbe856.this.trackInfoArtist = "";
                    Shoutcastradio_1599836847_fb95cbe856.this.trackInfoAlbum = "";
                    Shoutcastradio_1599836847_fb95cbe856.this.trackInfoYear = "";
                    Shoutcastradio_1599836847_fb95cbe856.this.trackInfoDescription = item.description;
                    Shoutcastradio_1599836847_fb95cbe856.this.trackInfoScrollY = 0;
                    Shoutcastradio_1599836847_fb95cbe856.this.showingTrackInfo = true;
                    Shoutcastradio_1599836847_fb95cbe856.this.showDialog(2);
                    Shoutcastradio_1599836847_fb95cbe856.this.hasNewHtml(item.uri);
                }
            });
        }

    }
    
    /**
     * Share is pinned as an always-visible action with its icon when enabled, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * deferred by startProgressAnimation is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.shareMenuEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startProgressAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position and playback snapshot first, then rebuilds the list with a
            // spinner until the manager replies.
            case R.id.refresh:
                this.saveListState();
                this.startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items do nothing and return false without a playlist, so
            // super.onOptionsItemSelected gets the event.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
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
            // Prefers the service's now-playing text (ignoring the no-track text) plus the uri of
            // a remote current track. Otherwise it describes the playlist's current item, and as a
            // last resort uses the ColorUtils label.
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackInfo = this.audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, trackInfo);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, ColorUtils.getLabel(this, this.fallbackTitle));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items set the mode silently and return false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * A foreground of -1 leaves the controls background unchanged; otherwise the controls bar
     * takes the swatch colour. The background value goes to applyThemeColor, where -1 again
     * selects the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        if (foreground != -1) {
            this.swatchColor = foreground;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(background);
    }

    /**
     * With -1, themeColor becomes the primary colour of the toolbar theme when that attribute
     * resolves to a non-zero resource; otherwise it keeps its previous value. toolbarColor is
     * derived as the theme's secondary colour. Play, pause and stop icons are tinted with SRC_IN
     * and the title and time text are coloured with themeColor.
     */
    private void applyThemeColor(int color1) {
        if (color1 == -1) {
            int textColorMenuItem = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textColorMenuItem != 0) {
                color1 = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, textColorMenuItem));
                this.themeColor = color1;
            }
        } else {
            this.themeColor = color1;
        }

        this.toolbarColor = this.themeColor;
        int textColorMenuItem1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textColorMenuItem1 != 0) {
            this.toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, textColorMenuItem1), this.themeColor);
        }

        ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.themeColor);
        }

        TextView timeTextView = (TextView)this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.themeColor);
        }

        ImageView stopImage = (ImageView)this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Inflates the radio controls into the stub and wires the buttons before restoring state, so
     * setTrackTitle can find the title view. It then either asks the manager for the playlist or
     * builds it in place, sets up the ad layout and applies the default theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1599836847_fb95cbe856_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            ImageButton button = (ImageButton)this.findViewById(R.id.play);
            this.playButton = button;
            if (this.playButton != null) {
                this.playButton.setOnClickListener(this);
            }
        }

        if (this.pauseButton == null) {
            ImageButton button = (ImageButton)this.findViewById(R.id.pause);
            this.pauseButton = button;
            if (this.pauseButton != null) {
                this.pauseButton.setOnClickListener(this);
            }
        }

        if (this.stopButton == null) {
            ImageButton button = (ImageButton)this.findViewById(R.id.stop);
            this.stopButton = button;
            if (this.stopButton != null) {
                this.stopButton.setOnClickListener(this);
            }
        }

        RecyclerView rc = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView = rc;
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackTitle == -1) {
            this.fallbackTitle = ColorUtils.getDefaultColor(this);
        }

        boolean optionsMenuReady = false;
        // A restored pending fetch or an open info dialog sets optionsMenuReady. That selects a 0
        // age for the playlist load below instead of the usual one-day limit.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            optionsMenuReady = this.showingTrackInfo;
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                optionsMenuReady = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent playBadRadio = this.getIntent();
        // The autoplay extra is read only on a fresh start, so a recreated activity does not start
        // the same track again.
        if (playBadRadio != null && savedInstanceState == null) {
            this.autoPlayTrack = playBadRadio.getIntExtra("AutoPlayTrack", -1);
            playBadRadio.getBooleanExtra("fromNotification", false);
        }

        this.pendingPlaylistRefresh = false;
        // While the manager is already loading or expanding, no second request is sent; its reply
        // reaches the receiver registered in onStart.
        if (!Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836847_fb95cbe856_track_types, R.array.Shoutcastradio_1599836847_fb95cbe856_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !optionsMenuReady) {
                    // 86,400,000 ms is 24 hours, the maximum age passed for the saved playlist.
                    this.loadPlaylist(86400000L);
                } else {
                    this.loadPlaylist(0L);
                }
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same folder, source, modes and id that an expand would use, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Shoutcastradio_1599836847_fb95cbe856/radio_playlist_49";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Shoutcastradio_1599836847_fb95cbe856_track_files, R.array.Shoutcastradio_1599836847_fb95cbe856_track_titles, R.array.Shoutcastradio_1599836847_fb95cbe856_track_descriptions, R.array.Shoutcastradio_1599836847_fb95cbe856_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // Without saved state, the expandable flag is recomputed from the resources. A running
            // expand shows the spinner until its reply arrives.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836847_fb95cbe856_track_types, R.array.Shoutcastradio_1599836847_fb95cbe856_track_files);
            }

            if (Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.isExpanding(this)) {
                this.startProgressAnimation();
            }
        }

        // Stream type 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media
        // volume on this screen.
        this.setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }
    
    /**
     * Binds to the audio service unless a bind is already complete or in flight, then registers
     * each of the three local receivers once, since onStop unregisters and clears them. The UI is
     * refreshed at the end for a service that is still bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, the manager's last status chooses what to do on return: EXPANDED
     * starts another expand, SAVED reloads the saved file with the one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
                }
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreScrollPosition finds the latest scroll index when the
        // list is shown again.
        this.saveListState();
        this.retainingConfig = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, which would
        // otherwise overlap two writes.
        if (this.playlistExpandable && !Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds, but keeps the audioService reference until onDestroy. View references are
        // dropped so the next start looks them up again in the current layout.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgressAnimation();
    }
    
    /**
     * Saves the state of the track info flow, including the dialog's scroll offset when it is
     * showing, so onCreate can resume a pending fetch or refill the dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and stops the blinker before dropping the service
        // reference, so no callback runs against a destroyed activity.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

}
