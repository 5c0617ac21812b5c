/*
 * Activity screen for one playlist of tracks: it builds or loads that playlist, shows it in a
 * RecyclerView and drives a bound AudioService by sending it play, pause, stop, previous and next
 * intents. The playlist comes either straight from resource arrays or, when it is expandable, from
 * Radio248445_PlaylistManager. That manager's load and expand broadcasts replace the playlist
 * field and hand it to the service through syncServicePlaylist. onStart binds the audio service
 * and registers three local broadcast receivers, and onStop undoes both, so service-driven updates
 * to the title, time text, seek bar, play/pause buttons and paused-state blinking arrive only
 * between those calls. Context menu entries set a track as a sound after write-settings and
 * storage permission steps, share text, manage cached downloads, or open a track info dialog that
 * background tasks fill in.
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

public class Radio248445 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Set only from the binder in playerConnection and dropped in onDestroy. While it is null, the
     * play, pause and stop handlers do nothing, and prev/next fall back to moving the activity's
     * own playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation run; onStop cancels it and clears the field, and
     * onPostExecute checks isCancelled so a cancelled run does not redraw the list.
     */
    private CacheSyncTask cacheTask;
    private boolean retainingConfig;
    /**
     * Assigned in onCreate. playTrack, the prev/next handlers and the receivers call getAdapter on
     * it without a null check, so none of them may run before onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu entry only while refreshNeeded is true; null means a refresh
     * animation request has to wait, and progressPending records it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu
     * replays the animation. The flag is saved in the instance state, so a rotation during an
     * expand keeps the indicator.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists
     * and restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist is built through the playlist manager service rather than straight
     * from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; whichever of
     * onServiceConnected or refreshPlaylistAdapter sees both first acts on it.
     */
    private boolean autoPlayPending;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own object when
     * isSameAs says they are the same list, and index and state changes are then shared.
     */
    private Playlist playlist;
    /**
     * Cached views are looked up lazily by their setters. onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView so that updatePlaybackState writes a fresh
     * title.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Content of the track info dialog. These values are written to the instance state and read
     * back in onCreate, so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched for dialog 3. It is parcelled as GettingTrackInfo,
     * so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI in isDifferentFromLastError. When they are equal, no
     * stream query starts and the dialog opens without station data. Saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate replaces it with ColorUtils.getDefaultColor, and the share
     * fallback text uses its label.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so
     * onSaveInstanceState can restore the title.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Both are -1 when no sound request is in flight. They carry the menu request code (1 to 3)
     * and the track index across the rationale dialog, the system settings screen and the
     * permission result, and are reset to -1 once the request ends or is declined.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    /**
     * One Toast is reused, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors; only primaryColor is applied to the control views.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies: true shows the time text, false hides it, and
     * each tick flips it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds it.
     * showTrackInfo and onPrepareDialog post through it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
     * refreshPlaylistAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the audio service. On connect it refreshes the controls, settles which
     * playlist object the service holds, and carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; later steps still test audioService
            // for null before using it.
            Radio248445.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio248445.this.serviceBound = true;
            Radio248445.this.updatePlaybackState();
            // A rebind does not restore the blinking by itself, so a service already paused on
            // this playlist restarts the blinking time text here.
            if (Radio248445.this.audioService != null && Radio248445.this.isPlayingCurrentPlaylist()
                    && Radio248445.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio248445.this.startBlinking();
            }
            // Three outcomes. A service with no tracks takes the activity's playlist without
            // starting it. A service already holding the same list replaces the activity's copy,
            // so both share one object and the adapter shows the live state. A service on another
            // list is left as it is.
            if (Radio248445.this.playlist != null && Radio248445.this.audioService != null) {
                Playlist servicePlaylist = Radio248445.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio248445.this.audioService.setPlaylist(Radio248445.this.playlist);
                    Radio248445.this.audioService.playerType = 3;
                    Radio248445.this.audioService.setAutoStart(false);
                } else if (Radio248445.this.playlist.isSameAs(servicePlaylist)) {
                    Radio248445.this.playlist = servicePlaylist;
                    Radio248445.this.audioService.playerType = 3;
                    Radio248445.this.audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio248445.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so opening the screen does not interrupt music already playing from
                // this list. Example: AutoPlayTrack 2 while the service plays this list leaves it
                // playing, yet autoPlayTrack is still reset to -1.
                if (Radio248445.this.autoPlayTrack >= 0) {
                    if (Radio248445.this.audioService.isStopped() || (Radio248445.this.audioService.isPaused()
                            && !Radio248445.this.playlist.isSameAs(Radio248445.this.audioService.getPlaylist()))) {
                        Radio248445.this.playTrack(Radio248445.this.autoPlayTrack);
                    }
                    Radio248445.this.autoPlayTrack = -1;
                    Radio248445.this.autoPlayPending = false;
                } else if (Radio248445.this.autoPlayPending) {
                    // Without a track index, a pending autoplay starts track 0 whatever state the
                    // service is in.
                    Radio248445.this.playTrack(0);
                    Radio248445.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy.
            Radio248445.this.serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. It records the service and the bound flag, sets the
     * service's current file and asks it to merge the activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio248445.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio248445.this.cacheBound = true;
            Radio248445.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio248445.this.audioCacheService.loadAndMerge("Radio248445_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio248445.this.cacheBound = false;
            Radio248445.this.serviceHandle = null;
        }
    };

    /**
     * Reconciles each playlist item's cache entry with storage and with the service's playback
     * state on a background thread. It returns Boolean true when any entry changed, so
     * onPostExecute can redraw the list. The radio field must be set before execute, because every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio248445 radio;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist currentPlaylist = radio.playlist;
            boolean dirty = false;
            // With no playlist or no cache service, nothing is checked and the result is false.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // When the service plays another list, playingCurrent is false and the
                    // comparison item is AudioItem.empty(), so the PLAYING/STREAMING reset below
                    // applies to every cached row.
                    boolean playingCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // isCancelled is checked once per item, so a cancel from onStop stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isInCache(fromUri)) {
                                CacheItem status = radio.audioCacheService.getCacheItem(fromUri);
                                // Pin reconciliation. A pinned entry loses its pin when caching is
                                // off or its file is gone. An unpinned DOWNLOADED entry is pinned
                                // when its file exists, and otherwise reset to NONE. Example:
                                // DOWNLOADED, caching on, file present gives a pinned entry and
                                // dirty true.
                                if (status.pinned) {
                                    if (!(storageAvailable && radio.pinFileExists(status.fileName))) {
                                        radio.audioCacheService.setPinned(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.pinFileExists(status.fileName)) {
                                        radio.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = status.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not live. Entries marked
                                // PLAYING or STREAMING that are not the service's current track of
                                // this list are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !currentTrack)) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The service's current track is then marked from the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the mark as it is. This step runs whether or not the
                            // item was found in the cache.
                            if (playingCurrent && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin reconciliation runs; downloads
                    // and playing marks are left alone. The continue statements skip entries that
                    // need no change, so those entries do not set dirty.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (radio.audioCacheService.isInCache(fromUri)) {
                                CacheItem status = radio.audioCacheService.getCacheItem(fromUri);
                                if (status.pinned) {
                                    if (storageAvailable && radio.pinFileExists(status.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setPinned(fromUri, false);
                                } else {
                                    if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.pinFileExists(status.fileName)) {
                                        radio.audioCacheService.setPinned(fromUri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // view is gone.
            if (!isCancelled() && dirty && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean serviceBound = false;
    /**
     * True from the bindService call until unbind. Together with serviceBound, it keeps onStart
     * and playTrack from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags decide which context menu entries are added and whether their handlers act.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private AudioCacheService audioCacheService;
    private CacheSession serviceHandle;
    /**
     * Static, so every instance of this activity shares it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Builds the share text for one item. It takes the title, then album, artist and year in
     * parentheses as far as they are non-empty, then the URI for remote items. Example: title
     * Song, album A, no artist and year 1999 give Song (A, 1999). Without a title, the URI is used
     * when it is non-empty. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String title2 = title + " (";
                    if (hasAlbum) {
                        title2 = title2 + album;
                        if (hasArtist) {
                            title2 = title2 + ", " + artist;
                        }
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (hasArtist) {
                        title2 = title2 + artist;
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (hasYear) {
                        title2 = title2 + year;
                    }
                    title = title2 + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            } else {
                String title3 = audioItem.uri;
                if (title3 != null && title3.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Step for setting a track as a sound once write-settings access exists. With storage access
     * already granted, it calls setAsSound at once. Otherwise it shows a rationale dialog or asks
     * directly, and onRequestPermissionsResult finishes the job using pendingPermType as the track
     * index.
     */
    private void requestStoragePermissionAndSet(int requestCode, int audioIndex) {
        this.pendingPermRequest = requestCode;
        this.pendingPermType = audioIndex;
        // checkSelfPermission returns 0, which is PERMISSION_GRANTED, when the access is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlgInt, int which) {
                        // showConfirmDialog gives both buttons this listener, so which tells them
                        // apart: -1 is the positive button and -2 the negative one.
                        switch (which) {
                            case -2:
                                Radio248445.this.pendingPermRequest = -1;
                                Radio248445.this.pendingPermType = -1;
                                return;
                            case -1:
                                // Uses the stored request code, so the result arrives under the
                                // same code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Radio248445.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio248445.this.pendingPermRequest);
                                return;
                            default:
                                Radio248445.this.pendingPermRequest = -1;
                                Radio248445.this.pendingPermType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio248445.this.pendingPermRequest = -1;
                        Radio248445.this.pendingPermType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, because getSoundTypeLabel,
            // and so setAsSound's messages, accept only those three types.
            switch (requestCode) {
                case 1:
                    setAsSound(audioIndex, 1);
                    break;
                case 2:
                    setAsSound(audioIndex, 2);
                    break;
                case 3:
                    setAsSound(audioIndex, 4);
                    break;
            }
            this.pendingPermRequest = -1;
            this.pendingPermType = -1;
        }
    }

    /**
     * Starts the playlist manager service's LOAD for the saved JSON file with the given maximum
     * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.LOAD", null, this, Radio248445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248445_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion point for the info fetches. It clears infoTask and pendingItem at once, so saved
     * state no longer asks for the fetch to restart. Then, through the handler, it removes the
     * progress dialog, fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, StationInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = item;
            final StationInfo stationInfo = info;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio248445.this.removeDialog(3);
                    String shoutcast = "";
                    // StationInfo.empty() is compared by reference, so only that exact object
                    // counts as no station data; null takes the same branch.
                    if (stationInfo != null && stationInfo != StationInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title Station X and song title Song Y give Station X, two
                        // line breaks, then Song Y. An empty song title leaves just the item
                        // title.
                        if (stationInfo.getSongTitle().length() > 0) {
                            Radio248445.this.trackInfoTitle = audioItem.title + nl + nl + stationInfo.getSongTitle();
                        } else {
                            Radio248445.this.trackInfoTitle = audioItem.title;
                        }
                        // The station block stacks status, current and unique listeners, peak,
                        // maximum and bitrate on separate lines, using format resources.
                        shoutcast = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners)}) + nl + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stationInfo.peakListeners)}) + nl + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stationInfo.maxListeners)}) + nl + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stationInfo.bitrate)});
                    } else {
                        Radio248445.this.trackInfoTitle = audioItem.title;
                    }
                    Radio248445.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // of the dialog.
                    Radio248445.this.trackInfoArtist = "";
                    Radio248445.this.trackInfoAlbum = "";
                    Radio248445.this.trackInfoYear = "";
                    Radio248445.this.trackInfoDescription = audioItem.description;
                    // New content starts at the top instead of at a scroll position kept from an
                    // earlier dialog.
                    Radio248445.this.trackInfoScrollY = 0;
                    Radio248445.this.showingTrackInfo = true;
                    Radio248445.this.showDialog(2);
                    Radio248445.this.isDifferentFromLastError(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets shuffle on the activity's playlist and on the service's playlist, which are often one
     * object, and stores the mode name under PLAYLIST_MODE for getPlaylistMode. The message shows
     * only when it is non-empty; menu callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and on the activity's playlist, and stores it under REPEAT_MODE.
     * A playlist reload in PlaylistManagerReceiver sets the activity's playlist back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share onConfirm, so callers switch on the button id. A back press or an outside
     * tap goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service's playlist is this one; in
     * every other case the play button shows. Example: the service plays a different list with
     * playing true, so the play button is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean match = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (match) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (match) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise it checks on
     * disk the path the cache service gives for that name.
     */
    boolean pinFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI counts as not different, so a live stream with no URI skips the stream query.
     */
    private boolean isDifferentFromLastError(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks through a dialog to open the system screen that grants write-settings access, using
     * request code 50. onActivityResult checks the grant and, if pending values remain, goes on to
     * the storage step. Cancel or the negative button clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioIndex) {
        this.pendingPermRequest = requestCode;
        this.pendingPermType = audioIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlgInt, int which) {
                switch (which) {
                    case -2:
                        Radio248445.this.pendingPermRequest = -1;
                        Radio248445.this.pendingPermType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Radio248445.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio248445.this.pendingPermRequest = -1;
                        Radio248445.this.pendingPermType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio248445.this.pendingPermRequest = -1;
                Radio248445.this.pendingPermType = -1;
            }
        });
    }

    // Keeps the service on the track it is playing when a reloaded playlist replaces the one it holds.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist receives
        // the new one with no index or state copying.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist matches the activity's field, the index search is
                // skipped. When it matches neither that field nor the new list, the method returns
                // and the service keeps its list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only while the new playlist's
                    // item there equals the service's current item. Otherwise the current item is
                    // looked up in the new playlist, first as an item and then by URI, so a reload
                    // that rebuilds the items can still find the playing track. If both lookups
                    // give -1, or there is no current item, the new playlist's index is left as it
                    // was.
                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    if (serviceTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceTrack), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrack = newPlaylist.indexOf(serviceItem);
                            if (serviceTrack == -1) {
                                serviceTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }
                // The new object takes the service's playback state, so it reports the same state
                // as the running service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; a duration of 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means the primary color is derived from the toolbar theme; if that theme
     * attribute is absent, primaryColor keeps its previous value. The secondary color is derived
     * from the primary, and the primary tints play, pause, stop and the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        int primary = this.primaryColor;
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primary);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primary);
        }
        ImageView stopb = (ImageView) findViewById(R.id.stop);
        if (stopb != null) {
            stopb.setColorFilter(primary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and telephony for ringtones (type 1). The first failure shows a long toast (duration 1).
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int audioIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(audioIndex)) {
                    item = this.playlist.getItem(audioIndex);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(ringtoneType)}), 1).show();
                } else if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(ringtoneType)}), 1).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The index is set on the activity's playlist before that
     * object is handed to the service, so the service starts from it. A null adapter or no item at
     * the index does nothing. If the service is not bound yet, it is bound with the same play
     * intent, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updatePlaybackState set the title from the service
            // again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updatePlaybackState();
        }
    }

    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types to labels: 1 gives ringtone, 2 notification sound and 4 alarm sound. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the audio service unless it is bound or binding, then registers three local receivers.
     * Each receiver is guarded by a field that onStop resets to null, so repeated starts do not
     * register twice. broadcastManager comes from onCreate, which must have run. The method ends
     * with a control refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not running.
            // The START action and the player type travel with the binding intent.
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        updatePlaybackState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Undoes onStart. It saves the expandable playlist when the manager is not busy, cancels the
     * cache task, unbinds, unregisters the receivers and clears the cached views, so they are
     * looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio248445_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Both flags reset, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops any info fetch and the blink timer and drops the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Private preferences file (mode 0) holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Sources in order: the stored name, then the activity's playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException on a stored name that is not a constant
     * and never returns null, so the fallbacks run only when nothing is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String stored = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (stored != null) shuffleMode = Playlist.ShuffleMode.valueOf(stored);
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
     * Scrolls to the index saved by saveListPosition, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int current = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(current);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int current = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == -1) {
                current = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", current);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Acts only once the time view has been looked up. It forces the view visible, because a blink
     * may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gate for every service broadcast and for the pause button: true only when the service's
     * playlist isSameAs the activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * No TelephonyManager counts as having telephony; a phone type of 0 (PHONE_TYPE_NONE) means
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService("phone");
        return mgr == null || mgr.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress state; before the item exists,
     * progressPending records the request.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Refreshes the controls only when the service plays this playlist. The title is set only when
     * the cached view was cleared. The time shows the service position, or 0:00 for -1 or for no
     * track. While playing, progressUpdater is posted after 1000 ms and then reposts itself.
     */
    private void updatePlaybackState() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPos = this.audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setLoadedPlaylist before SAVE
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.SAVE", null, this, Radio248445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248445_playlist.json");
        Radio248445_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the command and the item id carries the track index;
     * onContextItemSelected reads both. Track info needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatch on the group id: 1 to 3 set sound types through the permission steps, 4 shares, 6
     * opens track info, 11 downloads then plays, 12 downloads, 13 cancels, 14 and 15 play, 16
     * pauses, 17 stops, 18 resets progress and 19 deletes the cached file. Item id -1 and unknown
     * groups go to the base class; the rest return true even when a guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int cmd = item.getGroupId();
        switch (cmd) {
            // Write-settings access is checked first; only with it does the storage permission
            // step follow.
            case 1:
                if (this.allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (this.allowShare) {
                    String nowPlaying = "";
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            nowPlaying = buildNowPlayingText(item2);
                            // An empty text falls back to the listening_to string with the label
                            // for accentColor.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.accentColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the fetch.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Two fresh request codes keep the play and playlist-load PendingIntents
                        // apart, since PendingIntents with equal intents and equal request codes
                        // are shared.
                        int reqCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item2.title;
                        Intent intent2 = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                        intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248445_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        // Gives the play request a way to reload the saved playlist from the JSON
                        // file.
                        intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), Radio248445_PlaylistManager.createLoadIntent(this, "Radio248445_playlist.json"), 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, intent2, 0);
                        if (pendingIntent != null) {
                            // Calls the bound cache service directly. When it is not bound, the
                            // DOWNLOAD action with AUTOPLAY true and the play PendingIntent goes
                            // through startService instead.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent3 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                                intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent3);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Same split between a DOWNLOAD intent and a direct call, here with
                        // AUTOPLAY false.
                        if (this.audioCacheService == null) {
                            Intent intent4 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                            intent4.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(intent4);
                        } else {
                            this.audioCacheService.downloadFile(item2.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item3 = this.playlist.getItem(index);
                    if (item3 != null) {
                        this.audioCacheService.cancelDownload(item3.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the service's current track of this playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track, playback stops and its saved progress is set to 0.
                    // For other tracks only the progress resets, which needs the cache service.
                    // The list redraws only when something changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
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
            case 19:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(index);
                    if (item4 != null) {
                        if (this.audioCacheService == null) {
                            // A DELETE intent is sent when the cache service is not bound;
                            // otherwise the file is removed by a direct call.
                            Intent intent5 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item4.uri);
                            startService(intent5);
                        } else {
                            this.audioCacheService.removeCachedFile(item4.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Control bar clicks. Play hands the activity's playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop need only a service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // the activity's playlist cursor moves and the list redraws, so the choice takes
                // effect on the next play.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the stored
                // preference decides which side is current.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist
                // the cycle starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248445_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Seeds the manager with a playlist holding the folder, the stored shuffle, repeat OFF and the
     * class name as id. Then it starts EXPAND with the four resource array ids and a save-after
     * flag. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248445_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248445/radio_playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio248445_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248445_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248445_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248445_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248445_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248445_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, or
     * swaps in the current playlist. It then restores the scroll position and runs pending
     * autoplay under the same rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio248445));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    // autoPlayPending is cleared after this branch whether or not playback
                    // started.
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay request, the method returns before the flag reset.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. With access now granted and a request
     * pending, the storage step resumes; without access the request is dropped. Every result is
     * also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingPermRequest == -1 || this.pendingPermType == -1)) {
                        requestStoragePermissionAndSet(this.pendingPermRequest, this.pendingPermType);
                        break;
                    }
                } else {
                    this.pendingPermRequest = -1;
                    this.pendingPermType = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A container color of -1 keeps the current background. The text color goes to
     * applyThemeColors, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int containerColor, int textColor) {
        if (containerColor != -1) {
            this.toolbarColor = containerColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Order matters: onStart needs the local broadcast manager, the control stub must be inflated
     * before its buttons are looked up, and saved state is read before the code chooses how to
     * load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio248445_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.getDefaultColor(this);
        }
        boolean showing = false;
        // Restores the track info dialog content and flags. A parcelled pendingItem also counts as
        // showing, which affects the playlist age chosen below.
        if (savedInstanceState != null) {
            showing = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showing;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showing = true;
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
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading, no new load starts and the playlist arrives with
        // its broadcast. On a fresh start the expandable flags are computed here, and a running
        // expand shows the refresh animation.
        if (!Radio248445_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248445_track_types, R.array.Radio248445_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 0 when track info was showing or being fetched, and otherwise
                // 86,400,000 ms, which is 24 hours.
                loadPlaylist((this.showingTrackInfo || showing) ? 0 : 86400000);
            } else {
                // A non-expandable playlist is built at once from four resource arrays and shown
                // without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248445/radio_playlist_9";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio248445_track_files, R.array.Radio248445_track_titles, R.array.Radio248445_track_descriptions, R.array.Radio248445_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248445_track_types, R.array.Radio248445_track_files);
            }
            if (Radio248445_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Share is either forced into the bar (2 is SHOW_AS_ACTION_ALWAYS) with an icon, or removed.
     * Refresh is kept only when refreshNeeded, and a deferred animation request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for handled items. Shuffle entries apply their mode but still report unhandled,
     * so the base class also sees them; repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved first, so refreshPlaylistAdapter scrolls back to it after
                // the expand.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            // Share text prefers the service's now playing text, unless it is empty or the
            // no_track text, plus the URI of a remote item. Next comes the playlist's current
            // item, and last the accentColor label.
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String curTitle = this.audioService.getNowPlayingText();
                    if (!(curTitle == null || curTitle.length() <= 0 || curTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{curTitle});
                    }
                    AudioItem extraItem = this.audioService.getCurrentItem();
                    if (extraItem != null && extraItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + extraItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.accentColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll position, playback state and index read back by restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * A grant result of 0 is PERMISSION_GRANTED, and pendingPermType holds the track index.
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingPermType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermType = -1;
    }

    /**
     * For expandable playlists, on return to the screen: an EXPANDED status reruns the expand and
     * a SAVED status reloads with a 24 hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248445_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys match the reads in onCreate. The dialog's scroll offset is read from its scroll view
     * only while track info is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Dialog 2 shows track info, and its OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so the
     * next showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio248445.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio248445.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio248445.this.infoTask != null) {
                            Radio248445.this.infoTask.cancel(true);
                            Radio248445.this.infoTask = null;
                            Radio248445.this.pendingItem = null;
                            Radio248445.this.removeDialog(3);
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
     * Fills dialog 2 each time it opens. For dialog 3 it starts the fetch that later opens dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text.
                    title.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, station, description) shows its heading, line
                // and text only when its value is non-empty; otherwise all three are GONE.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio248445.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams query the station unless their URI equals lastBadHtml; in that case
                // the dialog opens at once with empty info.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastError(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio248445$15(this, audioItem));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StationInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Non-stream items share one callback. Assets are read through a file descriptor
                // from the app's assets, and other URIs go to RemoteInfoTask.
                TrackInfoCallback callback = new Radio248445$16(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String parentFolderName = this.playlist != null ? this.playlist.folder : "Radio248445/radio_playlist_9";
                        // Example: folder Radio248445/radio_playlist_9 and URI a.mp3 give
                        // Radio248445/radio_playlist_9/a.mp3; a null or empty folder leaves the
                        // URI alone.
                        String path = parentFolderName != null && !"".equals(parentFolderName) ? parentFolderName + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio248445.this.showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Without a pending item, the progress dialog is removed by a posted call rather than
            // during its own prepare.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio248445.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each tick flips the time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * view's space, so the layout does not jump.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio248445.this.currentTimeView != null) {
                if (Radio248445.this.blinkState) {
                    Radio248445.this.currentTimeView.setVisibility(0);
                } else {
                    Radio248445.this.currentTimeView.setVisibility(4);
                }
                Radio248445.this.blinkState = !Radio248445.this.blinkState;
            }
        }
    });
    /**
     * Reads the service position once a second while playing and updates the seek bar when it is
     * present, along with the time text. It stops reposting as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio248445.this.audioService != null) {
                if (Radio248445.this.seekBar != null) {
                    int curPosition = Radio248445.this.audioService.getPosition();
                    if (curPosition != -1) {
                        Radio248445.this.seekBar.setProgress(curPosition);
                        Radio248445.this.setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        Radio248445.this.seekBar.setProgress(curPosition);
                        Radio248445.this.setCurrentTimeText("0:00");
                    }
                    if (Radio248445.this.audioService.isPlaying()) {
                        Radio248445.this.seekBar.postDelayed(Radio248445.this.progressUpdater, 1000);
                    }
                } else {
                    int curPosition2 = Radio248445.this.audioService.getPosition();
                    if (curPosition2 != -1) {
                        Radio248445.this.setCurrentTimeText(TimeFormatter.format(curPosition2));
                    } else {
                        Radio248445.this.setCurrentTimeText("0:00");
                    }
                    if (Radio248445.this.audioService.isPlaying()) {
                        Radio248445.this.currentTimeView.postDelayed(Radio248445.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR actions, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A load or expand installs the manager's playlist
     * with repeat OFF and the stored shuffle, syncs the service and redraws. A failed load falls
     * back to expanding from resources, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldResume = true;
                // shouldResume stays true only when the service exists and holds either no
                // playlist or the same list as before; in that case the new object is handed to
                // the service again after syncing.
                if (Radio248445.this.audioService == null || (Radio248445.this.audioService.getPlaylist() != null && !Radio248445.this.audioService.getPlaylist().isSameAs(Radio248445.this.playlist))) {
                    shouldResume = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio248445.this.getPlaylistMode();
                Playlist mostRecentPlaylist = Radio248445_PlaylistManager.getLoadedPlaylist();
                if (mostRecentPlaylist != null) {
                    Radio248445.this.playlist = mostRecentPlaylist;
                    Radio248445.this.playlist.repeatMode = repeatMode;
                    Radio248445.this.playlist.shuffleMode = shuffleMode;
                    Radio248445.this.syncServicePlaylist(Radio248445.this.playlist);
                    Radio248445.this.refreshPlaylistAdapter();
                    // A loaded playlist is saved back at once. The expand path below has no save
                    // call, because expandPlaylist passes SAVE_AFTER_EXPANDING instead.
                    Radio248445.this.savePlaylist();
                    if (shouldResume) {
                        Radio248445.this.audioService.setPlaylist(Radio248445.this.playlist);
                        Radio248445.this.audioService.playerType = 3;
                    }
                    Radio248445.this.updatePlaybackState();
                    // A service paused on this list restarts the blinking time text.
                    if (Radio248445.this.audioService != null && Radio248445.this.isPlayingCurrentPlaylist()
                            && Radio248445.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio248445.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio248445.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldResume2 = true;
                if (Radio248445.this.audioService == null || (Radio248445.this.audioService.getPlaylist() != null && !Radio248445.this.audioService.getPlaylist().isSameAs(Radio248445.this.playlist))) {
                    shouldResume2 = false;
                }
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Radio248445.this.getPlaylistMode();
                Playlist mostRecentPlaylist2 = Radio248445_PlaylistManager.getLoadedPlaylist();
                if (mostRecentPlaylist2 != null) {
                    Radio248445.this.playlist = mostRecentPlaylist2;
                    Radio248445.this.playlist.repeatMode = repeatMode2;
                    Radio248445.this.playlist.shuffleMode = shuffleMode2;
                    Radio248445.this.syncServicePlaylist(Radio248445.this.playlist);
                    Radio248445.this.refreshPlaylistAdapter();
                    if (shouldResume2) {
                        Radio248445.this.audioService.setPlaylist(Radio248445.this.playlist);
                        Radio248445.this.audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no playlist, so the indicator does not stay
                // on after an expand result.
                Radio248445.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusMsg = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                    if (statusMsg != null) {
                        // valueOf throws on a status name that is not a PlaylistStatus constant;
                        // only ERROR_EXPANDING changes the screen.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusMsg);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio248445.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, and ignores all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio248445.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title, the pause button and 0:00. Stopped resets the
                    // bar, shows play and blanks the title unless it is the no_track text. Playing
                    // refreshes everything, and Paused shows play and starts the blink. Every
                    // state change then redraws the list.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Radio248445.this.audioService != null) {
                                Radio248445.this.setTrackTitle(Radio248445.this.audioService.getNowPlayingText());
                            }
                            Radio248445.this.updatePlayPauseButtons(true);
                            Radio248445.this.stopBlinking();
                            if (Radio248445.this.seekBar != null) {
                                Radio248445.this.seekBar.setProgress(0);
                            }
                            Radio248445.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Radio248445.this.resetSeekBar();
                            Radio248445.this.updatePlayPauseButtons(false);
                            Radio248445.this.stopBlinking();
                            if (Radio248445.this.statusText != null && !Radio248445.this.statusText.equals(Radio248445.this.getString(R.string.no_track))) {
                                Radio248445.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio248445.this.updatePlaybackState();
                            Radio248445.this.updatePlayPauseButtons(true);
                            Radio248445.this.stopBlinking();
                            break;
                        case Paused:
                            Radio248445.this.updatePlayPauseButtons(false);
                            Radio248445.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Radio248445.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; the seek bar updates only while its view
                    // is cached.
                    if (Radio248445.this.seekBar != null) {
                        int curPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                        Radio248445.this.seekBar.setProgress(curPosition);
                        Radio248445.this.setCurrentTimeText(TimeFormatter.format(curPosition));
                        return;
                    }
                    Radio248445.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0)));
                } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not already no_track, which matches the Stopped
                    // case above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio248445.this.getString(R.string.no_track);
                    } else if (Radio248445.this.audioService != null && Radio248445.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio248445.this.statusText != null && !Radio248445.this.statusText.equals(Radio248445.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Radio248445.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Radio248445.this.setTrackTitle(error);
                    }
                }
            }
        }
    }
}
