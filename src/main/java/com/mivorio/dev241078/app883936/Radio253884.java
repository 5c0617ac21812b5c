/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while Radio253884_PlaylistManager loads, expands and saves the
 * playlist in the background. The playlist field is the shared state: it is built from resource
 * arrays or handed over through the manager's static shared playlist, then adopted by or synced
 * into the service. onStart binds the service and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service and manager results only
 * arrive between those two calls. Context menu and options menu actions set ringtones after
 * permission checks, share text, change shuffle and repeat modes, fetch track info into dialogs
 * and drive the audio cache.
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
import android.content.res.Resources;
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

/**
 * Registers itself as the click listener for the play, pause and stop buttons, and refreshList
 * passes this instance three times to the PlaylistAdapter constructor, so row clicks and row
 * context menus come back to onItemClick and onCreateItemContextMenu.
 */
public class Radio253884 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 until ColorUtils.getDefaultColor fills it in onCreate.
     */
    int stationId = -1;
    /**
     * The playlist shown in the list; null until onCreate builds it from resources or a manager
     * broadcast delivers a loaded one, and onServiceConnected may replace it with the service's
     * own instance so both refer to one object.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    /**
     * Request code of a ringtone action waiting on a permission dialog (1, 2 or 3, as sent by
     * onContextItemSelected); -1 means nothing is pending, and cancel paths and completed requests
     * reset it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position passed to setRingtoneWithPermission, later handed to setRingtone as
     * its position argument; -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private String statusText;
    /**
     * Replaced by applyToolbarColor when it is given a color or the toolbar theme supplies one;
     * otherwise this initial value stays and is what tints the controls.
     */
    private int primaryColor = -536870913;
    /**
     * Reset to primaryColor at each applyToolbarColor call, then set from the theme's secondary
     * color when the toolbar theme attribute resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Last primary swatch other than -1 from onToolbarSwatchReady, painted as the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Set by cacheConnection; while it is null, the cache actions in onContextItemSelected fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop, so onPostExecute sees the cancellation and skips its list
     * refresh.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; onStop
     * unbinds only when it is set.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind twice while a
     * connection is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context menu entries of the same names, and onContextItemSelected
     * checks them again before acting; shareMenuAllowed separately decides whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Phase of titleBlinker: each tick applies this value to the time view and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Display rotation at creation time, read from the default display in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Request to start track 0 once both the playlist and the service are ready;
     * onServiceConnected or refreshList clears it after acting on it, and onCreate starts it as
     * false.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; applied by whichever
     * of onServiceConnected or refreshList first has both playlist and service, and it takes
     * precedence over playFirstPending.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist the manager must expand; then the playlist
     * is loaded on create, saved on stop and re-synced on restart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh item stays in the options menu; onCreateOptionsMenu removes it
     * when false.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it, and it survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog (id 2) is meant to be visible; saved in instance state and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Set when the framework asks for non-configuration state and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Text for the sections of the track info dialog; onPrepareDialog hides each section whose
     * string is null or empty, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * A uri hasNewHtml treats as already tried: a live stream whose uri equals it opens the dialog
     * with empty station info instead of fetching. It is volatile so a write from another thread
     * is visible on the UI thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that method
     * removes it; the refresh animation methods touch it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Item whose info is being fetched for dialog 3; saved as "GettingTrackInfo" so onCreate knows
     * a fetch was in progress, and cleared when info is shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this one
     * and then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // null checks below cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist makes the elapsed time blink, the same as
            // a Paused state broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Without a playlist there is nothing to hand over, and without a service none of the
            // calls below can run, so both are required.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs reports equal,
                // this activity adopts the service's instance so its current index and state show
                // in the list; a different non-empty service playlist is left untouched.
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
                    // An empty or missing service playlist is replaced with this one, with auto
                    // start turned off, so the service is ready when play is pressed.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A pending AutoPlayTrack beats playFirstPending, and both are cleared so a later
                // connect or refresh does not play again. Example: AutoPlayTrack 2 plays index 2
                // and drops the track 0 request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service comes through the same ServiceBinder pattern as the audio service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio253884_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheHelper; cacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Blink action run by BlinkTimer; it is started when playback pauses on this playlist and
     * stopped on play, stop, prepare and in onDestroy, where the callers also force the time view
     * visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick can fire before setCurrentTime has looked the time view up, so a null view
            // is skipped.
            if(currentTimeView != null) {
                // The field holds the state to apply next: starting from false, the first tick
                // hides the time and the second shows it again.
                if(titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling tick: each run shows the service position and posts itself again after
     * 1000 ms only while the service is still playing, so the loop ends on its own after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null service ends the loop because nothing reposts the runnable.
            if(audioService != null) {
                // With a seek bar, the bar is updated and used for posting; without one, only the
                // time text changes and the time view is used for posting.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // Position -1 means the service has no position and is shown as "0:00"; any
                    // other value is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the uri for remote items,
     * and wraps the result in the listening_to string. Example: title "Song", artist "Ann", year
     * "1999", no album, not remote gives "Song (Ann, 1999)". A null item, or one with neither
     * title nor uri, leaves the inner description empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one of artist, album or year is
                // non-empty; otherwise the title stands alone.
                if(hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    // Commas separate only the parts that exist, so artist plus year gives "Ann,
                    // 1999" with no empty album slot, and album alone gives just the album.
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                // Remote items get their uri after a space, so the shared text carries the stream
                // address.
                if(item.isRemote()) {
                    if(description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                String trackUri = item.uri;
                if(trackUri != null && trackUri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then either shows a rationale dialog, asks for WRITE_EXTERNAL_STORAGE
     * directly, or, when it is already granted, applies the ringtone at once. A permission result
     * arrives in onRequestPermissionsResult under the same request code, which maps it to a type
     * the same way as the switch below.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the platform reports the user declined
            // before; its positive button then asks for the permission with the stored request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Any outcome other than the positive button, and dismissal
                                // through the cancel listener, drops the pending request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio253884.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
                // Returns without applying anything; the dialog or the permission result continues
                // the flow.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the three values
        // getRingtoneTypeName accepts. Any other code does nothing but still clears the pending
        // state below.
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge under the
     * MAX_AGE_MILLISECS extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.action.LOAD", null,
            this, Radio253884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio253884_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a fetch: the task and item are cleared first so a later save does not record a fetch in
     * progress, then the handler swaps the progress dialog (3) for the track info dialog (2) on
     * the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than a dismiss, so the next showDialog(3) creates a new
                    // progress dialog through onCreateDialog.
                    removeDialog(3);
                    // The fields are filled before showDialog(2) because onPrepareDialog reads
                    // them while the dialog is shown.
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional station info; artist, album and year are
     * always set to empty here, so those sections stay hidden. Example: item title "Station" and
     * song title "Tune" give "Station", two line separators, then "Tune".
     */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String shoutcastText;
        // The != compares references with the object StationInfo.empty() returns, so any other
        // StationInfo instance is treated as real info.
        if (info != null && info != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The song title is appended after a blank line only when it is non-empty; otherwise
            // the item title is used alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // One line each: a status text picked by info.status being non-zero, current and
            // unique listeners, peak, maximum and bitrate, each formatted through a string
            // resource.
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a different
     * object, then stores its name under "PLAYLIST_MODE", where getPlaylistMode reads it. A null
     * or empty message skips the toast, as the options menu calls do.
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
                // commit writes to disk before returning, on the calling UI thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to this playlist directly, and is
     * stored by name under "REPEAT_MODE"; the toast rule matches setShuffleMode.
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
     * Builds an OK/Cancel dialog in which both buttons share one listener that tells them apart by
     * its which argument, while back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, so playback of another playlist leaves play visible. Buttons are looked up
     * lazily and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    // True when the cached file for the given name is present on disk.
    private boolean cachedFileExists(String fileName) {
        // Also false when the cache service is not bound or the name is null or empty, so those
        // cases count as a missing file.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null is never new; any other string is new unless it equals lastBadHtml, so while
     * lastBadHtml is null every non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and, on OK, opens the system screen for modifying system settings
     * for this package with request code 50; onActivityResult resumes the ringtone flow when
     * access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    // Keeps the service's current track when it switches to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service holds no playlist,
        // the new one is handed over directly below.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // If the service's playlist matches the current one, its index is not carried
                // over; otherwise the new playlist must be the same playlist as the service's, or
                // the method returns and leaves the service alone.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the new playlist has the playing item at that
                    // index; otherwise searches the new playlist for the playing item, then for
                    // its uri. Example: service index 3, but the playing track sits at 5 in the
                    // reloaded list, so indexOf returns 5 and that becomes current.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            index = newPlaylist.indexOf(playingTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new playlist reports what the
                // service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached in every case that did not return above, including when the service had no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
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
     * A color of -1 means derive the primary from the toolbar theme; if the theme attribute does
     * not resolve, primaryColor keeps its previous value. Secondary starts equal to the primary
     * and is then derived from the themed context. Only the primary tints the play, pause and stop
     * icons and the title and time text; SRC_IN keeps each icon's shape and alpha but replaces its
     * color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order external storage, playlist, a valid item, not a live stream, and telephony
     * for the phone ringtone (type 1), showing a toast and returning at the first failure. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the requested type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds go
                    // ahead on devices without it.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; onStop does not reset this reference, unlike the title
     * view and seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the index, then needs both an adapter item at that index and a service. It hands
     * this playlist to the service and sends the play action with the index; when the service is
     * not bound yet, the same intent is used to bind it and onServiceConnected updates the screen
     * instead of the call below.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi write the title again, since it only
            // sets the title when that reference is null.
            trackTitleView = null;
            if (!audioServiceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is kept so the title survives recreation and so stop handling can compare it with
     * the no_track text.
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
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException; request code 3 is turned into type 4 before
     * reaching here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sends the manager an EXPAND request carrying the resource array ids for files, titles,
     * descriptions and types, with SAVE_AFTER_EXPANDING set. The playlist built here, with folder,
     * source, modes and id, travels through setSharedPlaylist rather than the intent, so it is set
     * before startService. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio253884_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio253884/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from getPlaylistMode while repeat starts OFF, the same values
        // PlaylistManagerReceiver applies to each playlist it receives.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio253884_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio253884_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio253884_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio253884_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio253884_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio253884_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, then scrolls
     * to the saved list position. With both playlist and service present it runs a pending
     * auto-play, starting a track only if the service is stopped, or paused on a different
     * playlist, since && binds before ||. Example: a service paused on this same playlist stays
     * paused, yet the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio253884));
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
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method returns before the clearing below.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Preferences file under an AudioActivity name that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback order: saved preference, this playlist's mode, the service's mode, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex, default 0, from this activity's private preferences, as written by
     * saveListState.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state and current index, in the activity's private preferences. It runs
     * in onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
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
     * True only when a service and a playlist both exist and the service's playlist is the same
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the flag makes
     * onCreateOptionsMenu start the animation later.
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

    /**
     * Collapses the refresh action and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist. With a current track it sets the title
     * if the title view reference was reset, shows the position, and schedules progressUpdater
     * after 1000 ms while playing; without one it shows "0:00". The play/pause buttons then follow
     * the service.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through the static setSharedPlaylist rather than the
     * intent, so it is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.action.SAVE", null,
            this, Radio253884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio253884_playlist.json");
        Radio253884_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio253884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; with
     * access granted the stored request resumes through setRingtoneWithPermission, which may still
     * ask for storage permission, and otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    this.setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts at its current index, or 0
                // without a playlist.
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist;
                // otherwise they move this playlist's current index and redraw the list, so a
                // later play starts from there.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two modes: SEQUENTIAL goes to SHUFFLE and any other mode goes to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == shuffle) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
                // starts from OFF.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the menu for one row: the group id picks the action and the item id carries the
     * position that onContextItemSelected reads back. Invalid positions get no entries; the track
     * info entry appears only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The group id selects the action, and the item id carries the track position, as added in
     * onCreateItemContextMenu. An item id of -1 is passed to super unhandled. The allowed flags are
     * checked again here, and write-settings access is obtained before the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Without write-settings access the system settings screen comes first;
                        // onActivityResult then calls setRingtoneWithPermission with the same code
                        // and position.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Shares the row's describeTrack text as plain text through ACTION_SEND, falling
                // back to the station label when it is empty; a missing playlist or item gives an
                // error toast and no intent.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if(track != null) {
                                String description = describeTrack(track);
                                if(description.length() == 0) {
                                    description = getString(R.string.listening_to, ColorUtils.getLabel(this, this.stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play, only for downloadable non-live items: the play intent,
                // carrying a PendingIntent that reloads the playlist file, is wrapped in a
                // PendingIntent and given to the cache service, or to an AUTOPLAY download intent
                // when the cache service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Extras do not count when PendingIntents are matched, so distinct
                            // request codes from RequestCodes.next keep one track's play intent
                            // from being reused for another.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;
                            Intent updateIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            updateIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", id);
                            updateIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                updateIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
                            }
                            updateIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio253884_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                updateIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                            }
                            Intent reloadIntent = Radio253884_PlaylistManager.createLoadIntent(this, "Radio253884_playlist.json");
                            PendingIntent reloadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);
                            updateIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
                            PendingIntent audioIntent = PendingIntent.getService(this, requestCode, updateIntent, 0);
                            if (audioIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(track.uri, false, true, audioIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", audioIntent);
                                    this.startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with AUTOPLAY false in the intent fallback.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            Intent cacheIntent;
                            if (cacheService != null) {
                                cacheService.downloadFile(track.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13:
                    if (this.playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the row the same way a row click does.
                case 14: // fall through
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here, and stop in the next group, act only when the row is the current
                // track of the playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                    }
                    break;
                // Resets the row's stored progress to 0; if the row is current in the service,
                // playback stops first. The list redraws only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean bUpdate = false;
                        if(playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            bUpdate = true;
                        } else if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            bUpdate = true;
                        }
                        if (bUpdate) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if(a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            Intent cacheIntent;
                            if (cacheService != null) {
                                cacheService.removeCachedFile(track.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to super, and each group handled above returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the controls inflate before the buttons are looked up, the recycler and
     * layout manager exist before refreshList scrolls, and saved track info state is read before
     * the playlist load's max age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio253884_activity_title);
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if(v != null) {
            // Replaces the stub with radio_controls; setInflatedId(-1), the value of View.NO_ID,
            // lets the inflated root keep its own id.
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(-1);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The recycler from audio_main is used without a null check, so the layout must contain
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationId == -1) {
            stationId = ColorUtils.getDefaultColor(this);
        }
        boolean haveTrackInfoTask = false;
        // Restores track info and menu state; a saved trackInfoItem means a fetch was in progress,
        // and a saved status text is shown again right away.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                haveTrackInfoTask = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not replay it.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // Three paths: start a load when the manager is idle and the playlist is expandable, build
        // the playlist from resources directly when it is not, or, while a load is already
        // running, only restore flags and animation and wait for its broadcast.
        if(!Radio253884_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio253884_track_types, R.array.Radio253884_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead when track info is shown or a fetch
                // was pending.
                long maxAge = 86400000;
                if(showingTrackInfo || haveTrackInfoTask) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same folder, source, modes and id that expandPlaylist uses, and shown at
                // once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Radio253884/radio_playlist_27";
                pe = pe.fromResources(this, R.array.Radio253884_track_files, R.array.Radio253884_track_titles, R.array.Radio253884_track_descriptions, R.array.Radio253884_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = this.getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // On recreation these flags came from instance state, so they are recomputed only on a
            // fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio253884_track_types, R.array.Radio253884_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio253884_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take colors from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Two managed dialogs: 2 shows the track info view, kept in trackInfoView for onPrepareDialog
     * to fill, and 3 is an indeterminate progress dialog whose cancel stops the fetch. Other ids
     * go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog.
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
            case 3:
                ProgressDialog fetchTrackInfoDialog = new ProgressDialog(this);
                result = fetchTrackInfoDialog;
                fetchTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                fetchTrackInfoDialog.setIndeterminate(true);
                fetchTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog so the next request gets a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
        }
        if(result == null) {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Shows share as an action when allowed, and keeps the refresh item only when
     * needRefreshAction is set, replaying an animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Refresh is removed and its reference cleared, so later animation calls only change
            // the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again after the base class handles the delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and stops the blinker so neither runs on after destroy; the service
     * reference is dropped too.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if(titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Share, refresh, goto_current_track, repeat and stop report handling; shuffle items and
     * unknown ids also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode sMode;
        Playlist.RepeatMode rMode;
        switch(item.getItemId()) {
            case R.id.share: {
                String description = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // text, adds a remote item's uri, then falls back to describeTrack of this
                // playlist's current item, and finally to the station label for stationId.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null && currentTrack.isRemote()) {
                        if(description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentTrack.uri;
                    }
                } else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }
                if(description.length() == 0) {
                    description = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sMode, null);
                break;
            case R.id.shuffle_mode_on:
                sMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rMode, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even with no service bound.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists scroll position and playback position on each pause and clears retainingConfig.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or for dialog 3 starts the fetch whose result
     * later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Without the shown flag or an inflated view there is nothing to fill.
            if(showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, station info, description) shows its heading,
                // divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the text has been laid out
                        // and the scroll view knows its height.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Picks the fetch by item type: live streams use StreamInfoTask, assets opened as an
            // AssetFileDescriptor use AssetInfoTask, and other items use RemoteInfoTask, each
            // reporting to the callback object built here.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml is not fetched again; the dialog opens
                    // with empty station info.
                    if(hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener callback = new Radio253884$15(this, item);
                        StreamInfoTask fetchStreamInfo = new StreamInfoTask(callback);
                        trackInfoTask = fetchStreamInfo;
                        fetchStreamInfo.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final AudioItem playlistItem = item;
                    TrackInfoCallback callback = new Radio253884$16(this, playlistItem);
                    if(item.isAsset()) {
                        AssetInfoTask fetchAssetInfo = new AssetInfoTask(callback);
                        trackInfoTask = fetchAssetInfo;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". While
                            // the playlist is still loading, the folder it is built with is used.
                            String albumFolder = playlist != null ? playlist.folder : "Radio253884/radio_playlist_27";
                            if (albumFolder != null && !"".equals(albumFolder)) {
                                fileName = albumFolder + "/" + fileName;
                            }
                            fetchAssetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio253884.this.showTrackInfo(playlistItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask fetchRemoteInfo = new RemoteInfoTask(callback);
                        trackInfoTask = fetchRemoteInfo;
                        fetchRemoteInfo.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later handler turn
                // rather than inside this prepare call.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio253884.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to types 1, 2 and 4. An
     * empty grantResults array counts as denied, and the pending request is cleared in every case,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch(requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted) {
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if(granted) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Back from stopped, an expandable playlist is re-synced from the manager's status: EXPANDED
     * expands again, SAVED reloads with the 24-hour max age, and other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio253884_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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
     * Keys must match those onCreate reads, including the spelling "LastBad7Html"; the dialog
     * scroll offset is written only while the dialog is showing, otherwise onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only during a fetch, which is how onCreate tells that one was in
        // progress.
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if(scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds with the START action only when neither bound nor already requested, then registers
     * receivers for service state, ringtone results and playlist manager results through
     * LocalBroadcastManager, so only broadcasts sent inside this app process arrive. Finally
     * redraws the controls from the service if it is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if(!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
     * unbinds and unregisters what onStart set up. Title view and seek bar references are reset so
     * they are looked up again, and the title rewritten, after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio253884_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary swatch other than -1 paints the controls' background, and the secondary swatch
     * becomes the icon and text color through applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Reconciles cache entries with the playlist off the UI thread and returns whether any entry
     * changed, so onPostExecute redraws the list. No constructor sets radio, so it must point at
     * the activity before execute. Each loop pass checks isCancelled, letting onStop end it
     * between items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio253884 radio;

        @Override
        protected final Boolean doInBackground(Void[] aVoid) {
            Playlist currentList = this.radio.playlist;
            boolean updateList = false;
            // Needs both a playlist and a cache service; with either missing the result is false.
            if (currentList != null && this.radio.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    // The playing item is taken only when the service holds this playlist;
                    // otherwise each row is compared with AudioItem.empty().
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    AudioItem playingTrack = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.radio.playlist.size();
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            if (radio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // Pinned entries lose the pin when caching is off or the file is
                                // gone; unpinned DOWNLOADED entries gain a pin if the file exists,
                                // or drop back to NONE if it does not.
                                if (cacheItem.pinned) {
                                    boolean exists = cachingEnabled && radio.cachedFileExists(cacheItem.fileName);
                                    if(!exists) {
                                        radio.cacheService.setPinned(uri, false);
                                        updateList = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cachingEnabled && radio.cachedFileExists(cacheItem.fileName);
                                        if(exists) {
                                            radio.cacheService.setPinned(uri, true);
                                        } else {
                                            radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateList = true;
                                    }
                                }
                                // With auto download on, queued downloadable non-live items start
                                // downloading; an entry marked PLAYING or STREAMING that is not
                                // the playing track of this playlist becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!isCurrentPlaylist || !isPlayingTrack) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; any other service state leaves
                            // it.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    // Without a service only the pin and file checks run, and playback states stay
                    // as they are.
                    int n = radio.playlist.size();
                    int i = 0;
                    while (i < n && !isCancelled()) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = cachingEnabled && radio.cachedFileExists(cacheItem.fileName);
                                    if(!exists) {
                                        radio.cacheService.setPinned(uri, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachingEnabled && radio.cachedFileExists(cacheItem.fileName);
                                    if(exists) {
                                        radio.cacheService.setPinned(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.cacheService;
            }
            return updateList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when not cancelled and at least one entry changed.
            if (!this.isCancelled() && result) {
                RecyclerView.Adapter adapter;
                if (this.radio.recyclerView != null && (adapter = this.radio.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts, ignoring all of them while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // Each state updates the controls: Paused blinks the time; Playing restarts
                // position updates and stops blinking; Stopped zeroes seek bar and time and clears
                // a real title; Preparing shows the service's now-playing text and zeroes the
                // position. The list is redrawn after any state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn so their per-track state follows the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as position 0.
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; when the service is stopped and the
                // title shows a real track, the title is blanked instead.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // An error message replaces the track title; a null message leaves the title
                    // as it is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes results from the manager service: loaded or expanded playlists arrive through
     * getSharedPlaylist and replace this playlist, a failed load triggers an expand, and an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one equal to the old playlist, so the service then receives the new one
                // below.
                boolean comparePlaylist = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio253884_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF and shuffle taken from getPlaylistMode for each
                    // playlist received.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over before the list
                    // is redrawn and the playlist saved again.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (comparePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding from resources.
                expandPlaylist();
            } else if("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean comparePlaylist = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio253884_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Same as loading, but no save follows here because the expand request set
                    // SAVE_AFTER_EXPANDING; the animation stops even when no playlist came back.
                    if (comparePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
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
     * Negative indexes from the adapter are ignored; any other index starts that row through
     * playTrack.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
