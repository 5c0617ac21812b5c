/*
 * Lists a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause controls, elapsed time and title line in step with what the service
 * reports. The playlist is built from resource arrays, or, when it is expandable, it comes from
 * the Radio248440_PlaylistManager service, which loads, expands and saves it and answers with
 * local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver handles the player's
 * state, position, title and error broadcasts. onStart binds the service and registers the
 * receivers, and onStop saves the list, unbinds, unregisters and drops the cached views so they
 * are looked up again. Row context menus can set a track as a system sound through
 * SetRingtoneService after write-settings and storage-permission steps, share text, start or
 * cancel cache downloads, and open a track-info dialog that background info tasks fill.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio248440 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that checks the cache entry of every playlist item against the files on disk
     * and the service's playback state, then redraws the list if any entry was changed. It reads
     * the playlist and both services through owner, so owner has to point at a live activity
     * before the task runs.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Starts false and is set true by any cache update below that changes what a row
            // shows; onPostExecute redraws only when it is true.
            boolean result = false;

            // With no playlist or no cache service there is nothing to reconcile, so the result is
            // false and no redraw follows.
            if (owner.playlist == null || owner.audioCacheService == null) {
                return Boolean.valueOf(result);
            }

            // Both settings are read once, so the whole pass works from one consistent view even
            // if they change while it runs.
            boolean keepCache = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a bound player the pass also corrects the playback status of rows; without one
            // it only reconciles pinned and downloaded entries (the loop in the else branch).
            if (owner.audioService != null) {

                // Only when the service is playing this same list can a row be its current track,
                // so any other list makes the current track the empty placeholder item.
                boolean isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                AudioItem currentTrack = isPlaylist ?
                    owner.audioService.getCurrentItem() : AudioItem.empty();

                // isCancelled() is checked on every step, so cancel(true) from onStop ends a long
                // pass between items instead of after the whole list.
                for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {

                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem != null) {

                        // The item's URI is the key used for every cache service lookup and
                        // update.
                        String id = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (owner.audioCacheService.isInCache(id)) {

                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                            // A pinned entry stays pinned only while caching is on and its file
                            // still exists; because keepCache is tested first, a disabled cache
                            // unpins without touching the file system.
                            if (cacheItem.pinned) {

                                boolean fileExists = keepCache && owner.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {

                                    owner.audioCacheService.setPinned(id, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // An unpinned entry marked downloaded is pinned when its file is
                                // present, and otherwise set back to NONE; either way a row
                                // changes, so result becomes true.
                                boolean fileExists = keepCache && owner.cacheFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setPinned(id, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // The state comes from the cacheItem fetched before the setPinned and
                            // setStatus calls above.
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry is downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream; starting a download does
                            // not count as a change here.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                    owner.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {

                                // A row left marked playing or streaming that is not the service's
                                // current track of this list is marked STOPPED.
                                if (!isPlaylist || !isCurrentTrack) {

                                    owner.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's status follows the live player: STREAMING or PLAYING
                        // while it plays, PAUSED when paused; in any other player state the entry
                        // is left as the code above set it.
                        if (isPlaylist && isCurrentTrack) {

                            if (owner.audioService.isPlaying()) {

                                if (owner.audioService.isStreaming()) {

                                    owner.audioCacheService.setStatus(id,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.audioCacheService.setStatus(id,
                                            CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            }
                            else if (owner.audioService.isPaused()) {

                                owner.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                // No player is bound, so only the pinned and downloaded checks from the branch
                // above are repeated; playback statuses are left unchanged.
                for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {

                    AudioItem audioItem = owner.playlist.getItem(i);
                    if (audioItem != null) {

                        String id = audioItem.uri;
                        if (owner.audioCacheService.isInCache(id)) {

                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(id);
                            if (cacheItem.pinned) {

                                boolean fileExists = keepCache && owner.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {

                                    owner.audioCacheService.setPinned(id, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean fileExists = keepCache && owner.cacheFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setPinned(id, true);
                                }
                                else {
                                    owner.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onPostExecute(Object result) {

            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && owner.recyclerView != null) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The activity whose playlist, services and list view the task reads and updates;
         * doInBackground uses it without a null check.
         */
        Radio248440 owner;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the AudioService local broadcasts registered in onStart. Every action is ignored
     * unless the service is playing this activity's playlist, so broadcasts about another list
     * never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {

                    // PlaybackState.valueOf needs a non-null, known constant name; a missing or
                    // unknown STATE extra makes the switch below throw.
                    String stateName = intent.getStringExtra(
                            "com.mivorio.dev241078.app883936.extra.STATE");

                    intent.getIntExtra(
                            "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Preparing: shows the service's title, switches to the pause control,
                        // restarts the blinking time view and resets seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);

                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            // Stopped counts as not playing, so updateControls shows play and
                            // hides pause.
                            updateControls(false);

                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only if it does not already show the no-track
                            // text, so that message stays visible after a stop.
                            if (statusText != null && !statusText.
                                    equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updatePlaybackUi writes the current time and, while the player is
                            // playing, schedules progressUpdater for one second later.
                            updatePlaybackUi();
                            updateControls(true);

                            if (blinkTimer != null && timeView != null) {
                                blinkTimer.start();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play control and stops the blink timer.
                        case Paused:
                            updateControls(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }

                            break;

                        default:
                            break;
                    }

                    // After every state broadcast the rows are rebound so the list reflects the
                    // new player state; recyclerView is set in onCreate and is not checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {

                    // Both branches show the reported position as text; the seek bar is moved only
                    // when it is attached.
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra(
                            "com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");

                    // An empty or missing title is replaced by the no-track text. A non-empty
                    // title is blanked while the player is stopped and the title line shows
                    // something other than no-track, matching the Stopped branch above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {

                    // A missing error message leaves the current title line unchanged.
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {

                        setTrackTitle(errorMessage);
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

            }
            else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the replies of the Radio248440_PlaylistManager service to the load, expand and save
     * requests this activity sends, plus its error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before this.playlist is replaced, so it compares the service's list
                // with the old playlist; it is also true when the service has no list at all.
                boolean audioPlaying = (Radio248440.this.audioService != null &&
                        (Radio248440.this.audioService.getPlaylist() == null ||
                        Radio248440.this.audioService.getPlaylist().isSameAs(Radio248440.this.playlist)));

                // A freshly loaded list always starts with repeat OFF, and its shuffle mode comes
                // from getShuffleMode, that is, from preferences first.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager keeps the loaded list in static state; a null here means the
                // broadcast arrived without a list, and nothing changes.
                Playlist theList = Radio248440_PlaylistManager.getCurrentPlaylist();

                if (theList != null) {

                    Radio248440.this.playlist = theList;
                    Radio248440.this.playlist.repeatMode = savedRepeatMode;
                    Radio248440.this.playlist.shuffleMode = savedShuffleMode;

                    // this.playlist already holds the new list at this point, so
                    // syncServicePlaylist compares the service's list with the new one when it
                    // decides whether to carry over the playing index.
                    syncServicePlaylist(Radio248440.this.playlist);

                    // updateList binds the list to the adapter and may also start an auto-play
                    // track requested by the launch intent.
                    updateList();
                    // The list with its reset repeat mode and restored shuffle mode is written
                    // back to the playlist file.
                    savePlaylistToFile();

                    // Hands the new list to the service again; this also covers the case where
                    // syncServicePlaylist returned early without calling setPlaylist.
                    if (audioPlaying) {

                        Radio248440.this.audioService.setPlaylist(playlist);
                        Radio248440.this.audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, the time view stops blinking, as
                    // onServiceConnected also does.
                    if (Radio248440.this.audioService != null &&
                            Radio248440.this.isPlayingThisPlaylist() &&
                            Radio248440.this.audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable cached list was reported, so the list is rebuilt from the resource
                // arrays; the manager later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same hand-over as PLAYLIST_LOADED but with no save call here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean audioPlaying = (Radio248440.this.audioService != null &&
                        (Radio248440.this.audioService.getPlaylist() == null ||
                        Radio248440.this.audioService.getPlaylist().isSameAs(Radio248440.this.playlist)));

                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist theList =
                        Radio248440_PlaylistManager.getCurrentPlaylist();

                if (theList != null) {

                    Radio248440.this.playlist = theList;
                    Radio248440.this.playlist.repeatMode = savedRepeatMode;
                    Radio248440.this.playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(Radio248440.this.playlist);

                    updateList();

                    if (audioPlaying) {

                        Radio248440.this.audioService.setPlaylist(playlist);
                        Radio248440.this.audioService.playerType = 3;
                    }
                }

                // The refresh spinner is stopped even when no list came back, so it cannot keep
                // spinning after an expansion ends.
                stopRefresh();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status travels as an enum constant name; PlaylistStatus.valueOf throws on a
                // name it does not know.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        // Only a failed expansion has a visible effect here: the refresh spinner
                        // is stopped.
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean firstStart = true;

    /**
     * -1 until onCreate fills it from ColorUtils.getDefaultColor; it is passed to
     * ColorUtils.getLabel to build share text when nothing is playing.
     */
    int stationId = -1;

    /**
     * Copy of the text last written to the title line; it is saved with the instance state and
     * compared with the no-track string by the receivers.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * A context-menu sound request (type and row) held while permission or settings dialogs are
     * open; -1 in either means no request is pending. Every finish, decline or cancel path resets
     * both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Vertical scroll offset of the track-info dialog; it is saved with the instance state and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The item whose track info is being fetched; it is kept across recreation so the fetch can be
     * shown again.
     */
    AudioItem pendingItem;
    /**
     * Contents of the track-info dialog, set before showDialog(2) and written to and read from the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyTheme once a theme or toolbar color is known; play, pause, stop, title and
     * time views are tinted with it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;

    /**
     * Set by the service connection and cleared in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a bind is still pending.
     */
    private boolean bindRequested = false;

    /**
     * These four flags decide which entries onCreateItemContextMenu offers and which actions
     * onContextItemSelected will carry out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false the share action is removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Blink phase: the timer shows the time view when this is true, hides it when false, and flips
     * it after each tick.
     */
    private boolean blinkOn = false;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on the thread that constructs the activity, so runnables posted from info-task
     * callbacks run on that thread and can touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Request to play the first track once both the playlist and the service are ready; onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected and updateList sees both playlist and service first uses it once and
     * resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService; on connect it shares this activity's playlist with the player or
     * adopts the player's copy, then handles any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service; get() can return null, which the null
            // checks below allow for.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;

            updatePlaybackUi();

            // A player paused on this list should not blink its time view.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {

                    blinkTimer.stop();
                }
            }

            // A service with no list or an empty list receives this list with auto-start off. When
            // the service already holds the same list, the activity takes the service's instance
            // instead, so the current index and state come from the running player, and rebinds
            // the adapter to it.
            if (playlist != null && audioService != null) {

                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {

                    playlist = currentPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {

                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-play starts the requested track only if the player is stopped, or paused on
                // some other list (&& binds tighter than ||); a player already busy with this list
                // is left alone. The request is consumed either way.
                if (autoPlayTrack >= 0) {

                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {

                    // autoPlayFirst is reset after the call, so a second connection does not start
                    // track 0 again.
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; audioService keeps its last value and bindRequested
            // stays as it was.
            serviceBound = false;
        }
    };

    /**
     * Cache service reference, set when cacheConnection connects; CacheSyncTask and the download
     * context actions read it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Connection to AudioCacheService; on connect it selects the shared cache file and merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;

            // The current file is set before the merge so the entries loaded from
            // "Radio248440_cache.dat" are merged into "audio_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248440_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Blinks the time view: each tick applies the current phase and then flips it. Example: with
     * blinkOn false a tick hides the view and sets blinkOn true, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (timeView != null) {

                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once and re-posts itself one second later for as
     * long as the player reports playing, so the loop stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    // -1 means the player has no position; the time text then shows "0:00".
                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar, or on the time view when there is
                    // no seek bar; both run on the main thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {

                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row list; onCreate sets it, and several methods read its adapter without checking it for
     * null.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager shared by saveScroll and restoreScroll to store and restore the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog is shown; both its OK button and its cancel listener set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * volatile because it can be read by code on other threads; isNewUrl compares stream URLs
     * against it, and it is saved with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action, non-null only while the menu keeps it; startRefresh and stopRefresh expand
     * and collapse it to show progress.
     */
    private MenuItem refreshItem;

    /**
     * View inflated into dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * List shown by the adapter; it may be swapped for the service's instance of the same list in
     * onServiceConnected.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays need expanding by the manager; this decides whether the list
     * is loaded from cache, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh action.
     */
    private boolean needRefresh;

    /**
     * Set when a refresh was requested before the menu existed; onCreateOptionsMenu then starts
     * the spinner.
     */
    private boolean progressPending;

    /**
     * The running info fetch, if any; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask infoTask;

    /**
     * Builds share text for an item: the title, then artist, album and year in parentheses, then
     * the URI for remote items; with no title it falls back to the URI alone. Example: title "A",
     * artist "B", no album, year "1999", remote URI "u" gives "A (B, 1999) u", passed to the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String displayUrl = "";
        if (audioItem != null) {

            if (audioItem.title != null && audioItem.title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                displayUrl = audioItem.title;
                // Only present fields are joined, with ", " between them, and the parentheses
                // appear only if at least one is present.
                if (hasArtist || hasAlbum || hasYear) {

                    displayUrl += " (";
                    if (hasArtist) {
                        displayUrl += artist;
                        if (hasAlbum) {
                            displayUrl += ", ";
                            displayUrl += album;
                        }
                        if (hasYear) {
                            displayUrl += ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        displayUrl += album;
                        if (hasYear) {
                            displayUrl += ", " + year;
                        }
                    }
                    else if (hasYear) {

                        displayUrl += year;
                    }
                    displayUrl += ")";
                }

                // Remote items get their URI after the title, so the shared text carries a link;
                // local items show only the title part.
                if (audioItem.isRemote()) {

                    if (displayUrl.length() > 0) {
                        displayUrl += " ";
                    }
                    displayUrl += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {

                // Without a title the URI is the whole text, with no parentheses.
                displayUrl = audioItem.uri;
            }
        }

        // A null item or one with no title and no URI still gets the listening_to text, with an
        // empty argument.
        return getString(R.string.listening_to, displayUrl);
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {

        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is turned
     * into a path by the cache service and that file is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Keeps the request, then asks the user to open the system write-settings screen for this
     * package. The screen's result arrives in onActivityResult with request code 50, which retries
     * the request if writing is now allowed.
     */
    private void requestWriteSettings(final int type, final int position) {

        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse(
                                    "package:com.mivorio.dev241078.app883936"));

                            startActivityForResult(intent, 50);
                            break;

                        default:
                            // Both the negative button and cancelling the dialog drop the pending
                            // request.
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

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
     * A baseColor of -1 means the accent is taken from the toolbar theme's primary color; if that
     * theme attribute is missing, accentColor keeps its previous value. secondaryColor is derived
     * from the accent, but only accentColor is applied to the views below.
     */
    private void applyTheme(int baseColor) {

        if (baseColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.accentColor = baseColor;
            }
        }
        else {
            this.accentColor = baseColor;
        }
        this.secondaryColor = this.accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView etext = (TextView)findViewById(R.id.time_current);
        if (etext != null) {
            etext.setTextColor(accentColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps menu types 1 (ringtone), 2 (notification) and 3 (alarm) to setAsSound's codes 1, 2 and
     * 4. Without storage permission it first asks for it, using the menu type as the request code,
     * so onRequestPermissionsResult can finish the request; the pending fields keep the row until
     * then.
     */
    private void setSoundWithPermission(int type, int position) {

        pendingType = type;
        pendingPosition = position;

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a reason should be shown, a confirm dialog comes before the
            // permission request; declining or cancelling it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the same value as type here, so both
                                        // request paths use the menu type as the request code.
                                        ActivityCompat.requestPermissions(
                                            Radio248440.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already granted, so the sound is set now. Example: type 3 (alarm)
            // calls setAsSound(position, 4), because getSoundTypeName accepts 4, not 3, for
            // alarms.
            switch (type) {

                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

                default:
                    break;
            }

            // The request is complete, so nothing is left pending.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Only Android M and later have a runtime write-settings check; older versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {

        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {

        boolean result = false;

        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            result = true;
        }
        return result;
    }

    /**
     * Shows progress by expanding the refresh action view; before the menu exists it only records
     * the request, and onCreateOptionsMenu calls this again.
     */
    private void startRefresh() {

        if (refreshItem != null) {

            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            // the menu is not ready yet; start once it is created
            progressPending = true;
        }
    }

    private void stopRefresh() {

        if (refreshItem != null) {

            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a later menu creation does not start a spinner for
        // work that has already ended.
        progressPending = false;
    }

    /**
     * False only when the telephony service exists and reports PHONE_TYPE_NONE; a missing service
     * counts as cellular. This gates the ringtone menu entry and the ringtone path of setAsSound.
     */
    private boolean hasCellular() {

        boolean result = false;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {

            result = true;
        }
        return result;
    }

    /**
     * Asks the playlist manager to load the playlist file, accepting a saved copy no older than
     * ageMilliSecs; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFromCache(long ageMilliSecs) {

        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.action.LOAD",
                null,
                Radio248440.this,
                Radio248440_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248440_playlist.json");

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMilliSecs);

        startService(intent);
    }

    /**
     * The list is placed in the manager's static slot before the service starts, so the save
     * request writes this instance to "Radio248440_playlist.json".
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.action.SAVE",
                null,
                Radio248440.this,
                Radio248440_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248440_playlist.json");

        Radio248440_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid row, a non-live item and, for
     * ringtones, a phone, and shows a toast at the first failure; only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type. type must be 1,
     * 2 or 4, because the failure messages call getSoundTypeName.
     */
    private void setAsSound(int index, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {

                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {

                        String message = getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellular() && type == 1) {

                        // Only ringtones (type 1) need a phone; notification and alarm sounds are
                        // allowed on devices without one.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                                "com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM",
                                audioItem);

                        intent.putExtra(
                                "com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra(
                                "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps setAsSound's codes to a display name: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value, including the menu type 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        // The initial value is always replaced by the switch, or the default case throws.
        int resId = R.string.ringtone;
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
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * True only when a service is connected, this activity has a playlist, and that playlist
     * isSameAs the service's list.
     */
    private boolean isPlayingThisPlaylist() {

        return (this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Both buttons share onClickListener, which tells them apart by the which argument; dismissing
     * with back calls onCancelListener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, onClickListener).
            setNegativeButton(android.R.string.cancel, onClickListener).
            setOnCancelListener(onCancelListener).
            create();

        dialog.show();
    }

    /**
     * Fills the track-info fields for an item, adding station data when stationInfo is neither
     * null nor the StationInfo.empty() instance (compared by reference). audioItem must not be
     * null. Artist, album and year are cleared, so those dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StationInfo stationInfo) {

        String shoutcastInfo;
        if (stationInfo != null && stationInfo != StationInfo.empty()) {

            String lineSeparator = System.getProperty("line.separator");

            // When the station reports a song title it goes below the item title after a blank
            // line.
            if (stationInfo.getSongTitle().length() > 0) {

                trackInfoTitle = audioItem.title + lineSeparator +
                        lineSeparator + stationInfo.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 means offline; any other value means online.
            String status = getString(stationInfo.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);

            String currentListeners = getString(R.string.metadata_current_listeners,
                stationInfo.currentListeners, stationInfo.uniqueListeners);

            String peakListeners = getString(R.string.metadata_peak_listeners,
                stationInfo.peakListeners);

            String maxListeners = getString(R.string.metadata_max_listeners,
                stationInfo.maxListeners);

            String bitrate = getString(R.string.metadata_bitrate,
                stationInfo.bitrate);

            // Five lines: status, current and unique listeners, peak, maximum and bitrate, joined
            // with the platform line separator.
            shoutcastInfo = new StringBuilder().
                append(status).append(lineSeparator).
                append(currentListeners).append(lineSeparator).
                append(peakListeners).append(lineSeparator).
                append(maxListeners).append(lineSeparator).
                append(bitrate).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows station info for a live stream. It may be called from a background callback, so the
     * dialog work is posted to the handler, where the progress dialog (id 3) is removed before the
     * info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem,
            final StationInfo stationInfo) {

        // The fetch is finished, so the task and pending item are dropped before the dialogs
        // switch.
        infoTask = null;
        pendingItem = null;

        if (this.handler != null) {

            this.handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    setTrackInfo(audioItem, stationInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the player, first moving onto it the index of the track the player is
     * on and the player's state when needed. If the player holds a list that neither matches
     * this.playlist nor isSameAs newPlaylist, the method returns and the player keeps its own
     * list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if (this.audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = this.audioService.getPlaylist();

            if (currentPlaylist != null) {

                if (!currentPlaylist.matches(this.playlist)) {

                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the service's stored index no longer points, in the new list, at the track
                    // it is playing, find it there: first by item, then by URL. The result is
                    // -1 when it cannot be found.
                    int index = currentPlaylist.getCurrentIndex();
                    // Example: the player is on index 4 of a reloaded list in which row 4 now
                    // holds another item; the playing item is searched for, found at 2, and
                    // newPlaylist's index becomes 2. If it is not found, index stays -1 and the
                    // list's own index is kept.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                newPlaylist.getItem(index),
                                this.audioService.getCurrentItem())) {

                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The URI search finds the track when the reloaded list holds a
                                // different but equivalent item object.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the player's state into the list, so saveScroll stores it with the
                // current track.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Reached when the player had no list or its list matched this.playlist, as well as
            // after the index carry-over above.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, elapsed time and controls from the player, but only when it is playing this
     * list.
     */
    private void updatePlaybackUi() {

        if (this.audioService != null && isPlayingThisPlaylist()) {

            if (this.audioService.hasCurrentTrack()) {

                // The title is rewritten only when no title view is cached; playTrack and onStop
                // clear that cache to force this.
                if (titleView == null) {

                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {

                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                // Starts the one-second progress loop; progressUpdater keeps re-posting itself
                // while the player plays.
                if (this.audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(this.progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Play is hidden and pause shown only when isPlaying is true and the player is on this list;
     * otherwise the reverse. The stop button is not touched.
     */
    private void updateControls(boolean isPlaying) {

        boolean blinkEnabled = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (blinkEnabled) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (blinkEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the list to index, then asks the player to play that row. The item comes from the
     * adapter, and recyclerView has to exist; without an adapter, an item at that row or a player,
     * only the list's index changes.
     */
    private void playTrack(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {

            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);

            // The play action comes from the player itself, and the track index travels as an
            // extra.
            Intent intent = new Intent(this.audioService.getPlayAction(), null,
                this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi write the new track's
            // title.
            titleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls once it connects; otherwise the controls are refreshed now.
            if (!serviceBound) {

                bindRequested = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {

        String name = "Radio";
        return new StringBuilder().append(name.toLowerCase()).append("_event").toString();
    }

    /**
     * The time view is looked up on first use and after onStop clears it.
     */
    private void setTimeText(String text) {

        if (this.timeView == null) {

            this.timeView = ((TextView) findViewById(R.id.time_current));
        }

        if (this.timeView != null) {

            this.timeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {

        // The text is stored even when no title view is found, so it survives into the saved
        // state.
        this.statusText = text;

        if (this.titleView == null) {

            this.titleView = ((TextView) findViewById(R.id.track_title));
        }

        if (this.titleView != null) {

            this.titleView.setText(text);
        }
    }

    /**
     * Preference file shared by the repeat and shuffle settings.
     */
    private SharedPreferences getAudioPrefs() {

        return getSharedPreferences(
                "com.mivorio.dev241078.app883936.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the player, then to the playlist, then stores its name under
     * "REPEAT_MODE"; a null or empty text shows no toast.
     */
    private void setRepeatMode(String text, Playlist.RepeatMode repeatMode) {

        if (this.audioService != null) {

            this.audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                // commit() writes synchronously on the calling thread.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {

            showToast(text);
        }
    }

    /**
     * Writes the shuffle mode to this activity's list and to the player's list, which may be a
     * different object, then stores it under "PLAYLIST_MODE", where getShuffleMode reads it first.
     */
    private void setShuffleMode(String text, Playlist.ShuffleMode shuffleMode) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = null;
        if (this.audioService != null) {

            currentPlaylist = this.audioService.getPlaylist();
        }

        if (currentPlaylist != null) {

            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {

            showToast(text);
        }
    }

    /**
     * The stored preference wins; without one the mode comes from the playlist, then from the
     * player, and SEQUENTIAL is the last fallback. A stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode defaultShuffleMode = null;
        String stored = this.getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) defaultShuffleMode = Playlist.ShuffleMode.valueOf(stored);

        if (defaultShuffleMode == null) {

            if (this.playlist != null) {

                defaultShuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {

                defaultShuffleMode = this.audioService.getShuffleMode();
            }
            else {
                defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, if a list exists, its
     * playback state and current index; restoreScroll reads the row back.
     */
    private void saveScroll() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", index);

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
     * Scrolls to the row stored by saveScroll, or row 0 when none was stored.
     */
    private void restoreScroll() {

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping the list in
     * afterwards, restores the scroll position, then carries out any pending auto-play once the
     * player is known.
     */
    private void updateList() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_radio248440));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {

                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (this.playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                Playlist currentPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSameAs(currentPlaylist);

                // As in onServiceConnected, the requested track starts only if the player is
                // stopped or paused on another list; the request is consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {

                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no request pending there is nothing more to do; autoPlayFirst is already
                // false here.
                if (!autoPlayFirst) {
                    return;
                }

                Playlist currentPlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSameAs(currentPlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {

                    playTrack(0);
                }
            }
            // Reached after either request is handled, so auto-play runs at most once per request.
            autoPlayFirst = false;
        }
    }

    /**
     * Starts a playlist rebuild in the manager service from the four resource arrays. The playlist
     * shell, with folder, modes and this class name as its id, goes into the manager's static slot
     * before the service starts. The manager is asked to save after expanding, and the refresh
     * spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio248440_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.folder = "Radio248440/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The shell must be in place before startService, because the expansion works on the
        // manager's current playlist.
        Radio248440_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio248440_track_files);

        intent.putExtra(
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio248440_track_titles);

        intent.putExtra(
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio248440_track_descriptions);

        intent.putExtra(
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio248440_track_types);

        intent.putExtra(
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
            "Radio248440_playlist.json");

        intent.putExtra(
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefresh();
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position >= 0) {

            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, which is how
     * onContextItemSelected finds both. The track-info entry appears only for rows with an item,
     * and the ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio248440_activity_title);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed and a request is still pending, it continues through the storage-permission
     * step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingType, pendingPosition);
                    }
                }
                else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    /**
     * One checker shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this,
            "material"
        );

    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; primaryColor goes to applyTheme,
     * where -1 means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {

        if (swatchColor != -1) {

            this.swatchColor = swatchColor;

            LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
            if (musicControls != null) {

                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(primaryColor);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {

                if (this.audioService != null) {

                    // Play hands the current list to the player and resumes at the list's current
                    // index, or 0 when there is no list.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (this.audioService != null) {

                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {

                if (this.audioService != null) {

                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {

                // Previous goes to the player only when it is on this list; otherwise only the
                // list's own index moves and the rows are redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {

                    startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                // Next follows the same rule as previous, advancing the local list with MANUAL as
                // the reason.
                if (isPlayingThisPlaylist()) {

                    startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                }
                else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
                // reports.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(getString(R.string.audio_shuffle_is_on),
                            Playlist.ShuffleMode.SHUFFLE);
                }
                else {
                    setShuffleMode(getString(R.string.audio_shuffle_is_off),
                            Playlist.ShuffleMode.SEQUENTIAL);
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list it starts from
                // OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(getString(R.string.repeating_current_song),
                                Playlist.RepeatMode.ONE_TRACK);
                        break;

                    case ONE_TRACK:
                        setRepeatMode(getString(R.string.repeating_all_songs),
                                Playlist.RepeatMode.ALL_TRACKS);
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(getString(R.string.repeat_is_off),
                                Playlist.RepeatMode.OFF);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, then chooses where the playlist comes
     * from. While the manager is already loading or expanding it waits for that broadcast; an
     * expandable list is loaded from the cache file; a fixed list is built straight from the
     * resource arrays and bound at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248440_activity_title);

        // The controls layout is inflated into a ViewStub; if inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {

            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(-1);
            if (musicControlStub.inflate() == null) {

                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are wired only when the inflated layout contains them.
        if (playButton == null) {

            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {

            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {

            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {

            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId is still -1 on first creation, so it takes the default from ColorUtils.
        if (this.stationId == -1) {
            this.stationId = ColorUtils.getDefaultColor(this);
        }

        boolean showingInfo = false;

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running when the activity was destroyed counts as a dialog being
            // shown.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {

                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view only when one was saved.
            if (this.statusText != null) {

                setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {

            // -1 when the intent carries no auto-play request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A load or expansion already in progress will be answered by broadcast, so no new request
        // is started.
        if (!Radio248440_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio248440_track_types, R.array.Radio248440_track_files);

            if (this.playlistExpandable) {

                this.needRefresh = true;

                // The saved copy may be up to 24 * 60 * 60 * 1000 = 86,400,000 ms old; when the
                // track-info dialog was open or being fetched, 0 is passed instead.
                long ageMilliSecs = ((showingTrackInfo || showingInfo)) ?
                        0L :
                        (24L * 60L * 60L * 1000L);

                loadPlaylistFromCache(ageMilliSecs);
            }
            else {
                // Lists that need no expansion are built directly from the four resource arrays
                // with the same folder, modes and id that expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = "Radio248440/radio_playlist_5";
                builder = builder.fromResources(this,
                    R.array.Radio248440_track_files,
                    R.array.Radio248440_track_titles,
                    R.array.Radio248440_track_descriptions,
                    R.array.Radio248440_track_types
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                updateList();
            }
        }
        else {
            // On a fresh start the expandable and refresh flags are computed; after recreation the
            // restored values are kept. A running expansion gets its spinner back.
            if (savedInstanceState == null) {

                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248440_track_types, R.array.Radio248440_track_files);

                this.needRefresh = this.playlistExpandable;
            }

            if (Radio248440_PlaylistManager.isExpanding(this)) {

                startRefresh();
            }
        }

        this.setVolumeControlStream(3);

        AdManager.loadContentAd(this,
            (LinearLayout) Radio248440.this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyTheme take the accent from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
            (LinearLayout) Radio248440.this.findViewById(R.id.contentAdLayout));

    }

    /**
     * Records that the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info fetch, drops the player reference and stops blinking before the
     * activity is destroyed; unbinding and receiver removal happen earlier, in onStop.
     */
    @Override
    public void onDestroy() {

        if (this.infoTask != null) {

            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        pendingItem = null;

        this.audioService = null;

        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();

        // The scroll position and playback state are stored on every pause, so restoreScroll finds
        // them on the next start.
        saveScroll();

        this.retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 are the menu types from setSoundWithPermission; alarm (3) becomes
     * setAsSound code 4. A denied permission sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int grantResults[]) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPosition, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPosition, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPosition, 4);
                }
                break;

            // Other request codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is dropped after every result, including denials and codes handled
        // by the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable lists are refreshed here: an EXPANDED status expands again, a SAVED status
     * reloads the cached file if it is under 24 hours old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Radio248440_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

                loadPlaylistFromCache(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item of a running fetch is saved so onCreate can treat the dialog as still open.
        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is shown; otherwise the saved
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Binds to the player once per start, registers the three local receivers if not registered,
     * then refreshes the controls. Its steps are undone in onStop.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The preferred player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind from playTrack or an earlier start is still pending, so only one
        // connection is opened.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent intent = new Intent(
                    "com.mivorio.dev241078.app883936.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

            bindService(
                    intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null.
        if (this.audioServiceReceiver == null) {

            IntentFilter intentFilters =
                    new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");

            intentFilters.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilters.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilters.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilters.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {

                broadcastManager.registerReceiver(
                        this.audioServiceReceiver, intentFilters);
            }
        }

        if (this.setRingtoneReceiver == null) {

            IntentFilter intentFilters =
                    new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");

            intentFilters.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {

                broadcastManager.registerReceiver(
                        this.setRingtoneReceiver, intentFilters);
            }
        }

        if (this.playlistManagerReceiver == null) {

            IntentFilter intentFilters = new IntentFilter(
                    "com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilters.addAction("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilters.addAction("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilters.addAction("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilters.addAction("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.broadcast.ERROR");
            intentFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {

                this.broadcastManager.registerReceiver(
                        this.playlistManagerReceiver, intentFilters);
            }
        }

        // Uses whatever player reference is still held; onServiceConnected repeats this once the
        // bind completes.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache pass, unbinds,
     * unregisters the receivers, drops the cached views and stops the spinner.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Radio248440_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {

            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (this.serviceBound) {

            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {

            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {

            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {

            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The views are looked up again after the next start, which also makes updatePlaybackUi
        // rewrite the title.
        this.titleView = null;
        this.seekBar = null;

        stopRefresh();
    }

    /**
     * Keeps the share action always visible or removes it, keeps the refresh action only when
     * needRefresh is true, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set before startRefresh runs, so the pending spinner can expand it.
        if (needRefresh) {

            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {

                startRefresh();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; shuffle entries leave handled false, so the base class also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Asks the player to stop; the item counts as handled even when no player is bound.
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {

                    startService(new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                break;

            case R.id.share:
                handled = true;

                String text = "";
                // Share text comes from the player's current track, from the list's current item
                // when nothing is loaded in the player, or from the station label as a last
                // resort. Example: a title "X" and a remote URI "u" give listening_to("X")
                // followed by " u".
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String trackName = audioService.getNowPlayingText();
                    // The no-track text is not shared as a title.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {

                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // buildNowPlayingText wraps its result in listening_to, so the fallback below
                    // does not replace it.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                if (text.length() == 0) {

                    String name = ColorUtils.getLabel(this, stationId);
                    text = getString(R.string.listening_to, name);
                }

                // Plain-text SEND intent; the text goes in EXTRA_TEXT.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");

                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;

            case R.id.refresh:
                handled = true;

                // The scroll position is saved before the list is rebuilt.
                saveScroll();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(null, Playlist.ShuffleMode.SEQUENTIAL);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(null, Playlist.ShuffleMode.SHUFFLE);
                break;

            // Repeat entries count as handled only when a list exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(null, Playlist.RepeatMode.OFF);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(null, Playlist.RepeatMode.ONE_TRACK);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(null, Playlist.RepeatMode.ALL_TRACKS);
                }
                break;

            // Shows the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(
                        this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The item id carries the row position and the group id the action, as set by
     * onCreateItemContextMenu. Known groups return true, unknown ones go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {

                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // Writing system settings must be allowed before storage permission is
                        // checked; otherwise the user is sent to the settings screen first and
                        // onActivityResult continues the request.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareEnabled) {

                        Intent shareIntent = null;
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                String text = buildNowPlayingText(audioItem);
                                // Sends only the text for this row; no playback is involved.
                                if (text.length() == 0) {

                                    String name = ColorUtils.getLabel(this, stationId);
                                    text = getString(R.string.listening_to, name);
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // track info
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            this.pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The play request is wrapped in a PendingIntent that the cache service fires
                // after the download. It carries the row, player type, playlist id, manager
                // prefix, title and a further PendingIntent that reloads the playlist file.
                case 11:     // download, then play
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // two intents here and those of other rows do not resolve to one
                            // shared PendingIntent.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = this.playlist;
                            String displayname = audioItem.title;

                            Intent intent = new Intent(
                                "com.mivorio.dev241078.app883936.audio.action.PLAY",
                                null, this, AudioService.class);

                            intent.putExtra(
                                "com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);

                            intent.putExtra(
                                "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {

                                intent.putExtra(
                                    "com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra(
                                "com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248440_PlaylistManager.getActionPrefix());

                            if (displayname != null && !displayname.isEmpty()) {
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", displayname);
                            }

                            // The load intent lets the reload happen without this activity, using
                            // the same playlist file name.
                            Intent loadIntent = Radio248440_PlaylistManager.createLoadIntent(
                                this, "Radio248440_playlist.json");

                            intent.putExtra(
                                "com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlayIntent != null) {

                                // A connected cache service is called directly; otherwise a
                                // DOWNLOAD intent with the same autoplay data starts one.
                                if (this.audioCacheService != null) {

                                    audioCacheService.download(audioItem.uri, false, true,
                                            autoPlayIntent);
                                }
                                else {
                                    // the cache service is not running, so hand the download to a new instance
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    cacheIntent.putExtra(
                                        "com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);

                                    cacheIntent.putExtra(
                                        "com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);

                                    cacheIntent.putExtra(
                                        "com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: goes through the bound cache service if there is one, else a
                // DOWNLOAD intent with autoplay off.
                case 12:     // download
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null &&
                                audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Only downloadable, non-live items are downloaded.
                            if (this.audioCacheService == null) {

                                Intent intent = new Intent(
                                        "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                    "com.mivorio.dev241078.app883936.extra.FROM_URI",
                                    audioItem.uri);

                                intent.putExtra(
                                    "com.mivorio.dev241078.app883936.extra.AUTOPLAY",
                                    false);

                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service; without one the entry does nothing.
                case 13:    // cancel download
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups start playback of the row.
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop (group 17) act only when the row is the current track of the list
                // the player is on.
                case 16:    // pause
                    if (this.audioService != null && playlist != null &&
                            playlist.isSameAs(this.audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(
                                this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case 17:    // stop
                    if (this.audioService != null && playlist != null &&
                            playlist.isSameAs(this.audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(
                                this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // Sets the row's stored progress back to 0; if the row is what the player is on,
                // playback is stopped first.
                case 18:
                    if (this.audioService != null && playlist != null) {

                        boolean playThisPlaylist = (playlist.isSameAs(this.audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position));

                        boolean needUpdate = false;

                        if (playThisPlaylist) {

                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();

                            if (audioCacheService != null) {

                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needUpdate = true;
                        }
                        else if (audioCacheService != null) {

                            // Not the playing row: only the stored progress is reset.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file through the bound cache service, or with a DELETE intent
                // when none is connected.
                case 19:    // delete cached file
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra(
                                    "com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Position -1 carries no row, so the item goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 shows track info; onPrepareDialog fills its view each time it is shown. Dialog 3 is
     * the progress dialog shown while info is fetched; cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            // Closing by OK or by cancel marks the dialog as no longer shown, so
                            // it is not restored after recreation.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                            showingTrackInfo = false;
                        }
                    }).
                    create();

                return dialog;

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Cancelling the fetch clears it and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (infoTask != null) {

                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 copies the stored fields into the view; for each section the heading, divider and
     * text are hidden when the value is null or empty. Dialog 3 starts the fetch for pendingItem,
     * whose results later switch to dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (this.showingTrackInfo && trackInfoView != null) {

                TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {

                    // An empty title shows the track-has-no-title text rather than hiding the
                    // section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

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
                }
                else {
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
                TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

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
                }
                else {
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
                TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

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
                }
                else {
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
                TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                }
                else {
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
                TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        // The scroll is posted so it runs after layout, when the content height is
                        // known; it is restored only when the description section is shown.
                        final ScrollView scroll =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {

                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {

            // With no pending item nothing is fetched and the progress dialog is removed.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {

                    // A live stream whose URL matches lastBadHtml is not queried again; its info
                    // is shown at once with empty station data.
                    if (isNewUrl(audioItem.uri)) {

                        pendingItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio248440$15(this, audioItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ audioItem.uri });
                        return;
                    }

                    // An empty StationInfo makes setTrackInfo fill only the title and description.
                    showTrackInfo(audioItem, StationInfo.empty());
                    return;
                }

                // Recorded so the fetch can be resumed after recreation.
                pendingItem = audioItem;

                // Shared by the asset and remote fetches; it clears the task state and moves the
                // dialog work to the handler's thread.
                TrackInfoCallback trackListener =
                    new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(final TrackInfo tags) {

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    removeDialog(3);

                                    // The title falls back to the item's title when tags or
                                    // tags.title is null; artist, album and year fall back only
                                    // when tags is null, so null tag fields simply hide their
                                    // sections.
                                    trackInfoTitle = tags != null && tags.title != null ? tags.title : audioItem.title;
                                    trackInfoArtist = tags != null ? tags.artist : audioItem.artist;
                                    trackInfoAlbum = tags != null ? tags.album : audioItem.album;
                                    trackInfoYear = tags != null ? tags.year : audioItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset items are read from the app's assets through a file descriptor.
                if (audioItem.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    infoTask = assetTask;
                    try {
                        String audioUrl = audioItem.uri;
                        // Example: folder "Radio248440/radio_playlist_5" and URI "a.mp3" give
                        // "Radio248440/radio_playlist_5/a.mp3"; a null or empty folder leaves the
                        // URI unchanged.
                        String folder = playlist != null ? playlist.folder : "Radio248440/radio_playlist_5";

                        if (folder != null && !"".equals(folder)) {

                            audioUrl = folder + "/" + audioUrl;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(audioUrl) });
                        return;
                    }
                    catch (IOException ex) {

                        // When the asset cannot be opened the dialog still appears, filled from
                        // the item's own fields only.
                        ex.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (this.handler != null) {

                            this.handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    removeDialog(3);

                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remote items are fetched by URI in a background task, with the same callback as
                // assets.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackListener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            if (this.handler != null) {

                this.handler.post(new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(3);
                    }
                });
            }
        }
    }
}
