/*
 * Shows a radio playlist and controls its playback through a bound AudioService, with an
 * AudioCacheService connection for cached files. The playlist comes either straight from resource
 * arrays or asynchronously from the Shoutcastradio_1599836947_b7812f1167_PlaylistManager service.
 * That service hands the Playlist object back through its static shared-playlist slot and
 * announces the result with local broadcasts, which PlaylistManagerReceiver turns into the
 * activity's playlist field. Play, pause, stop and track changes go to the audio service as
 * intents. AudioServiceReceiver and the once-a-second progressUpdater keep the title, time, seek
 * bar and play/pause buttons in step. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Pending autoplay requests are consumed by whichever
 * of the service connection or refreshPlaylistAdapter first has both a playlist and a service.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter. refreshPlaylistAdapter passes `this` three times when
 * it builds the adapter.
 */
public class Shoutcastradio_1599836947_b7812f1167 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent is reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found. It is
     * saved under "StatusText" and put back on screen in onCreate. The receivers compare it with
     * the no_track string before clearing it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Any running cache sync pass is cancelled in onStop, and its onPostExecute then skips the
     * list redraw.
     */
    private Shoutcastradio_1599836947_b7812f1167.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once, when dialog 2 is first created. It is reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved and restored so a recreated dialog
     * reopens at the same place. showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts shown by dialog 2. Each one survives recreation through
     * its own bundle key. An empty or null value hides the matching section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog 3. While it is non-null,
     * onSaveInstanceState stores it as "GettingTrackInfo", so onCreate knows a fetch was in
     * flight.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so a write from another thread is seen by the main thread. isDifferentFromLastHtml
     * compares item uris against it, and it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist's resource arrays say it can be expanded by the manager service. It
     * decides whether onCreate loads asynchronously, whether onRestart reloads and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once a playlist and a service are both present. Both consumers
     * reset it after use.
     */
    private boolean pendingTrackRefresh;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu is not built yet or the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh animation once the menu item exists". It is only true when
     * startRefreshAnimation ran before onCreateOptionsMenu, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is set from playlistExpandable and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open. The OK button and cancel clear it, and it is saved so the
     * dialog's content is restored after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate replaces it with ColorUtils.getDefaultColor, and share
     * falls back to its label when there is no track text.
     */
    int defaultColor = -1;
    /**
     * A pending ringtone request, -1 for none. It is kept across the storage-permission dialog,
     * the system permission prompt and the write-settings screen. Request codes 1, 2 and 3 map to
     * ringtone types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row chosen for the pending request; it is only meaningful while pendingRequestCode
     * is not -1.
     */
    private int pendingRequestItem = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors with the theme's or the toolbar swatch's foreground colour.
     * It tints the play, pause and stop icons and the title and time text.
     */
    private int accentColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * audioServiceBound is true only after onServiceConnected. audioServiceBinding is set as soon
     * as bindService is requested, so onStart does not bind twice while a connection is pending.
     * onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate which context-menu actions are offered and handled; shareOnBar pins the
     * share action on the app bar instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnBar = true;
    /**
     * Flipped on every blink tick, so the time text alternates between shown and hidden while
     * playback is paused.
     */
    private boolean trackTitleVisible = false;
    /**
     * Built on the thread that constructs the activity. Runnables posted from task callbacks
     * therefore run on that thread's looper, where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1
     * means none. It is consumed once, by the service connection or by refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the connection to AudioService. It stores the service, brings the UI in line with it
     * and reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The object behind serviceRef may be absent. Every use below is guarded by a null
            // check on audioService, and so is updatePlaybackUi.
            Shoutcastradio_1599836947_b7812f1167.this.audioService = (AudioService)binder.serviceRef.get();
            Shoutcastradio_1599836947_b7812f1167.this.audioServiceBound = true;
            Shoutcastradio_1599836947_b7812f1167.this.updatePlaybackUi();
            // When reconnecting to a service that is paused on this activity's playlist, the
            // blinking time display is started again at once, without waiting for a state
            // broadcast.
            if(Shoutcastradio_1599836947_b7812f1167.this.audioService != null && Shoutcastradio_1599836947_b7812f1167.this.isPlayingCurrentPlaylist() && Shoutcastradio_1599836947_b7812f1167.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider != null) {
                Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider.start();
            }

            // Reconciles the two playlists. If the service already holds a non-empty list that
            // isSameAs this one, the service's instance is adopted, so the current index and state
            // come from the service. An empty or missing service list is replaced by the
            // activity's. A different non-empty list is left alone.
            if(Shoutcastradio_1599836947_b7812f1167.this.playlist != null && Shoutcastradio_1599836947_b7812f1167.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1599836947_b7812f1167.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Shoutcastradio_1599836947_b7812f1167.this.playlist.isSameAs(servicePlaylist)) {
                        Shoutcastradio_1599836947_b7812f1167.this.playlist = servicePlaylist;
                        // Each time the activity hands a playlist to the service, it sets player
                        // type 3 and turns off auto start. The same pair appears at every such
                        // handoff in this class.
                        Shoutcastradio_1599836947_b7812f1167.this.audioService.playerType = 3;
                        Shoutcastradio_1599836947_b7812f1167.this.audioService.setAutoStart(false);
                        // The adapter is swapped to the service's instance so the rows show the
                        // service's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)Shoutcastradio_1599836947_b7812f1167.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Shoutcastradio_1599836947_b7812f1167.this.audioService.setPlaylist(Shoutcastradio_1599836947_b7812f1167.this.playlist);
                    Shoutcastradio_1599836947_b7812f1167.this.audioService.playerType = 3;
                    Shoutcastradio_1599836947_b7812f1167.this.audioService.setAutoStart(false);
                }

                // An explicit autoplay track takes priority over the pending refresh. Both flags
                // are cleared here, so refreshPlaylistAdapter will not start the same track a
                // second time.
                if(Shoutcastradio_1599836947_b7812f1167.this.autoPlayTrack >= 0) {
                    Shoutcastradio_1599836947_b7812f1167.this.playTrack(Shoutcastradio_1599836947_b7812f1167.this.autoPlayTrack);
                    Shoutcastradio_1599836947_b7812f1167.this.autoPlayTrack = -1;
                    Shoutcastradio_1599836947_b7812f1167.this.pendingTrackRefresh = false;
                } else if(Shoutcastradio_1599836947_b7812f1167.this.pendingTrackRefresh) {
                    Shoutcastradio_1599836947_b7812f1167.this.playTrack(0);
                    Shoutcastradio_1599836947_b7812f1167.this.pendingTrackRefresh = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself stays until onDestroy
            // sets it to null.
            Shoutcastradio_1599836947_b7812f1167.this.audioServiceBound = false;
        }
    };
    /**
     * Handles the cache service connection. On connect it selects "audio_cache.dat" as the current
     * file and merges this activity's own cache file into it. On disconnect the cache session is
     * dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Shoutcastradio_1599836947_b7812f1167.this.audioCacheService = (AudioCacheService)binder.serviceRef.get();
            Shoutcastradio_1599836947_b7812f1167.this.cacheServiceBound = true;
            Shoutcastradio_1599836947_b7812f1167.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Shoutcastradio_1599836947_b7812f1167.this.audioCacheService.loadAndMerge("Shoutcastradio_1599836947_b7812f1167_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Shoutcastradio_1599836947_b7812f1167.this.cacheServiceBound = false;
            Shoutcastradio_1599836947_b7812f1167.this.cacheSession = null;
        }
    };
    /**
     * Blink timer for the time text. Each tick applies the current flag, VISIBLE (0) or INVISIBLE
     * (4), and then flips the flag. INVISIBLE keeps the view's space, so the controls do not shift
     * while it blinks. Paused state starts it; Preparing, Playing and Stopped stop it and show the
     * text again.
     */
    private BlinkTimer trackTitleHider = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Shoutcastradio_1599836947_b7812f1167.this.currentTimeView != null) {
                if(Shoutcastradio_1599836947_b7812f1167.this.trackTitleVisible) {
                    Shoutcastradio_1599836947_b7812f1167.this.currentTimeView.setVisibility(0);
                } else {
                    Shoutcastradio_1599836947_b7812f1167.this.currentTimeView.setVisibility(4);
                }

                Shoutcastradio_1599836947_b7812f1167.this.trackTitleVisible = !Shoutcastradio_1599836947_b7812f1167.this.trackTitleVisible;
            }

        }
    });
    /**
     * Pulls the playback position from the service into the seek bar, if there is one, and into
     * the time text. It reposts itself after 1000 ms only while the service reports playing, so
     * the ticks end by themselves on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Shoutcastradio_1599836947_b7812f1167.this.audioService != null) {
                int position;
                if(Shoutcastradio_1599836947_b7812f1167.this.seekBar != null) {
                    position = Shoutcastradio_1599836947_b7812f1167.this.audioService.getPosition();
                    if(position != -1) {
                        Shoutcastradio_1599836947_b7812f1167.this.seekBar.setProgress(position);
                        Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Passes -1 straight to the seek bar; a ProgressBar clamps progress into
                        // its range, so the bar shows its minimum.
                        Shoutcastradio_1599836947_b7812f1167.this.seekBar.setProgress(position);
                        Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText("0:00");
                    }

                    if(Shoutcastradio_1599836947_b7812f1167.this.audioService.isPlaying()) {
                        Shoutcastradio_1599836947_b7812f1167.this.seekBar.postDelayed(Shoutcastradio_1599836947_b7812f1167.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Shoutcastradio_1599836947_b7812f1167.this.audioService.getPosition();
                    if(position != -1) {
                        Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText("0:00");
                    }

                    // Without a seek bar the next tick is posted on the time view instead. The
                    // tick is posted on whichever view exists, so the callback runs on the UI
                    // thread.
                    if(Shoutcastradio_1599836947_b7812f1167.this.audioService.isPlaying()) {
                        Shoutcastradio_1599836947_b7812f1167.this.currentTimeView.postDelayed(Shoutcastradio_1599836947_b7812f1167.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a row. With a title it appends the non-empty artist, album and
     * year in brackets, joined by ", ". For example, title "Song" with album "Hits", year "2001"
     * and no artist gives "Song (Hits, 2001)". A remote item then gets a space and its uri added.
     * With no title, the uri alone is used. The text is finally placed in the listening_to format
     * string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String s = "";
        if(audioItem != null) {
            String audioTitle = audioItem.title;
            if(audioTitle != null && audioTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each bracket is only opened if at least one of the three parts is present, so a
                // bare title stays as it is, with no "()".
                if(hasArtist || hasAlbum || hasYear) {
                    audioTitle += " (";
                    if(hasArtist) {
                        audioTitle = audioTitle + artist;
                        if(hasAlbum) {
                            audioTitle = audioTitle + ", " + album;
                        }

                        if(hasYear) {
                            audioTitle = audioTitle + ", " + year;
                        }
                    } else if(hasAlbum) {
                        audioTitle = audioTitle + album;
                        if(hasYear) {
                            audioTitle = audioTitle + ", " + year;
                        }
                    } else if(hasYear) {
                        audioTitle = audioTitle + year;
                    }

                    audioTitle = audioTitle + ")";
                }

                // Remote items also carry their uri, so the receiver of a share has something to
                // open. For uri "u" the example above becomes "Song (Hits, 2001) u".
                if(audioItem.isRemote()) {
                    String prefix = audioTitle;
                    if(audioTitle.length() > 0) {
                        prefix = audioTitle + " ";
                    }

                    audioTitle = prefix + audioItem.uri;
                }

                s = audioTitle;
            } else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{s});
    }

    /**
     * Stores the request first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the row back from pendingRequestItem. Without
     * storage permission (0 is the granted result), it shows a rationale dialog when Android asks
     * for one, and otherwise requests the permission straight away. The request code doubles as
     * the permission request code, so the answer maps back to 1, 2 or 3.
     */
    private void setRingtoneWithPermission(final int requestCode, final int item) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = item;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one. Only the positive
                        // answer keeps the pending values, because the permission result still
                        // needs them.
                        switch(which) {
                            case -2:
                                Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode = -1;
                                Shoutcastradio_1599836947_b7812f1167.this.pendingRequestItem = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599836947_b7812f1167.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode);
                                return;
                            default:
                                Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode = -1;
                                Shoutcastradio_1599836947_b7812f1167.this.pendingRequestItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode = -1;
                        Shoutcastradio_1599836947_b7812f1167.this.pendingRequestItem = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown right away; pending values
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the ringtone is set now. Request code 3 maps to
            // ringtone type 4, the alarm sound in getRingtoneTypeName.
            switch(requestCode) {
                case 1:
                    this.setRingtone(item, 1);
                    break;
                case 2:
                    this.setRingtone(item, 2);
                    break;
                case 3:
                    this.setRingtone(item, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestItem = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; 86400000 is 24 hours. The answer comes back asynchronously as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599836947_b7812f1167_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836947_b7812f1167_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Fills the track-info texts and shows dialog 2. The pending task and item are cleared first,
     * so onSaveInstanceState stops saving "GettingTrackInfo" and a recreated activity does not
     * start the fetch again. The dialog work is posted to mainHandler, so it runs on that
     * handler's thread whatever thread calls this method.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StationInfo info) {
        this.pendingTask = null;
        this.pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the "getting track info" progress dialog so it does not stay under
                    // the result dialog and is created afresh next time.
                    Shoutcastradio_1599836947_b7812f1167.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // StationInfo.empty() is compared by identity, so only that exact object means
                    // "no station data". For title "Radio X" and song "Tune", the title becomes
                    // "Radio X", two line separators, then "Tune".
                    if (info != null && info != StationInfo.empty()) {
                        if(info.getSongTitle().length() > 0) {
                            Shoutcastradio_1599836947_b7812f1167.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Shoutcastradio_1599836947_b7812f1167.this.trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status is shown as online. The block then joins five lines:
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        String isOnline = Shoutcastradio_1599836947_b7812f1167.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo = isOnline + lineSeparator
                                + Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator
                                + Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator
                                + Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator
                                + Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Shoutcastradio_1599836947_b7812f1167.this.trackInfoTitle = audioItem.title;
                    }

                    Shoutcastradio_1599836947_b7812f1167.this.trackInfoShoutcast = shoutcastInfo;
                    // Radio items have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those three sections.
                    Shoutcastradio_1599836947_b7812f1167.this.trackInfoArtist = "";
                    Shoutcastradio_1599836947_b7812f1167.this.trackInfoAlbum = "";
                    Shoutcastradio_1599836947_b7812f1167.this.trackInfoYear = "";
                    Shoutcastradio_1599836947_b7812f1167.this.trackInfoDescription = audioItem.description;
                    Shoutcastradio_1599836947_b7812f1167.this.trackInfoScrollY = 0;
                    Shoutcastradio_1599836947_b7812f1167.this.showingTrackInfo = true;
                    // The first showDialog(2) creates the dialog through onCreateDialog. Each call
                    // then runs onPrepareDialog, which copies these fields into the views.
                    Shoutcastradio_1599836947_b7812f1167.this.showDialog(2);
                    Shoutcastradio_1599836947_b7812f1167.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which value. The cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener resultListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, resultListener).setNegativeButton(android.R.string.cancel, resultListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only while playing and while the service's playlist is this
     * activity's. When the service plays another activity's list, this screen still offers play.
     * Hidden buttons use GONE (8), so only one of the pair takes up space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * False when the cache service is not connected or the path is null or empty. Otherwise the
     * cache name is resolved through getFilePath and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. onPrepareDialog uses it to
     * choose between fetching live-stream info and showing the dialog with empty station info.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. The positive button opens the system
     * write-settings screen for this app's package with request code 50. onActivityResult checks
     * again on return and then continues with the stored request. Any other answer, or a cancel,
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selectedItem) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = selectedItem;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode = -1;
                        Shoutcastradio_1599836947_b7812f1167.this.pendingRequestItem = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599836947_b7812f1167.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode = -1;
                        Shoutcastradio_1599836947_b7812f1167.this.pendingRequestItem = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1599836947_b7812f1167.this.pendingRequestCode = -1;
                Shoutcastradio_1599836947_b7812f1167.this.pendingRequestItem = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. When the service has no
        // list at all, the new list is handed over directly.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Both callers assign newPlaylist to this.playlist before calling, so this test
                // compares the service's list with the new one through matches. When they do not
                // match, the service's list is only replaced if isSameAs says it is the same list;
                // otherwise the method returns and the service keeps its own list.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it points, in the new list, at the item the
                    // service is playing. Otherwise the new list is searched first by item and then
                    // by uri. If no current item can be found, the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and any index past the end, so a current item that
                    // cannot be found leaves the new list's own index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied into the new list, so saveListPosition
                // later stores the real state rather than the loaded one.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with an empty short-length text
     * and only has its text replaced afterwards.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, which may be
     * separate objects. It then stores the mode's name under "PLAYLIST_MODE", where getShuffleMode
     * reads it first. commit writes the preference synchronously before the toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode through the service's setter and on the activity's list, then stores it
     * under "REPEAT_MODE". The toast is skipped when the options-menu path passes a null message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The time view is looked up on first use and again after onStop or a configuration change;
     * the update is skipped when the layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * A colour of -1 means "use the toolbar theme's primary colour". If that theme attribute is
     * missing, accentColor keeps its previous value. The highlight colour comes from the theme's
     * secondary colour, falling back to the accent. The accent then tints the play, pause and stop
     * icons with SRC_IN, which keeps each icon's alpha shape, and colours the title and time text.
     */
    private void applyToolbarColors(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        this.highlightColor = this.accentColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that it is not a live stream and, for type 1, that the device has telephony. Each
     * failure shows a long toast and stops. Otherwise it sends the item, the playlist folder and
     * the type to SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1).show();
                        return;
                    }

                    // Only type 1 depends on a phone; notification and alarm sounds can still be
                    // set on devices without telephony.
                    if(!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), 1).show();
        }

    }

    /**
     * statusText is recorded before the view lookup, so the text is still saved and restored when
     * the view does not exist.
     */
    private void setTrackTitle(String headerTitle) {
        this.statusText = headerTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(headerTitle);
        }

    }

    /**
     * Sets the index on the activity's list before handing it to the service, so the service
     * starts from that track. Nothing is sent if the adapter has no item at the index or the
     * service is not connected. recyclerView must already exist, which onCreate ensures. If the
     * service is not bound yet, the same play intent is used to bind with BIND_AUTO_CREATE (1),
     * and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi look the view up again and put
            // in the new now-playing text, because it only sets the title when this field is null.
            this.trackTitleView = null;
            if(!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; callers in this class only pass these three.
     */
    private String getRingtoneTypeName(int type) {
        int nameRes;
        if(type != 4) {
            switch(type) {
                case 1:
                    nameRes = R.string.ringtone;
                    break;
                case 2:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * Returns "radio_event", the lower-cased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager service expands the playlist from the four resource arrays and then saves it to
     * the JSON file. The base Playlist, with its folder, AUTOMATIC source, saved shuffle mode,
     * repeat OFF and the class name as id, cannot travel in the intent, which carries only
     * resource ids. It is parked in the manager's static shared slot instead, so it must be set
     * before startService. Completion arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING,
     * and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599836947_b7812f1167_PlaylistManager.class);
        Playlist.PlaylistExpander audioPlaylist = new Playlist.PlaylistExpander(this);
        audioPlaylist.folder = "Shoutcastradio_1599836947_b7812f1167/radio_playlist_50";
        audioPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        audioPlaylist.shuffleMode = this.getShuffleMode();
        audioPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        audioPlaylist.id = this.getClass().getName();
        Shoutcastradio_1599836947_b7812f1167_PlaylistManager.setSharedPlaylist(audioPlaylist.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599836947_b7812f1167_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599836947_b7812f1167_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599836947_b7812f1167_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599836947_b7812f1167_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836947_b7812f1167_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with the activity as all three listeners, or swaps the
     * playlist into the existing one. It then restores the saved scroll position and consumes any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599836947_b7812f1167));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            boolean samePlaylist;
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // && binds tighter than ||, so a track is started when the service is stopped,
                    // or when it is paused on a different playlist. For example, with
                    // autoPlayTrack 2 and the service paused on this same list, nothing plays, yet
                    // autoPlayTrack is still reset to -1.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.pendingTrackRefresh) {
                        return;
                    }

                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingTrackRefresh = false;
            }
        }

    }

    /**
     * The "AudioActivity" preference file (mode 0, private to the app) holds the shuffle and
     * repeat modes that setPlaylistMode and setRepeatMode write.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * A saved mode wins. Failing that, the activity's list, then the service, then SEQUENTIAL.
     * Enum valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the saved first row from this activity's own preferences; the default of 0 scrolls to
     * the top.
     */
    void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * when the list is empty, and that is saved as 0. With a playlist, the state name and current
     * index are stored in the same commit.
     */
    void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is connected and its playlist isSameAs this activity's. Button
     * states, receiver handling and the play-versus-local choice for prev/next all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API level 23 on, writing system settings needs the user's special grant, which
     * Settings.System.canWrite reports; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only phone type 0, meaning no telephony
     * radio, returns false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage can be read
     * and written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded and the deferred flag stays
     * false. Before the menu exists, the flag is set so onCreateOptionsMenu starts the animation
     * later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }

        this.refreshAnimating = startWhenReady;
    }

    /**
     * Collapses the action view if there is one and always clears the deferred flag, so a menu
     * built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    /**
     * Does nothing unless the service is playing this activity's list. The title is only taken
     * from the service when the title view is not cached yet, so text set later by broadcasts is
     * not overwritten. While playing, it schedules the first progressUpdater tick 1000 ms ahead,
     * and the play/pause pair is updated last.
     */
    void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Parks the current playlist in the manager's static slot before sending SAVE, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599836947_b7812f1167_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836947_b7812f1167_playlist.json");
        Shoutcastradio_1599836947_b7812f1167_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        Shoutcastradio_1599836947_b7812f1167.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each action is encoded in the menu item's group id, and the row position is carried as the
     * item id; onContextItemSelected decodes both. The info entry (group 6) is offered only when
     * the row has an item, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Used as the activity title in the toolbar setup and in analytics calls.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599836947_b7812f1167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of this activity's possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen. The grant is checked again, because the user
     * may have returned without allowing it. If the grant was given and a request is pending,
     * setRingtoneWithPermission resumes it and may still ask for storage permission. Any other
     * request code falls through, and super is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch(requestCode) {
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingRequestCode != -1 && this.pendingRequestItem != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestItem);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestItem = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and starts it at the list's current index, or
     * 0 without a list. Prev and next move the service when it plays this list. Otherwise they
     * only move the activity's own index and redraw the rows, and nothing starts playing. Shuffle
     * toggles between two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * starting from OFF when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    Shoutcastradio_1599836947_b7812f1167.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // getShuffleMode prefers the saved preference, so the toggle follows what was last
                // stored even if a list object holds another value.
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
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
     * Decodes the group id set in onCreateItemContextMenu; the item id is the row position. An id
     * of -1 and unknown groups go to super. Groups 1 to 3 ask for the write-settings grant first
     * and then for storage permission, with request codes 1, 2 and 3.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        AudioItem audioItem = null;
        int selectedItem = item.getItemId();
        if(selectedItem == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, selectedItem);
                    } else {
                        this.requestWriteSettingsPermission(1, selectedItem);
                    }
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, selectedItem);
                    } else {
                        this.requestWriteSettingsPermission(2, selectedItem);
                    }
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, selectedItem);
                    } else {
                        this.requestWriteSettingsPermission(3, selectedItem);
                    }
                }
                break;
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent = null;
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(selectedItem);
                        if(audioItem != null) {
                            String txt = this.buildListeningText(audioItem);
                            // Falls back to the default colour's label in the listening_to format
                            // when the built text is empty.
                            if(txt.length() == 0) {
                                txt = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.defaultColor)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", txt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(selectedItem);
                    if(audioItem != null) {
                        // Remembers the row, then showDialog(3) runs onPrepareDialog, which starts
                        // the info fetch for this item.
                        this.pendingAudioItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(selectedItem);
                    // Group 11 downloads a file and then plays it; live streams and items that
                    // cannot be downloaded are skipped. The play intent carries the row, the
                    // player type, the playlist id, the manager prefix and the title. It is
                    // wrapped in a PendingIntent that the cache service fires once the download
                    // completes.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents are matched by request code plus intent, with extras
                        // ignored. A fresh code from RequestCodes.next() keeps this play request
                        // from overwriting one made for another row.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", selectedItem);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentList.id);
                        }

                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599836947_b7812f1167_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }

                        // A second PendingIntent, with its own request code, lets the play request
                        // reload this activity's playlist file first.
                        Intent loadIntent = Shoutcastradio_1599836947_b7812f1167_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1599836947_b7812f1167_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent onDownloaded = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(onDownloaded != null) {
                            if(this.audioCacheService != null) {
                                // When the cache service is connected it is called directly.
                                // Otherwise the same download-and-autoplay request is sent as a
                                // DOWNLOAD intent, which also starts the service.
                                this.audioCacheService.download(audioItem.uri, false, true, onDownloaded);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", onDownloaded);
                                this.startService(downloadIntent);
                            }

                            Shoutcastradio_1599836947_b7812f1167.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(selectedItem);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 only downloads, with the same live-stream and downloadable
                        // checks, and asks for no autoplay when it goes through an intent.
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 can only cancel through a connected cache service; there is no intent
                // path for it.
                if(this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(selectedItem);
                    if(audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(selectedItem);
                Shoutcastradio_1599836947_b7812f1167.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the service's current track of
                // this same list; on any other row they do nothing.
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Group 18 resets the saved position to 0. If the row is playing now, playback
                    // is stopped first. Rows are redrawn only when something changed, which needs
                    // the cache service unless the row was current.
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(selectedItem), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(selectedItem), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 removes the cached file, directly when the cache service is connected
                // or through a DELETE intent otherwise.
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(selectedItem);
                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.removeCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, and restores saved
     * state. It then gets the playlist, either from resources right away or through the manager
     * service, and finally sets the volume stream, the ad and the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1599836947_b7812f1167_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout file
            // instead of taking a new one.
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the lines that follow would fail without it. A
        // fixed size lets row changes skip re-measuring the list itself.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getDefaultColor(this);
        }

        boolean trackInfoPending;
        // A track-info dialog is treated as pending if it was showing or if an info fetch was in
        // progress when the state was saved.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each bundle key here must match the key written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingAudioItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }

            // The refresh state is restored so a menu built after recreation shows the animation
            // again and keeps or drops the refresh item as before.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if(intent != null && savedInstanceState == null) {
            // -1 when the extra is missing, which means no autoplay. After recreation the extra
            // has already been consumed, so it is not read again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 is never requested on creation; only the AutoPlayTrack extra can
        // start playback.
        pendingTrackRefresh = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously with a 24-hour
        // age limit, or with 0 while track info is pending. A non-expandable one is built
        // synchronously from the resource arrays and shown at once, with the same folder, source,
        // modes and id that expandPlaylist uses.
        if(!Shoutcastradio_1599836947_b7812f1167_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836947_b7812f1167_track_types, R.array.Shoutcastradio_1599836947_b7812f1167_track_files);
            if(this.playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if(!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599836947_b7812f1167/radio_playlist_50";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Shoutcastradio_1599836947_b7812f1167_track_files, R.array.Shoutcastradio_1599836947_b7812f1167_track_titles, R.array.Shoutcastradio_1599836947_b7812f1167_track_descriptions, R.array.Shoutcastradio_1599836947_b7812f1167_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the playlist. The flags
            // are worked out again only on a fresh start, since a recreated activity restored them
            // above. A running expansion shows the refresh animation.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836947_b7812f1167_track_types, R.array.Shoutcastradio_1599836947_b7812f1167_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Shoutcastradio_1599836947_b7812f1167_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys change media volume while this
        // screen is shown.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme colours until onToolbarSwatchReady supplies
        // real ones.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its texts are filled in onPrepareDialog, and OK or cancel
     * clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog.
     * Cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Shoutcastradio_1599836947_b7812f1167.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599836947_b7812f1167.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Shoutcastradio_1599836947_b7812f1167.this.pendingTask != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.pendingTask.cancel(true);
                            Shoutcastradio_1599836947_b7812f1167.this.pendingTask = null;
                            Shoutcastradio_1599836947_b7812f1167.this.pendingAudioItem = null;
                            Shoutcastradio_1599836947_b7812f1167.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is either pinned to the bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed.
     * The refresh item is kept only when the playlist can be refreshed, and a deferred animation
     * is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareOnBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, stops the blink timer so its callbacks end, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingAudioItem = null;
        this.trackTitleHider.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * result true marks the item as handled; false hands it on to super. Share prefers the
     * service's now-playing text, unless that is the no_track text, and adds the uri for remote
     * items. Otherwise it uses the activity list's current item, and finally the default colour's
     * label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // This action only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so refreshPlaylistAdapter
                // restores it when the new list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Shoutcastradio_1599836947_b7812f1167.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String txt;
                if(shareText.length() == 0) {
                    txt = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.defaultColor)});
                } else {
                    txt = shareText;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", txt);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items apply the mode but still return false, so super also sees them.
                result = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                result = false;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and playlist state are saved on every pause, so a new instance can
     * restore them.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section is shown only when its text is non-empty. Otherwise its heading,
     * divider line and text are all set GONE. The description's scroll offset is posted so it is
     * applied after layout. For dialog 3, the fetch matching the item's type is started and
     * recorded in pendingTask so cancel and onDestroy can stop it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    String titleLabel;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleLabel = this.trackInfoTitle;
                    } else {
                        titleLabel = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleLabel);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is applied in a posted runnable because the ScrollView has no
                        // content height until the new text is laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1599836947_b7812f1167.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem audioItem = this.pendingAudioItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A live stream is fetched with StreamInfoTask unless its uri equals
                    // lastBadHtml, in which case the result dialog opens at once with empty
                    // station info.
                    if(this.isDifferentFromLastHtml(audioItem.uri)) {
                        this.pendingAudioItem = audioItem;
                        Shoutcastradio_1599836947_b7812f1167$15 task = new Shoutcastradio_1599836947_b7812f1167$15(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(task);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfoDialog(audioItem, StationInfo.empty());
                    }
                } else {
                    this.pendingAudioItem = audioItem;
                    Shoutcastradio_1599836947_b7812f1167$16 stationListener = new Shoutcastradio_1599836947_b7812f1167$16(this, audioItem);
                    // Asset items are read through an AssetFileDescriptor. Other non-live items go
                    // to RemoteInfoTask with their uri.
                    if(audioItem.isAsset()) {
                        AssetInfoTask stationTask = new AssetInfoTask(stationListener);
                        this.pendingTask = stationTask;

                        try {
                            String audioUri = audioItem.uri;
                            // The asset path is the folder plus "/" plus the item uri. For
                            // example, folder "F" and uri "a.mp3" give "F/a.mp3". A null or empty
                            // folder leaves the uri as it is.
                            String folderUri = this.playlist != null ? this.playlist.folder : "Shoutcastradio_1599836947_b7812f1167/radio_playlist_50";
                            if(folderUri != null && !"".equals(folderUri)) {
                                audioUri = folderUri + "/" + audioUri;
                            }

                            AssetManager assetMgr = this.getAssets();
                            AssetFileDescriptor assetFD = assetMgr.openFd(audioUri);
                            stationTask.execute(new AssetFileDescriptor[]{assetFD});
                        } catch (IOException e) {
                            // If opening the asset fails, the pending state is cleared so no fetch
                            // is restored after recreation. The follow-up runnable is posted to
                            // the main handler.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingAudioItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new Shoutcastradio_1599836947_b7812f1167$17(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(stationListener);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if(this.mainHandler != null) {
                // With no pending item, for example after the fetch state was already cleared, a
                // runnable is posted to the main handler.
                this.mainHandler.post(new Shoutcastradio_1599836947_b7812f1167$18(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, for the row kept in
     * pendingRequestItem. grantResults can be empty when the prompt is interrupted, which counts
     * as a denial. The pending values are cleared afterwards in every case, other request codes
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int selectedItem;
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    selectedItem = this.pendingRequestItem;
                    this.setRingtone(selectedItem, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    selectedItem = this.pendingRequestItem;
                    this.setRingtone(selectedItem, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    selectedItem = this.pendingRequestItem;
                    this.setRingtone(selectedItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * When the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's stored status: EXPANDED expands again, and SAVED reloads with the
     * 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599836947_b7812f1167_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
     * Marks that the framework is retaining an instance across a configuration change; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The dialog's scroll offset is read live from its
     * ScrollView only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds only when neither bound nor already binding, using a START intent with player type 3.
     * The three receivers are registered with the local broadcast manager once each; a null field
     * means not registered. The UI is refreshed last, from a service that may already be
     * connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds and unregisters the receivers, so onStart can register them
     * fresh. The cached title view and seek bar are dropped so they are looked up again, and the
     * refresh animation is stopped with its deferred flag cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Shoutcastradio_1599836947_b7812f1167_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding only when bound; clearing both flags lets the next onStart bind again.
        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour, and the controls keep their background. The
     * foreground, -1 included, goes to applyToolbarColors, which falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main, which must hold the controls stub, the recycler and
        // the ad container used in onCreate.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that onStart registers it for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into state. PLAYLIST_LOADED adopts the shared playlist, resets
     * repeat to OFF with the saved shuffle mode, syncs it to the service, refreshes the list,
     * saves and updates the UI. PLAYLIST_NOT_LOADED starts an expansion from resources.
     * PLAYLIST_EXPANDED adopts the list in the same way and stops the animation. An ERROR with
     * ERROR_EXPANDING also stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            if("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updateService = true;
                // updateService is decided before this.playlist is replaced, so it says whether
                // the service held the old list or none at all. && binds tighter than ||: a
                // missing service, or a service list that differs from ours, means the service is
                // not updated.
                if(Shoutcastradio_1599836947_b7812f1167.this.audioService == null || Shoutcastradio_1599836947_b7812f1167.this.audioService.getPlaylist() != null && !Shoutcastradio_1599836947_b7812f1167.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599836947_b7812f1167.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599836947_b7812f1167.this.getShuffleMode();
                Playlist audioPlaylist = Shoutcastradio_1599836947_b7812f1167_PlaylistManager.getSharedPlaylist();
                if(audioPlaylist != null) {
                    Shoutcastradio_1599836947_b7812f1167.this.playlist = audioPlaylist;
                    Shoutcastradio_1599836947_b7812f1167.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599836947_b7812f1167.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599836947_b7812f1167.this.syncServicePlaylist(Shoutcastradio_1599836947_b7812f1167.this.playlist);
                    Shoutcastradio_1599836947_b7812f1167.this.refreshPlaylistAdapter();
                    // The loaded list is saved straight back, so its new modes and synced index
                    // reach the JSON file.
                    Shoutcastradio_1599836947_b7812f1167.this.savePlaylist();
                    if(updateService) {
                        Shoutcastradio_1599836947_b7812f1167.this.audioService.setPlaylist(Shoutcastradio_1599836947_b7812f1167.this.playlist);
                        Shoutcastradio_1599836947_b7812f1167.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1599836947_b7812f1167.this.updatePlaybackUi();
                    // A service paused on the new list restarts the blinking time display, as the
                    // service connection does.
                    if(Shoutcastradio_1599836947_b7812f1167.this.audioService != null && Shoutcastradio_1599836947_b7812f1167.this.isPlayingCurrentPlaylist() && Shoutcastradio_1599836947_b7812f1167.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider != null) {
                        Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider.start();
                    }
                }
            } else if("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1599836947_b7812f1167.this.expandPlaylist();
            } else if("com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = true;
                if(Shoutcastradio_1599836947_b7812f1167.this.audioService == null || Shoutcastradio_1599836947_b7812f1167.this.audioService.getPlaylist() != null && !Shoutcastradio_1599836947_b7812f1167.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599836947_b7812f1167.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599836947_b7812f1167.this.getShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1599836947_b7812f1167_PlaylistManager.getSharedPlaylist();
                if(expandedPlaylist != null) {
                    Shoutcastradio_1599836947_b7812f1167.this.playlist = expandedPlaylist;
                    Shoutcastradio_1599836947_b7812f1167.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599836947_b7812f1167.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599836947_b7812f1167.this.syncServicePlaylist(Shoutcastradio_1599836947_b7812f1167.this.playlist);
                    Shoutcastradio_1599836947_b7812f1167.this.refreshPlaylistAdapter();
                    if(updateService) {
                        Shoutcastradio_1599836947_b7812f1167.this.audioService.setPlaylist(Shoutcastradio_1599836947_b7812f1167.this.playlist);
                        Shoutcastradio_1599836947_b7812f1167.this.audioService.playerType = 3;
                    }
                }

                Shoutcastradio_1599836947_b7812f1167.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Enum valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1599836947_b7812f1167.this.stopRefreshAnimation();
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
     * Applies the service's broadcasts to the controls. Everything is ignored unless the service
     * is playing this activity's list. STATE_CHANGED sets buttons, title, time and blinking for
     * each state and then redraws the rows. POSITION_CHANGED moves the seek bar and time.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Shoutcastradio_1599836947_b7812f1167.this.isPlayingCurrentPlaylist()) {
                return;
            }

            int position;
            if("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the position, so the old
                    // track's time does not linger while the new one loads.
                    case Preparing:
                        if(Shoutcastradio_1599836947_b7812f1167.this.audioService != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.setTrackTitle(Shoutcastradio_1599836947_b7812f1167.this.audioService.getNowPlayingText());
                        }

                        Shoutcastradio_1599836947_b7812f1167.this.updatePlayPauseButtons(true);
                        if(Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider != null && Shoutcastradio_1599836947_b7812f1167.this.currentTimeView != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider.stop();
                            Shoutcastradio_1599836947_b7812f1167.this.currentTimeView.setVisibility(0);
                        }

                        if(Shoutcastradio_1599836947_b7812f1167.this.seekBar != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily here because onStop drops the cached
                        // reference.
                        if(Shoutcastradio_1599836947_b7812f1167.this.seekBar == null) {
                            Shoutcastradio_1599836947_b7812f1167.this.seekBar = (SeekBar)Shoutcastradio_1599836947_b7812f1167.this.findViewById(R.id.seekbar);
                        }

                        if(Shoutcastradio_1599836947_b7812f1167.this.seekBar != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText("0:00");
                        Shoutcastradio_1599836947_b7812f1167.this.updatePlayPauseButtons(false);
                        if(Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider != null && Shoutcastradio_1599836947_b7812f1167.this.currentTimeView != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider.stop();
                            Shoutcastradio_1599836947_b7812f1167.this.currentTimeView.setVisibility(0);
                        }

                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if(Shoutcastradio_1599836947_b7812f1167.this.statusText != null && !Shoutcastradio_1599836947_b7812f1167.this.statusText.equals(Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.no_track))) {
                            Shoutcastradio_1599836947_b7812f1167.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi schedules the progress ticks, which run only while the
                        // service reports playing.
                        Shoutcastradio_1599836947_b7812f1167.this.updatePlaybackUi();
                        Shoutcastradio_1599836947_b7812f1167.this.updatePlayPauseButtons(true);
                        if(Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider != null && Shoutcastradio_1599836947_b7812f1167.this.currentTimeView != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider.stop();
                            Shoutcastradio_1599836947_b7812f1167.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    case Paused:
                        Shoutcastradio_1599836947_b7812f1167.this.updatePlayPauseButtons(false);
                        if(Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider != null) {
                            Shoutcastradio_1599836947_b7812f1167.this.trackTitleHider.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Shoutcastradio_1599836947_b7812f1167.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if(Shoutcastradio_1599836947_b7812f1167.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1599836947_b7812f1167.this.seekBar.setProgress(position);
                    Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1599836947_b7812f1167.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. When the service is stopped
                // and the title shows something other than no_track, an empty title is set
                // instead.
                if(statusText != null && statusText.length() != 0) {
                    if(Shoutcastradio_1599836947_b7812f1167.this.audioService != null && Shoutcastradio_1599836947_b7812f1167.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1599836947_b7812f1167.this.statusText != null && !Shoutcastradio_1599836947_b7812f1167.this.statusText.equals(Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = Shoutcastradio_1599836947_b7812f1167.this.getString(R.string.no_track);
                }

                Shoutcastradio_1599836947_b7812f1167.this.setTrackTitle(statusText);
            } else if(!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Shoutcastradio_1599836947_b7812f1167.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Background pass that reconciles the cache service's entries for every row with the files on
     * disk and with the service's playback state. It returns whether anything changed, and
     * onPostExecute redraws the rows unless cancelled. activity must be set before execute; the
     * work reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599836947_b7812f1167 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updateUi = false;
            if(playlist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean onCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if(onCurrentPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() is used, so no
                        // row counts as the current track.
                        currentTrack = AudioItem.empty();
                    }

                    int trackCount = this.activity.playlist.size();

                    // The loop checks isCancelled on every row, so a cancel from onStop ends it
                    // early.
                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem nxtTrack = this.activity.playlist.getItem(i);
                        if(nxtTrack != null) {
                            String uri = nxtTrack.uri;
                            boolean currentTrackFlag = nxtTrack.isSameAs(currentTrack);
                            if(this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. A downloaded, unpinned entry is pinned if its file exists
                                // with caching on, and otherwise reset to NONE.
                                if(cacheItem.pinned) {
                                    if(!(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        updateUi = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updateUi = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry is downloaded, unless it
                                // is a live stream or cannot be downloaded. A PLAYING or STREAMING
                                // mark on any row other than the service's current track is set to
                                // STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(nxtTrack.isDownloadable() && !nxtTrack.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(nxtTrack.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!onCurrentPlaylist || !currentTrackFlag)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state the row is
                            // skipped.
                            if(onCurrentPlaylist && currentTrackFlag) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    audioCacheService = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setStatus(uri, newState);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded reconciliation runs;
                    // playback marks are left as they are.
                    int trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem nxtTrack = this.activity.playlist.getItem(i);
                        if(nxtTrack != null) {
                            String uri = nxtTrack.uri;
                            if(this.activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.pinned) {
                                    if(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updateUi = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return updateUi?Boolean.valueOf(true):Boolean.valueOf(false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean)result;
            // A cancelled pass never redraws. A pass with no changes skips the redraw as well.
            if(!this.isCancelled() && updateUi.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
