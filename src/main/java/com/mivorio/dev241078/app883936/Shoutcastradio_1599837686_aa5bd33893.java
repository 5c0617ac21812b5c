/*
 * Runs a radio playlist screen: it lists the tracks, drives playback through a bound AudioService
 * and offers per-track actions such as track info, sharing, setting system sounds and cache
 * downloads. A fixed playlist is built from resource arrays in onCreate. An expandable one is
 * loaded, expanded and saved by the playlist manager service, whose results come back as local
 * broadcasts and hand the playlist over through a static slot. The audio service reports state,
 * position and title changes by broadcast, and these are applied only while it plays this
 * playlist. Binding and receivers live from onStart to onStop, and dialogs, track info and refresh
 * progress survive recreation through saved state.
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

public class Shoutcastradio_1599837686_aa5bd33893 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Receives the audio service's local broadcasts (registered in onStart for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR) and mirrors them into
     * the buttons, title, time text, seek bar and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Ignore events if our activity's playlist is not playing.
            if (!isPlaylistPlaying()) return;
            
            // The STATE extra must name a PlaybackState constant: an unknown name makes valueOf
            // throw IllegalArgumentException and a missing one throws NullPointerException, so the
            // service has to send a valid name every time.
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                // Audio playback state changed.
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // Preparing shows the service's title at once, switches to the pause button, stops
                // any pause blink with the time left visible, and resets bar and time to zero for
                // the new track.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null && timeView != null)
                    {
                        titleBlinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing resyncs through syncPlaybackUi, which also restarts the once-a-second
                // progress updater; the blink is stopped and the time forced visible because the
                // blinker may have left it hidden mid-cycle.
                case Playing:
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null && timeView != null)
                    {
                        titleBlinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and starts blinking the elapsed time; position
                // polling stops on its own because progressUpdater only reschedules while the
                // service reports playing.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                    break;
                // Stopped: onStop may have dropped the bar, so it is looked up again before being
                // zeroed. The title is cleared unless it already reads the no-track string, so a
                // stopped player shows either that string or nothing.
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null && timeView != null)
                    {
                        titleBlinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change rebinds all rows so each row is redrawn against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra feeds both the bar progress and TimeFormatter, so both use
                // the same units; without a bar only the time text changes.
                if (seekBar != null)
                {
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
                // An empty or missing text becomes the no-track string, so this broadcast leaves
                // the title blank only in the stopped case below.
                String nowPlaying =
                    intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // A stopped player keeps an empty title instead of the new text.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                else nowPlaying = getString(R.string.no_track);
                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                // ERROR broadcasts put their message in the title slot; a TRACK_CHANGED broadcast
                // matches none of the branches and changes nothing here.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; it reads
     * the action but changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: true when the service exists and either
                // has no playlist or holds one that isSameAs the old playlist. Because && binds
                // tighter than ||, only a missing service or a different service playlist makes it
                // false.
                boolean serviceUsesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                {
                    serviceUsesPlaylist = false;
                }
                
                // Repeat is reset to OFF on every load, while shuffle comes from the saved
                // preference through getShuffleMode, so a shuffle choice survives a reload and a
                // repeat choice does not.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static slot, not the intent;
                // when that slot is empty nothing is replaced.
                Playlist aPlaylist = Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.getLastPlaylist();
                if (aPlaylist != null)
                {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the field is set, so its matches check compares the service
                    // playlist against the new playlist rather than the old one.
                    updateServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    // A freshly loaded playlist is sent back to the manager for saving with the
                    // shuffle and repeat just applied.
                    savePlaylistFile();

                    // Only a service that was on this playlist, or had none, is pointed at the new
                    // instance with player type 3; a service on a different playlist is left
                    // alone.
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // After a load the controls are resynced and, if the service is paused on this
                    // playlist, the time starts blinking as it would after a Paused broadcast.
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is rebuilt by expansion; its
                // result is handled by the PLAYLIST_EXPANDED branch.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, but expandPlaylist already asked the manager
                // to save after expanding, so no save is requested here; the refresh progress is
                // hidden whether or not a playlist came back.
                boolean serviceUsesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                {
                    serviceUsesPlaylist = false;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist aPlaylist = Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.getLastPlaylist();
                if (aPlaylist != null)
                {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by hiding the refresh progress that
                // expandPlaylist showed; a status name outside PlaylistStatus makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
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

    /**
     * Brings the cache states of the playlist's items in line with the cache settings and the
     * current playback.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; doInBackground reads these fields from
         * the background thread.
         */
        Shoutcastradio_1599837686_aa5bd33893 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            // Without both a playlist and a bound cache service nothing is synced, dataChanged
            // stays false and the list is not redrawn.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // The settings are read once per run so every item in one pass is judged against
                // the same cache and auto-download flags.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The playing item is looked up only when the service holds this playlist;
                    // otherwise isPlaylistPlaying is false, so any PLAYING or STREAMING cache
                    // state below is reset to STOPPED.
                    boolean isPlaylistPlaying =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        // Cancellation from onStop is checked per item so a long playlist stops
                        // early; dataChanged then covers only the items already visited.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.uri;
                        boolean matchesPlayingItem = item.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(itemUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            // A pinned item stays pinned only while caching is enabled and its
                            // file still exists on disk; otherwise it is unpinned.
                            if (cacheItem.pinned)
                            {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setPinned(itemUrl, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished but unpinned download is pinned when its file is
                                // usable, or set back to NONE when caching is off or the file is
                                // gone; either way the row changes.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setPinned(itemUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items start downloading unless they
                            // are not downloadable or are live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !matchesPlayingItem))
                            {
                                // The item is no longer the one being played.
                                activity.cacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The item being played takes its cache state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused, unchanged otherwise.
                        // Example: with the service paused on track 2, track 2 becomes PAUSED
                        // while a stale PLAYING entry on track 0 was set to STOPPED above.
                        if (isPlaylistPlaying && matchesPlayingItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.setStatus(itemUrl,
                                        activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                dataChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the pin and downloaded-state rules run;
                    // playback states are left as they are because nothing is known about what is
                    // playing.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.uri;
                        if (activity.cacheService.isInCache(itemUrl))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                            if (cacheItem.pinned)
                            {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.cacheService.setPinned(itemUrl, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.cacheService.setPinned(itemUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because the task is a raw AsyncTask whose result type is Object.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onPostExecute(Object data)
        {
            // Runs on the main thread after doInBackground; a cancelled run, or one that changed
            // nothing, skips the redraw.
            boolean dataChanged = ((Boolean) data).booleanValue();
            if (!isCancelled() && dataChanged)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }

    }

    /**
     * Current cache sync run; onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved; onCreate replaces it with the default color, whose label is the
     * fallback share text.
     */
    int appColor = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Together with pendingTrackIndex, carries a sound request across the write-settings screen
     * and the storage permission dialog; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView timeView;
    private TextView titleView;
    
    private static boolean firstLaunch = true;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private boolean bindRequested = false;
    /**
     * Url whose station info is not fetched again; dialog 3 shows empty info for it at once. Kept
     * across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Track info dialog state, saved in onSaveInstanceState and read back in onCreate so an open
     * dialog returns with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose track info is being retrieved.
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    private Toast toast = null;
    private View trackInfoView;
    /**
     * Control tint; applyThemeColors replaces both colors from the toolbar theme or the toolbar
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * True from onServiceConnected until unbinding in onStop or a service disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Switches for the track context menu actions; the ringtone entry additionally needs a phone
     * radio.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInOptions = true;
    /**
     * Visibility the blink timer applies on its next tick; flipped on every tick.
     */
    private boolean titleBlinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted to it can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();
    private CacheSession cacheSession;
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Last text given to the title view, kept for the saved state and so handlers can tell whether
     * the title is the no-track string.
     */
    private String statusText;

    /**
     * Shared by all instances; isParentReachable asks it about the material parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Track position to auto-play when the playlist is loaded and playback can start.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * acts on it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Request to play track 0 once playlist and service are both ready; onServiceConnected and
     * refreshPlaylistView clear it when they act on it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources;
     * decides saving, reloading on restart and the refresh action.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;

    /**
     * The binder carries a reference to the service object that can come back null, which is why
     * the code below checks audioService after the cast.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder genericBinder)
        {
            audioService = (AudioService) ((ServiceBinder) genericBinder).serviceRef.get();
            serviceBound = true;
            // The UI sync runs before the playlist checks, so it only reflects the service if the
            // service already holds this playlist.
            syncPlaybackUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }
            if (playlist == null || audioService == null) return;
            
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service receives this playlist without starting; a service on the same
            // playlist keeps its own instance, which becomes the field so both share current index
            // and modes. A service on a different playlist is left untouched.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }
            // A track named by the launching intent takes priority over the generic auto-play of
            // track 0; each request is used once.
            if (autoPlayTrack >= 0)
            {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its current cache file first, then merges in this
            // activity's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599837686_aa5bd33893_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheSession = null;
        }

    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick toggles the time text; stop() leaves whatever the last tick set, which is
            // why callers force the text VISIBLE after stopping the blinker.
            if (timeView != null)
            {
                timeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Refreshes bar and time from the service every 1000 ms; it reschedules itself through the bar
     * or the time view and stops as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the time then reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            // Without a bar only the time text is updated, and rescheduling posts through the time
            // view instead.
            int position = audioService.getPosition();
            if (position != -1)
            {
                setTimeText(TimeFormatter.format(position));
            }
            else setTimeText("0:00");
            if (audioService.isPlaying())
            {
                timeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item. A title is followed by the non-empty artist, album and year
     * in parentheses, and a remote item adds its uri; with no title the uri alone is used.
     * Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). The result is
     * always formatted through the listening_to string, even for a null item.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                description = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";
                    if (hasArtist)
                    {
                        description += item.artist;
                        if (hasAlbum) description += ", " + item.album;
                        if (hasYear) description += ", " + item.year;
                    }
                    else if (hasAlbum)
                    {
                        description += item.album;
                        if (hasYear) description += ", " + item.year;
                    }
                    else if (hasYear)
                    {
                        description += item.year;
                    }
                    description += ")";
                }
                if (item.isRemote())
                {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission; the
        // grant is checked directly rather than through resultCode.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        // The pending request continues to the storage permission step, which
                        // clears the pending values when it finishes.
                        setSoundAfterPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599837686_aa5bd33893_activity_title);

        // The controls stub is filled with the radio controls layout; an inflated id of -1 leaves
        // the inflated view without an id of its own.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View music_controls = viewStub.inflate();
            if (music_controls == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Only buttons not already found are looked up, and each found one sends clicks to
        // onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appColor == -1)
        {
            appColor = ColorUtils.getDefaultColor(this);
        }
        
        // True when the info dialog was open or a lookup was in progress; it keeps the playlist
        // load below from using the 24-hour reload age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also stores it again in statusText.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Auto-play is taken from the intent only on a fresh start, so recreation does not start
        // the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built here from four parallel resource arrays; while the manager is busy
        // the playlist is left for the receiver to install.
        if (!Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599837686_aa5bd33893_track_types, R.array.Shoutcastradio_1599837686_aa5bd33893_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // A max age of 86400000 ms is 24 hours; with the track info dialog open or being
                // restored, 0 is passed instead.
                loadSavedPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Builds the playlist from the file, title, description and type arrays under the
                // asset folder, with shuffle from preferences, repeat OFF and the class name as
                // id.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599837686_aa5bd33893/radio_playlist_56";
                expander =
                        expander.fromResources(this,
                            R.array.Shoutcastradio_1599837686_aa5bd33893_track_files,
                            R.array.Shoutcastradio_1599837686_aa5bd33893_track_titles,
                            R.array.Shoutcastradio_1599837686_aa5bd33893_track_descriptions,
                            R.array.Shoutcastradio_1599837686_aa5bd33893_track_types);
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
            // On recreation the saved flags are kept; only a fresh start recomputes whether the
            // playlist is expandable.
            if (savedInstanceState == null)
            {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Shoutcastradio_1599837686_aa5bd33893_track_types, R.array.Shoutcastradio_1599837686_aa5bd33893_track_files);
            }
            // An expansion still running gets its refresh progress back, or deferred until the
            // menu exists.
            if (Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // -1 tells applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist; play, pause and stop all do nothing until the service is bound.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(intent);
                
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // they just move the local current index and redraw, without starting playback.
            if (isPlaylistPlaying())
            {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Shoutcastradio_1599837686_aa5bd33893.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Shoutcastradio_1599837686_aa5bd33893.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, is saved to preferences and
            // announced with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Entries carry the track index as item id and the action as group id: 6 shows info, 1 to
        // 3 set ringtone, notification and alarm sounds, 4 shares, and 11 to 19 handle downloads,
        // playback and cache for that track.
        boolean handled = false;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        pendingItem = item;
                        // pendingItem is set before dialog 3 is shown because onPrepareDialog
                        // reads it to start the lookup.
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 1:
                if (ringtoneAllowed)
                {
                    // Setting a system sound first needs the write-settings grant on API 23 and
                    // later; without it the user is sent to the settings screen and the request
                    // resumes in onActivityResult.
                    if (canWriteSettings())
                    {
                        setSoundAfterPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                handled = true;
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundAfterPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                handled = true;
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundAfterPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                handled = true;
                break;

            case 4:
                if (shareAllowed)
                {
                    // Share text comes from describeItem, falling back to the app color's label;
                    // on a missing playlist or item a toast is shown and intent stays null, so
                    // nothing starts.
                    Intent intent = null;
                    String message;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            message = describeItem(item);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, appColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                handled = true;
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each pending intent gets a fresh request code, so one made for an
                        // earlier track is not reused for this one.
                        int requestCode = RequestCodes.next();
                        Playlist aPlaylist = this.playlist;
                        String title = item.title;
                        // The play intent names the track index, player type 3, playlist id,
                        // manager prefix and title so the audio service can start this track; it
                        // is then wrapped in a pending intent and handed to the download as its
                        // autoplay intent.
                        Intent playIntent =
                            new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this,
                                    AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (aPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        // A pending load intent for the saved playlist file travels inside the
                        // play intent.
                        Intent loadIntent = Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1599837686_aa5bd33893_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service
                            // with the same pending intent.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, intent);
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                i.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", intent);
                                startService(i);
                            }
                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                handled = true;
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Plain download: the same two paths as above, but with AUTOPLAY false and
                        // no play intent.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                            i.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                handled = true;
                break;

            case 13:
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                handled = true;
                break;

            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Pause and stop apply only when the service plays this playlist and the chosen track
            // is its current one; otherwise the entry is consumed with no effect.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case 18:
                // A chosen track that is currently playing is stopped and the list redrawn even
                // without a cache service; resetting the saved playback position to 0 always needs
                // the cache service.
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    boolean needsRefresh = false;
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needsRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
 
                handled = true;
                break;

            // The cached file is removed directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.removeCachedFile(item.uri);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        // Entries not handled above, including any with item id -1, go to the superclass.
        return handled || super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Builds the long-press menu for one row: invalid indexes get no entries, a null item gets
        // the generic title and no info entry, and the ringtone entry also needs a phone radio.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
        {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            contextMenu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599837686_aa5bd33893_activity_title);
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
     * Parent activity class names come from a string array resource.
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
    public void onDestroy()
    {
        // A running lookup is cancelled so it does not outlive the activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        titleBlinker.stop();
        // With the reference gone, progressUpdater and the other null checks stop touching the
        // service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress while
        // it is gathered; both are filled in onPrepareDialog each time they are shown.
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog clears the flag so it is not reopened after
                            // recreation.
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

        case 3:
            ProgressDialog detailsDialog = new ProgressDialog(this);
            detailsDialog.setMessage(getString(R.string.getting_track_info));
            detailsDialog.setIndeterminate(true);
            detailsDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress cancels the lookup and removes the dialog so the
                    // next request builds a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return detailsDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Dialog 2 is filled from the track info fields; an empty section hides its heading,
            // divider line and text together.
            if (!showingTrackInfo) break;
            if (trackInfoView == null) break;

            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null)
            {
                // An empty title shows a placeholder instead of hiding the row.
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    // The scroll is posted so it happens after the description text has been set,
                    // restoring the offset kept with the instance state.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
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
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
            break;

        case 3:
            // Dialog 3 starts the lookup for pendingItem as it is shown: live streams query
            // station info, assets are read from the app's assets under the playlist folder, and
            // other items are read remotely, each task with a callback built from this activity
            // and the item.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live stream: fetch the station info unless this url failed last time.
                    String url = item.uri;
                    // A url equal to lastBadHtml gets empty station info at once instead of
                    // another fetch.
                    if (!isNewHtml(url))
                    {
                        showTrackInfo(item, StationInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1599837686_aa5bd33893$15(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { url });
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback listener = new Shoutcastradio_1599837686_aa5bd33893$16(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder; without a playlist
                            // the default folder is used, and an empty folder leaves the path
                            // unchanged. Example: folder F and uri a.mp3 open F/a.mp3.
                            String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599837686_aa5bd33893/radio_playlist_56";
                            if (folder != null && !"".equals(folder))
                            {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // On failure the lookup state is cleared and the dismissal is posted,
                            // since the dialog is still being prepared at this point.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Shoutcastradio_1599837686_aa5bd33893.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // If no pending item, close the dialog and show an message
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            trackInfoTask = null;
                            removeDialog(3);
                            Toast.makeText(Shoutcastradio_1599837686_aa5bd33893.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is forced into the toolbar with its icon when enabled; refresh is kept only for
        // expandable playlists, and a progress request made before the menu existed is honoured
        // now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If no share-ability is needed, remove the menu item
        if (shareInOptions)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded)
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
        // A delayed ad load reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, 
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        case R.id.share:
            // While the service has a track, the text is its now-playing title, unless that is the
            // no-track string, plus the uri of a remote item; otherwise the playlist's current
            // item is described, and with neither the app color's label is used.
            String description = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String service_title = audioService.getNowPlayingText();
                if (service_title != null && service_title.length() > 0 && 
                        !service_title.equals(getString(R.string.no_track)))
                {
                    description += getString(R.string.listening_to, service_title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null)
                {
                    if (item2.isRemote())
                    {
                        if (description.length() > 0) description += " ";
                        description += item2.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                description = describeItem(playlist.getCurrentItem());
            }
            if (description.length() == 0)
            {
                description = getString(R.string.listening_to,
                        ColorUtils.getLabel(this, appColor));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
            break;            
            
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Shuffle entries are not marked handled, so the superclass also receives them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // The scroll position is saved before the expansion result replaces the list.
        case R.id.refresh:
            saveScrollState();
            expandPlaylist();
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat entries count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position, playback state and current track are written on every pause.
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start; the START intent carries player type 3, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent i =
                new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already present, and onStop unregisters and
        // clears it, keeping registrations paired.
        if (audioReceiver == null)
        {
            // Register to be notified of changes to the playback state.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) 
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Syncs at once with whatever service reference is held; a new connection syncs again in
        // onServiceConnected.
        syncPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped; the next update looks them up again, and a null title view
        // lets syncPlaybackUi set the title.
        titleView = null;
        seekBar = null;
        
        hideRefreshAction();
    }

    @Override 
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The scroll offset is written only while the info dialog is showing; otherwise onCreate
        // reads the default 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        retainingConfig  = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        // Request codes are the sound request types from setSoundAfterPermission: 1 and 2 keep
        // their value and 3 becomes sound type 4, matching getSoundTypeName. A denial does
        // nothing, and the pending values are cleared in every case.
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 1);
            }
            break;
        }

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // An expandable playlist is expanded again if the manager last expanded it, or reloaded
        // from file with the 24-hour max age if it was saved; other states do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadSavedPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int color)
    {
        // -1 means take the primary color from the toolbar theme; without that theme the previous
        // primaryColor, initially 0xdfffffff, stays. The secondary color is derived from the
        // primary through the same theme.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) 
            {
                color = primaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else primaryColor = color;
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color; title and time text get the same
        // primary color.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean hasTelephony()
    {
        // Telephony is assumed when the manager is unavailable; only a PHONE_TYPE_NONE device is
        // refused.
        boolean telephonyAllowed = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            // Ringtones require telephony, so don't provide the option if the current device
            // does not support telephony.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                telephonyAllowed = false;
            }
        }
        return telephonyAllowed;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only for a non-empty file name whose path in the cache service exists on disk;
        // false while the cache service is unbound.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlaylistPlaying()
    {
        // Compares with isSameAs; false until the service is bound or while either playlist is
        // missing. Most handlers use this to ignore playback belonging to another playlist.
        boolean playlistPlaying = false;
        if (audioService != null && playlist != null)
        {
            playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
        }
        return playlistPlaying;
    }

    private void loadSavedPlaylist(long maxReloadAgeMillis)
    {
        // Asks the manager to load the saved JSON file if it is no older than the given age; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599837686_aa5bd33893_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxReloadAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Starts an expansion from the four resource arrays with saving afterwards. A template
        // with the current shuffle, repeat OFF and the class id goes into the manager's static
        // slot first, and the refresh progress shows until PLAYLIST_EXPANDED or an expansion error
        // hides it.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599837686_aa5bd33893/radio_playlist_56";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599837686_aa5bd33893_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599837686_aa5bd33893_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599837686_aa5bd33893_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599837686_aa5bd33893_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599837686_aa5bd33893_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;
        playTrack(index);

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alternateColor)
    {
        // A color of -1 leaves the controls background alone; the alternate color, or the theme
        // color when it is -1, tints the controls.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(alternateColor);
    }

    private void playTrack(int trackIndex)
    {
        // The current index moves even when nothing can play, so the row is still selected;
        // playback needs both the adapter's item and a bound service.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Clearing the title view makes syncPlaybackUi look it up and set the service's title.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then syncs the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackUi();
            }
        }
    }

    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service while keeping the service's track current in it. If
        // the service playlist neither matches the field nor isSameAs the new one, nothing
        // changes. Otherwise the service index is kept when the new playlist holds the service
        // item there, else the item is searched by identity, then by uri. Example: service on
        // index 4, item now at 2, so 2 becomes current; if not found, the index stays.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track the service is on as the current track of the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                                                          audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whether or not the index was
                // remapped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    private void requestWriteSettingsPermission(int type, int pos)
    {
        // Remembers the request, then offers the write-settings screen for this package: OK opens
        // it with request 50, while Cancel, back or dismissal clears the pending request.
        pendingRingtoneType = type;
        pendingTrackIndex = pos;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                    startActivityForResult(intent, 50);
                    return;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, onClickListener, onCancelListener);
    }

    private void savePlaylistFile()
    {
        // The playlist reaches the manager through its static slot and the file name through the
        // intent; the PLAYLIST_SAVED reply changes nothing here.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837686_aa5bd33893.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599837686_aa5bd33893_playlist.json");
        Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        // Ends a lookup: the task and pending item are cleared at once, then on the handler's
        // thread the progress dialog is swapped for the info dialog, scrolled to the top.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StationInfo info)
    {
        // With station info the title becomes the item title, a blank line and the song title if
        // there is one, and the station text lists status, current and unique listeners, peak,
        // maximum and bitrate, one per line. Artist, album and year are always cleared and the
        // description comes from the item.
        String shoutcastText;
        // Compared by reference against the object empty() returns.
        if (info != null && info != StationInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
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

    private void setAsSound(int index, int soundType)
    {
        // Checks run in order: external storage mounted, valid index, not a live stream, and for
        // ringtones (type 1) a phone radio; each failure shows a toast naming the sound type. On
        // success SetRingtoneService gets the item, playlist folder and type.
        if (!isExternalStorageMounted())
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            else item = null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String msg = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                else if (hasTelephony() || soundType != 1)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String positionText)
    {
        // Finds the time view on first use; a layout without it turns this into a no-op.
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(positionText);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even without a title view, so the text still reaches the saved
        // state.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void showToast(String message)
    {
        // One toast is reused with its text replaced, and empty messages are ignored.
        if (message != null && message.length() > 0)
        {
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

    private String getSoundTypeName(int soundType)
    {
        // Sound types are 1, 2 and 4, the values setAsSound receives; any other value throws
        // IllegalArgumentException.
        int stringResId;
        switch (soundType)
        {
        case 2:
            stringResId = R.string.notification_sound;
            break;
        case 4:
            stringResId = R.string.alarm_sound;
            break;
        case 1:
            stringResId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);

    }

    private static String sendAnalyticsEvent()
    {
        // Always yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to both the local and the service playlist, then saves its name under
        // PLAYLIST_MODE with a synchronous commit so getShuffleMode sees it at once; a null or
        // empty message shows no toast.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null)
        {
            aPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Same pattern for repeat, but the service is told through setRepeatMode and the name is
        // saved under REPEAT_MODE; playlist loads still reset repeat to OFF.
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view; before the menu exists it only records the
        // request in startProgressWhenReady.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    void saveScrollState()
    {
        // Stores the first fully visible row, 0 when none is, plus the playlist's playback state
        // name and current index in this activity's private preferences.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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

    void restoreScrollPosition()
    {
        // Scrolls back to the row saved by saveScrollState, or to the top when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and afterwards swaps the playlist into it, then
        // restores scroll. Pending auto-play runs only with a bound service that is stopped, or
        // paused on a different playlist. autoPlayTrack is cleared after one attempt even if
        // nothing played; pendingAutoPlay is cleared only on its own path.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(Shoutcastradio_1599837686_aa5bd33893.this,
                            Shoutcastradio_1599837686_aa5bd33893.this,
                            Shoutcastradio_1599837686_aa5bd33893.this,
                            playlist,
                            R.layout.audio_list_row_shoutcastradio_1599837686_aa5bd33893);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0)
        {
            boolean sameId = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameId))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (pendingAutoPlay)
        {
            boolean sameId = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameId))
            {
                playTrack(0);
            }
        }
        else return;
        pendingAutoPlay = false;
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file for shuffle and repeat modes, separate from the per-activity
        // preferences used for scroll state.
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // A saved preference wins, and an unknown saved name makes valueOf throw; without one, the
        // local playlist's mode is used, then the service's, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    void syncPlaybackUi()
    {
        // Pulls title, time and button state from the service only while it plays this playlist.
        // The title is set only when titleView is null, as after playTrack or onStop; position
        // polling restarts while playing.
        if (audioService == null || !isPlaylistPlaying()) return;
        if (audioService.hasCurrentTrack())
        {
            if (titleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1)
            {
                setTimeText(TimeFormatter.format(position));
            }
            else setTimeText("0:00");
            if (audioService.isPlaying())
            {
                if (timeView != null)
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible; a service playing another playlist counts as
        // not playing, so play shows.
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one click listener that tells them apart by its which argument; back
        // or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it the
     * permission is requested with the sound request type as request code, after a rationale
     * dialog if the system asks for one, and onRequestPermissionsResult finishes the job. With it,
     * request types 1, 2 and 3 map to sound types 1, 2 and 4, and the pending values are cleared.
     */
    private void setSoundAfterPermission(int requestCode, int pos)
    {
        // Remember the request for the permission handling code.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Shoutcastradio_1599837686_aa5bd33893.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode)
        {
        case 1:
            setAsSound(pos, 1);
            break;
        case 2:
            setAsSound(pos, 2);
            break;
        case 3:
            setAsSound(pos, 4);
            break;
        default:
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

}
