/*
 * Runs a radio station screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView and controls playback through a bound AudioService, using direct calls and start
 * intents that carry a track index and player type 3. Loading, expanding from resource arrays and
 * saving the playlist happen in the Shoutcastradio_1599835300_94592fd18e_PlaylistManager service,
 * whose results come back as local broadcasts; audio service state, position and now-playing text
 * arrive the same way and update the controls. A per-track context menu offers track info, fetched
 * by a background task behind a progress dialog, and setting the track as a ringtone, notification
 * or alarm sound once the write-settings and storage permissions are granted. Binding and receiver
 * registration happen in onStart and are undone in onStop, while list position, shuffle and repeat
 * mode are kept in shared preferences.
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
 * Activity for one station list. Its playlist field is the list the user sees; the AudioService
 * may hold the same Playlist object or a different one, and most playback actions first check
 * isPlayingCurrentPlaylist so that controls only drive the service when it is on this list.
 */
public class Shoutcastradio_1599835300_94592fd18e extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog id for the finished track info dialog; onCreateDialog builds it once and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what actually starts the
     * background info fetch for pendingTrackInfoItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
    private static boolean initialFlag = true;
    /**
     * Base for every PlaylistManager action and broadcast name: the class name plus
     * ".PlaylistManager", followed by suffixes such as ".action.LOAD" or
     * ".broadcast.PLAYLIST_LOADED", so the actions sent and the receiver filter must use this same
     * constant.
     */
    private static final String PLAYLIST_MANAGER_FQCLASSNAME = Shoutcastradio_1599835300_94592fd18e.class.getName() + ".PlaylistManager";
    /**
     * Key prefix for the extras read by the playlist manager, such as extra.FILENAME,
     * extra.MAX_AGE_MILLISECS and extra.STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.";
    /**
     * Playlist file name passed with every load, expand and save request, and used to build the
     * reload intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599835300_94592fd18e_playlist.json";
    /**
     * Cache file that the cache service merges in as soon as it connects.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Shoutcastradio_1599835300_94592fd18e_cache.dat";
    /**
     * File name set as the cache service's current file before the merge.
     */
    private static final String STREAM_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Shared across all instances; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last primary color from onToolbarSwatchReady, painted on the playback control bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Sets -1 as the "nothing pending" marker for stationId, the pending ringtone type and index,
     * displayRotation and autoPlayTrack, then creates the two service connections, the blink timer
     * and the progress runnable, which all read and write this activity's fields.
     */
    public Shoutcastradio_1599835300_94592fd18e() {
        super();
        this.stationId = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = 0xDFFFFFFF;
        this.accentColor = 0xDFFFFFFF;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Final alias so the anonymous ServiceConnection and Runnable classes below can reach the
        // activity's private fields.
        final Shoutcastradio_1599835300_94592fd18e $me = this;
        this.audioServiceConnection = new ServiceConnection() {
            // On connect, stores the service, refreshes the controls, then reconciles playlists:
            // it adopts the service's playlist when it matches ours, or gives ours to a service
            // that has none, and finally handles any autoplay request.
            @Override
            public final void onServiceConnected (ComponentName className, IBinder service) {
                // We've bound to the service, cast the IBinder and get the service instance
                ServiceBinder binder = (ServiceBinder) service;
                // The later null checks on audioService cover the case where the binder's
                // reference returns null.
                $me.audioService = (AudioService) binder.serviceRef.get ();
                $me.audioServiceBound = true;
                // Runs before playlist reconciliation so the title, time and play/pause buttons
                // reflect the service's state straight away.
                $me.syncPlayerUi ();
                if ($me.audioService != null && $me.isPlayingCurrentPlaylist ()
                        && $me.audioService.getState () == AudioService.PlaybackState.Paused) {
                    // If we're already paused, show a paused display
                    $me.startBlinking ();
                }
                // Reconciliation only happens when both sides exist; otherwise autoplay requests
                // stay pending until refreshPlaylistAdapter or a later connection handles them.
                if ($me.playlist != null && $me.audioService != null) {
                    Playlist servicePlaylist = $me.audioService.getPlaylist ();
                    // A non-empty service playlist means the service already has a list, so ours
                    // is replaced only if it is the same list.
                    if (servicePlaylist != null && servicePlaylist.size () != 0) {
                        // Is the service playlist the same as ours?
                        if ($me.playlist.isSameAs (servicePlaylist)) {
                            // From here on the activity and the service share one Playlist object,
                            // so index, shuffle and repeat changes made by either side are seen by
                            // both.
                            $me.playlist = servicePlaylist;
                            // 3 is the same player type that every play intent puts in its
                            // PLAYER_TYPE extra.
                            $me.audioService.playerType = 3;
                            $me.audioService.setAutoStart (false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) $me.recyclerView.getAdapter ();
                            if (adapter != null) {
                                adapter.setPlaylist (servicePlaylist);
                            }
                        }
                    } else {
                        // Service has never had this playlist assigned to it
                        $me.audioService.setPlaylist ($me.playlist);
                        // The else branch runs when the service's playlist is null or empty: our
                        // playlist is handed over with the same player type and auto start turned
                        // off.
                        $me.audioService.playerType = 3;
                        $me.audioService.setAutoStart (false);
                    }
                    // Check for an autoplay request
                    if ($me.autoPlayTrack >= 0) {
                        // A specific track from the launching intent comes first; both autoplay
                        // markers are cleared and the method returns, so autoPlayFirstTrack cannot
                        // start track 0 as well.
                        $me.playTrack ($me.autoPlayTrack);
                        $me.autoPlayTrack = -1;
                        $me.autoPlayFirstTrack = false;
                        return;
                    }
                    if ($me.autoPlayFirstTrack) {
                        // Only reached when no specific track was requested; plays index 0 once
                        // and clears the flag.
                        $me.playTrack (0);
                        $me.autoPlayFirstTrack = false;
                    }
                } // end audio service is not null
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag is cleared; the audioService reference stays set, so later
                // calls still use the old instance until a new connection replaces it.
                $me.audioServiceBound = false;
            }
        };
        this.audioCacheConnection = new ServiceConnection () {
            // Keeps a reference to the cache service and sets it up; the order matters, because
            // the current file is set before the playlist cache file is merged in.
            @Override
            public final void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // We've bound to the service, cast the IBinder and get the service instance
                ServiceBinder binder = (ServiceBinder) service;
                $me.audioCacheService = (AudioCacheService) binder
                        .serviceRef.get ();
                $me.cacheServiceBound = true;
                // Set our file names
                $me.audioCacheService.setCurrentFile (
                        Shoutcastradio_1599835300_94592fd18e.STREAM_CACHE_FILENAME);
                $me.audioCacheService.loadAndMerge (
                        Shoutcastradio_1599835300_94592fd18e.PLAYLIST_CACHE_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                // Clearing cacheServiceBound and audioCacheHandle marks the cache as unavailable;
                // audioCacheService itself is not cleared here.
                $me.cacheServiceBound = false;
                $me.audioCacheHandle = null;
            }
        };
        this.titleBlinker =
                new BlinkTimer (new Runnable () {
                    // Each tick flips the time view's visibility. titleVisible starts false, so
                    // the first tick hides the view and sets the flag to true, the next tick shows
                    // it again, and so on; stopBlinking forces it back to visible.
                    @Override
                    public final void run() {
                        // With no time view there is nothing to blink, and titleVisible is left
                        // unchanged.
                        if ($me.currentTimeView != null) {
                            if ($me.titleVisible) {
                                $me.currentTimeView.setVisibility (View.VISIBLE);
                            } else {
                                $me.currentTimeView.setVisibility (View.INVISIBLE);
                            }
                            $me.titleVisible = !$me.titleVisible;
                        }
                    }
                });
        // Polls the service's position once a second while it is playing. Each run reposts itself
        // 1000 ms later only if isPlaying is still true, so pausing or stopping ends the loop by
        // itself and syncPlayerUi restarts it.
        this.progressUpdater = new Runnable () {
            @Override
            public final void run() {
                if ($me.audioService != null) {
                    if ($me.seekBar != null) {
                        int currentPosition;
                        currentPosition = $me.audioService.getPosition ();
                        // -1 from getPosition means no known position; the time text then falls
                        // back to "0:00".
                        if (currentPosition != -1) {
                            $me.seekBar.setProgress (currentPosition);
                            $me.setTimeText (
                                    TimeFormatter.format (currentPosition));
                        } else {
                            $me.seekBar.setProgress (currentPosition);
                            $me.setTimeText ("0:00");
                        }
                        // The repost is tied to the seek bar's message queue when a seek bar
                        // exists, and to the time view otherwise.
                        if ($me.audioService.isPlaying ()) {
                            $me.seekBar.postDelayed ($me.progressUpdater, 1000);
                        }
                    } else {
                        // Fallback
                        int currentPosition = $me.audioService.getPosition ();
                        // Branch for layouts without a seek bar: only the time text is updated,
                        // and the loop posts on currentTimeView, which setTimeText has just looked
                        // up.
                        if (currentPosition != -1) {
                            $me.setTimeText (
                                    TimeFormatter.format (currentPosition));
                        } else {
                            $me.setTimeText ("0:00");
                        }
                        if ($me.audioService.isPlaying ()) {
                            $me.currentTimeView.postDelayed (
                                    $me.progressUpdater, 1000);
                        }
                    }
                } // end audio service is not null
            }
        }; // end progress updater runnable

    }

    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * onStart avoids registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog; saved and restored across
     * instance state and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog content between the fetch and onPrepareDialog, and
     * survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog is in use, and
     * saved as "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri compared by isNewHtml: a live stream whose uri equals it is shown without
     * asking its server. Declared volatile, so a write from any thread is visible to the UI
     * thread; restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Decided from the track type and file resource arrays; when true the playlist goes through
     * the PlaylistManager service (load, expand, save), otherwise onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both ready; onCreate resets it to
     * false.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the menu is created or when the menu has no refresh item;
     * startRefreshProgress falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show refresh progress, honoured by onCreateOptionsMenu and saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it, and saved so the dialog reappears after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Handles playing sequential or shuffled tracks along with keeping track
     * of repeat and shuffle settings.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession audioCacheHandle;
    /**
     * The views below are looked up lazily by id and cached; onStop clears seekBar and
     * trackTitleView, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate replaces it with ColorUtils.getDefaultColor; used only to get the fallback
     * label for shared text.
     */
    int stationId;
    // Set ringtone stuff
    private int pendingRingtoneType;
    /**
     * With pendingRingtoneType (1 ringtone, 2 notification, 3 alarm), remembers which track the
     * user wants to set while a permission dialog or screen is open; -1 in both means nothing
     * pending.
     */
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * One reused Toast, created on first use by showToast.
     */
    private Toast toast;
    /**
     * Color applied to the play, pause and stop icons and the title and time text; recomputed by
     * applyToolbarColor.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * audioServiceBound is true after onServiceConnected; audioServiceBinding is true from
     * bindService until onStop, and together they stop onStart from binding twice.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * The audio service does the work for us.
     */
    private AudioService audioService;

    /**
     * Set once in the constructor and reused for every bindService and unbindService call, which
     * must pass the same instance.
     */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Set when the cache connection completes; methods check it for null and fall back to starting
     * the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The four enable flags decide which context menu entries are added and which actions
     * onContextItemSelected performs; showShareAction decides if the toolbar share action is kept.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Visibility state toggled by the blink timer.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * dialog updates from fetch callbacks are posted through it.
     */
    private final Handler handler;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; consumed once
     * by the connection callback or refreshPlaylistAdapter.
     */
    private int autoPlayTrack;

    /**
     * Builds the share text for one track. With a title it gives "title (artist, album, year)",
     * leaving out empty parts, plus a space and the uri for remote items; with no title it uses
     * just the uri. For example title "Song", no artist, album "Best", year "1999" gives "Song
     * (Best, 1999)". The result always goes through the listening_to format string.
     */
    private String describeTrack (AudioItem track) {
        String trackDescription = "";

        // A null track leaves the description empty, and only the format string's own text is
        // returned.
        if (track != null) {
            String itemTitle = track.title;
            if (itemTitle != null && itemTitle.length () > 0) {
                String itemArtist = track.artist;
                String itemAlbum = track.album;
                String itemYear = track.year;

                boolean hasArtist = (itemArtist != null && itemArtist.length () > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length () > 0);
                boolean hasYear = (itemYear != null && itemYear.length () > 0);

                // With only a title present, the title is used as is with no brackets.
                trackDescription = itemTitle;
                // Add artist, album, and year if present
                if (hasArtist || hasAlbum || hasYear) {
                    // The artist, album or year found first starts the list inside the brackets;
                    // each later one adds ", " before itself.
                    trackDescription = itemTitle + " (";
                    if (hasArtist) {
                        trackDescription += itemArtist;
                        if (hasAlbum) {
                            trackDescription += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            trackDescription += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        trackDescription += itemAlbum;
                        if (hasYear) {
                            trackDescription += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        trackDescription += itemYear;
                    }
                    trackDescription += ")";
                }
                // Only remote items add their uri, with a space before it when there is already
                // text.
                if (track.isRemote ()) {
                    if (trackDescription.length () > 0)
                        trackDescription += " ";
                    trackDescription += track.uri;
                } // end is a URL, add it
            } else if (track.uri != null && track.uri.length () > 0) {
                // Items with no title fall back to the uri, or stay empty when the uri is empty as
                // well.
                trackDescription = track.uri;
            }
        }
        return getString (R.string.listening_to, trackDescription);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    } // end onBackPressed

    /**
     * Dispatches the control bar and indicator buttons by view id; a null view or an unknown id
     * does nothing.
     */
    @Override
    public void onClick (View v) {
        if (v != null) {
            int id = v.getId ();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set playlist if it needs to be done.
                    audioService.setPlaylist (playlist);
                    // The playlist is set on the service before the play intent so the service
                    // plays this list, and TRACK_INDEX sends the playlist's current index, or 0
                    // when there is no playlist.
                    audioService.playerType = 3;
                    // Create the intent to handle playing
                    Intent playIntent = new Intent (audioService.getPlayAction (), null, this,
                            audioService.getClass ());
                    playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex () : 0);
                    playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService (playIntent);

                    getAnalyticsEventName ();
                    getActivityTitleForAnalytics ();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send pause intent
                    startService (new Intent (audioService.getPauseAction (), null, this,
                            audioService.getClass ()));
                } // end have audio service
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send stop intent
                    startService (new Intent (audioService.getStopAction (), null, this,
                            audioService.getClass ()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is on this playlist; otherwise
                // they move the local selection, and the adapter refresh redraws the highlighted
                // row without starting playback.
                if (isPlayingCurrentPlaylist ()) {
                    // Send previous intent
                    startService (new Intent (audioService.getPreviousAction (), null, this,
                            audioService.getClass ()));
                } else {
                    // Change the recyclerview item to previous
                    if (playlist != null) {
                        // Moves only the local playlist's current index.
                        playlist.previous ();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged ();
                        } // end have an adapter
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show ();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist ()) {
                    // Send next intent
                    startService (new Intent (audioService.getNextAction (), null, this,
                            audioService.getClass ()));
                } else {
                    // Change the recyclerview item to next
                    if (playlist != null) {
                        // MANUAL tells the playlist that the user asked for the next track.
                        playlist.advance (Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged ();
                        } // end have an adapter
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show ();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                boolean wasOff = getPlaylistMode () == Playlist.ShuffleMode.SEQUENTIAL;
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL. Each
                // change shows a toast and is saved.
                if (wasOff) {
                    setPlaylistMode (Playlist.ShuffleMode.SHUFFLE,
                            getString (R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL,
                            getString (R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
                    // playlist the mode counts as OFF, so the first tap picks ONE_TRACK.
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK,
                                getString (R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS,
                                getString (R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF,
                                getString (R.string.repeat_is_off));
                        break;
                    default:
                        break;
                } // end switch on repeat mode
            } // end various control IDs
        } // end have view
    }

    private void setAudioWithPermission (int audioType, int trackIndex) {
        // Stores the request first so the permission callbacks can finish it later. Without
        // storage permission it asks for it, showing an explanation first when the system says one
        // is due, and uses the audio type 1, 2 or 3 as the request code; with permission it sets
        // the sound at once.
        pendingRingtoneType = audioType;
        pendingTrackIndex = trackIndex;

        // The copy of the audio file needs WRITE_EXTERNAL_STORAGE.
        int hasWritePermission = ContextCompat.checkSelfPermission (
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes only when the system reports the user has already refused
            // once; its OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission before asking for it
                showPermissionDialog (getString (R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener () {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                // Cancel, any other button and dismissal all clear the pending
                                // request; only OK keeps it while the system request runs.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult can tell from the code alone
                                        // which RingtoneManager type to set.
                                        ActivityCompat.requestPermissions (
                                                Shoutcastradio_1599835300_94592fd18e.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                } // end switch users choice
                            } // end onClick
                        }, new DialogInterface.OnCancelListener () {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pending values still set; they are needed once the user
                // answers.
                return;
            }
            // Permission hasn't been requested yet.
            ActivityCompat.requestPermissions (this,
                    new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    audioType);
            // The direct request above also keeps the pending values; onRequestPermissionsResult
            // uses pendingTrackIndex and then clears both.
            return;
        }
        // We already have permission to write files.
        switch (audioType) {
            // Maps the menu codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // any other code sets nothing.
            case 1:
                setRingtoneFromTrack (trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack (trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack (trackIndex,
                        RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reset the "user is trying to set ringtone" flags
        pendingRingtoneType = -1;
        // The request was handled synchronously, so the pending markers go back to -1.
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request pending and asks the user to grant the write-settings permission. OK opens
     * the system screen for this package with request code 50; onActivityResult then retries with
     * the stored values. Cancel, dismissal or any other button clears them.
     */
    private void requestWriteSettingsPermission (int audioType, int trackIndex) {
        pendingRingtoneType = audioType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog (getString (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener () {
                    @Override
                    public final void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Let the user grant the write settings permission
                                Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen targets a single app given as a package:
                                // uri.
                                intent.setData (Uri.parse ("package:com.mivorio.dev241078.app883936"));
                                // 50 is the code onActivityResult matches to know the user is back
                                // from this screen.
                                startActivityForResult (intent, 50);
                                return;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener () {
                    @Override
                    public final void onCancel (DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /* -- Playlist utility methods -- */
    private void loadPlaylistIfStale (long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved playlist file, passing the age limit
        // in milliseconds; its answer comes back as one of the broadcasts PlaylistManagerReceiver
        // handles.
        Intent myIntent = new Intent(
                Shoutcastradio_1599835300_94592fd18e.PLAYLIST_MANAGER_FQCLASSNAME +
                        ".action.LOAD",
                null, this, Shoutcastradio_1599835300_94592fd18e_PlaylistManager.class);
        myIntent.putExtra (Shoutcastradio_1599835300_94592fd18e.PLAYLIST_MANAGER_PREFIX +
                "extra.FILENAME", Shoutcastradio_1599835300_94592fd18e.PLAYLIST_FILENAME);
        myIntent.putExtra (Shoutcastradio_1599835300_94592fd18e.PLAYLIST_MANAGER_PREFIX +
                "extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService (myIntent);
    } // end loadPlaylist

    /* -- Track Info -- */
    void showTrackInfo (final AudioItem item, final StationInfo stationInfo) {
        // Reset the pending items, then dismiss the progress dialog and
        // show the info dialog, it's all handled in onPrepareDialog
        trackInfoTask = null;
        // Clearing the task and item first marks the fetch as finished. The UI work is posted to
        // the handler, so this may be called from a background callback.
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post (new Runnable () {
                @Override
                public final void run () {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // creates and prepares it again.
                    removeDialog (DIALOG_GETTING_TRACK_INFO_ID);
                    String descriptionText;
                    // A null info or the shared empty StationInfo means there are no station
                    // details: the title is the item title and the station section stays empty,
                    // which hides it in the dialog.
                    if (stationInfo == null || stationInfo == StationInfo.empty ()) {
                        descriptionText = "";
                        trackInfoTitle = item.title;
                    } else {
                        String eolChars = System.getProperty ("line.separator");
                        // Set any info about the station
                        StringBuilder descriptionBuilder = new StringBuilder ();
                        // When the station reports a song title, the dialog title becomes the item
                        // title, a blank line and the song title.
                        if (stationInfo.getSongTitle ().length () > 0) {
                            trackInfoTitle = (item.title + eolChars + eolChars + stationInfo.getSongTitle ());
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline text; any other value selects online.
                        int stringId = stationInfo.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online;
                        // One line each for status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, separated by the platform line separator,
                        // with no separator after the last line.
                        descriptionBuilder.append (getString (stringId)).append (eolChars);
                        descriptionBuilder.append (getString (R.string.metadata_current_listeners,
                                stationInfo.currentListeners, stationInfo.uniqueListeners)).append (eolChars);
                        descriptionBuilder.append (getString (R.string.metadata_peak_listeners,
                                stationInfo.peakListeners)).append (eolChars);
                        descriptionBuilder.append (
                                getString (R.string.metadata_max_listeners,
                                        stationInfo.maxListeners)).append (eolChars);
                        descriptionBuilder.append (
                                getString (R.string.metadata_bitrate,
                                        stationInfo.bitrate));
                        descriptionText = descriptionBuilder.toString ();
                    }

                    // Artist, album and year are blanked because station info has none;
                    // onPrepareDialog then hides those sections.
                    trackInfoShoutcast = descriptionText;
                    // Blank the other elements
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the view.
                    showDialog (DIALOG_TRACK_INFO_ID);

                    isNewHtml (item.uri);
                }
            });
        } // end handler is not null
    }

    /* -- Playlist Mode Methods -- */
    private void setPlaylistMode (Playlist.ShuffleMode newMode, String message) {

        // Set it on the playlist handle
        if (playlist != null) {
            // Sets the mode on our playlist, then on the service's playlist, which may be the same
            // object; both writes are harmless in that case.
            playlist.shuffleMode = newMode;
        }
        Playlist selectedPlaylist = null;
        if (audioService != null) {
            selectedPlaylist = audioService.getPlaylist ();
        }
        if (selectedPlaylist != null) {
            selectedPlaylist.shuffleMode = newMode;
        }
        // Store it in shared prefs
        SharedPreferences settings = getPlayerPreferences ();
        // Stored by enum name under "PLAYLIST_MODE" in the player preferences, where
        // getPlaylistMode reads it back; commit writes it synchronously.
        if (settings != null) {
            SharedPreferences.Editor prefsEditor =
                    settings.edit ();
            if (prefsEditor != null) {
                prefsEditor.putString (
                        "PLAYLIST_MODE",
                        newMode.name ());
                prefsEditor.commit ();
            }
        }
        // Menu callers pass null, so only the shuffle button shows a toast.
        if (message != null && message.length () > 0)
            showToast (message);
    }

    /**
     * Same pattern as setPlaylistMode: the service is updated through setRepeatMode, the local
     * playlist's field directly, and the name is saved under "REPEAT_MODE". Playlists built or
     * loaded in this class still start with RepeatMode.OFF.
     */
    private void setRepeatMode (Playlist.RepeatMode newMode, String message) {
        // Update audio service playlist
        if (audioService != null) {
            audioService.setRepeatMode (newMode);
        }
        // Update the activity's playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // Store it in shared prefs
        SharedPreferences settings = getPlayerPreferences ();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor =
                    settings.edit ();
            if (prefsEditor != null) {
                prefsEditor.putString (
                        "REPEAT_MODE",
                        newMode.name ());
                prefsEditor.commit ();
            }
        }
        if (message != null && message.length () > 0)
            showToast (message);
    }

    private void showPermissionDialog (String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (this);
        builder.setMessage (message).setPositiveButton (android.R.string.ok, listener).setNegativeButton (android.R.string.cancel, listener).setOnCancelListener (cancel);
        android.support.v7.app.AlertDialog dialog = builder.create ();
        dialog.show ();
    }

    /* -- Play/Pause Buttons -- */
    private void updatePlayPauseButtons (boolean playing) {
        // Pause is shown only while playing and only when the service is on this playlist, so a
        // list that is not playing always offers Play. The two buttons are never visible together.
        boolean showPause = playing && isPlayingCurrentPlaylist ();

        // We handle the button swap ourselves
        if (playButton == null) {
            // Looked up lazily, since the buttons live in the controls inflated from the ViewStub
            // in onCreate.
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility (View.GONE);
            } else {
                playButton.setVisibility (View.VISIBLE);
            }
        } // end found play button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (
                    R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility (View.VISIBLE);
            } else {
                pauseButton.setVisibility (View.GONE);
            }
        } // end we have the button
    }

    private boolean hasCachedFile (String fileName) {
        // True only when the cache service is connected, the name is non-empty and a file exists
        // at the path the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length () > 0
                && new File (audioCacheService.getFilePath (fileName)).exists ();
    }

    private void syncServicePlaylist (Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service without losing the service's
        // position. Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null) {
                // If the service's list does not match ours, it is replaced only when it is the
                // same list as the new one; otherwise it is left alone and the method returns.
                if (!servicePlaylist.matches (playlist)) {
                    if (!servicePlaylist.isSameAs (newPlaylist)) {
                        return;
                    }
                    // Find the item the service is on in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex ();
                    // Keeps the service's index when the new list has the same item there;
                    // otherwise it searches the new list by item, then by uri. For example, if the
                    // service is on index 4 playing item X and X sits at 6 in the new list, the
                    // index becomes 6.
                    if (currentIndex == -1 || !AudioItem.areSame (newPlaylist.getItem (currentIndex),
                            audioService.getCurrentItem ())) {
                        AudioItem currentItem = audioService.getCurrentItem ();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf (currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri (currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex (currentIndex)) {
                        newPlaylist.setCurrentIndex (currentIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState ();
            }
            // Reached when the service had no playlist or one that matches; the new list becomes
            // the service's list.
            audioService.setPlaylist (newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking () {
        if (titleBlinker != null) {
            // Blinking marks the paused state; the timer's runnable does the toggling.
            titleBlinker.start ();
        }
    }

    private void stopBlinking () {
        if (titleBlinker != null && currentTimeView != null) {
            // Stopping also forces the time view visible, since the blink may have left it hidden;
            // nothing happens without a time view.
            titleBlinker.stop ();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    private void resetProgress () {
        if (seekBar == null) {
            // Looked up lazily, since onStop clears the cached seek bar.
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress (0);
        }
        // The time text is reset even when there is no seek bar.
        setTimeText ("0:00");
    }

    /* -- Cache synchronization tasks -- */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be set before execute: doInBackground reads it without a null check.
         */
        Shoutcastradio_1599835300_94592fd18e activity;

        @Override
        protected final Object doInBackground (Object... params) {
            // Reconciles each playlist item's cache record with the files on disk and with the
            // service's playback, and returns a Boolean saying whether any record changed so
            // onPostExecute can redraw the list.
            boolean listInvalidated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two cache settings are read once per run.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled ();
                final boolean queuingEnabled = CacheSettings.isAutoDownloadEnabled ();
                if (activity.audioService != null) {
                    // Playback-based updates apply only when the service is on this playlist.
                    boolean playlistIsCurrent =
                            activity.playlist.isSameAs (
                                    activity.audioService.getPlaylist ());

                    // The current item
                    AudioItem currentItem;
                    // When the service is on another list, the empty item stands in for a current
                    // item.
                    if (playlistIsCurrent) {
                        currentItem = activity.audioService.getCurrentItem ();
                    } else {
                        currentItem = AudioItem.empty ();
                    }
                    int itemCount = activity.playlist.size ();
                    // Checks isCancelled on every item, so cancelling in onStop ends the loop
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled (); i++) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            // Work happens only for items that already have a cache record.
                            boolean isCurrentItem = item.isSameAs (currentItem);
                            // Sync audio service status for this file with the cache status
                            if (activity.audioCacheService.isInCache (itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem (
                                        itemUrl);
                                // A pinned item must have a valid cached file; with caching
                                // disabled or the file gone it is unpinned.
                                if (cacheItem.pinned) {
                                    // This item is a playlist, ensure it has
                                    // a valid cached file
                                    boolean hasValidFile = cachingEnabled
                                            && activity.hasCachedFile (cacheItem.fileName);
                                    if (!hasValidFile) {
                                        activity.audioCacheService.setPinned (itemUrl, false);
                                        listInvalidated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If status is DOWNLOADED, ensure there is a valid cached file.
                                    boolean hasValidFile = cachingEnabled
                                            && activity.hasCachedFile (cacheItem.fileName);
                                    // A DOWNLOADED item with its file present becomes pinned;
                                    // without it, the status goes back to NONE. Either way the
                                    // list changed.
                                    if (hasValidFile) {
                                        activity.audioCacheService.setPinned (itemUrl, true);
                                    } else {
                                        // No valid file, reset the status
                                        activity.audioCacheService.setStatus (itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    listInvalidated = true;
                                } // end if cacheItem.pinned
                                CacheItem.CacheState itemCacheState =
                                        cacheItem.state;
                                // With auto-download on, items left QUEUED are queued again, but
                                // only downloadable items that are not live streams.
                                if (queuingEnabled &&
                                        itemCacheState == CacheItem.CacheState.QUEUED) {
                                    // Ask the cache service to queue it again
                                    if (item.isDownloadable () && !item.type.isLiveStream ()) {
                                        activity.audioCacheService.downloadFile (item.uri);
                                    }
                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING ||
                                        itemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on anything other than the item
                                    // the service is playing is stale and becomes STOPPED.
                                    activity.audioCacheService.setStatus (itemUrl,
                                            CacheItem.CacheState.STOPPED);
                                    listInvalidated = true;
                                }
                            } // end if checking cache item

                            // The service's current item gets its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playlistIsCurrent && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying ()) {
                                    if (activity.audioService.isStreaming ()) {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused ()) {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // In any other state the current item's status is left as is
                                    // and the list is not marked changed.
                                    continue;
                                }
                                service.setStatus (itemUrl, state);
                                listInvalidated = true;
                            }
                        }

                    } // end for each item in playlist
                } else { // Do things without an audio service
                    // Without an audio service only the file checks run; items with nothing to
                    // change hit continue, so listInvalidated is set only after a real change.
                    int itemCount = activity.playlist.size ();
                    for (int i = 0; i < itemCount && !isCancelled (); i++) {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isInCache (itemUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem (
                                                itemUrl);
                                // A pinned item with a valid file needs nothing; otherwise it is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    // This item is a playlist, ensure it has
                                    // a valid cached file
                                    boolean hasValidFile = cachingEnabled
                                            && activity.hasCachedFile (cacheItem.fileName);
                                    if (hasValidFile) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned (itemUrl, false);
                                } else {
                                    // Unpinned items are checked only when DOWNLOADED, then pinned
                                    // or reset to NONE depending on whether the file exists.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // If status is DOWNLOADED, ensure there is a valid cached file.
                                    boolean hasValidFile = cachingEnabled
                                            && activity.hasCachedFile (cacheItem.fileName);
                                    if (hasValidFile) {
                                        activity.audioCacheService.setPinned (itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus (itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                } // end if cacheItem.pinned
                                listInvalidated = true;
                            } // end if checking cache item
                        }
                    } // end for each item in playlist
                } // end is playing this playlist
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed Boolean; stays false when there is no playlist or no cache service.
            return listInvalidated;
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            // The result from doInBackground is always a Boolean.
            Boolean itemsChanged = (Boolean) result;

            // A cancelled task or an unchanged list does not redraw.
            if (!isCancelled () && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                } // end have adapter
            }
        }
    }

    @Override
    public final void onItemClick (int trackIndex) {
        // Negative indexes from the adapter are ignored; any other index is played and counted as
        // an event.
        if (trackIndex < 0)
            return;

        playTrack (trackIndex);

        getAnalyticsEventName ();
        getActivityTitleForAnalytics ();
    }

    /**
     * Context menu
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int trackIndex) {
        // Only valid indexes get a menu. Each entry uses the track index as its item id and an
        // action code as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex (trackIndex)) {
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null) {
                menu.setHeaderTitle (item.title);
                menu.add (6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the enable flag is on and the device has
            // phone service.
            if (ringtoneEnabled && hasPhoneService ())
                menu.add (1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add (2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add (3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add (4, trackIndex, 0,
                        R.string.audio_context_menu_share);
        }
    } // end onCreateTrackMenu

    /* -- Analytics -- */
    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Shoutcastradio_1599835300_94592fd18e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources ().getStringArray (
                R.array.activity_000_classes);
    } // end getParentClassNamesArray

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // The parent check depends on the "material" key.
        return parentChecker.isReachable (this, "material");
    } // end isParentReachable

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen started by requestWriteSettingsPermission. If the
        // permission was granted and a request is pending, it carries on to the storage permission
        // check; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returning from the write settings permission screen
            if (canWriteSystemSettings ()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission (pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass is always called, whatever the request code.
        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Item ids carry the track index; an id of -1 is not one of these entries.
        int itemId = item.getItemId ();
        if (itemId == -1) {
            return super.onContextItemSelected (item);
        }
        int groupId = item.getGroupId ();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem (itemId);
                if (selectedItem != null) {
                    pendingTrackInfoItem = selectedItem;
                    showDialog (DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }
        // Set only by the play actions.
        boolean logEvent = false;
        // Groups 1 to 3 need write-settings first; without it the user is sent to the settings
        // screen and the request waits in the pending fields.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings ()) {
                        setAudioWithPermission (1, itemId);
                    } else {
                        requestWriteSettingsPermission (1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings ()) {
                        setAudioWithPermission (2, itemId);
                    } else {
                        requestWriteSettingsPermission (2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings ()) {
                        setAudioWithPermission (3, itemId);
                    } else {
                        requestWriteSettingsPermission (3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share builds a plain text ACTION_SEND intent from describeTrack; with no
                    // playlist or item a toast is shown instead.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem (itemId);
                        if (selectedItem != null) {
                            String description = describeTrack (selectedItem);
                            // Falls back to the station label when the description is empty.
                            if (description.length () == 0) {
                                description = getString (R.string.listening_to,
                                        ColorUtils.getLabel (this, stationId));
                            }
                            sendIntent = new Intent (Intent.ACTION_SEND);
                            sendIntent.setType ("text/plain");
                            sendIntent.putExtra (Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText (this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show ();
                        }
                    } else {
                        Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                    }
                    if (sendIntent != null) {
                        startActivity (sendIntent);
                    }
                }
                break;
            // Download and play: a PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache service to fire after the download. Only downloadable items that
            // are not live streams qualify.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem (itemId);
                    if (selectedItem != null && selectedItem.isDownloadable () && !selectedItem.type.isLiveStream ()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the play
                        // and reload PendingIntents stay separate and do not replace each other.
                        int requestCode = RequestCodes.next ();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, player type 3, the playlist id,
                        // the manager's key prefix and the title when it has one.
                        Intent playIntent = new Intent ("com.mivorio.dev241078.app883936.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599835300_94592fd18e_PlaylistManager.getKeyPrefix ());
                        if (title != null && !title.isEmpty ()) {
                            playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        // Also carries a PendingIntent that loads the playlist file.
                        Intent loadIntent = Shoutcastradio_1599835300_94592fd18e_PlaylistManager.createLoadIntent (this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra ("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService (this, RequestCodes.next (), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService (this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the uri, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download (selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent ("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext (), AudioCacheService.class);
                                downloadIntent.putExtra ("com.mivorio.dev241078.app883936.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra ("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra ("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService (downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText (this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show ();
                        }
                    }
                }
                break;
            // Download only: the same route without autoplay.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem (itemId);
                    if (selectedItem != null && selectedItem.isDownloadable () && !selectedItem.type.isLiveStream ()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent ("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext (), AudioCacheService.class);
                            downloadIntent.putExtra ("com.mivorio.dev241078.app883936.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra ("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService (downloadIntent);
                        } else {
                            audioCacheService.downloadFile (selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem (itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload (selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                playTrack (itemId);
                logEvent = true;
                break;
            case 16:
                // Pause and stop apply only when the service is on this playlist and this track is
                // its current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart (false);
                    startService (new Intent (audioService.getPauseAction (), null, this,
                            audioService.getClass ()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart (false);
                    startService (new Intent (audioService.getStopAction (), null, this,
                            audioService.getClass ()));
                }
                break;
            // Resets a track's saved progress to 0; if it is the track playing, playback is
            // stopped first. The list redraws only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart (false);
                        audioService.stopPlayback ();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress (playlist.getUri (itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Without a cache service a track that is not current changes nothing.
                        audioCacheService.setProgress (playlist.getUri (itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged ();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not connected.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem (itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent ("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null, getApplicationContext (), AudioCacheService.class);
                            deleteIntent.putExtra ("com.mivorio.dev241078.app883936.extra.FROM_URI",
                                    selectedItem.uri);
                            startService (deleteIntent);
                        } else {
                            audioCacheService.removeCachedFile (selectedItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass.
            default:
                return super.onContextItemSelected (item);
        }
        if (logEvent) {
            getAnalyticsEventName ();
            getActivityTitleForAnalytics ();
        }
        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Order matters: views and the list are set up first, then saved state is restored, then
        // the playlist is loaded or built, and the toolbar color is applied last.
        super.onCreate (savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance (
                this);

        setToolbarTitle (R.string.Shoutcastradio_1599835300_94592fd18e_activity_title);

        // Inflate the playback controls in the bottom toolbar
        ViewStub stub = (ViewStub) findViewById (R.id.music_controls);
        // Inflates the playback controls into the stub; an inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own id.
        if (stub != null) {
            stub.setLayoutResource (R.layout.radio_controls);
            stub.setInflatedId (-1);
            View inflatedView = stub.inflate ();
            if (inflatedView == null) {
                stub.setVisibility (View.GONE);
            }
        }

        // The controls send their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener (this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener (this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById (R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener (this);

        // The layout must contain the recycler; the lines after it use it without a null check.
        recyclerView = (RecyclerView) findViewById (
                R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        // On first creation stationId is still the -1 set by the constructor.
        if (stationId == -1) {
            stationId = ColorUtils.getDefaultColor (this);
        } // end need to get station

        // These flags remember whether a track info dialog or fetch was restored; when one was,
        // the playlist is reloaded with no age allowance.
        boolean restoredTrackInfo = false;
        boolean restoredGettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Check status of track info dialog and retrieval
            restoredTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
            // Key names here must match those written in onSaveInstanceState.
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            // A restored item makes onPrepareDialog start the fetch again when the progress dialog
            // is shown again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            // Missing scroll position defaults to 0.
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            // Puts the saved title back into the control bar.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");

        } // end have saved data to restore


        // Check for an initial song selection from an intent
        Intent myIntent = getIntent ();
        // The intent's autoplay request is read only on a fresh start, so recreating the activity
        // does not start the track again.
        if (myIntent != null && savedInstanceState == null) {
            autoPlayTrack = myIntent.getIntExtra ("AutoPlayTrack", -1);
            myIntent.getBooleanExtra ("fromNotification", false);
        }
        // Only the intent's track index can trigger autoplay from here.
        autoPlayFirstTrack = false;

        // True when the playlist manager is already loading or expanding, in which case this
        // activity waits for its broadcast instead of starting another request.
        boolean playlistNotLoadedOrAlreadyExpanding =
                Shoutcastradio_1599835300_94592fd18e_PlaylistManager.
                        isLoadingOrExpanding (this);
        if (!playlistNotLoadedOrAlreadyExpanding) {
            // Expandable playlists are loaded through the manager, keeping the refresh action.
            playlistExpandable = Playlist.isExpandable (this,
                    R.array.Shoutcastradio_1599835300_94592fd18e_track_types,
                    R.array.Shoutcastradio_1599835300_94592fd18e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a saved playlist younger than that may be used.
                long maxAge = 86400000L;
                if (restoredTrackInfo || restoredGettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale (maxAge);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander playlistHandler;
                // A playlist that cannot be expanded is built at once from the files, titles,
                // descriptions and types resource arrays, with shuffle from the saved preference
                // and repeat off.
                playlistHandler = new Playlist.PlaylistExpander (this);
                playlistHandler.folder = "Shoutcastradio_1599835300_94592fd18e/radio_playlist_37";
                playlistHandler = playlistHandler
                        .fromResources (this,
                                R.array.Shoutcastradio_1599835300_94592fd18e_track_files,
                                R.array.Shoutcastradio_1599835300_94592fd18e_track_titles,
                                R.array.Shoutcastradio_1599835300_94592fd18e_track_descriptions,
                                R.array.Shoutcastradio_1599835300_94592fd18e_track_types
                        );
                playlistHandler.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistHandler.shuffleMode = getPlaylistMode ();
                playlistHandler.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, which expandPlaylist also uses.
                playlistHandler.id = this.getClass ().getName ();
                // Create the playlist, no save or reload needed
                playlist = playlistHandler.build ();
                refreshPlaylistAdapter ();
            } // end not expandable
        } else {
            // Need to wait for response
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable (this,
                        R.array.Shoutcastradio_1599835300_94592fd18e_track_types,
                        R.array.Shoutcastradio_1599835300_94592fd18e_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Check if we are currently expanding, show refresh progress if so
            if (Shoutcastradio_1599835300_94592fd18e_PlaylistManager.isExpanding (this))
                startRefreshProgress ();
        }
        // Do this so the volume controls adjust app volume
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout.
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, contentAdLayout);
        // Display rotation is captured once here.
        Display display = ((WindowManager) this.getSystemService (Context.WINDOW_SERVICE))
                .getDefaultDisplay ();
        if (display != null) {
            displayRotation = display.getRotation ();
        }
        // -1 means use the toolbar theme's color.
        applyToolbarColor (-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // The framework creates each dialog once and then reuses it, so content goes in
        // onPrepareDialog; removeDialog discards the cached progress dialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from (this);
                // Inflated without a parent; keeping it in a field lets onPrepareDialog and
                // onSaveInstanceState reach its views.
                trackInfoView = factory.inflate (
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder alertBuilder;
                alertBuilder = new android.support.v7.app.AlertDialog.Builder (this);
                // Both OK and cancel clear showingTrackInfo, so it is not reopened after
                // recreation.
                dialog = alertBuilder.setTitle (R.string.track_info_dialog_title)
                        .setView (trackInfoView)
                        .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
                            @Override
                            public final void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener (new DialogInterface.OnCancelListener () {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create ();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // The progress dialog is indeterminate; cancelling it stops the fetch.
                ProgressDialog progressDialog = new ProgressDialog (this);
                dialog = progressDialog;
                progressDialog.setMessage (
                        getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                // Cancels and forgets the running task so its result is not shown; with no task
                // there is nothing to clean up.
                progressDialog.setOnCancelListener (
                        new DialogInterface.OnCancelListener () {
                            @Override
                            public final void onCancel (DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel (true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog (DIALOG_GETTING_TRACK_INFO_ID);
                                } // end cancel retrieval
                            }
                        }); // end cancel listener
                break;
            default:
                dialog = super.onCreateDialog (id);
                break;
        } // end switch dialog ID

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {

        // Inflates the options menu, then keeps or removes the share and refresh actions.
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.radio_list_options_menu, menu);

        // Add in a share action if enabled
        if (showShareAction) {
            // The share action is pinned to the toolbar with an icon.
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No share action, remove it from the menu
            menu.removeItem (R.id.share);
        }
        // Remove the refresh action if not needed
        if (needRefreshAction) {
            // Keeps the refresh item so refresh progress can be shown in it later.
            refreshMenuItem = menu.findItem (R.id.refresh);
            // Applies refresh progress that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress ();
            }
        } else {
            // Without the refresh action the item reference is cleared so progress calls do
            // nothing.
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, false);
    } // end onCreateOptionsMenu

    @Override
    public void onDelayedAdLoad () {
        // Loads the content ad again when the superclass signals a delayed load.
        super.onDelayedAdLoad ();

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, contentAdLayout);
    }

    @Override
    public void onDestroy () {
        // Cancel the track info task.
        if (trackInfoTask != null) {
            // A cancelled task is dropped so its callback cannot show a dialog for a destroyed
            // activity.
            trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        // Clearing the service reference keeps later callbacks off the service.
        pendingTrackInfoItem = null;
        // Release the audio service
        audioService = null;

        // Stops the blink timer.
        if (titleBlinker != null) {
            titleBlinker.stop ();
        }
        super.onDestroy ();
    } // end onDestroy

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Items marked unhandled also go to the superclass.
        boolean handled;
        // Handle item selection
        switch (item.getItemId ()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText (this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show ();
                handled = true;
                break;
            case R.id.refresh:
                // Save our list state, then kick off a playlist expansion
                saveListState ();
                // The list position is saved first, then the playlist is expanded again from the
                // resources.
                expandPlaylist ();
                getAnalyticsEventName ();
                getActivityTitleForAnalytics ();
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: the service's now-playing text when it has a track (unless it is the
            // no_track text), plus the uri of a remote current item.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasCurrentTrack ()) {
                    String itemTitle = audioService.getNowPlayingText ();
                    if (itemTitle != null &&
                            itemTitle.length () > 0 &&
                            !itemTitle.equals (getString (R.string.no_track))) {
                        description = getString (R.string.listening_to, itemTitle);
                    }
                    // Add the URL of the current item if it has one
                    AudioItem currentItem = audioService.getCurrentItem ();
                    if (currentItem != null && currentItem.isRemote ()) {
                        if (description.length () > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex () != -1) {
                    // When the service has no track, the local playlist's current item is
                    // described instead.
                    description = describeTrack (playlist.getCurrentItem ());
                } // end not playing
                // With nothing else to share, the station label is used.
                if (description.length () == 0) {
                    description = getString (R.string.listening_to,
                            ColorUtils.getLabel (this, stationId));
                }
                Intent sendIntent = new Intent ();
                sendIntent.setAction (Intent.ACTION_SEND);
                sendIntent.setType ("text/plain");
                sendIntent.putExtra (Intent.EXTRA_TEXT, description);
                startActivity (sendIntent);
                handled = true;
                break;
            // The shuffle items return false, so the superclass sees them too.
            case R.id.shuffle_mode_off:
                setPlaylistMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode (Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stops playback through the service.
            case R.id.stop:
                if (audioService != null) {
                    startService (new Intent (audioService.getStopAction (), null, this,
                            audioService.getClass ()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected (item);
    }

    @Override
    public void onPause () {
        // Saves the list position and state on every pause.
        super.onPause ();
        // Save the current position information
        saveListState ();

        // Cleared on every pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        // Both dialog ids do their work here because it runs on every show.
        super.onPrepareDialog (id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Only fills the view while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title (name)
                    TextView titleView = (TextView) trackInfoView
                            .findViewById (R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text.
                        String trackTitle = trackInfoTitle;
                        if (trackTitle == null || trackTitle.length () == 0) {
                            trackTitle = getString (R.string.track_has_no_title);
                        }
                        titleView.setText (trackTitle);
                    }
                    // Populate artist
                    View artistHeading = trackInfoView.findViewById (
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById (
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById (R.id.artist_text);
                    // Each section (artist, album, year, station info, description) shows its
                    // heading, line and text only when its string is non-empty; otherwise all
                    // three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length () > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility (View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility (View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText (trackInfoArtist);
                            artistText.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility (View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility (View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility (View.GONE);
                        }
                    }
                    // Populate album
                    View albumHeading = trackInfoView.findViewById (
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById (
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById (R.id.album_text);
                    // Album section, same rule.
                    if (trackInfoAlbum != null && trackInfoAlbum.length () > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility (View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility (View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText (trackInfoAlbum);
                            albumText.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility (View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility (View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility (View.GONE);
                        }
                    }
                    // Populate year
                    View yearHeading = trackInfoView.findViewById (
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById (
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById (R.id.year_text);
                    // Year section, same rule.
                    if (trackInfoYear != null && trackInfoYear.length () > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility (View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility (View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText (trackInfoYear);
                            yearText.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility (View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility (View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility (View.GONE);
                        }
                    }
                    // Populate shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById (
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById (
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById (R.id.shoutcast_text);
                    // Station section: the text built by showTrackInfo, or empty when the fetch
                    // had no station details.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText (trackInfoShoutcast);
                            shoutcastText.setVisibility (View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility (View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility (View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility (View.GONE);
                        }
                    }

                    // Populate description
                    View descriptionHeading = trackInfoView.findViewById (
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById (
                            R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById (R.id.description_text);
                    // The description also restores the saved scroll position.
                    if (trackInfoDescription != null && trackInfoDescription.length () > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility (View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility (View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText (trackInfoDescription);
                            descriptionText.setVisibility (View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById (R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll to the last position.
                                scrollView.post (new Runnable () {
                                    @Override
                                    public final void run () {
                                        // Posted so the scroll happens after the dialog has been
                                        // laid out.
                                        scrollView.scrollTo (0,
                                                trackInfoScrollY);
                                    } // end run
                                }); // end runnable
                            } // end have scroll view
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility (View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility (View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility (View.GONE);
                        }
                    } // end something in the description
                } // end have track info view
                break;
            case DIALOG_GETTING_TRACK_INFO_ID:
                // Starts the fetch for the pending item. Live streams ask the stream server,
                // assets read the packaged file, and other items use the remote task; each path
                // sets trackInfoTask so the fetch can be cancelled.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are queried only when their uri differs from lastBadHtml.
                    if (item.type.isLiveStream ()) {
                        // Station: ask the stream server for its details
                        if (isNewHtml (item.uri)) {
                            // The task's callback is expected to end in showTrackInfo, which
                            // clears the fetch state and swaps in the info dialog.
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask (new Shoutcastradio_1599835300_94592fd18e$15 (this, item));
                            trackInfoTask = task;
                            task.execute (new String[]{item.uri});
                            return;
                        }
                        // A stream matching lastBadHtml is shown at once without station details.
                        showTrackInfo (item, StationInfo.empty ());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    // Called when the fetch ends; with null info it falls back to the item's title
                    // and leaves artist, album and year null.
                    TrackInfoCallback complete = new TrackInfoCallback () {
                        @Override
                        public void onTrackInfo (final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post (new Runnable () {
                                @Override
                                public final void run () {
                                    removeDialog (DIALOG_GETTING_TRACK_INFO_ID);
                                    // Runs on the handler so dialog calls happen on its thread.
                                    trackInfoTitle = info != null ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog (DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    };

                    // Asset paths get the playlist folder in front, with the class's default
                    // folder when there is no playlist.
                    if (item.isAsset ()) {
                        AssetInfoTask task = new AssetInfoTask (complete);
                        trackInfoTask = task;
                        try {
                            String assetFilePath = item.uri;
                            // The playlist folder may have to be prepended
                            String playlistFolder = playlist != null ? playlist.folder
                                    : "Shoutcastradio_1599835300_94592fd18e/radio_playlist_37";
                            // For example a folder
                            // "Shoutcastradio_1599835300_94592fd18e/radio_playlist_37" and a uri
                            // "a.mp3" give
                            // "Shoutcastradio_1599835300_94592fd18e/radio_playlist_37/a.mp3"; an
                            // empty or null folder leaves the uri as is.
                            String path = playlistFolder != null && !"".equals (playlistFolder)
                                    ? playlistFolder + "/" + assetFilePath : assetFilePath;
                            // openFd can throw when the asset is missing, which goes to the catch
                            // below.
                            task.execute (new AssetFileDescriptor[]{getAssets ().openFd (path)});
                            return;
                        } catch (IOException e) {
                            // When the asset can't be opened, the dialog still shows the item's
                            // title and description.
                            e.printStackTrace ();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post (new Runnable () {
                                    @Override
                                    public final void run () {
                                        // Show what we know about the item
                                        removeDialog (DIALOG_GETTING_TRACK_INFO_ID);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog (DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                            return;
                        } // end catch
                    }
                    // Other items go to the remote info task with the uri.
                    RemoteInfoTask task = new RemoteInfoTask (complete);
                    trackInfoTask = task;
                    task.execute (new String[]{item.uri});
                    return;
                }
                // Nothing to retrieve
                if (handler != null) {
                    // No pending item: the progress dialog is just removed.
                    handler.post (new Runnable () {
                        @Override
                        public final void run () {
                            removeDialog (DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }); // end handler posting
                }
                break;
            default:
                break;
        } // end switch on dialog ID
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public void onRequestPermissionsResult (
            int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the types from setAudioWithPermission; when granted, the
        // sound is set from pendingTrackIndex.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated as
                // refused.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack (pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack (pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack (pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult (
                        requestCode, permissions, grantResults);
                break;
        }
        // Either way, the user is no longer trying to set ringtone
        pendingRingtoneType = -1;
        // Pending values are cleared after every result, including ones passed to the superclass.
        pendingTrackIndex = -1;
    } // end onRequestPermissionsResult

    @Override
    protected void onRestart () {
        super.onRestart ();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            AdManager.refresh ();
            // The manager's status decides what to do: an expanded playlist is expanded again, a
            // saved one is reloaded if stale.
            PlaylistStatus status = Shoutcastradio_1599835300_94592fd18e_PlaylistManager
                    .getStatus (this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist ();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 24 hours in milliseconds
                long oneDayMilliseconds = 1000 * 60 * 60 * 24;
                // 1000 * 60 * 60 * 24 is 86,400,000, which fits in an int before it is widened to
                // long.
                loadPlaylistIfStale (oneDayMilliseconds);
            }
        }
    } // end onRestart

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that a configuration change is keeping an instance.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance ();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        // Saves the track info and refresh state that onCreate reads back.
        super.onSaveInstanceState (savedInstanceState);

        // Save track info state
        AudioItem itemBeingRetrieved = pendingTrackInfoItem;
        // A fetch in progress is saved so it can restart after recreation.
        if (itemBeingRetrieved != null) {
            savedInstanceState.putParcelable ("GettingTrackInfo",
                    itemBeingRetrieved);
        }
        savedInstanceState.putString ("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View view = trackInfoView.findViewById (R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY ();
                savedInstanceState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The strings are saved even when null.
        savedInstanceState.putString ("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString ("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString ("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString ("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString ("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean ("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean ("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate, which puts it back into the title view.
        savedInstanceState.putString ("StatusText", statusText);
    } // end onSaveInstanceState

    @Override
    public void onStart () {
        // Binds to the audio service, registers the three receivers and refreshes the controls.
        super.onStart ();

        // Refresh the player type from the prefs
        playerType =
                PodcastPreferences.getPlayerType (this);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            audioServiceBinding = true;
            // The bind intent uses the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent (
                    "com.mivorio.dev241078.app883936.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra ("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService (serviceIntent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track change and error broadcasts from the
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver (audioServiceReceiver,
                        filter);
            }
        }

        // Create the receiver for set ringtone messages
        if (setRingtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter (
                    "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver (setRingtoneReceiver,
                        filter);
            }
        }

        // Create the receiver for PlaylistManager messages
        if (playlistManagerReceiver == null) {
            // Receives loaded, not loaded, saved, expanded and error broadcasts from the playlist
            // manager.
            IntentFilter filter = new IntentFilter (
                    PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_LOADED");
            filter.addAction (PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction (PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_SAVED");
            filter.addAction (PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_EXPANDED");
            filter.addAction (PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver (
                        playlistManagerReceiver, filter);
            }
        }

        // Restart progress update so it updates the UI
        syncPlayerUi ();
    }

    @Override
    public void onStop () {
        // Saves the playlist, cancels background work, unbinds and unregisters, then clears cached
        // views.
        super.onStop ();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable &&
                !Shoutcastradio_1599835300_94592fd18e_PlaylistManager
                        .isSavingOrExpanding (this)) {
            savePlaylist ();
        }
        // The cache task is cancelled so it does not keep running after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        // Unbinds only when bound, then clears both flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService (audioServiceConnection);
            // Make sure to clear the flags used to start/bind the service
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Each receiver is unregistered and set to null, which lets onStart register a new one.
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // Hide refresh progress if it's showing
        stopRefreshProgress ();
    } // end onStop

    @Override
    protected void onToolbarSwatchReady (int primaryColor,
                                         int accentColor) {
        // -1 means no primary color; otherwise it colors the control bar's background.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout toolbarView = (LinearLayout) findViewById (R.id.music_controls);
            if (toolbarView != null) {
                toolbarView.setBackgroundColor (this.toolbarColor);
            }
        }
        // Passes the accent color on; applyToolbarColor uses the theme's color when it is -1.
        applyToolbarColor (accentColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        // Sets the audio_main layout as the content view.
        setContentView (R.layout.audio_main);
    }


    private SharedPreferences getPlayerPreferences () {
        // Private preferences file shared by the shuffle and repeat settings.
        return getSharedPreferences (
                "com.mivorio.dev241078.app883936.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode () {
        // Reads the saved mode name; ShuffleMode.valueOf throws IllegalArgumentException for a
        // name that is not a constant.
        String savedMode = getPlayerPreferences ().getString ("PLAYLIST_MODE", null);
        Playlist.ShuffleMode
                mode = savedMode != null ? Playlist.ShuffleMode.valueOf (savedMode) : null;
        // Without a saved mode it falls back to the local playlist, then the service, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode ();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist () {
        // True when the service's playlist is the same list as ours, whether it is playing, paused
        // or stopped.
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.isSameAs (
                    audioService.getPlaylist ());
        }
        return isCurrent;
    }

    private String getRingtoneTypeName (int ringtoneType) {
        int textId;
        // Accepts only the three RingtoneManager types; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }
        return getString (textId);
    }

    private boolean canWriteSystemSettings () {
        boolean hasPermission;
        // The runtime permission model is in effect from Marshmallow on.
        if (Build.VERSION.SDK_INT >= 23) {
            // API 23 and above need the write-settings permission; earlier versions always count
            // as granted.
            hasPermission = Settings.System.canWrite (
                    this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    private boolean hasPhoneService () {
        // A null TelephonyManager counts as having phone service; otherwise only PHONE_TYPE_NONE
        // counts as none.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = telephonyManager == null || (telephonyManager.getPhoneType () !=
                TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted () {
        // True only when external storage is mounted for reading and writing.
        String state = Environment.getExternalStorageState ();
        return Environment.MEDIA_MOUNTED.equals (state);
    }

    private static String getAnalyticsEventName () {
        // Always gives "radio_event".
        return "Radio".toLowerCase () + "_event";
    }

    private void applyToolbarColor (int accentColor) {
        // Use the toolbar theme's color when no color was given
        if (accentColor == -1) {
            // With -1 the color comes from the toolbar theme; if there is no theme, primaryColor
            // keeps its old value.
            int toolbarTheme = ThemeUtils.getThemeResId (
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor (ThemeUtils.getThemedContext (this,
                        toolbarTheme));
                this.primaryColor = accentColor;
            }
        } else {
            this.primaryColor = accentColor;
        }

        // The accent starts equal to the primary color, and the theme may replace it with its
        // secondary color.
        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId (this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemedContext (
                    this, toolbarTheme), this.primaryColor);
        }

        // The icons and text in the control bar are tinted with the primary color.
        ImageView playControl = (ImageView) findViewById (R.id.play);
        if (playControl != null) {
            playControl.setColorFilter (this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById (R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter (this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById (R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor (this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById (R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor (this.primaryColor);
        }

        ImageView stopControl = (ImageView) findViewById (R.id.stop);
        if (stopControl != null) {
            stopControl.setColorFilter (this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

    } // end applyToolbarColor

    private void saveListState () {
        // Saves the list position and playback state; without a layout manager nothing is saved.
        if (layoutManager != null) {
            // No fully visible item gives -1, which is saved as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (first == -1) {
                first = 0;
            }
            // Activity-private preferences, separate from the player preferences file.
            final SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor prefsEditor = preferences.edit ();
                if (prefsEditor != null) {
                    prefsEditor.putInt ("listIndex", first);
                    if (playlist != null) {
                        // Playback state and current track are saved only when there is a
                        // playlist.
                        prefsEditor.putString ("playerState", playlist.playbackState.name ());
                        prefsEditor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    prefsEditor.commit ();
                }
            }
        } // end layout manager is not null
    }

    /**
     * Shows refresh progress on the refresh action, or remembers to do so
     * once the options menu has been created.
     */
    private void startRefreshProgress () {
        // The flag is set only while the menu item is missing; once the item is available, the
        // progress is shown and the flag is cleared.
        boolean needToShowProgress = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
        }
        startProgressWhenReady = needToShowProgress;
    }

    private void expandPlaylist () {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the result comes back as PLAYLIST_EXPANDED.
        Intent myIntent = new Intent (
                PLAYLIST_MANAGER_FQCLASSNAME + ".action.EXPAND",
                null, getApplicationContext (), Shoutcastradio_1599835300_94592fd18e_PlaylistManager.class);
        Playlist.PlaylistExpander playlistHandler;
        // The builder gets the same folder, source, modes and id used in onCreate.
        playlistHandler = new Playlist.PlaylistExpander (this);
        playlistHandler.folder = "Shoutcastradio_1599835300_94592fd18e/radio_playlist_37";
        playlistHandler.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistHandler.shuffleMode = getPlaylistMode ();
        playlistHandler.repeatMode = Playlist.RepeatMode.OFF;
        playlistHandler.id = this.getClass ().getName ();
        // Handed to the manager statically before the intent is sent.
        Shoutcastradio_1599835300_94592fd18e_PlaylistManager.setCurrentPlaylist (playlistHandler.build ());
        // The four resource array ids are passed as extras.
        myIntent.putExtra (PLAYLIST_MANAGER_PREFIX +
                "extra.FILES_RES_ID", R.array.Shoutcastradio_1599835300_94592fd18e_track_files);
        myIntent.putExtra (PLAYLIST_MANAGER_PREFIX +
                "extra.TITLES_RES_ID", R.array.Shoutcastradio_1599835300_94592fd18e_track_titles);
        myIntent.putExtra (PLAYLIST_MANAGER_PREFIX +
                "extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599835300_94592fd18e_track_descriptions);
        myIntent.putExtra (PLAYLIST_MANAGER_PREFIX +
                "extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599835300_94592fd18e_track_types);
        myIntent.putExtra (PLAYLIST_MANAGER_PREFIX +
                "extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the list to the file once it is expanded.
        myIntent.putExtra (
                PLAYLIST_MANAGER_PREFIX +
                        "extra.SAVE_AFTER_EXPANDING", true);
        // Shows refresh progress right away, or once the menu exists.
        startService (myIntent);
        startRefreshProgress ();
    }

    private boolean isNewHtml (String html) {
        // A null uri never counts as new; a null lastBadHtml makes every non-null uri new.
        return html != null && !html.equals (lastBadHtml);
    }

    private void refreshPlaylistAdapter () {
        // Without a recycler nothing is updated.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist.
        if (recyclerView.getAdapter () == null) {
            recyclerView.setAdapter (new PlaylistAdapter (this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1599835300_94592fd18e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
            if (adapter != null) {
                adapter.setPlaylist (playlist);
            }
        }
        // Restores the saved list position after each update.
        restoreListScrollPosition ();

        // Handle any pending autoplay request
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another list;
            // if it is paused on this list, the request is dropped without playing.
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent =
                        playlist.isSameAs (
                                audioService.getPlaylist ());
                if (audioService.isStopped () ||
                        (audioService.isPaused () &&
                                !playlistIsCurrent)) {
                    playTrack (autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request there is nothing more to do.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean playlistIsCurrent =
                        playlist.isSameAs (
                                audioService.getPlaylist ());
                // Same rule for playing the first track.
                if (audioService.isStopped () ||
                        (audioService.isPaused () &&
                                !playlistIsCurrent)) {
                    playTrack (0);
                }
            }
            // Cleared whenever the service and playlist exist, whether or not a track was started.
            autoPlayFirstTrack = false;
        }
    }

    private void restoreListScrollPosition () {
        // Scrolls back to the saved "listIndex", or 0 if none.
        SharedPreferences preferences = getPreferences (MODE_PRIVATE);
        if (preferences != null) {
            int first = preferences.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (first);
            }
        }
    }

    private void savePlaylist () {
        // Store the current playlist so it can be loaded later
        Intent saveIntent = new Intent (PLAYLIST_MANAGER_FQCLASSNAME +
                ".action.SAVE", null, this, Shoutcastradio_1599835300_94592fd18e_PlaylistManager.class);
        // Saves the playlist through the manager, which receives the list statically and the file
        // name in the intent.
        saveIntent.putExtra (PLAYLIST_MANAGER_PREFIX +
                "extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1599835300_94592fd18e_PlaylistManager.setCurrentPlaylist (playlist);
        startService (saveIntent);
    }


    private void setTimeText (String text) {
        // Looked up lazily; nothing is set if the view is missing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById (
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText (text);
        }
    }

    private void stopRefreshProgress () {
        // Hide refresh progress if it's showing
        if (refreshMenuItem != null) {
            // Collapses the refresh action and clears any deferred request.
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle (String name) {
        // statusText is set even when the view is missing so it can be saved.
        statusText = name;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById (
                    R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText (name);
        }
    }

    private void syncPlayerUi () {
        // Works only when the service is on this playlist.
        if (audioService != null && isPlayingCurrentPlaylist ()) {
            boolean itemIsLoaded = audioService.hasCurrentTrack ();
            if (itemIsLoaded) {
                // Set the track title to show the item being played
                if (trackTitleView == null) {
                    // The title is set only while the title view is not cached yet; playTrack and
                    // onStop clear it to force a refresh.
                    setTrackTitle (audioService.getNowPlayingText ());
                }
                int currentPosition;
                currentPosition = audioService.getPosition ();
                // -1 shows "0:00".
                if (currentPosition != -1) {
                    setTimeText (TimeFormatter.format (currentPosition));
                } else {
                    setTimeText ("0:00");
                }
                // Starts the once-a-second progress updater while playing.
                if (audioService.isPlaying () && currentTimeView != null) {
                    currentTimeView.postDelayed (progressUpdater,
                            1000);
                } // end audio service is playing
            } else {
                // With no track loaded, the time shows "0:00".
                setTimeText ("0:00");
            }
            // The play/pause buttons follow the service's playing state.
            updatePlayPauseButtons (audioService.isPlaying ());
        }
    }

    private void setRingtoneFromTrack (int trackIndex, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid track.
        if (isExternalStorageMounted ()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex (trackIndex)) {
                    item = playlist.getItem (trackIndex);
                }
                if (item != null) {
                    // Live streams can't be used as sounds.
                    if (item.type.isLiveStream ()) {
                        Toast.makeText (this, getString (
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName (ringtoneType)),
                                Toast.LENGTH_LONG).show ();
                    } else if (!hasPhoneService () &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need phone service; notification and alarm sounds don't.
                        Toast.makeText (this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show ();
                    } else {
                        // Start the service that copies the file and sets the sound
                        Intent audioServiceIntent = new Intent (this,
                                SetRingtoneService.class);
                        // The ringtone service receives the item, the playlist folder and the
                        // sound type.
                        audioServiceIntent.putExtra ("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                        audioServiceIntent.putExtra ("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        audioServiceIntent.putExtra ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        // The result comes back to SetRingtoneReceiver.
                        startService (audioServiceIntent);
                    }
                } else {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show ();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
        } else {
            // Media is shared, not mounted
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName (ringtoneType)),
                    Toast.LENGTH_LONG).show ();
        }
    }

    private void playTrack (int trackIndex) {

        // Selects the track in the local playlist first.
        if (playlist != null) {
            playlist.setCurrentIndex (trackIndex);
        }

        // The item comes from the adapter; the recycler must exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem (trackIndex);
        }
        // Needs an item and a service; the playlist is handed to the service with auto start off.
        if (item != null && audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.playerType = 3;
            audioService.setAutoStart (false);
            Intent selectIntent = new Intent (audioService.getPlayAction (), null, this,
                    audioService.getClass ());
            // force it to play the selected track
            selectIntent.putExtra ("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            // The track index forces the service to play this track.
            startService (selectIntent);
            // Cleared so syncPlayerUi refreshes the title.
            trackTitleView = null;

            // If not bound yet, binds with the same intent and returns; the connection callback
            // refreshes the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService (selectIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            // Updates the title, time and buttons.
            syncPlayerUi ();
        } // end have audio service
    }

    private void showToast (String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length () > 0) {
            // One reused Toast, so a new message replaces the text of the last one.
            if (toast == null) {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText (message);
                toast.show ();
            }
        }
    } // end showToast

    /**
     * Receiver for messages from the ringtone setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals (action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals (action);
            }
        } // end onReceive
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist loaded, not loaded, expanded and error broadcasts.
         *
         * @param context the object context
         * @param intent  the action and data
         */
        @Override
        public void onReceive (Context context, Intent intent) {
            // Handles playlist manager broadcasts by action.
            String action = intent.getAction ();
            if ((PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_LOADED").equals (action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old list.
                final boolean syncAudioService = audioService != null
                        && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist));
                // Loaded playlists always start with repeat off and the saved shuffle mode.
                final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode previousShuffleMode = getPlaylistMode ();

                // The list is taken from the manager's static field.
                final Playlist loadedPlaylist = Shoutcastradio_1599835300_94592fd18e_PlaylistManager.getCurrentPlaylist ();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // Passes the new list to the service, keeping its position.
                    syncServicePlaylist (playlist);
                    refreshPlaylistAdapter ();

                    // Save the playlist
                    savePlaylist ();
                    // A service with no list, or with the old list, also gets the new one.
                    if (syncAudioService) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi ();

                    // If we're already paused, show a paused display
                    if (audioService != null && isPlayingCurrentPlaylist ()
                            && audioService.getState () == AudioService.PlaybackState.Paused) {
                        startBlinking ();
                    }
                } // end got loaded playlist
                return;
            }
            if ((PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_NOT_LOADED").equals (action)) {
                // Reload from Android resources by expanding
                expandPlaylist ();
                // Not loaded: rebuilds from the resource arrays.
                return;
            }
            if ((PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_EXPANDED").equals (action)) {
                final boolean syncAudioService = audioService != null
                        && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist));
                // Expanded lists take the same modes, without saving again.
                final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode previousShuffleMode = getPlaylistMode ();

                final Playlist loadedPlaylist = Shoutcastradio_1599835300_94592fd18e_PlaylistManager.getCurrentPlaylist ();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist (playlist);
                    refreshPlaylistAdapter ();
                    if (syncAudioService) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 3;
                    }
                } // end got expanded playlist
                // Remove the refresh progress indicator if it's showing
                stopRefreshProgress ();
                // Refresh progress stops whether or not a list arrived.
                return;
            }
            // Only the error broadcast is handled here; a status of ERROR_EXPANDING stops refresh
            // progress.
            if (!(PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.PLAYLIST_SAVED").equals (action)
                    && (PLAYLIST_MANAGER_FQCLASSNAME + ".broadcast.ERROR").equals (action)) {
                String status = intent.getStringExtra (
                        PLAYLIST_MANAGER_PREFIX + "extra.STATUS");
                if (status != null) {
                    // The status must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf (status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress ();
                            break;
                        default:
                            break;
                    } // end switch on playlist status
                } // end we have a status
            } // end error
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        } // end onReceive
    } // end AudioCacheServiceReceiver

    /**
     * Respond to broadcasts from the audio service to update our activity's
     * UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // Updates the controls from service broadcasts.
            String action = intent.getAction ();

            // Only handle messages about the playlist we're showing
            if (!isPlayingCurrentPlaylist ()) {
                // Broadcasts about other playlists are ignored.
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals (action)) {
                String status = intent.getStringExtra (
                        "com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra (
                        "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on null or unknown
                // names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (status);
                switch (state) {
                    // Preparing: title from the service, pause shown, blinking stopped and
                    // position 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText ());
                        }
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        if (seekBar != null) {
                            seekBar.setProgress (0);
                        }
                        setTimeText ("0:00");
                        break;
                    // Stopped: progress reset, play shown, and the title cleared unless it shows
                    // no_track.
                    case Stopped:
                        // Blank the progress bar and time
                        resetProgress ();
                        updatePlayPauseButtons (false);
                        stopBlinking ();
                        if (statusText != null && !statusText.equals (getString (R.string.no_track))) {
                            setTrackTitle ("");
                        }
                        break;
                    // Playing: resync restarts the progress updater.
                    case Playing:
                        syncPlayerUi ();
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        break;
                    // Paused: play shown and the time blinks.
                    case Paused:
                        updatePlayPauseButtons (false);
                        startBlinking ();
                        break;
                    default:
                        break;
                } // end switch on audio player status
                // Every state change redraws the list.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter ();
                if (adapter != null) {
                    adapter.notifyDataSetChanged ();
                }
                return;
            }
            // The position updates the seek bar when there is one, and the time text always.
            if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals (action)) {
                // Display the new current position with a formatter.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra (
                            "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPosition);
                    setTimeText (TimeFormatter.format (seekPosition));
                    return;
                }
                final int seekPosition = intent.getIntExtra (
                        "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                setTimeText (TimeFormatter.format (seekPosition));
                return;
            }
            // An empty now-playing text shows no_track; while stopped, a non-default title is
            // cleared.
            if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                String nowPlayingText = intent.getStringExtra (
                        "com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length () == 0) {
                    nowPlayingText = getString (R.string.no_track);
                } else if (audioService != null
                        && audioService.getState () == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals (getString (R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle (nowPlayingText);
                return;
            }
            // Error broadcasts put the message in the title when there is one.
            if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals (action)
                    && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals (action)) {
                // Don't set the text if it's null
                String errorMessage = intent.getStringExtra (
                        "com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle (errorMessage);
                }
            } // end various actions
        } // end onReceive
    }
}
