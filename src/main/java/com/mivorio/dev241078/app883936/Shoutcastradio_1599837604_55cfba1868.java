/*
 * Drives a radio playlist screen. It lists a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors playback in a control bar with
 * play, pause, stop, a time label and a title. The playlist is either built directly from resource
 * arrays or loaded and expanded by the PlaylistManager service, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist, a handoff to the audio service and a list
 * refresh. AudioServiceReceiver and progressRunnable keep the control bar current, but only while
 * the service is playing this screen's playlist as judged by isPlayingPlaylist. Context-menu
 * actions can set a track as a sound after the permission flows, share it, show track or station
 * info through a background lookup, or drive the cache. Bindings and receivers are created in
 * onStart and released in onStop, and dialog and progress state travel across recreation in the
 * saved-instance bundle.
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

/**
 * The activity is its own adapter item-click and context-menu listener, so refreshList hands the
 * PlaylistAdapter this instance for both roles. As View.OnClickListener it serves the play, pause
 * and stop buttons wired in onCreate and any other control whose id onClick recognises.
 */
public class Shoutcastradio_1599837604_55cfba1868 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * Last text written by setTrackTitle. It is saved as StatusText, written back in onCreate, and
     * compared against the no_track string when a stop or a text change decides whether to blank
     * the title.
     */
    private String statusText;
    /**
     * Filled from the binder in audioConnection and cleared in onDestroy. Binding is asynchronous,
     * so almost every playback path checks this for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection. The context-menu cache actions send an intent to
     * AudioCacheService instead when this is null, except cancel, which needs the bound service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background cache scan does not keep running after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position from its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info text. It is saved with the instance state and reapplied by
     * a posted scroll once the dialog has laid out its text.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the track-info dialog's content. showTrackInfo fills them,
     * onPrepareDialog hides each section whose string is null or empty, and onSaveInstanceState
     * keeps all of them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while a lookup runs and is saved as
     * GettingTrackInfo, so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup behind progress dialog 3. Cancelling that dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl. A live stream whose URL equals this value skips the network
     * lookup and shows empty station info at once.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a playlist that must go through PlaylistManager. It
     * controls saving in onStop and reloading in onRestart, and it is restored from the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both a playlist and a bound service exist. It is cleared
     * after use, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item has been removed from the
     * menu. startRefreshProgress parks its request in progressStartPending while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner start that arrived before the refresh item existed. onCreateOptionsMenu applies
     * it, and it is carried through the saved state.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the options menu keeps the refresh item. It becomes true only when the
     * playlist is expandable.
     */
    private boolean refreshActionNeeded;
    /**
     * True from showTrackInfo until the dialog is closed with OK or cancelled. onPrepareDialog
     * fills dialog 2 only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with
     * ColorUtils.getDefaultColor. The share fallbacks use it to pick a label through
     * ColorUtils.getLabel.
     */
    int themeColor = -1;
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * A sound request waiting on a permission answer. The type is the menu type (1 ringtone, 2
     * notification, 3 alarm) and the index is the playlist position. -1 in both means nothing is
     * waiting, and every decline, cancel and result path resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * audioServiceBinding marks a bind that is still in flight, so onStart and playTrack do not
     * bind twice. onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches for the context menu. Each switch gates both adding its entry in
     * onCreateItemContextMenu and acting on it in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * Read by onCreateOptionsMenu to decide whether the share item stays in the menu.
     */
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the activity, so runnables posted here run on the thread that constructed it.
     * Track-info results and deferred dialog removals go through this handler.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the current display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is read only on
     * a fresh start and then consumed by refreshList or by onServiceConnected, whichever first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. On connect it refreshes the controls and reconciles the
     * service's playlist with this screen's playlist before running any pending autoplay.
     */
    private android.content.ServiceConnection audioConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the binder's serviceRef. The null checks that follow
            // cover the case where no service comes back.
            Shoutcastradio_1599837604_55cfba1868.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1599837604_55cfba1868.this.audioServiceBound = true;
            // Refreshes the controls right away, so a track that was already playing shows its
            // title and time as soon as the screen binds.
            Shoutcastradio_1599837604_55cfba1868.this.updateNowPlayingUi();
            // A paused track on this playlist makes the time label blink, the same way the Paused
            // broadcast does.
            if (Shoutcastradio_1599837604_55cfba1868.this.audioService != null && Shoutcastradio_1599837604_55cfba1868.this.isPlayingPlaylist() && Shoutcastradio_1599837604_55cfba1868.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599837604_55cfba1868.this.blinker != null) {
                Shoutcastradio_1599837604_55cfba1868.this.blinker.start();
            }

            // When the service already holds a non-empty list that isSameAs this one, the activity
            // adopts the service's object, so both share its current index and state, and the
            // adapter gets it too. When the service has no list or an empty one, it receives this
            // activity's list. A service holding a different non-empty list is left unchanged.
            if (Shoutcastradio_1599837604_55cfba1868.this.playlist != null && Shoutcastradio_1599837604_55cfba1868.this.audioService != null) {
                Playlist newPlaylist = Shoutcastradio_1599837604_55cfba1868.this.audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Shoutcastradio_1599837604_55cfba1868.this.playlist.isSameAs(newPlaylist)) {
                        Shoutcastradio_1599837604_55cfba1868.this.playlist = newPlaylist;
                        Shoutcastradio_1599837604_55cfba1868.this.audioService.playerType = 3;
                        Shoutcastradio_1599837604_55cfba1868.this.audioService.setAutoStart(false);
                        android.support.v7.widget.RecyclerView.Adapter adapter = Shoutcastradio_1599837604_55cfba1868.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Shoutcastradio_1599837604_55cfba1868.this.audioService.setPlaylist(Shoutcastradio_1599837604_55cfba1868.this.playlist);
                    Shoutcastradio_1599837604_55cfba1868.this.audioService.playerType = 3;
                    Shoutcastradio_1599837604_55cfba1868.this.audioService.setAutoStart(false);
                }

                // An explicit track from the launch intent wins over autoPlayPending. Both are
                // consumed here, so a later reconnect does not start playback again.
                if (Shoutcastradio_1599837604_55cfba1868.this.autoPlayTrack >= 0) {
                    Shoutcastradio_1599837604_55cfba1868.this.playTrack(Shoutcastradio_1599837604_55cfba1868.this.autoPlayTrack);
                    Shoutcastradio_1599837604_55cfba1868.this.autoPlayTrack = -1;
                    Shoutcastradio_1599837604_55cfba1868.this.autoPlayPending = false;
                } else if (Shoutcastradio_1599837604_55cfba1868.this.autoPlayPending) {
                    Shoutcastradio_1599837604_55cfba1868.this.playTrack(0);
                    Shoutcastradio_1599837604_55cfba1868.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            Shoutcastradio_1599837604_55cfba1868.this.audioServiceBound = false;
        }
    };
    /**
     * Receives the cache-service binding and keeps its instance in audioCacheService for the
     * context-menu and CacheSyncTask paths.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Shoutcastradio_1599837604_55cfba1868.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1599837604_55cfba1868.this.cacheServiceBound = true;
            // The shared cache file is selected first, and then this screen's own cache file,
            // whose name differs from the shared one, is merged in.
            Shoutcastradio_1599837604_55cfba1868.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Shoutcastradio_1599837604_55cfba1868.this.audioCacheService.loadAndMerge("Shoutcastradio_1599837604_55cfba1868_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Shoutcastradio_1599837604_55cfba1868.this.cacheServiceBound = false;
            // The cache session is dropped together with the binding.
            Shoutcastradio_1599837604_55cfba1868.this.cacheSession = null;
        }
    };
    /**
     * Each tick flips the time label between VISIBLE (0) and INVISIBLE (4). The blinker starts
     * when playback pauses on this playlist; Stopped, Preparing and Playing stop it and force the
     * label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1599837604_55cfba1868.this.currentTimeView != null) {
                Shoutcastradio_1599837604_55cfba1868.this.currentTimeView.setVisibility(Shoutcastradio_1599837604_55cfba1868.this.timeVisible ? 0 : 4);
                Shoutcastradio_1599837604_55cfba1868.this.timeVisible = !Shoutcastradio_1599837604_55cfba1868.this.timeVisible;
            }

        }
    });
    /**
     * Blink phase: the next tick applies this value and then inverts it.
     */
    private boolean timeVisible = false;
    /**
     * Polls the service position once a second. It writes the position to the seek bar, if one has
     * been found, and to the time label, then reposts itself on that view only while the service
     * reports playing. Pausing or stopping therefore ends the loop by itself.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1599837604_55cfba1868.this.audioService != null) {
                if (Shoutcastradio_1599837604_55cfba1868.this.seekBar != null) {
                    int seekPosition = Shoutcastradio_1599837604_55cfba1868.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label shows 0:00.
                    if (seekPosition != -1) {
                        Shoutcastradio_1599837604_55cfba1868.this.seekBar.setProgress(seekPosition);
                        Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Shoutcastradio_1599837604_55cfba1868.this.seekBar.setProgress(seekPosition);
                        Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText("0:00");
                    }

                    if (Shoutcastradio_1599837604_55cfba1868.this.audioService.isPlaying()) {
                        Shoutcastradio_1599837604_55cfba1868.this.seekBar.postDelayed(Shoutcastradio_1599837604_55cfba1868.this.progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar only the label is updated. The repost goes through
                    // currentTimeView, which setCurrentTimeText has just looked up if needed.
                    int seekPosition = Shoutcastradio_1599837604_55cfba1868.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText("0:00");
                    }

                    if (Shoutcastradio_1599837604_55cfba1868.this.audioService.isPlaying()) {
                        Shoutcastradio_1599837604_55cfba1868.this.currentTimeView.postDelayed(Shoutcastradio_1599837604_55cfba1868.this.progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds share text for an item: the title, then a bracketed, comma-separated list of
     * whichever of artist, album and year are non-empty, then the URI for remote items; an
     * untitled item gives its URI alone. For example, title Song, artist Band, empty album and
     * year 1999 give Song (Band, 1999). The result is formatted into listening_to, so a null item
     * still gives that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem originalItem) {
        String text = "";
        if (originalItem != null) {
            String title = originalItem.title;
            if (title != null && title.length() > 0) {
                String artist = originalItem.artist;
                String album = originalItem.album;
                String year = originalItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                // Remote items also get their URI appended after a separating space.
                if (originalItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + originalItem.uri;
                }
            } else {
                // Untitled item: the URI is used when present; otherwise the text stays empty.
                String url = originalItem.uri;
                if (url != null && url.length() > 0) {
                    text = originalItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a track as a sound, reached once write-settings access is settled.
     * It records the request, then either asks for external-storage write permission or, when that
     * is already granted, converts the menu type and calls setTrackAsSound. The menu type doubles
     * as the permission request code, which is how onRequestPermissionsResult later knows which
     * sound was wanted.
     */
    private void setAsSoundWithPermission(int toneType, int index) {
        this.pendingRingtoneType = toneType;
        this.pendingRingtoneIndex = index;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // If the user declined before, the reason is explained first. OK (-1) in the confirm
            // dialog issues the request; Cancel (-2), any other button or a back-cancel drop the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType = -1;
                                Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599837604_55cfba1868.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType);
                                return;
                            default:
                                Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType = -1;
                                Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType = -1;
                        Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneIndex = -1;
                    }
                });
            } else {
                // No explanation is needed, so the request goes out at once. The answer reaches
                // onRequestPermissionsResult with toneType as its request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, toneType);
            }
        } else {
            // Permission is already held. Menu types 1 and 2 pass through unchanged and menu type
            // 3 becomes sound type 4, the alarm case in getSoundTypeName; any other value sets
            // nothing.
            switch (toneType) {
                case 1:
                    this.setTrackAsSound(index, 1);
                    break;
                case 2:
                    this.setTrackAsSound(index, 2);
                    break;
                case 3:
                    this.setTrackAsSound(index, 4);
            }

            // The work above was started synchronously, so nothing is left pending.
            this.pendingRingtoneType = -1;
            this.pendingRingtoneIndex = -1;
        }

    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON, passing the maximum age through
     * unchanged; this class uses 0 and 86,400,000 ms, which is one day. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599837604_55cfba1868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837604_55cfba1868_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * Last step of a track-info lookup. It clears the task and item markers, then on the handler's
     * thread closes progress dialog 3, fills the trackInfo fields and shows dialog 2. Station info
     * puts the song title under the item title after a blank line and adds a status block; without
     * station info only the item title and description remain.
     */
    void showTrackInfo(final AudioItem originalItem, final StationInfo tiInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1599837604_55cfba1868.this.removeDialog(3);
                    String description;
                    // The test against StationInfo.empty() uses !=, so it is an identity
                    // comparison and not an equality check.
                    if (tiInfo != null && tiInfo != StationInfo.empty()) {
                        String NEW_LINE = System.getProperty("line.separator");
                        if (tiInfo.getSongTitle().length() > 0) {
                            Shoutcastradio_1599837604_55cfba1868.this.trackInfoTitle = originalItem.title + NEW_LINE + NEW_LINE + tiInfo.getSongTitle();
                        } else {
                            Shoutcastradio_1599837604_55cfba1868.this.trackInfoTitle = originalItem.title;
                        }

                        // Five lines joined by the platform line separator: online or offline (a
                        // non-zero status means online), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        description = Shoutcastradio_1599837604_55cfba1868.this.getString(tiInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEW_LINE + Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.metadata_current_listeners, new Object[]{tiInfo.currentListeners, tiInfo.uniqueListeners}) + NEW_LINE + Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.metadata_peak_listeners, new Object[]{tiInfo.peakListeners}) + NEW_LINE + Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.metadata_max_listeners, new Object[]{tiInfo.maxListeners}) + NEW_LINE + Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.metadata_bitrate, new Object[]{tiInfo.bitrate});
                    } else {
                        Shoutcastradio_1599837604_55cfba1868.this.trackInfoTitle = originalItem.title;
                        description = "";
                    }

                    Shoutcastradio_1599837604_55cfba1868.this.trackInfoShoutcast = description;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for station lookups.
                    Shoutcastradio_1599837604_55cfba1868.this.trackInfoArtist = "";
                    Shoutcastradio_1599837604_55cfba1868.this.trackInfoAlbum = "";
                    Shoutcastradio_1599837604_55cfba1868.this.trackInfoYear = "";
                    Shoutcastradio_1599837604_55cfba1868.this.trackInfoDescription = originalItem.description;
                    Shoutcastradio_1599837604_55cfba1868.this.trackInfoScrollY = 0;
                    Shoutcastradio_1599837604_55cfba1868.this.showingTrackInfo = true;
                    Shoutcastradio_1599837604_55cfba1868.this.showDialog(2);
                    Shoutcastradio_1599837604_55cfba1868.this.isNewFailedUrl(originalItem.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, which may be
     * distinct objects, then stores it as PLAYLIST_MODE so getPlaylistMode can reapply it when a
     * playlist is rebuilt. A toast appears only for a non-empty message, so the options-menu
     * paths, which pass null, stay silent.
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

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by its enum constant name, and getPlaylistMode reads it back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat: the service through its setter first, then the
     * local list, then REPEAT_MODE in the preferences. The repeat button in onClick reads the
     * local playlist's mode, so with no playlist every tap starts again from OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener handles both buttons, and callers tell them apart by which: -1 for positive, -2
     * for negative. Back or outside dismissal reaches cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play (GONE, 8) only while the service plays this screen's playlist; in
     * every other case play is shown and pause hidden. Both button views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl. A null URL never counts as
     * new, so it never starts a lookup.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Used when the system write-settings permission is missing. It records the request, asks for
     * confirmation, and on OK opens the system screen for this package with request code 50.
     * onActivityResult then continues with setAsSoundWithPermission if access was granted.
     */
    private void setAsSoundWithSettingsPermission(int ringtoneType, int index) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingRingtoneIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType = -1;
                        Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599837604_55cfba1868.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType = -1;
                        Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
                Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneType = -1;
                Shoutcastradio_1599837604_55cfba1868.this.pendingRingtoneIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list already matches this activity's list, the index handling
                // below is skipped. A service list that neither matches the old list nor isSameAs
                // the new one ends the method without any handoff.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the new list's item there is the one
                    // playing. Otherwise the playing item is looked up in the new list, by identity
                    // first and by URL second. -1 means not found and leaves the new list's own
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, which saveListPosition
                // later stores as playerState.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Also reached when the service has no playlist at all, in which case the new list is
            // simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Duration 0 is Toast.LENGTH_SHORT; the text is set on each call.
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and for ringtones (type 1) that
     * isNotGsmPhone is true. Each failure shows a long toast (1 is LENGTH_LONG). On success the
     * item, folder and type go to SetRingtoneService, whose outcome returns as a local broadcast.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), 1).show();
                    } else if (!this.isNotGsmPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), 1).show();
        }

    }

    /**
     * Lazy lookup of the time label. The cached view is also used by progressRunnable, the blinker
     * and the Stopped handling.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Chooses the control colour and tints play, pause, stop and the two text views with it. -1
     * means use the primary colour of the toolbar_theme attribute; if that theme id is 0, the
     * previous toolbarColor stays in force. toolbarAccentColor is derived from the same theme's
     * secondary colour, starting from toolbarColor.
     */
    private void applyToolbarColor(int bgColor) {
        if (bgColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                bgColor = themeColor;
                this.toolbarColor = themeColor;
            }
        } else {
            this.toolbarColor = bgColor;
        }

        this.toolbarAccentColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) this.findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.toolbarColor);
        }

        TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.toolbarColor);
        }

        ImageView stopImageView = (ImageView) this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Records the text in statusText so it survives recreation, then writes it to the lazily found
     * title view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Plays the row at index. It sets the local current index, reads the item from the adapter,
     * gives the service this playlist and sends a play intent carrying the index. trackTitleView
     * is nulled because updateNowPlayingUi writes the title only while that field is null. With no
     * adapter item or no service, nothing starts.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            audioItem = playlistAdapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;
            // When not yet bound, binds with flag 1 (BIND_AUTO_CREATE), and onServiceConnected
            // refreshes the controls; otherwise they are refreshed right away.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(playIntent, this.audioConnection, 1);
            } else {
                this.updateNowPlayingUi();
            }
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to display names. 3 and every other value throw
     * IllegalArgumentException, so callers must turn menu type 3 into 4 first, as
     * setAsSoundWithPermission and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strResId;
        switch (ringtoneType) {
            case 1:
                strResId = R.string.ringtone;
                break;
            case 2:
                strResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                strResId = R.string.alarm_sound;
        }

        return this.getString(strResId);
    }

    /**
     * Lower-cases the constant, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through PlaylistManager. An expander playlist
     * with this screen's folder and id, the saved shuffle mode and repeat off goes into the
     * manager's static slot; then the EXPAND intent names the four arrays and asks for a save
     * afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599837604_55cfba1868_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599837604_55cfba1868/radio_playlist_55";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, as in the direct build in onCreate.
        expander.id = this.getClass().getName();
        Playlist localPlaylist = expander.build();
        Shoutcastradio_1599837604_55cfba1868_PlaylistManager.setPlaylist(localPlaylist);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599837604_55cfba1868_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599837604_55cfba1868_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599837604_55cfba1868_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599837604_55cfba1868_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837604_55cfba1868_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows this.playlist in the list: it creates the adapter the first time and swaps its
     * playlist later, then restores the saved scroll position and handles any pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599837604_55cfba1868));
            } else {
                android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // Autoplay interrupts only when the service is stopped, or paused on a different
                // playlist; a track from this playlist that is paused or playing is not restarted.
                // autoPlayTrack is consumed even when nothing plays.
                if (this.autoPlayTrack >= 0) {
                    boolean isLocalPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isLocalPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without an autoplay request there is nothing more to do.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean isLocalPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isLocalPlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * One private preferences file (mode 0 is MODE_PRIVATE) holds PLAYLIST_MODE and REPEAT_MODE
     * for the player.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Resolution order: the saved preference, then the current playlist's mode, then the service's
     * mode, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = this.getPlayerPreferences().getString("PLAYLIST_MODE", null);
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
     * Scrolls to the listIndex that saveListPosition stored in the activity's own preferences, or
     * to 0 when none is stored.
     */
    void restoreListPosition() {
        SharedPreferences pf = this.getPreferences(0);
        if (pf != null) {
            int listIndex = pf.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, together with the
     * playlist's playback state name and current index. It is called from onPause and before a
     * refresh, so refreshList can scroll back after the list is rebuilt.
     */
    void saveListPosition() {
        if (this.layoutManager != null) {
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences pf = this.getPreferences(0);
            if (pf != null) {
                SharedPreferences.Editor ed = pf.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * False without both a service and a playlist; otherwise whether the service's list isSameAs
     * this one. It gates the control-bar updates and the service receiver.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null ? this.playlist.isSameAs(this.audioService.getPlaylist()) : false;
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so access counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but 0
     * (PHONE_TYPE_NONE), so it is false only on a device that reports no phone radio. It decides
     * whether the ringtone entry is offered and accepted.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        boolean supported = false;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            supported = true;
        }

        return supported;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu exists the
     * request is parked in progressStartPending, which onCreateOptionsMenu checks and the saved
     * state preserves.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }

    }

    /**
     * Clears any parked start even when there is no menu item to collapse.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Brings the control bar in line with the service, but only while it plays this screen's
     * playlist. The title is written only when trackTitleView is null, which playTrack and onStop
     * arrange. The time comes from the service position, and a one-second progress loop starts
     * while playing.
     */
    void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * PlaylistManager's static setter before the SAVE request; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599837604_55cfba1868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837604_55cfba1868_playlist.json");
        Shoutcastradio_1599837604_55cfba1868_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Group ids encode the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info needs a non-null item, and the ringtone entry also needs
     * isNotGsmPhone. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.canSetRingtone && this.isNotGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599837604_55cfba1868_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes from the write-settings screen opened by setAsSoundWithSettingsPermission.
     * Access is checked again with canWriteSettings rather than read from resultCode; when it is
     * granted and a request is pending, the storage-permission step follows, and otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 && this.pendingRingtoneIndex != -1) {
                        this.setAsSoundWithPermission(this.pendingRingtoneType, this.pendingRingtoneIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingRingtoneIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar dispatcher. Play, pause and stop send intents to the service only when it is
     * bound; play first gives the service this playlist and then starts at the playlist's current
     * index, or 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (vId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                // Previous and next go through the service when it plays this playlist. Otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback; with no playlist at all a long toast says so.
                if (vId == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (vId == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if (vId == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode that
                    // getPlaylistMode resolves, and announces the new state.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (vId == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                    // playlist the current mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu and treats the item id as the
     * playlist position. Item id -1 and unknown groups go to the superclass; every handled group
     * returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem audioItem;
            Intent serviceIntent;
            switch (item.getGroupId()) {
                // Sound groups: with write-settings access they go straight to the
                // storage-permission step, otherwise they ask for that access first. The group
                // number travels on as the menu type, so 3 is later mapped to alarm type 4.
                case 1:
                    if (this.canSetRingtone) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(1, itemId);
                        } else {
                            this.setAsSoundWithSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(2, itemId);
                        } else {
                            this.setAsSoundWithSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.setAsSoundWithPermission(3, itemId);
                        } else {
                            this.setAsSoundWithSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Share builds the same text as getNowPlayingText and sends it as text/plain
                // through ACTION_SEND. A missing playlist or item shows a long toast and no
                // chooser opens.
                case 4:
                    if (this.canShare) {
                        int messageResId = 0;
                        Intent sendIntent = null;
                        AudioItem originalItem;
                        if (this.playlist != null) {
                            originalItem = this.playlist.getItem(itemId);
                            if (originalItem != null) {
                                String text = this.getNowPlayingText(originalItem);
                                if (text.length() == 0) {
                                    int nowPlayingResId = R.string.listening_to;
                                    String anonymous = ColorUtils.getLabel(this, this.themeColor);
                                    text = this.getString(nowPlayingResId, anonymous);
                                }

                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageResId, 1).show();
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                            Toast.makeText(this, messageResId, 1).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the lookup for that item.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for downloadable items that are not live streams. A play
                // intent for AudioService carrying the index, playlist id, manager prefix and
                // title is wrapped in a PendingIntent, together with a second PendingIntent that
                // reloads the playlist file. The two take separate RequestCodes.next() values, and
                // the platform matches PendingIntents on request code as well as intent. A bound
                // cache service runs the download directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY does it.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist localPlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (localPlaylist != null) {
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", localPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599837604_55cfba1868_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                            }

                            Intent loadPlaylistIntent = Shoutcastradio_1599837604_55cfba1868_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599837604_55cfba1868_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playPendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(serviceIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Download only: the same route without autoplay, through the bound cache service
                // or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound cache service; there is no intent route for it.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both play groups start the chosen row through playTrack.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is using; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean pauseNow = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (pauseNow) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean stopNow = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (stopNow) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                        }
                    }
                    break;
                // Reset stops playback when the chosen row is the one playing, and with a bound
                // cache service sets that URI's progress back to 0; either action redraws the
                // rows.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needUiRefresh = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            needUiRefresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            needUiRefresh = true;
                        }

                        if (needUiRefresh) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Remove cached file: through the bound cache service, or otherwise through a
                // DELETE intent naming the URI.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.removeCachedFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: the control bar, the list, restored dialog and progress state, and then
     * the playlist, which is either requested from PlaylistManager or built from resources on the
     * spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1599837604_55cfba1868_activity_title);
        // The music_controls stub receives the radio controls layout. An inflated id of -1
        // (View.NO_ID) keeps the inflated root's own id, and a null inflate hides the stub (8 is
        // GONE).
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.getDefaultColor(this);
        }

        // Becomes true when a track-info lookup was in progress at save time, that is when
        // GettingTrackInfo is present; the load below then uses a zero max age.
        boolean position = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The LastBad7Html key holds lastFailedUrl, matching the key onSaveInstanceState
            // writes.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            position = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title comes back before the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If PlaylistManager is idle, an expandable playlist is loaded from its saved file with
        // max age 0 when the track-info dialog or a lookup is being restored and one day
        // otherwise, while a non-expandable one is built from the four arrays and shown at once.
        // If the manager is busy, only the flags are set and the spinner starts when it is
        // expanding; its broadcast delivers the list later.
        if (!Shoutcastradio_1599837604_55cfba1868_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599837604_55cfba1868_track_types, R.array.Shoutcastradio_1599837604_55cfba1868_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                this.loadPlaylistWithMaxAge(this.showingTrackInfo ? 0L : (position ? 0L : 86400000L));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599837604_55cfba1868/radio_playlist_55";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1599837604_55cfba1868_track_files, R.array.Shoutcastradio_1599837604_55cfba1868_track_titles, R.array.Shoutcastradio_1599837604_55cfba1868_track_descriptions, R.array.Shoutcastradio_1599837604_55cfba1868_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599837604_55cfba1868_track_types, R.array.Shoutcastradio_1599837604_55cfba1868_track_files);
                this.refreshActionNeeded = this.playlistExpandable;
            }

            if (Shoutcastradio_1599837604_55cfba1868_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust playback volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is stored once here; -1 remains if the display is unavailable.
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display currentDisplay = windowManager.getDefaultDisplay();
        if (currentDisplay != null) {
            int configChanges = currentDisplay.getRotation();
            this.displayRotation = configChanges;
        }

        // -1 makes applyToolbarColor use the theme colour until onToolbarSwatchReady supplies one.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info viewer; OK and cancel both clear showingTrackInfo, so the saved
     * state records it as closed. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * cancels the running lookup and removes the dialog, so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Shoutcastradio_1599837604_55cfba1868.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        Shoutcastradio_1599837604_55cfba1868.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (Shoutcastradio_1599837604_55cfba1868.this.trackInfoTask != null) {
                            Shoutcastradio_1599837604_55cfba1868.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1599837604_55cfba1868.this.trackInfoTask = null;
                            Shoutcastradio_1599837604_55cfba1868.this.trackInfoItem = null;
                            Shoutcastradio_1599837604_55cfba1868.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) when enabled and removed
     * otherwise. The refresh item is kept only when refreshActionNeeded, and a spinner start
     * parked earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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

        // Dropping the item reference when refresh is removed sends later spinner requests into
        // progressStartPending.
        if (this.refreshActionNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startRefreshProgress();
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
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup, forgets the pending item, stops the blink timer and drops the service
     * reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry reports that there is no current track, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshList can restore it once
            // the new list arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Share text prefers the service's now-playing text, unless it equals the no_track
            // string, plus the URI of a remote current item. Without a current service track it
            // uses the playlist's current item through getNowPlayingText. The last fallback names
            // the theme colour's label through listening_to.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    text = this.getNowPlayingText(audioItem);
                }

                if (text.length() == 0) {
                    String themeName = ColorUtils.getLabel(this, this.themeColor);
                    text = this.getString(R.string.listening_to, themeName);
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(sendIntent);
                handled = true;
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback details each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Runs on every show. For dialog 2 it copies the trackInfo strings into the view; artist,
     * album, year, station and description each show heading, rule and text (VISIBLE, 0) only when
     * non-empty, and hide all three (GONE, 8) otherwise. For dialog 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows track_has_no_title instead.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View rule = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }

                if (rule != null) {
                    rule.setVisibility(0);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }

                if (rule != null) {
                    rule.setVisibility(8);
                }

                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            rule = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }

                if (rule != null) {
                    rule.setVisibility(0);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }

                if (rule != null) {
                    rule.setVisibility(8);
                }

                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            rule = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }

                if (rule != null) {
                    rule.setVisibility(0);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }

                if (rule != null) {
                    rule.setVisibility(8);
                }

                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutCastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }

                if (rule != null) {
                    rule.setVisibility(0);
                }

                if (shoutCastText != null) {
                    shoutCastText.setText(this.trackInfoShoutcast);
                    shoutCastText.setVisibility(0);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }

                if (rule != null) {
                    rule.setVisibility(8);
                }

                if (shoutCastText != null) {
                    shoutCastText.setVisibility(8);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            rule = this.trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(0);
                }

                if (rule != null) {
                    rule.setVisibility(0);
                }

                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(0);
                    // The scroll is posted so it runs after the new text is laid out;
                    // trackInfoScrollY may come from the saved state.
                    final ScrollView scrollView1 = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView1 != null) {
                        scrollView1.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView1.scrollTo(0, Shoutcastradio_1599837604_55cfba1868.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(8);
                }

                if (rule != null) {
                    rule.setVisibility(8);
                }

                if (descText != null) {
                    descText.setVisibility(8);
                }
            }
        } else if (id == 3) {
            // Dialog 3 shown without an item is removed through the handler rather than inside
            // this callback.
            final AudioItem item = this.trackInfoItem;
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Shoutcastradio_1599837604_55cfba1868.this.removeDialog(3);
                        }
                    });
                }

                return;
            }

            TrackInfoCallback trackInfoListener;
            // Live streams: a URL equal to lastFailedUrl gets empty station info at once; any
            // other URL starts StreamInfoTask.
            if (item.type.isLiveStream()) {
                if (this.isNewFailedUrl(item.uri)) {
                    this.trackInfoItem = item;
                    StreamInfoTask resolver = new StreamInfoTask(new Shoutcastradio_1599837604_55cfba1868$15(this, item));
                    this.trackInfoTask = resolver;
                    resolver.execute(new String[]{item.uri});
                } else {
                    this.showTrackInfo(item, StationInfo.empty());
                }
            } else {
                this.trackInfoItem = item;
                trackInfoListener = new Shoutcastradio_1599837604_55cfba1868$16(this, item);
                // Asset tracks are opened at folder/uri, or at the bare uri when the playlist
                // folder is empty. An IOException clears the lookup markers, closes the dialog and
                // shows the URI in a toast.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetInfoTask;

                    try {
                        String fileName = item.uri;
                        String folder = this.playlist.folder;
                        String assetPath;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + fileName;
                        } else {
                            assetPath = fileName;
                        }

                        AssetFileDescriptor audioFileDescriptor = this.getAssets().openFd(assetPath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{audioFileDescriptor});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1599837604_55cfba1868.this.removeDialog(3);
                                    Shoutcastradio_1599837604_55cfba1868.this.showToast(item.uri);
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks are looked up by URI in RemoteInfoTask.
                    RemoteInfoTask streamInfoTask = new RemoteInfoTask(trackInfoListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types from setAsSoundWithPermission: 1 ringtone, 2 notification,
     * and 3 alarm, which becomes sound type 4. Only a first result of 0 (PERMISSION_GRANTED)
     * proceeds; an empty result array, as on an interrupted request, does nothing. The pending
     * request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRingtoneType = -1;
        this.pendingRingtoneIndex = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's status chooses
     * the refresh: EXPANDED starts another expansion, SAVED a load with a one-day max age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1599837604_55cfba1868_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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
     * Marks a configuration change in progress; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the keys onCreate reads back. The scroll offset is measured only while the track-info
     * dialog is visible; otherwise no TrackInfoScrollY entry is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action and flag 1 (BIND_AUTO_CREATE) unless it is already
     * bound or binding, then registers the three local receivers. Each receiver is created only
     * when null, and onStop unregisters and nulls it, so start and stop stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Shoutcastradio_1599837604_55cfba1868.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Shoutcastradio_1599837604_55cfba1868.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Shoutcastradio_1599837604_55cfba1868.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes right away in case the service is still bound from before.
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless PlaylistManager is already saving or expanding, stops
     * the cache scan, unbinds, unregisters the receivers and clears cached views. Nulling
     * trackTitleView makes the next updateNowPlayingUi write the title again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1599837604_55cfba1868_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A real background colour (not -1) paints the control bar; the foreground colour, which may
     * be -1 for the theme default, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            this.toolbarSwatchColor = bgColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyToolbarColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation of the cache entries of every playlist item with the files on disk
     * and with playback. activity must be assigned before execute, because every step reads
     * through it. The loop checks isCancelled between items, so onStop can end it; the result says
     * whether anything changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599837604_55cfba1868 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every item.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                String fileName;
                if (this.activity.audioService != null) {
                    boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(), and isCurrentItem is decided against that.
                    AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState state;
                                boolean keepCache;
                                // Pinned entries stay pinned only while caching is enabled and
                                // their file exists on disk; otherwise they are unpinned.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        keepCache = (new File(path)).exists();
                                    } else {
                                        keepCache = false;
                                    }

                                    if (!keepCache) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileName = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        keepCache = (new File(fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }

                                    if (keepCache) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // With auto-download on, queued items that are downloadable and
                                // not live are downloaded now. PLAYING or STREAMING marks on rows
                                // that are not the service's current item become STOPPED.
                                state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (playingPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run. A pinned entry whose file
                    // exists is skipped, as is an unpinned entry that is not DOWNLOADED; every
                    // other cached entry counts as a change.
                    int i = this.activity.playlist.size();

                    for (int j = 0; j < i && !this.isCancelled(); ++j) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                boolean keepCache;
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileName = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        keepCache = (new File(fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }

                                    if (keepCache) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileName = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        keepCache = (new File(fileName)).exists();
                                    } else {
                                        keepCache = false;
                                    }

                                    if (keepCache) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling on this screen.
        }
    }

    /**
     * Handles PlaylistManager's answers: a new list from a load or an expansion, a fallback
     * expansion when no saved list exists, and spinner handling on errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            boolean wasPlaying;
            Playlist playlist;
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is decided before this.playlist is replaced. It is true when the
                // service has no playlist or one that isSameAs the old list, and in those cases
                // the new list is handed over below.
                wasPlaying = Shoutcastradio_1599837604_55cfba1868.this.audioService != null && (Shoutcastradio_1599837604_55cfba1868.this.audioService.getPlaylist() == null || Shoutcastradio_1599837604_55cfba1868.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599837604_55cfba1868.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599837604_55cfba1868.this.getPlaylistMode();
                playlist = Shoutcastradio_1599837604_55cfba1868_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Shoutcastradio_1599837604_55cfba1868.this.playlist = playlist;
                    // A loaded list always gets repeat OFF and the shuffle mode resolved by
                    // getPlaylistMode.
                    Shoutcastradio_1599837604_55cfba1868.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599837604_55cfba1868.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599837604_55cfba1868.this.syncWithServicePlaylist(Shoutcastradio_1599837604_55cfba1868.this.playlist);
                    Shoutcastradio_1599837604_55cfba1868.this.refreshList();
                    // The loaded list is saved back at once, then given to the service if it was
                    // on the old one.
                    Shoutcastradio_1599837604_55cfba1868.this.savePlaylist();
                    if (wasPlaying) {
                        Shoutcastradio_1599837604_55cfba1868.this.audioService.setPlaylist(Shoutcastradio_1599837604_55cfba1868.this.playlist);
                        Shoutcastradio_1599837604_55cfba1868.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1599837604_55cfba1868.this.updateNowPlayingUi();
                    if (Shoutcastradio_1599837604_55cfba1868.this.audioService != null && Shoutcastradio_1599837604_55cfba1868.this.isPlayingPlaylist() && Shoutcastradio_1599837604_55cfba1868.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599837604_55cfba1868.this.blinker != null) {
                        Shoutcastradio_1599837604_55cfba1868.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so it is built from the resource arrays.
                Shoutcastradio_1599837604_55cfba1868.this.expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = Shoutcastradio_1599837604_55cfba1868.this.audioService != null && (Shoutcastradio_1599837604_55cfba1868.this.audioService.getPlaylist() == null || Shoutcastradio_1599837604_55cfba1868.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599837604_55cfba1868.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599837604_55cfba1868.this.getPlaylistMode();
                playlist = Shoutcastradio_1599837604_55cfba1868_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Shoutcastradio_1599837604_55cfba1868.this.playlist = playlist;
                    Shoutcastradio_1599837604_55cfba1868.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599837604_55cfba1868.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599837604_55cfba1868.this.syncWithServicePlaylist(Shoutcastradio_1599837604_55cfba1868.this.playlist);
                    Shoutcastradio_1599837604_55cfba1868.this.refreshList();
                    if (wasPlaying) {
                        Shoutcastradio_1599837604_55cfba1868.this.audioService.setPlaylist(Shoutcastradio_1599837604_55cfba1868.this.playlist);
                        Shoutcastradio_1599837604_55cfba1868.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Shoutcastradio_1599837604_55cfba1868.this.stopRefreshProgress();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING needs action here,
                // stopping the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Shoutcastradio_1599837604_55cfba1868.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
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
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Shoutcastradio_1599837604_55cfba1868.this.isPlayingPlaylist()) {
                String stateName;
                // The STATE extra holds a PlaybackState name.
                if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    switch (playbackState) {
                        case Stopped:
                            if (Shoutcastradio_1599837604_55cfba1868.this.seekBar == null) {
                                Shoutcastradio_1599837604_55cfba1868.this.seekBar = (SeekBar) Shoutcastradio_1599837604_55cfba1868.this.findViewById(R.id.seekbar);
                            }

                            if (Shoutcastradio_1599837604_55cfba1868.this.seekBar != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.seekBar.setProgress(0);
                            }

                            Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText("0:00");
                            Shoutcastradio_1599837604_55cfba1868.this.updatePlayPauseButtons(false);
                            if (Shoutcastradio_1599837604_55cfba1868.this.blinker != null && Shoutcastradio_1599837604_55cfba1868.this.currentTimeView != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.blinker.stop();
                                Shoutcastradio_1599837604_55cfba1868.this.currentTimeView.setVisibility(0);
                            }

                            // Stopped clears the title unless it already shows the no_track text.
                            if (Shoutcastradio_1599837604_55cfba1868.this.statusText != null && !Shoutcastradio_1599837604_55cfba1868.this.statusText.equals(Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.no_track))) {
                                Shoutcastradio_1599837604_55cfba1868.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text, shows pause and resets
                        // the time to 0:00.
                        case Preparing:
                            if (Shoutcastradio_1599837604_55cfba1868.this.audioService != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.setTrackTitle(Shoutcastradio_1599837604_55cfba1868.this.audioService.getNowPlayingText());
                            }

                            Shoutcastradio_1599837604_55cfba1868.this.updatePlayPauseButtons(true);
                            if (Shoutcastradio_1599837604_55cfba1868.this.blinker != null && Shoutcastradio_1599837604_55cfba1868.this.currentTimeView != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.blinker.stop();
                                Shoutcastradio_1599837604_55cfba1868.this.currentTimeView.setVisibility(0);
                            }

                            if (Shoutcastradio_1599837604_55cfba1868.this.seekBar != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.seekBar.setProgress(0);
                            }

                            Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Shoutcastradio_1599837604_55cfba1868.this.updateNowPlayingUi();
                            Shoutcastradio_1599837604_55cfba1868.this.updatePlayPauseButtons(true);
                            if (Shoutcastradio_1599837604_55cfba1868.this.blinker != null && Shoutcastradio_1599837604_55cfba1868.this.currentTimeView != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.blinker.stop();
                                Shoutcastradio_1599837604_55cfba1868.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            Shoutcastradio_1599837604_55cfba1868.this.updatePlayPauseButtons(false);
                            if (Shoutcastradio_1599837604_55cfba1868.this.blinker != null) {
                                Shoutcastradio_1599837604_55cfba1868.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each can reflect the new state.
                    android.support.v7.widget.RecyclerView.Adapter adapter = Shoutcastradio_1599837604_55cfba1868.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int seekPosition;
                    // Position updates move the seek bar when one has been found and always
                    // rewrite the time label; a missing extra counts as 0.
                    if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Shoutcastradio_1599837604_55cfba1868.this.seekBar != null) {
                            seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                            Shoutcastradio_1599837604_55cfba1868.this.seekBar.setProgress(seekPosition);
                            Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                            Shoutcastradio_1599837604_55cfba1868.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty text becomes no_track. While the service is stopped and a title
                        // other than no_track is already shown, the new text is replaced by an
                        // empty title.
                        stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                        if (stateName == null || stateName.length() == 0) {
                            stateName = Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.no_track);
                        } else if (Shoutcastradio_1599837604_55cfba1868.this.audioService != null && Shoutcastradio_1599837604_55cfba1868.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1599837604_55cfba1868.this.statusText != null && !Shoutcastradio_1599837604_55cfba1868.this.statusText.equals(Shoutcastradio_1599837604_55cfba1868.this.getString(R.string.no_track))) {
                            stateName = "";
                        }

                        Shoutcastradio_1599837604_55cfba1868.this.setTrackTitle(stateName);
                    } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                        // Error messages replace the title; a missing message leaves it unchanged.
                        stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                        if (stateName != null) {
                            Shoutcastradio_1599837604_55cfba1868.this.setTrackTitle(stateName);
                        }
                    }
                }
            }

        }
    }

}
