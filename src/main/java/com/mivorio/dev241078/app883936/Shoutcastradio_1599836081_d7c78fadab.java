/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a separate playlist-manager service loads, expands and saves the playlist file and reports back
 * through local broadcasts. onCreate builds the views and then either asks the playlist manager to
 * load the saved playlist, when the resource arrays are expandable, or builds the playlist from
 * resources on the spot. onStart binds the audio service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them again. The playlist, audioService,
 * autoPlayTrack and playFirstTrack fields are shared by the service connection, the receivers and
 * the click handlers, and each of them checks which playlist the service currently holds before
 * acting. Context-menu actions set ringtones behind a two-step permission chain, fetch track
 * details into a dialog, share text, or drive the download cache.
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
 * Acts as the click listener for its own transport buttons and as both the row-click and
 * context-menu listener of PlaylistAdapter, so user actions end up in this one object before going
 * to the audio, playlist-manager or cache service.
 */
public class Shoutcastradio_1599836081_d7c78fadab extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    private int toolbarColor;
    /**
     * Holds -1 until onCreate replaces it with ColorUtils.getDefaultColor; the share actions pass
     * it to ColorUtils.getLabel to get fallback text when there is nothing else to share.
     */
    int defaultColor = -1;
    /**
     * Sound type of a ringtone request waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 nothing pending. It must survive the confirm dialog, the system settings screen
     * and the permission prompt, and every outcome resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending ringtone request refers to, or -1; it is set and cleared together
     * with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Tint for the transport controls, track title and time, written by setToolbarColor; the
     * initial value stays in use when no toolbar theme resolves.
     */
    private int themeColor = -536870913;
    /**
     * Derived from themeColor in setToolbarColor through ThemeUtils.getSecondaryColor when the
     * toolbar theme resolves, otherwise equal to themeColor.
     */
    private int accentColor = -536870913;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * True between onServiceConnected and onStop; playTrack reads it to decide whether it must
     * bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart, or a playTrack call, does not bind again while a
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate both which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled by the blinkTimer runnable on each tick so the elapsed time blinks while playback is
     * paused.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, read from the "AutoPlayTrack" intent extra on first creation only; -1
     * means none, and it is reset to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved with the instance state and reapplied
     * after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track info dialog; they are saved in the instance state so the dialog
     * can be rebuilt with the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while a fetch is in flight. It is saved as a
     * Parcelable, and onCreate treats a restored value as a configuration change.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch for the track info dialog, kept so the progress dialog's cancel and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last status line recorded by TrackResolveListener.onError and compared by isNewBadHtml;
     * volatile so a write from the listener, made on whatever thread calls it, is seen on the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; cleared by its OK button or by cancelling it, and
     * saved so a recreated activity can show it again.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onRestart and onStop talk to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected start row 0 if the service is idle;
     * onCreate sets it to false.
     */
    private boolean playFirstTrack;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item whose action view serves as the spinner; null when the menu has not been built
     * yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Views
    private SeekBar seekBar;
    /**
     * The view fields are looked up lazily with findViewById when first needed; onStop sets
     * trackTitleView and seekBar back to null so they are looked up again.
     */
    private TextView currentTimeView;
    /**
     * Nulling this field also makes updateNowPlaying write the title again, because it only sets
     * the title when this field is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Assigned in onCreate and read without a null check by several handlers, so it has to be set
     * before any of them can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist
    private Playlist playlist;

    // ----- Utility methods -----

    private static String getEventName() {
        // Lower-cases "Radio" and appends "_event", yielding "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Runs the storage step of the ringtone chain: it records the request, sets the ringtone at
     * once if WRITE_EXTERNAL_STORAGE is granted, and otherwise asks for it and lets
     * onRequestPermissionsResult finish the work. The type doubles as the request code, so 1, 2
     * and 3 come back to the matching cases there.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int accessWriteStoragePermission = ContextCompat.checkSelfPermission(Shoutcastradio_1599836081_d7c78fadab.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (accessWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed the system prompt is shown directly; otherwise a confirm
            // dialog explains the request first and only its OK button asks for the permission.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Shoutcastradio_1599836081_d7c78fadab.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Returning here leaves the pending fields set, because onRequestPermissionsResult
                // needs pendingTrackIndex when the answer arrives.
                ActivityCompat.requestPermissions(Shoutcastradio_1599836081_d7c78fadab.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            } else {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599836081_d7c78fadab.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The Cancel button shares this listener, so any button
                                        // other than OK drops the pending request.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or a touch outside the dialog does not call
                                // the button listener, so the request is dropped here as well.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
        }
        // Only reached when the permission is already granted. Types 1 to 3 map to the
        // RingtoneManager constants; any other value sets nothing but still clears the pending
        // fields below.
        switch (pendingPermissionType) {
            case 1:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, with the given maximum age in
     * milliseconds. The answer comes back through PlaylistManagerReceiver as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which in turn calls expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836081_d7c78fadab_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. It
     * first installs an empty descriptor carrying folder, source, shuffle mode, repeat OFF and id,
     * using setCurrentPlaylist, then sends EXPAND with the four array ids and the file name.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599836081_d7c78fadab/radio_playlist_44";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist that onCreate builds directly, so isSameAs can match
        // playlists built either way.
        expander.id = getClass().getName();
        Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599836081_d7c78fadab_track_files);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599836081_d7c78fadab_track_titles);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599836081_d7c78fadab_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599836081_d7c78fadab_track_types);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836081_d7c78fadab_playlist.json");
        // The manager saves the file after expanding, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylistFile.
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and swapping
     * its playlist afterwards, then restores the saved scroll position and handles any pending
     * auto-play. Pending auto-play waits until both the playlist and the service exist; otherwise
     * the flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1599836081_d7c78fadab));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            // A pending row plays only when the service is stopped, or paused on a different
            // playlist, so a paused session of this same playlist is not restarted. The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack) {
                    return;
                }
                // Same rule as above, applied to row 0 when playFirstTrack is set.
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared once a service and playlist were available, whether or not a track actually
            // started.
            playFirstTrack = false;
        }
    }

    /**
     * Builds share text as the title followed by whichever of album, artist and year are present,
     * in parentheses and separated by commas, then appends the uri for remote items. For example,
     * title "Song", album "A", no artist and year "1999" gives "Song (A, 1999)". Without a title
     * the uri is used alone, and the result is always passed through the listening_to string.
     */
    private String getListeningText(AudioItem track) {
        String trackText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String trackInfo = trackTitle + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                    trackText = trackInfo;
                } else {
                    trackText = trackTitle;
                }
                // A remote item also gets its address appended after a space, so the shared text
                // points at the stream.
                if (track.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            } else {
                String trackName = track.uri;
                if (trackName != null && trackName.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    // ----- Preferences methods -----

    private SharedPreferences getPrefs() {
        // Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; list position
        // and playback state go to the activity's own getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order of precedence: the saved preference, then the current
     * playlist, then the service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the
     * stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Applies the mode to the local playlist and to the service's playlist, which can be separate
     * objects, then persists it so getShuffleMode returns it next time. The options menu passes
     * null for a silent change, and the shuffle button passes the text to toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so an expandPlaylist or getShuffleMode call right
                // after sees the new value.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores it under
     * REPEAT_MODE; the playlist receivers in this class set RepeatMode.OFF on every load rather
     * than reading that key.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Scrolls to the row stored by saveListIndex, defaulting to row 0, in the activity's private
     * preferences.
     */
    private void restoreListIndex() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when there is none (for example an
     * empty list), along with the playlist's playback state name and current index. Nothing is
     * written while layoutManager is null.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePosition = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ----- AudioService methods -----

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Once bound, it takes the service from the binder's weak-style reference, refreshes the
        // now-playing row and resumes blinking if our playlist is paused. It then reconciles the
        // playlists: if the service already holds a non-empty playlist that isSameAs ours, the
        // activity adopts that instance so both sides share index and state; if the service holds
        // none or an empty one, ours is handed over.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Blinking starts only when the service is paused on this activity's playlist; a pause
            // belonging to another playlist leaves the time display steady.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Replacing the field with the service's instance means later index
                        // changes made by the service show up in the list without copying.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Only the adapter is updated here, without a full refreshPlaylistView, so
                        // the saved scroll position is not applied a second time.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play that refreshPlaylistView deferred because the service was not yet
                // bound runs here; unlike that method, it plays without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService alone can still call into it.
            serviceBound = false;
        }
    };

    // ----- AudioCacheService methods -----

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference must resolve to a live service, since the next lines call it
            // without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current file is set before loadAndMerge so the merged entries are kept in
            // audio_cache.dat.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599836081_d7c78fadab_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the session with the binding keeps it from outliving the connection.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Checks whether the cached file for the given name exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is unbound or the name is null or empty, so CacheSyncTask
        // treats those cases as a missing file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void attachPlaylistToService(Playlist newPlaylist) {
        // It leaves the service untouched when the service's playlist neither matches the
        // activity's playlist nor isSameAs the new one. In the matching case it only copies the
        // service's playback state onto the new playlist before handing it over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service was on index 4. If row 4 of the new list holds the same
                    // item, 4 is kept; otherwise the item is searched for, then its uri, and a
                    // result of -1 fails isValidIndex and leaves the new list's index as it was.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it points, in the new list, at
                    // the item being played. Otherwise the item is looked up in the new list, first
                    // as an item and then by its uri.
                    if ((trackIndex == -1) || (!AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem trackToPlay = audioService.getCurrentItem();
                        if (trackToPlay != null) {
                            trackIndex = newPlaylist.indexOf(trackToPlay);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackToPlay.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service state makes the list rows and buttons reflect what the
                // service is actually doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The same player type value, 3, is used by every call in this class that sets or
            // sends one.
            audioService.playerType = 3;
        }
    }

    // ----- Actions -----

    private void playTrack(int pos) {
        // Selects the row in the local playlist, looks up the item through the adapter, and
        // returns early if there is none; in that case the index has already been changed. With a
        // service available it hands over the playlist and sends the play action with the row
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(pos);
        }
        if (track == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Nulling the cached title view makes the following updateNowPlaying write the new
            // track's title, since it only writes the title when the view is null.
            trackTitleView = null;
            // When not bound, it binds with the same intent and lets onServiceConnected refresh
            // the UI; when bound, the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Looks the view up lazily because it sits in the stub-inflated controls; if the view is
     * absent the text is silently not shown.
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
     * statusText is kept even when the view is missing, because the receivers compare it with the
     * no_track string and onSaveInstanceState stores it.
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
     * True only when the service is currently playing this activity's playlist; most UI updates
     * from the service are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, but only for this activity's
     * playlist. A position of -1 shows "0:00". While playing, it posts progressRunnable one second
     * later on the time view, and that runnable keeps rescheduling itself.
     */
    private void updateNowPlaying() {
        if ((audioService == null) || !isPlaylistActive()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekTime = audioService.getPosition();
            if (seekTime != -1) {
                setCurrentTime(TimeFormatter.format(seekTime));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, and the callers here only pass the three constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has
     * phone service. It then asks SetRingtoneService to do the work with the item, the playlist
     * folder and the type, and each failed check shows its own long toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(itemIndex)) {
                selectedItem = playlist.getItem(itemIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Devices whose phone type is PHONE_TYPE_NONE can still use a track as a
                // notification or alarm sound; only the ringtone type is refused.
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtone = new Intent(this, SetRingtoneService.class);
                setRingtone.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setRingtone.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtone);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives station info for a live stream and shows the track info dialog. It is called
     * through TrackResolveListener, so the dialog work is posted to the main-thread handler. The
     * in-flight markers are cleared first so a later cancel or save does not refer to the finished
     * fetch.
     */
    void setShowTrackInfo(final AudioItem track, final StationInfo stationInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String trackTitle = track.title;
                    String shoutcastText = "";
                    // The reference comparison with StationInfo.empty() skips the statistics for
                    // the empty value that onPrepareDialog passes when it skips the fetch.
                    if ((stationInfo != null) && (stationInfo != StationInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title goes under the item title after a blank line, for example
                        // "Station" + two separators + "Artist - Song".
                        if (stationInfo.getSongTitle().length() > 0) {
                            trackTitle += lineSeparator;
                            trackTitle += lineSeparator;
                            trackTitle += stationInfo.getSongTitle();
                        }
                        // A status of 0 reads as offline and any other value as online; each
                        // statistic takes one line, and the bitrate line has no trailing
                        // separator.
                        shoutcastText += getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    trackInfoTitle = trackTitle;
                    // Stream results carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * False for a null url; otherwise true unless the url equals the last status line recorded by
     * TrackResolveListener.onError. With lastBadHtml still null, any non-null url gives true.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null) {
            return false;
        }
        return !url.equals(lastBadHtml);
    }

    /**
     * Only MEDIA_MOUNTED counts as available; a read-only mount fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes phone service when no TelephonyManager is returned; otherwise a phone type of
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneManager != null) {
            hasPhoneService = phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been built yet,
     * it sets startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
        }
        startProgressWhenReady = (item == null);
    }

    /**
     * Collapses the spinner and drops any deferred start, so a menu built later does not restart
     * it.
     */
    private void stopRefreshSpinner() {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, the same static slot
     * the receivers read back with getCurrentPlaylist, and then asks it to write the JSON file.
     */
    private void savePlaylistFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836081_d7c78fadab_playlist.json");
        Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // ----- Blinker methods -----

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Called by BlinkTimer on each tick; it alternates the elapsed-time view between visible
        // and invisible. Code that stops the timer sets the view back to VISIBLE, since stopping
        // can leave it hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ----- Dialogs and Toasts -----

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the dialogs managed through showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; the progress dialog shows while details are fetched, then the result dialog
     * replaces it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * OK and Cancel share one listener, which therefore has to switch on the button; back or a
     * touch outside calls only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so quickly repeated messages replace the text on screen instead of
     * queueing; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Shoutcastradio_1599836081_d7c78fadab.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // ----- Refresh Progress -----

    private Runnable progressRunnable = new Runnable() {
        // Polls the service once a second while it is playing, updating the seek bar when one is
        // cached, otherwise only the time text. It reposts itself only while isPlaying holds, so
        // the loop ends by itself after a pause or stop. A position of -1 shows "0:00".
        @Override
        public void run() {
            int currentTime;
            if (audioService != null) {
                if (seekBar != null) {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * showPlay is true only while playing this activity's playlist. In that case the play button
     * is hidden and pause is shown; in every other case, including playback of another playlist,
     * play is shown and pause hidden.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPlay = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ----- BroadcastReceivers -----

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies audio service broadcasts to the UI, but returns immediately unless this
         * activity's playlist is the one being played, so another screen's playback does not
         * change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so the service must always
                // send a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows at once, the blinking stops, and the
                    // seek bar and time reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Blinking the elapsed time is the paused indicator; Playing, Preparing and
                    // Stopped all stop it and force the view visible.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // The seek bar is looked up here when it is not cached, so a stop resets its
                    // progress even after onStop has cleared the field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title after a stop unless it already shows the no_track text,
                        // which is left so the user still sees that message.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can reflect the new state on
                // the current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the new position; only the first also moves the seek bar,
                // since the bar is not cached in every state.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track; for example, text
                // arriving after a stop that cleared the title to "" keeps it blank.
                String intentText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                String nowPlayingText;
                if ((intentText == null) || (intentText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    nowPlayingText = intentText;
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // A service error replaces the title line with its message; a null message leaves
                // the title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String playlistStatus;
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the field is replaced, against the previous
                // playlist: it is false with no service, or when the service holds a different
                // playlist, so another screen's playback is not replaced.
                boolean autoPlay = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = false;
                }
                Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot rather than through
                // the intent.
                Playlist loadedPlaylist = Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Each load forces repeat OFF and reapplies the resolved shuffle mode instead
                    // of keeping what the file held.
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Saving right after loading writes back the reset repeat and shuffle modes.
                    savePlaylistFile();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        // Restarts blinking when this playlist is paused in the service, as
                        // onServiceConnected does.
                        boolean isPaused = isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused);
                        if (isPaused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; the spinner
                // stays on until PLAYLIST_EXPANDED or an error.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the PLAYLIST_LOADED branch, but skips the save because expandPlaylist
                // asked the manager to save after expanding, and always stops the spinner, even
                // when no playlist came back.
                boolean autoPlay = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoPlay = false;
                }
                Playlist.RepeatMode lastRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; valueOf throws if the
                // status name is not a PlaylistStatus constant.
                playlistStatus = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ----- PlaylistAdapter.ItemClickListener/ContextMenuListener -----

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position becomes the item id and the action becomes the group id, so
        // onContextItemSelected can recover both from the MenuItem. Nothing is added for an
        // invalid position.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service, matching the check
            // setRingtone makes.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // ----- Menu handlers -----

    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action was chosen; groups 1 to 3 happen to equal
     * the sound-type codes passed to setSoundWithPermission.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending ringtone request.
     */
    private static final int SEND_REQUEST_CODE = 50;

    /**
     * Before Android M the permission to write system settings is granted at install, so this is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of the ringtone chain when the app cannot write system settings: after
     * confirmation it opens the system screen for this package and waits for onActivityResult.
     * Cancel, back or any other button drop the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                startActivityForResult(goToSettings, SEND_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again, because the result
        // code does not report it. If granted, the chain continues into the storage step;
        // otherwise the request is dropped.
        if (requestCode == SEND_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set; a row index of 0 is valid, so only -1 counts as
                // missing.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setSoundWithPermission. An empty grant
        // array, which happens when the prompt is interrupted, counts as a denial, and codes
        // outside 1 to 3 go to the base class.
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
                break;
        }
        // Pending values are cleared after any result; the cases above read pendingTrackIndex
        // before this point.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions from onCreateItemContextMenu; -1 and unknown groups fall
        // through to the base class, and handled groups return true below.
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    if (!canSetRingtone) {
                        break;
                    }
                    // Writing system settings is checked first, then storage inside
                    // setSoundWithPermission, so a user can pass through two prompts before the
                    // sound is set.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    break;
                case GROUP_SET_NOTIFICATION_SOUND:
                    if (!canSetNotification) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (!canSetAlarm) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    break;
                // Only records the item and shows the progress dialog; the actual fetch starts in
                // onPrepareDialog, which runs each time that dialog is shown.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Shares the listening text for the chosen row through an ACTION_SEND chooser; if
                // the text came out empty it shares the label from ColorUtils instead.
                case GROUP_SHARE: {
                    if (!canShare) {
                        break;
                    }
                    String listeningText = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ColorUtils.getLabel(Shoutcastradio_1599836081_d7c78fadab.this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                }
                // Download-then-play: builds a PendingIntent that tells AudioService to play this
                // row with the playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the playlist file, then hands it to the cache download as the auto-play
                // target.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            // The two PendingIntents take separate codes from RequestCodes.next
                            // because PendingIntents that differ only in extras are otherwise
                            // treated as the same one.
                            int pendingDownloadRequestCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1599836081_d7c78fadab_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingDownloadRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: AUTOPLAY is false and no play intent is attached. Live streams
                // and items that are not downloadable are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when this row is the current item of the playlist the service is
                // playing, so a stale menu cannot pause some other track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean showAudioItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (showAudioItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // Same guard as pause, but sends the stop action.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean showAudioItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (showAudioItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // Resets the saved progress of the row to 0. For the track being played it also
                // stops playback; the list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean showAudioItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (showAudioItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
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
                // Removes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.removeCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Resolves the tint and applies it to play, pause, stop, the title and the time. A color of -1
     * means the primary color of the toolbar_theme attribute; if that attribute does not resolve,
     * themeColor keeps its previous value. accentColor is then derived from themeColor.
     */
    private void setToolbarColor(int color) {
        if (color == -1) {
            int defaultId = ThemeUtils.getThemeResId(Shoutcastradio_1599836081_d7c78fadab.this, R.attr.toolbar_theme);
            if (defaultId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Shoutcastradio_1599836081_d7c78fadab.this, defaultId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(Shoutcastradio_1599836081_d7c78fadab.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Shoutcastradio_1599836081_d7c78fadab.this, themeId), themeColor);
        }

        ImageView playPauseControl = (ImageView) findViewById(R.id.play);
        if (playPauseControl != null) {
            playPauseControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        playPauseControl = (ImageView) findViewById(R.id.pause);
        if (playPauseControl != null) {
            playPauseControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView trackTimeView = (TextView) findViewById(R.id.time_current);
        if (trackTimeView != null) {
            trackTimeView.setTextColor(themeColor);
        }
        ImageView stopControl = (ImageView) findViewById(R.id.stop);
        if (stopControl != null) {
            stopControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599836081_d7c78fadab_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Handled items return true; anything unhandled, including the shuffle items, is passed on
        // to the base class.
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String trackText = "";
                // Prefers the service's now-playing text, unless it is the no_track string, and
                // appends the uri for remote items. Without a current track in the service, it
                // falls back to the playlist's current item through getListeningText.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackText = getListeningText(audioItem);
                    }
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ColorUtils.getLabel(Shoutcastradio_1599836081_d7c78fadab.this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = menuItem.getItemId() == R.id.shuffle_mode_on
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off: {
                // Repeat options are ignored without a playlist, unlike the repeat button in
                // onClick, which still updates the service.
                if (playlist == null) {
                    break;
                }
                Playlist.RepeatMode repeatMode;
                if (menuItem.getItemId() == R.id.repeat_mode_off) {
                    repeatMode = Playlist.RepeatMode.OFF;
                } else if (menuItem.getItemId() == R.id.repeat_mode_all) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                } else {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                setRepeatMode(repeatMode, null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast; it does not scroll the list.
                Toast.makeText(Shoutcastradio_1599836081_d7c78fadab.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when PLAYLIST_EXPANDED arrives.
                saveListIndex();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows share as a permanent action when enabled. The refresh item is kept only when
        // needRefreshAction is set, and it then picks up a spinner that was requested before the
        // menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Routes the transport buttons to the audio service. Prev and next act through the service
        // only while it plays this playlist; otherwise they just move the local cursor and redraw
        // the rows without starting playback.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands over this activity's playlist first, so pressing play
                    // switches the service away from another screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1599836081_d7c78fadab.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1599836081_d7c78fadab.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and anything else becomes
            // SEQUENTIAL, with a toast naming the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode nextShuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (nextShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist, the current
                // mode counts as OFF, so the first press sets ONE_TRACK.
                Playlist.RepeatMode nextRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextRepeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved state and starts the playlist source. The
        // playlist usually arrives later through PlaylistManagerReceiver, unless the resource
        // arrays are not expandable.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599836081_d7c78fadab_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of being
            // given a new one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Shoutcastradio_1599836081_d7c78fadab.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Shoutcastradio_1599836081_d7c78fadab.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Shoutcastradio_1599836081_d7c78fadab.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Nothing below guards against a null here, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isConfigChange = false;
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight fetch marks this creation as a configuration change, which
            // makes the playlist load below use a maximum age of 0.
            isConfigChange = (gettingTrackInfo != null);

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

        // Handle any intent data
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // Setup choice list
        if (!Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.isLoading(this)) {
            // Reached only when the manager is not already loading. Expandable arrays go through
            // the manager with LOAD, falling back to EXPAND; other arrays are built into a
            // playlist right here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836081_d7c78fadab_track_types, R.array.Shoutcastradio_1599836081_d7c78fadab_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used when a dialog or fetch is being restored, and
                // otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || isConfigChange ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599836081_d7c78fadab/radio_playlist_44";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Shoutcastradio_1599836081_d7c78fadab_track_files, R.array.Shoutcastradio_1599836081_d7c78fadab_track_titles,
                        R.array.Shoutcastradio_1599836081_d7c78fadab_track_descriptions, R.array.Shoutcastradio_1599836081_d7c78fadab_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no request is sent. On a fresh start the refresh
            // flags are recomputed, while a recreation keeps the values restored from the bundle;
            // an ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836081_d7c78fadab_track_types, R.array.Shoutcastradio_1599836081_d7c78fadab_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Content Ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the color from the toolbar theme until onToolbarSwatchReady supplies one.
        setToolbarColor(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Builds the two managed dialogs. The framework caches each dialog, so the progress
        // dialog's cancel calls removeDialog to force a new one next time. The cancel only acts
        // while a fetch task is registered.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            case DIALOG_TRACK_INFO:
                // Inflated once per dialog instance and kept so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown. For the result dialog it copies the saved
        // text into the view; for the progress dialog it starts the fetch that later fills that
        // text.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String trackTitle;
                        // An empty or null title falls back to the track_has_no_title string.
                        trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(trackTitle);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, rule and text only when its value
                    // is non-empty and hides all three otherwise; for example, a stream result
                    // hides artist, album and year.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout through post,
                            // because scrolling before the text is measured would have no effect.
                            // It happens only when a description is present.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                // Live streams query station info unless the uri matches the last recorded bad
                // status line, in which case the dialog opens at once with empty station info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackResolveListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        setShowTrackInfo(audioItem, StationInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    // The callback may arrive off the main thread, so it clears the in-flight
                    // markers and posts the dialog work to the handler; a null metadata object
                    // yields empty fields.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String lineSeparator = System.getProperty("line.separator");
                                        String trackTitle = audioItem.title;
                                        // As for streams, the tag title goes under the item title
                                        // after a blank line; without a tag title only the item
                                        // title is shown.
                                        if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                                            trackTitle += lineSeparator;
                                            trackTitle += lineSeparator;
                                            trackTitle += metadata.title;
                                        }
                                        trackInfoTitle = trackTitle;
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            // Asset paths are relative to the playlist folder, with a fixed folder
                            // used when no playlist is loaded; an empty folder leaves the uri
                            // unchanged.
                            String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599836081_d7c78fadab/radio_playlist_44";
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset does not exist or is
                            // stored compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // On failure the markers are cleared and, on the main thread, the
                            // progress dialog is removed and an error toast is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Shoutcastradio_1599836081_d7c78fadab.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item recorded, for example after a recreation that restored none, the
                // progress dialog is removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Shoutcastradio_1599836081_d7c78fadab.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int complementColor) {
        // A color of -1 means no swatch, so the controls keep their background; complementColor
        // goes to setToolbarColor, where -1 again falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        setToolbarColor(complementColor);
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, coming back to the screen re-syncs with the manager's last
        // status: EXPANDED triggers a new expansion, SAVED a load with a 24-hour maximum age, and
        // any other status nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Binds the audio service unless bound or already binding, registers each receiver only if
        // it is not already registered, and refreshes the now-playing row from whatever service
        // state is available.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action comes with the player type 3 extra used by the other calls in this
            // class.
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            // Local broadcasts match on category as well, so senders must include CATEGORY_DEFAULT
            // or these receivers get nothing.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the dialog state, the deferred spinner and refresh flags, and the status text so
        // onCreate can rebuild them after recreation.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the dialog is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and playback state every time the screen leaves the
        // foreground.
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, cancels cache
        // syncing, unbinds, and unregisters and nulls each receiver so onStart registers them
        // again. It also drops cached views and stops the spinner.
        super.onStop();
        if (playlistExpandable) {
            if (!Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing serviceBinding as well lets the next onStart bind again.
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Forces the next updateNowPlaying to look up the view and write the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any detail fetch so its callback does not show a dialog on a destroyed activity,
        // stops the blinker and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across the configuration change; onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        // Decides through the shared ParentChecker, using the "material" key, whether
        // up-navigation has a parent to go to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the layout; it must contain the ids that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout once the base class signals a delayed
        // load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads; it must be assigned before
         * execute.
         */
        Shoutcastradio_1599836081_d7c78fadab activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and returns whether any cache entry changed. With an audio
            // service it also mirrors the current track's playback state into the cache; without
            // one it only reconciles pinning with the files on disk.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableAutoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlayerIsLinked = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as the active track.
                    AudioItem currentItem = currentPlayerIsLinked ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            boolean currentTrackIsActive = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                // A pinned entry is unpinned when caching is off or its file has
                                // gone. An unpinned DOWNLOADED entry is pinned if its file exists,
                                // and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(filePath, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(filePath, true);
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download enabled, queued entries start downloading
                                // unless they are live streams or not downloadable.
                                if (enableAutoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlayerIsLinked || !currentTrackIsActive)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // active track is set to STOPPED, so a stale state from an
                                    // earlier session does not stay on screen.
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The active track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state its entry is left untouched.
                            if (currentPlayerIsLinked && currentTrackIsActive) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(filePath, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinning rules run: a pinned entry with its
                    // file present is skipped, DOWNLOADED entries are pinned or reset, and other
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.cacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filePath);
                                if (cacheItem.pinned) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(filePath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(filePath, true);
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The boolean return is autoboxed into the Object result that onPostExecute unboxes.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the rows only if something changed and the task
            // was not cancelled.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, holding the activity explicitly in a field, so the listener carries only the
     * activity and item that it forwards to.
     */
    static final class TrackResolveListener implements StreamInfoTask.DownloadListener {
        final AudioItem item;
        final Shoutcastradio_1599836081_d7c78fadab outer;
    
        TrackResolveListener(Shoutcastradio_1599836081_d7c78fadab outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public void onStationInfo(StationInfo stationInfo) {
            // Forwards the station info to setShowTrackInfo, which moves the UI work onto the main
            // thread.
            outer.setShowTrackInfo(item, stationInfo);
        }

        @Override
        public void onError(String lastStatusLine, int lastError) {
            // For these two error codes the status line is stored in lastBadHtml, where
            // isNewBadHtml compares it with an item's uri the next time details are requested;
            // other codes are ignored.
            if (lastError == -3 || lastError == -1) {
                outer.lastBadHtml = lastStatusLine;
            }
        }
    }
}
