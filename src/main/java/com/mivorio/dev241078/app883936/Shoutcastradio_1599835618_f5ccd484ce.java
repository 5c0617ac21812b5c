/*
 * An Android screen that lists radio stations, plays them through a bound audio service and lets
 * the user manage cached copies, sounds and sharing per row. The playlist is either built at once
 * from four resource arrays or loaded and expanded by a playlist manager service, whose results
 * come back as local broadcasts and replace the playlist field. User actions become intents to the
 * audio or cache service, while playback state flows back through AudioServiceReceiver to update
 * the title, time text, seek bar and play/pause buttons. Binding and receiver registration happen
 * in onStart and are undone in onStop. Setting a sound is a chain of write-settings screen,
 * storage permission and SetRingtoneService, with pendingRequestCode and pendingTrackIndex
 * carrying the request between steps.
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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context menu listener for PlaylistAdapter, so all user input funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Shoutcastradio_1599835618_f5ccd484ce extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Request code for the write settings screen
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups, also used as permission request codes
    private static final int REQUEST_CODE_CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each of these values serves three roles at once: the context menu group id added in
     * onCreateItemContextMenu, the switch key in onContextItemSelected and the permission request
     * code read back in onRequestPermissionsResult, so changing one changes all three.
     */
    private static final int REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND = 3;

    private static boolean initialStart = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
     * point before connection, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with localBroadcastManager, from onStart
     * until onStop; the null check in onStart stops double registration.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects; when it is null the context menu actions fall back to
     * starting AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Both receivers follow the same rule as audioReceiver: created and registered in onStart,
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A running cache reconciliation task, cancelled and dropped in onStop so it does not outlive
     * the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The content view of the track info dialog (id 2), inflated in onCreateDialog and then filled
     * in onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up; saved as a
     * parcelable so a recreated screen can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * result callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * A stream uri compared by isNewBadHtml; a live stream whose uri equals this value skips the
     * network lookup and shows empty station info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready, in
     * onServiceConnected or refreshPlaylistAdapter, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null when onCreateOptionsMenu removed it or the menu does not
     * exist yet; the animation helpers check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; it is true only for playlists that the
     * manager service loads or expands.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment info dialog 2 is shown until its OK button or cancel clears it; saved
     * so a recreated screen re-shows the same info.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist; onServiceConnected swaps it for the service's own object when both
     * describe the same list, so index changes by either side are seen by the other.
     */
    private Playlist playlist;
    private CacheSession cacheSession;

    // UI elements
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not chosen yet; onCreate replaces it with the default color, and the share actions
     * turn it into a label when no track text is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Context menu group (1 to 3) of a sound request that is waiting for a dialog, the settings
     * screen or a permission result; -1 means none is in flight.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position handed to setAsRingtone. -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf; applyToolbarTheme replaces it with a theme or toolbar color and
     * paints it on the control icons and texts.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound and bindPending together stop duplicate bindService calls: onStart binds only
     * when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These four flags decide which sound and share items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each run of visibilityToggler so the time text alternates between visible and
     * invisible.
     */
    private boolean tickToggle = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread where dialogs and fields can be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees a connected service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Called on the main thread when the bind started in onStart or playTrackAt completes; it
     * stores the service, refreshes the controls and reconciles the service's playlist with this
     * screen's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The service reference comes out of the binder's holder, and its get() result may be
            // null, which is why the steps below re-check audioService.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused service on this playlist resumes the blinking time text so the paused state
            // is visible right after reconnecting.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (visibilityToggler != null) {
                    visibilityToggler.start();
                }
            }
            // Without both a local playlist and a service there is nothing to reconcile or
            // auto-play.
            if (playlist == null || audioService == null)
                return;

            // Three cases: an empty service adopts this playlist; a service holding the same list
            // lends its instance to this screen and the adapter; a service playing some other list
            // is left alone so this screen does not interrupt it.
            Playlist playlist2 = audioService.getPlaylist();
            if (playlist2 == null
                    || playlist2.size() == 0) {

                // Service has no playlist yet, assign ours
                audioService.setPlaylist(playlist);
                // The value 3 is the same player type that every play intent in this class sends,
                // and auto start is switched off so merely binding does not begin playback.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.isSameAs(playlist2)) {
                playlist = playlist2;
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Same playlist, update adapter
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist2);
                }
            }

            // An explicit track index from the intent wins over the generic pending flag; both are
            // cleared afterwards so auto-play happens only once.
            if (autoPlayTrack >= 0) {
                playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrackAt(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True only when the service's playlist passes isSameAs with this screen's, and every
     * broadcast handler and button decision depends on it so playback of another list does not
     * drive this screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * When the cache service connects, its current file is set first and then the file named after
     * this screen is merged in, so the merge targets the chosen file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599835618_f5ccd484ce_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // cacheSession is dropped together with the cache service connection.
            cacheSession = null;
        }
    };

    /**
     * Resolves the icon tint and paints it on play, pause, stop, the title and the time text. A
     * color of -1 means derive the tint from the toolbar_theme attribute's primary color; any
     * other value is used as is. The text color starts equal to the tint and becomes the theme's
     * secondary color when the theme attribute resolves, so for example onCreate passes -1 and
     * onToolbarSwatchReady passes the swatch foreground.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is not set, and the default tint is then
            // kept.
            if (i != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, i));
            }
        } else {
            tintColor = color;
        }
        toolbarTextColor = tintColor;
        int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (j != 0)
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, j), tintColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackItem = (TextView) findViewById(R.id.track_title);
        if (trackItem != null) {
            trackItem.setTextColor(tintColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Blinks the time text while playback is paused: each run flips its visibility using
     * tickToggle. The Paused broadcast starts it, and Preparing, Playing and Stopped stop it and
     * force the text visible.
     */
    private BlinkTimer visibilityToggler = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(tickToggle ? View.VISIBLE : View.INVISIBLE);
                tickToggle = !tickToggle;
            }
        }
    });

    /**
     * Updates the position once a second. It re-posts itself only while the service reports
     * playing, so the loop ends by itself after pause or stop; a position of -1 means unknown and
     * shows "0:00". The seek bar branch posts on the seek bar, the other on the time view.
     */
    private Runnable progressTicker = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item as title, then artist, album and year in parentheses,
     * joined by commas; for example title "Jazz FM", no artist, album "Live", year "1999" gives
     * "Jazz FM (Live, 1999)". Remote items get a space and their uri appended. With no title the
     * uri alone is used, and a null item gives an empty body; the body is then placed into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the sound chain. It records the request, then: with storage permission
     * already granted it calls setAsRingtone at once and clears the record; when the system
     * suggests a rationale it shows an explanation first; otherwise it requests the permission
     * directly with the menu group as request code, and onRequestPermissionsResult finishes the
     * job using pendingTrackIndex.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request asynchronously
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; only OK goes on to the
                                // system request, and cancel or any other button abandons the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599835618_f5ccd484ce.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The callback method gets the result of the request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; an unknown type does nothing but
            // still clears the pending record below.
            switch (type) {
                case REQUEST_CODE_CONTEXT_MENU_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because this path finishes synchronously; leaving the values set would
            // let a later onActivityResult replay the request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting a copy no older than
     * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expanding the playlist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.LOAD",
                null,
                this,
                Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.class);

        // Pass local file name to load playlist from
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835618_f5ccd484ce_playlist.json");

        // Use maximum age in msecs
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Finishes a live stream lookup: it clears the lookup state, then on the main thread closes
     * progress dialog 3, fills the info fields and opens info dialog 2. With station data the
     * title gets the current song after two line breaks, for example "Station" plus "Song" becomes
     * "Station\n\nSong", and the status lists online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem pending, final StationInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // Station details are shown only for a non-null result that is not the object
                    // StationInfo.empty() returns; otherwise only the item title is shown and the
                    // status section stays hidden.
                    if (info != null && info != StationInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? pending.title + nl + nl + info.getSongTitle()
                                : pending.title;
                        status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = pending.title;
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared so tags left over from an earlier file
                    // lookup do not appear in a stream's dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pending.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(pending.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, since they can be different
     * objects, then persists the mode name under PLAYLIST_MODE, which getPlaylistMode reads back
     * first. A null or empty message skips the toast, as the options menu path does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        // Save playlist mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display feedback
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through its setter, the local
     * playlist through its field, and the name is saved under REPEAT_MODE with a synchronous
     * commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        // Save repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener handles both buttons, so callers switch on the button id; the cancel listener
     * covers back and outside touches, which fire neither button.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the sound chain when the app cannot modify system settings: it records the
     * request and, on OK, opens the system screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS so onActivityResult can continue the chain.
     */
    private void showWriteSettingsDialog(int typeId, int position) {
        pendingRequestCode = typeId;
        pendingTrackIndex = position;
        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Keeps exactly one of play and pause visible: pause shows only when isActive is true and the
     * service is on this playlist. For example the Paused broadcast passes false, so play
     * reappears even though the service still holds this list.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean show = isActive && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599835618_f5ccd484ce_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A background of -1 means no swatch color, leaving the controls bar as it was; the foreground
     * goes to applyToolbarTheme, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(fgColor);
    }

    /**
     * Return from the write-settings screen: when the permission is now granted and a request is
     * still recorded, the chain moves on to the storage permission step; otherwise the record is
     * dropped. Other request codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id. Play hands this playlist to the service and sends the play
     * action with the current index, or 0 without a playlist. Previous and next go through the
     * service only when it plays this list; otherwise they only move the local selection and
     * redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        // Invalid params
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels in the intent because the service receives its own play action
                // independently of setPlaylist above.
                int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", selectedIndex);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Moving the selection locally lets the user pick a row while another list is playing,
            // without disturbing that playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast notice = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                notice.show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast notice = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                notice.show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle
            Playlist.ShuffleMode mode = getPlaylistMode();
            // getPlaylistMode prefers the saved preference, so the toggle follows what the user
            // last chose; any mode other than SEQUENTIAL counts as shuffle being on.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat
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

    /**
     * Handles a row's context menu choice. onCreateItemContextMenu stores the track position as
     * the item id and the action as the group id, so -1 means no row. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and
     * 15 play, 16 pauses, 17 stops, 18 stops and resets progress, and 19 deletes the cached file;
     * handled groups return true even when their checks stop them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent recordedTrackIntent;

        boolean canWrite;
        switch (item.getGroupId()) {
            // Groups 1 to 3 go through a chain: the system write-settings screen first if needed,
            // then the storage permission, then setAsRingtone. The track position travels through
            // pendingTrackIndex at each step.
            case REQUEST_CODE_CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // Before Android 6.0 canWriteSettings is true, so older devices skip the
                    // settings screen and go straight to the storage permission.
                    canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(REQUEST_CODE_CONTEXT_MENU_RINGTONE, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_CONTEXT_MENU_RINGTONE, position);
                    }
                }
                break;

            case REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    canWrite = canWriteSettings();
                    if (canWrite) {
                        requestRingtonePermission(REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND, position);
                    } else {
                        showWriteSettingsDialog(REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND, position);
                    }
                }
                break;

            // Shares a text built from the chosen row rather than from what is playing; a missing
            // playlist or row shows an error toast instead and no chooser opens.
            case 4:     // share
                if (shareAllowed) {
                    Intent intent = null;
                    int msgId;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String nowPlaying = buildNowPlayingText(playlistItem);
                            // Falls back to a label derived from accentColor when the built text
                            // is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                            }
                            // Launch the built-in share intent chooser
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and opens progress dialog 3; the actual lookup starts in
            // onPrepareDialog(3).
            case 6:     // track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }

                break;
            // Downloads the row and then plays it. A play intent carrying the track index,
            // playlist id, manager action prefix and title is wrapped in a PendingIntent and given
            // to the cache service as its autoplay intent. A second PendingIntent that reloads the
            // saved playlist file rides along, so the play step can rebuild the list. Live streams
            // and items that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Request code only used as intent id for pending intent
                        int requestCode = RequestCodes.next();

                        Playlist requestPlaylist = playlist;
                        String trackTitle = playlistItem.title;
                        // Setup intent for playlist playing track in audio mode
                        Intent recordIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        recordIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                        recordIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (requestPlaylist != null)
                            recordIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", requestPlaylist.id);
                        recordIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            recordIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                        Intent loadIntent = Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599835618_f5ccd484ce_playlist.json");
                        recordIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, recordIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD action that carries the uri, the autoplay
                            // flag and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, playPendingIntent);
                            } else {
                                // Start audio cache service with download and autoplay
                                recordedTrackIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                recordedTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playlistItem.uri);
                                recordedTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                recordedTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(recordedTrackIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay, skipping live streams and non-downloadable items
            // like group 11.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Start audio cache service with download command
                            recordedTrackIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            recordedTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playlistItem.uri);
                            recordedTrackIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(recordedTrackIntent);
                        } else {
                            audioCacheService.downloadFile(playlistItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pauses only when this row is the current track of the list the service is playing,
            // so pausing from any other row has no effect.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        // Pause current playlist
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        // Stop current playlist
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current playing row it stops playback and resets the stored progress to 0;
            // for any other row it resets only the progress, which needs the cache service. The
            // rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrent = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        // Stop current playlist
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Stop player
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Refresh indicators
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, through the bound service when available or by starting it
            // with a DELETE action.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            Intent recordedTrackIntent2 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            recordedTrackIntent2.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playlistItem.uri);
                            startService(recordedTrackIntent2);
                        } else {
                            audioCacheService.removeCachedFile(playlistItem.uri);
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
     * Builds the screen in this order: controls stub, button listeners, list, restored state,
     * intent extras, then the playlist source. A playlist that is not expandable is built at once
     * from resources; an expandable one is loaded by the manager service, or, when the manager is
     * already loading or expanding, this screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599835618_f5ccd484ce_activity_title);

        // Create player UI controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The list view is required here; later code such as playTrackAt and the broadcast
        // receivers use trackList without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        // Restore state if necessary. In other words if activity was recreated.
        boolean waitingForTrackInfo;
        // waitingForTrackInfo is true when the info dialog was showing or a lookup was still
        // running; it later chooses the maximum age passed to startPlaylistLoad.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            waitingForTrackInfo = showingTrackInfo;
            // These keys must match exactly the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                waitingForTrackInfo = true;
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

            // The refresh animation request and the menu flags are restored so onCreateOptionsMenu
            // rebuilds the same refresh item state.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            waitingForTrackInfo = false;
        }

        // Process intent extras if there is an intent
        Intent intent = getIntent();
        if (intent != null) {
            // This is read only on the first creation, so a recreated screen does not queue
            // autoplay again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation so a recreated screen does not auto-play the first track.
        autoPlayPending = false;

        // The manager already has a load or expansion running, so no new one is started; only on a
        // fresh creation are the flags computed, and the refresh animation is shown while an
        // expansion runs.
        if (Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599835618_f5ccd484ce_track_types, R.array.Shoutcastradio_1599835618_f5ccd484ce_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise expandability is checked against the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599835618_f5ccd484ce_track_types,
                    R.array.Shoutcastradio_1599835618_f5ccd484ce_track_files);

            if (!playlistExpandable) {
                // A fixed list is built directly from the files, titles, descriptions and types
                // arrays, with the assets folder that asset lookups in onPrepareDialog also use.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599835618_f5ccd484ce/radio_playlist_40";

                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Shoutcastradio_1599835618_f5ccd484ce_track_files,
                        R.array.Shoutcastradio_1599835618_f5ccd484ce_track_titles,
                        R.array.Shoutcastradio_1599835618_f5ccd484ce_track_descriptions,
                        R.array.Shoutcastradio_1599835618_f5ccd484ce_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, which the download-and-play action later
                // sends as PLAYLIST_ID.
                withTracks.id = getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistAdapter();
            } else {
                refreshNeeded = true;

                // Playlist needs to be loaded; a day-old saved copy is acceptable unless track info is pending
                long duration = (!showingTrackInfo && !waitingForTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(duration);
            }
        }

        // Volume keys should increase/decrease media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // The rotation at creation time is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its tint from the theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog refills them on every showDialog.
     * Dialog 2 shows track info in the inflated trackInfoView, and both its OK and cancel clear
     * showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task exists; removeDialog drops the dialog
                        // so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Pins the share action or removes it, and keeps the refresh item only when refreshNeeded is
     * set. A refresh animation requested before the menu existed (progressActive) is started now
     * that refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu); // Show/initialize options menu

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Re-use the current action value from the progressActive flag
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any running lookup and stops the blink timer before the screen goes away; dropping
     * audioService stops later callbacks from using the service through this screen.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        visibilityToggler.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle items set handled to false, so the superclass also
     * sees them; the repeat items count as handled only when a playlist exists. Refresh saves the
     * scroll position and starts an expansion, and stop and goto_current_track are always marked
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (itemId == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast notice = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            notice.show();
            handled = true;
        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            // Prefers the service's now-playing text when it has a current track, skipping the
            // no_track placeholder, and appends the uri of a remote item; otherwise it falls back
            // to this screen's selected item.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                // Playing so add any URI
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
            } else {
                // Use last selected track if there is one
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            // Still empty, for example with nothing selected, so the accent color label is shared
            // instead.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
            }

            // Launch the built-in share intent chooser
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            savePlaylistState();
            startPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll position and playback state on each pause so restoreScrollPosition can
     * return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the saved strings into the view, hiding
     * empty sections; for dialog 3 it starts the right lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section toggles its heading, divider and text together, so an empty artist
                // hides all three views rather than leaving an empty heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Scroll view so that it is at the last saved position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without a pending item there is nothing to look up, so the dialog is removed by a
            // posted call, which runs after the current showDialog call has finished.
            final AudioItem pending = pendingItem;
            if (pending == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else if (pending.type.isLiveStream()) {
                if (isNewBadHtml(pending.uri)) {
                    pendingItem = pending;
                    // The callback object gets this screen and the pending item; the task
                    // reference is kept so cancel and onDestroy can stop it.
                    StreamInfoTask resolver = new StreamInfoTask(new Shoutcastradio_1599835618_f5ccd484ce$15(this, pending));
                    infoTask = resolver;
                    resolver.execute(new String[]{pending.uri});
                } else {
                    showTrackInfo(pending, StationInfo.empty());
                }
            } else {
                // Files and remote tracks read tags; the callback clears the lookup state and
                // switches to the main thread before touching dialogs and fields.
                pendingItem = pending;
                TrackInfoCallback client = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo tags) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = pending.title;
                                    // Missing tags become empty strings, which hides those
                                    // sections in dialog 2.
                                    trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
                                    trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
                                    trackInfoYear = tags != null && tags.year != null ? tags.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pending.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are joined with the playlist folder, for example folder
                // "Shoutcastradio_1599835618_f5ccd484ce/radio_playlist_40" and uri "a.mp3" give
                // ".../radio_playlist_40/a.mp3"; an empty folder leaves the uri unchanged.
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(client);
                    infoTask = assetTask;
                    try {
                        String uri = pending.uri;
                        String folder = (playlist != null) ? playlist.folder : "Shoutcastradio_1599835618_f5ccd484ce/radio_playlist_40";
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset files are read by uri in a task that gets the same callback.
                    RemoteInfoTask streamTask = new RemoteInfoTask(client);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{pending.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the menu group passed in requestRingtonePermission; only a granted
     * first result goes on to setAsRingtone with the stored row. The pending record is cleared
     * afterwards in every case, granted, denied or unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist refreshes ads and re-syncs with the manager: EXPANDED
     * runs a new expansion, SAVED reloads with the one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistState = Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistState == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog is showing; otherwise the last stored value is saved with the other
     * track info strings.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state of track info dialog if showing
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Binds to the audio service with a START action unless bound or a bind is already pending,
     * then registers receivers for playback, ringtone and playlist manager broadcasts, each only
     * if not registered yet. updateNowPlayingUi does nothing until the service is connected, so
     * the connection callback repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the three receivers and drops cached
     * views so the next start finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset only when a connection was made, after which the next
        // onStart can bind again.
        if (serviceBound) {
            // Detach from service
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear UI references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to audio service broadcasts, but only while the service plays this screen's playlist.
     * State changes update title, time, buttons and blinking, and then redraw the rows so row
     * indicators follow; position, text and error broadcasts update only their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing resets the time to "0:00", shows pause and stops blinking so the
                    // new track starts from a clean display.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (visibilityToggler != null && timeCurrentView != null) {
                            visibilityToggler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (visibilityToggler != null && timeCurrentView != null) {
                            visibilityToggler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink; the time text keeps its last value.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (visibilityToggler != null) {
                            visibilityToggler.start();
                        }
                        break;

                    // Stopped is the only place that looks up the seek bar; it zeroes the time,
                    // shows play and clears the title unless it is already the no_track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (visibilityToggler != null && timeCurrentView != null) {
                            visibilityToggler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the status text while playback is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a missing message leaves the title
                // unchanged.
                String toastStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (toastStr != null) {
                    setTrackTitle(toastStr);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A load or expansion replaces the playlist, resets repeat
     * to OFF and applies the saved shuffle mode, re-selects the service's track in the new list
     * and redraws the rows. Only a load saves the list again and refreshes the controls; only an
     * expansion or an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine if active playlist is currently loaded in service
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSelection(playlist);
                    refreshPlaylistAdapter();

                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        // Replace currently playing playlist and continue playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (visibilityToggler != null) {
                            visibilityToggler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was usable, so the list is rebuilt from resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if active playlist is currently loaded in service
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSelection(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaying) {
                        // Replace currently playing playlist and continue playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here, by ending the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(status);
                    switch (playlistState) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on disk and with playback, off the main thread. The
     * activity field must be set before execute, since doInBackground reads everything through it.
     * The result is a Boolean telling whether any entry changed, and onPostExecute redraws the
     * rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Shoutcastradio_1599835618_f5ccd484ce activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean cacheEnabled;
            boolean autoDownload;
            String uri;
            CacheItem.CacheState cacheState;
            AudioItem item;
            boolean isCurrent;
            boolean isUpdated = false;

            // Without a playlist or a bound cache service there is nothing to check, so false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            cacheEnabled = CacheSettings.isCacheEnabled();
            autoDownload = CacheSettings.isAutoDownloadEnabled();

            // Without the audio service only pinning is fixed. A pinned entry stays pinned when
            // caching is on and its file exists, otherwise it is unpinned; an unpinned DOWNLOADED
            // entry is pinned when its file exists, otherwise reset to NONE; entries in other
            // states are skipped.
            if (activity.audioService == null) {
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    uri = audioItem.uri;
                    if (activity.audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                            if (cacheEnabled && activity.isDownloadedFile(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setPinned(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (cacheEnabled && activity.isDownloadedFile(cacheItem.fileName)) {
                                activity.audioCacheService.setPinned(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        isUpdated = true;
                    }
                }
            } else {
                // With the service, pinning is fixed the same way, and statuses also follow
                // playback: queued entries start downloading when auto download is on, and entries
                // marked PLAYING or STREAMING that are not the current track become STOPPED.
                boolean isActiveListPlaying = activity.isPlayingCurrentPlaylist();
                // AudioItem.empty() acts as a value that matches no track when the service is
                // playing another playlist. This makes isCurrent false for every row.
                AudioItem audioItem = (isActiveListPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    // isCurrent compares each row with the service's current item, or with
                    // AudioItem.empty() when the service plays another list.
                    isCurrent = item.isSameAs(audioItem);
                    if (activity.audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                            if (!cacheEnabled || !activity.isDownloadedFile(cacheItem.fileName)) {
                                activity.audioCacheService.setPinned(uri, false);
                                isUpdated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.isDownloadedFile(cacheItem.fileName)) {
                                activity.audioCacheService.setPinned(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            isUpdated = true;
                        }
                        cacheState = cacheItem.state;
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isActiveListPlaying || !isCurrent)) {
                            // Flag as no longer playing
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            isUpdated = true;
                        }
                    }

                    // The current row takes its status from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused. In any other state the row is left
                    // untouched and the loop moves on without counting a change.
                    if (isActiveListPlaying && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        isUpdated = true;
                    }
                }
            }

            return isUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the redraw; otherwise the Boolean from doInBackground decides it.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean isUpdated;
            if (!isCancelled()) {
                isUpdated = (Boolean) obj;
                if (isUpdated && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, and setAsRingtone passes only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A null telephony manager counts as having telephony; PHONE_TYPE_NONE means no phone radio,
     * which hides the ringtone item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Last step of the sound chain. It requires mounted external storage, a playlist and a valid
     * position, so a cleared index of -1 ends in the could-not-get-item toast. Live streams cannot
     * become sounds, and ringtones need telephony. The item, its folder and the type go to
     * SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioData = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioData = playlist.getItem(position);
                }
                if (audioData != null) {
                    // Live streams cannot be used as a sound
                    if (audioData.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service to set ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioData);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Write-settings permission has a runtime check only from Android 6.0 (M); earlier versions
     * grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Shoutcastradio_1599835618_f5ccd484ce.this);
        }
        return true;
    }

    /**
     * The playlist object travels through a static field on the manager class, set before
     * startService so the service finds it when it handles the SAVE action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.SAVE",
                null,
                this,
                Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.class);

        // Pass local file name to save playlist to
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835618_f5ccd484ce_playlist.json");

        // Pass playlist object using static playlist reference on the manager class
        Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looks up the time view on first use, so the view reference survives until it is found.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Refreshes the controls from the service when it plays this screen's list. The title is
     * refilled only when trackTitleView is null, which happens after onStop or playTrackAt cleared
     * it. While playing, the one-second progress ticker is started.
     */
    private void updateNowPlayingUi() {
        // Restore UI values if activity was stopped and is starting again
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1
                        ? TimeFormatter.format(seekPosition)
                        : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Order of sources: saved preference, then the local playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * statusText is updated even when the view cannot be found, so saved state and the Stopped
     * handling still see the last text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Keeps the service's selection valid after a reload. If the service's list does not match and
     * is a different list altogether, the method returns without handing anything over, so other
     * playback is left alone. Otherwise the index is kept when the item at that index is still the
     * service's current item, or found again by item and then by uri. The playback state is copied
     * to the new list and the list goes to the service.
     */
    private void applyPlaylistSelection(Playlist list) {
        if (audioService != null && list != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(list)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // The service's own selection no longer points at its current item in the new
                    // list, so look that item up in the new list. For example, if a reload moved
                    // the playing station from index 3 to index 5, index 5 gets selected.
                    if (trackIndex == -1 || !AudioItem.areSame(list.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Find the currently playing item in the new list
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = list.indexOf(trackItem);
                            if (trackIndex == -1) {
                                // Try again matching just the uri
                                trackIndex = list.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own selection unchanged.
                    if (list.isValidIndex(trackIndex)) {
                        list.setCurrentIndex(trackIndex);
                    }
                }
                list.playbackState = audioService.getState();
            }

            // Indicate which playlist to play when playback starts
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Reads the row saved by savePlaylistState from this activity's own preferences, starting at
     * row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        // Restore the previous scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playback
     * state name and current index when a playlist exists; nothing is saved before the layout
     * manager exists.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Didn't find a visible item so just use the first one
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the scroll position and player state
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
     * A shared preferences file for shuffle and repeat modes, separate from the per-activity
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Negative positions, such as a row that is no longer bound to data, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Start playing selected track
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The position becomes every item's id and the action becomes the
     * group id, which is how onContextItemSelected recovers both. The ringtone item also needs
     * telephony, and the info item needs a real item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem contextItem = playlist.getItem(position);
        if (contextItem != null) {
            menu.setHeaderTitle(contextItem.title);
            menu.add(6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(REQUEST_CODE_CONTEXT_MENU_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(REQUEST_CODE_CONTEXT_MENU_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(REQUEST_CODE_CONTEXT_MENU_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Rebuilds the playlist from resources in the manager service. A template list with the same
     * folder, source, modes and id as onCreate's is passed through the static field, the four
     * resource array ids and the file name travel as extras, and the manager is asked to save
     * after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599835618_f5ccd484ce/radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Pass playlist object using static playlist reference on the manager class
        Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resource IDs that control which files are included in the playlist
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599835618_f5ccd484ce_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599835618_f5ccd484ce_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599835618_f5ccd484ce_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599835618_f5ccd484ce_track_types);

        // Pass local file name to save playlist to
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835618_f5ccd484ce_playlist.json");

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this screen as context and as both
            // listeners; later calls just swap in the new playlist.
            trackList.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_shoutcastradio_1599835618_f5ccd484ce));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play starts only when the service is stopped, or paused on another list, so a
        // running or paused track of this list is not interrupted. autoPlayTrack is cleared even
        // when nothing starts; without a service the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Empty or null messages show nothing.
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
     * Selects the row and starts it. The item is taken from the adapter, so nothing plays without
     * an adapter or a service. The play intent carries the index; clearing trackTitleView lets
     * updateNowPlayingUi refill the title, and when not bound the same intent is used to bind.
     */
    private void playTrackAt(int position) {
        // Set playlist track index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Start playing selected track
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Indicate which playlist to play when playback starts
            audioService.setPlaylist(playlist);

            // Start playing
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
            startService(intent);

            // No text until track starts
            trackTitleView = null;

            if (!serviceBound) {
                // Attempt to bind to service in case not bound
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String webPage) {
        return (webPage != null && !webPage.equals(lastBadHtml));
    }

    /**
     * Checks the cache service's path for the file on disk; false when the cache service is not
     * bound or the name is null or empty.
     */
    private boolean isDownloadedFile(String uri) {
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String fileName = audioCacheService.getFilePath(uri);
            return (new File(fileName).exists());
        }
        return false;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressActive records
     * the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            pending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // Remember to start once the menu item exists
        progressActive = pending;
    }

    /**
     * Collapses the action view if present and clears the recorded request, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }
}
