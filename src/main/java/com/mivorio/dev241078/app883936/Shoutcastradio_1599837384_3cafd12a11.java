/*
 * Shows a list of radio streams and audio tracks in a RecyclerView and drives a bound AudioService
 * by sending it play, pause, stop, previous and next intents, while a small control bar mirrors
 * the service's state. onCreate either builds the playlist at once from resource arrays or asks
 * the PlaylistManager service to load or expand it; PlaylistManagerReceiver then installs the
 * result, hands it to the service and refreshes the list. onStart binds the service and registers
 * three local broadcast receivers, and onStop undoes both, so the two calls must stay paired.
 * Context menus set sounds after permission checks, share text, show track info and manage cached
 * downloads.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on PlaylistAdapter rows come back here and reach
 * playTrack or onCreateItemContextMenu with the row position.
 */
public class Shoutcastradio_1599837384_3cafd12a11 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Colour value passed to ColorUtils.getLabel when share text needs a fallback label; -1 means
     * unset, and onCreate fills it from ColorUtils.getDefaultColor before anything reads it.
     */
    int themeRes;
    /**
     * Cleared to null when the cache service disconnects, and no other method here assigns it.
     */
    private CacheSession cacheSession;
    /**
     * Menu request code (1 ringtone, 2 notification, 3 alarm) of a sound action that is waiting on
     * a permission dialog or on the system write-settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist position paired with pendingRequestCode; both are written and cleared together, and
     * onActivityResult resumes the action only when neither is -1.
     */
    private int pendingItemIndex;
    /**
     * Control-bar background colour taken from onToolbarSwatchReady; it is stored only when the
     * swatch reports something other than -1.
     */
    private int swatchColor;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until
     * binding completes, which is why nearly every control path checks it before sending an
     * intent.
     */
    private AudioService audioService;
    /**
     * Playlist shown in the list. It can be a different object from the service's playlist;
     * isSameAs decides whether they describe the same list, and onServiceConnected adopts the
     * service's instance when they do so both share one state.
     */
    private Playlist playlist;
    /**
     * Last text written to the title view, kept even when the view is missing so it can be saved
     * in the instance state and so the Stopped handling can tell whether the no_track text is
     * showing.
     */
    private String statusText;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so rapid shuffle or repeat taps replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast;
    /**
     * Tint for the play, pause and stop icons and for the title and time text, set by
     * applyToolbarColor; secondaryColor is derived from it.
     */
    private int accentColor;
    private int secondaryColor;
    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * True from the moment bindService is called until onStop unbinds; it stops onStart from
     * binding a second time while a connection is still on its way.
     */
    private boolean bindRequested;
    /**
     * These four flags decide which sound and share entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; all start true and no method here changes them.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShare;
    /**
     * Phase of the blink runnable: when true the next tick makes the time view visible, when false
     * the next tick hides it.
     */
    private boolean titleBlinkOn;
    /**
     * Request to play track 0 once both the playlist and the service exist; refreshList or
     * onServiceConnected clears it after the first attempt, whether or not playback actually
     * started.
     */
    private boolean autoPlayFirst;
    /**
     * The one URI that isPlayableFile refuses; it is saved and restored under the bundle key
     * LastBad7Html, and being volatile a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * results are sent through it before dialogs are changed.
     */
    private final Handler handler;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it live from the
     * view, onPrepareDialog reapplies it, and each fresh info request resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by setStationTrackInfo or the TrackInfoCallback, read by
     * onPrepareDialog for dialog 2, and saved in the instance state so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown; a non-null value also
     * makes onCreate treat the info dialog as showing when it picks the playlist load age.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; set to null once its result or failure has been handled.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh item; it becomes true only when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Set when the spinner is requested before the menu exists; onCreateOptionsMenu sees it and
     * shows the spinner once the refresh item is available.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that has to be loaded or expanded by the
     * PlaylistManager service rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private int displayRotation;
    /**
     * Row to play once the service and playlist are ready, read from the AutoPlayTrack intent
     * extra on a fresh start; -1 means none.
     */
    private int autoPlayTrack;
    private static boolean initialized;
    private static MivorioActivity.ParentChecker parentChecker;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    static {
        // Static initialiser runs once per class load, so every instance shares the same
        // ParentChecker used by isParentReachable.
        Shoutcastradio_1599837384_3cafd12a11.initialized = true;
        Shoutcastradio_1599837384_3cafd12a11.parentChecker = new MivorioActivity.ParentChecker();
    }
    
    /**
     * Defaults use -1 as the "none" marker for the theme colour, the pending permission request,
     * the display rotation and the auto-play row; the two colours start at one fixed value that
     * applyToolbarColor replaces during onCreate.
     */
    public Shoutcastradio_1599837384_3cafd12a11() {
        super();
        this.themeRes = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.showShare = true;
        this.titleBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }
    
    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year exist
     * are added in brackets, comma separated in that order; remote items then get their URI after
     * a space. Without a title the URI alone is used. Example: title Song, artist A, year 1999
     * gives Song (A, 1999). A null item still returns the formatted listening_to string with an
     * empty argument.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Brackets appear only when at least one of the three parts exists, so a bare
                // title is left unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = String.valueOf(itemTitle) + " (";
                    if (hasArtist) {
                        text = String.valueOf(text) + artist;
                        if (hasAlbum) {
                            text = String.valueOf(text) + ", " + album;
                        }
                        if (hasYear) {
                            text = String.valueOf(text) + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text = String.valueOf(text) + album;
                        if (hasYear) {
                            text = String.valueOf(text) + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text = String.valueOf(text) + year;
                    }
                    itemTitle = String.valueOf(text) + ")";
                }
                // Remote items keep their URI even when a title exists; example: title Song with
                // URI u becomes Song u, and with an empty title only u remains.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = String.valueOf(itemTitle) + " ";
                    }
                    itemTitle = String.valueOf(itemTitle) + audioItem.uri;
                }
                title = itemTitle;
            }
            else {
                final String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { title });
    }
    
    /**
     * One private preferences file (mode 0, MODE_PRIVATE) holds the shuffle and repeat modes; it
     * is separate from getPreferences(0), which stores the scroll row and track state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }
    
    /**
     * The saved preference wins; without one the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * True only when the service is bound and its playlist isSameAs the local one; most UI updates
     * check this so playback of a different playlist does not change these controls.
     */
    private boolean isServicePlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Refuses null and the single URI remembered in lastBadHtml; every other string passes.
     */
    private boolean isPlayableFile(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Compares against the Environment.MEDIA_MOUNTED value, so read-only or missing storage counts
     * as not mounted.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * Null or empty text shows nothing. The toast is created once with duration 0
     * (Toast.LENGTH_SHORT) and later calls only swap its text before showing it again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * The same listener is given to both buttons and tells them apart by the which argument (-1
     * positive, -2 negative); the cancel listener covers dismissal by back key or outside touch.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Writes the mode into both the local and the service playlist objects, since they may be
     * separate instances, then stores it with commit so getShuffleMode finds it on the next
     * launch. Example: tapping shuffle while SEQUENTIAL sets SHUFFLE on both and stores the name
     * SHUFFLE.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode rather than by
     * writing its playlist field. The stored REPEAT_MODE is not read here; playlists built or
     * loaded in this class start with repeat OFF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Below API 23 no runtime check is made here and true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean b = true;
        if (Build.VERSION.SDK_INT >= 23) {
            b = Settings.System.canWrite(this);
        }
        return b;
    }
    
    /**
     * Asks the PlaylistManager service to read the saved playlist JSON, passing n as the
     * MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 hours) normally and 0 when a
     * track-info dialog is being restored. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(final long n) {
        final Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837384_3cafd12a11_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Shows pause and hides play when b is true and the service plays this playlist, otherwise the
     * reverse. Example: a different playlist playing gives b2 false, so play stays visible.
     * Buttons are looked up lazily because they come from the ViewStub inflated in onCreate;
     * visibility 8 is GONE and 0 is VISIBLE.
     */
    private void updateControls(final boolean b) {
        final boolean b2 = b && this.isServicePlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }
    
    /**
     * Needs an adapter row at position and a bound service. Without them only the local current
     * index moves. The service is started by intent and then bound if it is not bound yet. In that
     * case the view refresh waits for onServiceConnected.
     */
    private void playTrack(final int position) {
        // The local index moves first, so the list reflects the selection even when no service is
        // bound.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is fetched through the adapter, so the position is a row of what is on screen;
        // no adapter or no row means no playback request.
        final PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        if (audioAdapter != null) {
            item = audioAdapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            // Handing over the playlist before the PLAY intent lets the service resolve
            // TRACK_INDEX against this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackViews look it up again and write
            // the service's now-playing text.
            this.trackTitleView = null;
            // startService keeps playback running after unbinding; binding is added only if no
            // connection exists yet, and bindRequested stops onStart from binding again while this
            // one is pending.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, serviceConnection, 1);
            }
            else {
                this.updatePlaybackViews();
            }
        }
    }
    
    /**
     * Updates title, elapsed time and play/pause only when the service plays this playlist. While
     * playing it posts progressUpdater one second later on the time view, which then keeps
     * reposting itself. A position of -1 shows 0:00, as does having no current track.
     */
    private void updatePlaybackViews() {
        if (this.audioService != null) {
            if (this.isServicePlaylist()) {
                if (this.audioService.hasCurrentTrack()) {
                    // The title is written only when the view reference is null, which playTrack
                    // and onStop force by clearing it; otherwise broadcasts keep the title
                    // current.
                    if (trackTitleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTitleText(nowPlaying);
                    }
                    final int position = audioService.getPosition();
                    final String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTimeText(timeText);
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }
    
    /**
     * statusText is stored before the view lookup, so it is saved even when the layout has no
     * title view.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Finishes binding: the binder is a ServiceBinder whose serviceRef yields the AudioService.
     * The UI is then synced, blinking starts if this playlist is paused, and playlists are
     * reconciled. Finally a pending autoPlayTrack, or else autoPlayFirst, plays once and both are
     * cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackViews();
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist v = audioService.getPlaylist();
                // An absent or empty service playlist receives ours; a different non-empty one is
                // left alone so playback started elsewhere is not replaced.
                if (v == null || v.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(v)) {
                    // Adopting the service's own instance means later index and mode changes
                    // affect one shared object, and the adapter is switched to it too.
                    playlist = v;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter audioAdapter = (PlaylistAdapter) recycler.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(v);
                    }
                }
                // Auto-play waits until here because playTrack needs a bound service; clearing
                // both flags makes it happen only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On binding, points the cache service at audio_cache.dat and then merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599837384_3cafd12a11_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            // The session is dropped with the connection so no code keeps using state from the
            // lost service.
            cacheSession = null;
        }
    };
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * Also forces the time view visible, because stopping mid-cycle could leave it hidden by the
     * last tick.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }
    
    /**
     * Resets both seek bar and time text; the seek bar is looked up lazily because onStop clears
     * the reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }
    
    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps
            // the view's space, so nothing around it moves while blinking.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(0);
                }
                else {
                    currentTimeView.setVisibility(4);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    
    /**
     * Looks up the time view lazily, so calls before the controls exist, or without a time view in
     * the layout, change nothing.
     */
    private void setTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    
    /**
     * Polls the service once per second while it plays. It reposts itself on the seek bar when
     * there is one, otherwise on the time view, and stops by not reposting once isPlaying is
     * false. Position -1 is written to the seek bar as is but shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. If the
     * service's playlist matches the old local one, the new list is simply set. A different
     * playlist that isSameAs the new one has its current track located in the new list. Any other
     * playlist makes the method return without touching the service.
     */
    private void applyPlaylistToService(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points, in the given playlist, at the
                    // item the service is playing. Otherwise that item is looked up in the given
                    // playlist, first as an item and then by its path.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index found by neither lookup stays -1 and fails isValidIndex, so the new
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a playlist, including the
                // direct match case, so the new object starts with the service's state.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }
    
    /**
     * n of -1 derives the accent from the toolbar theme's primary colour; if that theme attribute
     * is missing the accent keeps its previous value. The secondary colour starts equal to the
     * accent and is replaced by the theme's secondary when available. Icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its colour.
     */
    private void applyToolbarColor(int n) {
        if (n == -1) {
            final int resolveThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                n = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveThemeAttr));
                this.accentColor = n;
            }
        }
        else {
            this.accentColor = n;
        }
        this.secondaryColor = this.accentColor;
        final int resolveThemeAttr2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolveThemeAttr2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resolveThemeAttr2), this.accentColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ringtoneType is 1, 2 or 4 for ringtone, notification or alarm.
     * Any other type makes getRingtoneTypeName throw on the error paths. The work itself runs in
     * SetRingtoneService.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be stored as a sound, so they are refused before any
                    // service is started.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), 1).show();
                    }
                    else if (!this.hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                    else {
                        // The item, its folder and the type go as extras to SetRingtoneService;
                        // SetRingtoneReceiver is registered for that service's RINGTONE_SET and
                        // ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), 1).show();
        }
    }
    
    /**
     * requestCode is the menu request code (1 ringtone, 2 notification, 3 alarm).
     * Both are stored first so the permission callbacks can finish the job later. Once the action
     * is done or declined they go back to -1. Request code 3 maps to ringtone type 4, not 3.
     */
    private void checkPermissionThenSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        // A result of 0 is PackageManager.PERMISSION_GRANTED; any other result leads to the
        // runtime request, with or without an explanation first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, the explanation dialog comes first;
            // only its positive button continues to the request, which reads the code back from
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Shoutcastradio_1599837384_3cafd12a11.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // The menu request code doubles as the permission request code, so
                // onRequestPermissionsResult can map 1, 2 and 3 to sound types 1, 2 and 4.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Permission already held: act at once and clear the pending pair, since no callback
            // will follow.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(position, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(position, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(position, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }
    
    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system screen
     * granting this package write-settings access with request code 50; onActivityResult then
     * rechecks and resumes with the stored request and position. The negative button, other
     * buttons and cancel all clear the pending pair.
     */
    private void showWriteSettingsDialog(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI restricts the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599837384_3cafd12a11.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }
    
    /**
     * Clears the fetch state and posts the dialog change to the handler, so the dialog calls run
     * on the handler's thread whichever thread calls this. Removing dialog 3 instead of dismissing
     * it makes the next showDialog(3) build a fresh progress dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1599837384_3cafd12a11.this.removeDialog(3);
                    setStationTrackInfo(audioItem, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Shoutcastradio_1599837384_3cafd12a11.this.showDialog(2);
                    isPlayableFile(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * With real station info the title gets the current song two line breaks below the item title
     * when non-empty, and the Shoutcast section lists status, current and unique listeners, peak,
     * maximum and bitrate, one per line. Null info, or the very StationInfo.empty() object, leaves
     * only the item title and an empty section, which onPrepareDialog hides.
     */
    private void setStationTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
        String shoutcast;
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            final String property = System.getProperty("line.separator");
            this.trackInfoTitle = stationInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + stationInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied every time, so onPrepareDialog hides those rows for
        // streams and no stale values from an earlier file remain.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path it reports.
     */
    private boolean isCachedFileAvailable(final String s) {
        return this.audioCacheService != null && s != null && s.length() > 0 && new File(this.audioCacheService.getFilePath(s)).exists();
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * in refreshPending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshSpinner() {
        boolean refreshPending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
        this.refreshPending = refreshPending;
    }
    
    /**
     * Builds a playlist description (folder, source, modes, id) and places it in the manager's
     * static slot, then asks the service to expand it from the four resource arrays and save it as
     * JSON. Completion arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with
     * ERROR_EXPANDING, and both paths hide the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Shoutcastradio_1599837384_3cafd12a11/radio_playlist_53";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the activity class name as id, the same id onCreate gives to directly built
        // playlists.
        playlistExpander.id = this.getClass().getName();
        Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599837384_3cafd12a11_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599837384_3cafd12a11_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599837384_3cafd12a11_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599837384_3cafd12a11_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837384_3cafd12a11_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }
    
    /**
     * Clears refreshPending as well, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }
    
    /**
     * Creates the adapter on the first call and otherwise swaps in the playlist, then restores the
     * saved scroll row. Auto-play runs only if the service is stopped, or paused on a different
     * playlist, so an active session of this list is not interrupted. Example: autoPlayTrack 2
     * while the service plays gives no playTrack, yet the request is still cleared.
     */
    private void refreshList() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599837384_3cafd12a11));
        }
        else {
            final PlaylistAdapter audioAdapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With nothing requested the method returns here, leaving autoPlayFirst as it
                // already is, false.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }
    
    /**
     * The playlist travels through the manager's static slot rather than the intent; the intent
     * only names the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837384_3cafd12a11_playlist.json");
        Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Reads the listIndex row written by saveScroll, 0 when nothing has been saved.
     */
    private void restoreScroll() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playback state and current index when a playlist exists. commit writes before returning.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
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
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value throws
     * IllegalArgumentException. The alarm type is 4 while its menu code is 3.
     */
    private String getRingtoneTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }
    
    /**
     * Only a phone type of 0 (TelephonyManager.PHONE_TYPE_NONE) counts as no radio; a missing
     * TelephonyManager is treated as having one.
     */
    private boolean hasPhoneRadio() {
        boolean b = true;
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            b = false;
        }
        return b;
    }
    
    /**
     * Lower-cases the activity type, giving the string radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599837384_3cafd12a11_activity_title);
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
    
    /**
     * Delegates to the shared static ParentChecker with the name material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Handles the return from the write-settings screen (request code 50). If writing is now
     * allowed and a request is pending, checkPermissionThenSet continues with the storage
     * permission step; if still refused the pending pair is cleared. Every result is also passed
     * to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.checkPermissionThenSet(this.pendingRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches control-bar and indicator taps by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the playlist to the service and asks it to play the local current index, or 0
        // without a playlist. Before the service is bound the tap does nothing.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int targetIndex;
                if (this.playlist != null) {
                    targetIndex = this.playlist.getCurrentIndex();
                }
                else {
                    targetIndex = 0;
                }
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", targetIndex);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Prev and next go to the service only when it plays this playlist; otherwise only the
            // local index moves and the list redraws, with no playback change.
            if (this.isServicePlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        else if (id == R.id.next) {
            if (this.isServicePlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF without a
            // playlist; example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public void onItemClick(final int n) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with value 2 (MenuItem.SHOW_AS_ACTION_ALWAYS) or removed
        // from the menu entirely.
        if (this.showShare) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists; holding the item lets the spinner be
        // toggled, and a spinner requested before the menu existed is shown now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Group id carries the action and item id carries the row position, so onContextItemSelected
     * needs no other state. Invalid positions get no menu at all, and track info (group 6) is
     * added only for an existing item.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem b = this.playlist.getItem(n);
            if (b != null) {
                contextMenu.setHeaderTitle(b.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, the same condition setRingtone checks later.
            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row position, so the item goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean b = false;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3: when settings writing is allowed the storage permission step starts
            // at once, otherwise the write-settings explanation is shown first. Each returns true
            // even when its allowed flag is off.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionThenSet(1, itemId);
                    }
                    else {
                        this.showWriteSettingsDialog(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionThenSet(2, itemId);
                    }
                    else {
                        this.showWriteSettingsDialog(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionThenSet(3, itemId);
                    }
                    else {
                        this.showWriteSettingsDialog(3, itemId);
                    }
                }
                return true;
            }
            // Builds a plain-text SEND intent from getNowPlayingText; an empty text falls back to
            // listening_to with the ColorUtils.getLabel label. Missing playlist or item shows an
            // error toast instead.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem b2 = this.playlist.getItem(itemId);
                        if (b2 != null) {
                            String string = this.getNowPlayingText(b2);
                            if (string.length() == 0) {
                                string = this.getString(R.string.listening_to, new Object[] { ColorUtils.getLabel(this, this.themeRes) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the actual
            // fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem b3 = this.playlist.getItem(itemId);
                    if (b3 != null) {
                        this.gettingTrackInfo = b3;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download then play: a PLAY intent for AudioService, with position, player type,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist, is
            // wrapped in a PendingIntent and given to the cache download, directly when the cache
            // service is bound and by DOWNLOAD intent otherwise.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem b6 = this.playlist.getItem(itemId);
                    if (b6 != null && b6.isDownloadable() && !b6.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart from earlier ones
                        // built from equal intents; with flags 0 an existing match would be
                        // returned with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = b6.title;
                        final Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        final Intent loadIntent = Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.newLoadIntent(this, "Shoutcastradio_1599837384_3cafd12a11_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(b6.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent intent3 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", b6.uri);
                                intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent3);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                return true;
            }
            // Download only: through the bound cache service, or by a DOWNLOAD intent with
            // AUTOPLAY false when unbound. Live streams and items that are not downloadable are
            // skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem b4 = this.playlist.getItem(itemId);
                    if (b4 != null && b4.isDownloadable() && !b4.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent2 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", b4.uri);
                            intent2.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            this.startService(intent2);
                            return true;
                        }
                        this.audioCacheService.downloadFile(b4.uri);
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem b5 = this.playlist.getItem(itemId);
                    if (b5 != null) {
                        this.audioCacheService.cancelDownload(b5.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the service's playlist,
            // so a menu on another row cannot pause unrelated playback.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    b = true;
                }
                if (b) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    b = true;
                }
                if (b) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets the stored progress to 0; if the row is the one playing, playback is stopped
            // first. The list redraws only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        b = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        b = true;
                    }
                    if (b) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, by direct call when bound or by DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem b7 = this.playlist.getItem(itemId);
                    if (b7 != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent4 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", b7.uri);
                            this.startService(intent4);
                            return true;
                        }
                        this.audioCacheService.deleteFile(b7.uri);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }
    
    /**
     * Dialog 2 is the track-info view, inflated here and kept in trackInfoView so onPrepareDialog
     * can fill it on every show. Dialog 3 is an indeterminate progress dialog; cancelling it
     * cancels the running fetch and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            Shoutcastradio_1599837384_3cafd12a11.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        switch (n) {
            case 2: {
                // Every section follows one rule: a non-empty value shows its heading, divider and
                // text; a null or empty value hides all three (GONE), so no empty heading appears.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (viewById != null) {
                            viewById.setVisibility(0);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(0);
                        }
                    }
                    else {
                        if (viewById != null) {
                            viewById.setVisibility(8);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    }
                    final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (viewById3 != null) {
                            viewById3.setVisibility(0);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(0);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(0);
                        }
                    }
                    else {
                        if (viewById3 != null) {
                            viewById3.setVisibility(8);
                        }
                        if (viewById4 != null) {
                            viewById4.setVisibility(8);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(8);
                        }
                    }
                    final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (viewById5 != null) {
                            viewById5.setVisibility(0);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(0);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(0);
                        }
                    }
                    else {
                        if (viewById5 != null) {
                            viewById5.setVisibility(8);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(8);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(8);
                        }
                    }
                    final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (viewById7 != null) {
                            viewById7.setVisibility(0);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(0);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(0);
                        }
                    }
                    else {
                        if (viewById7 != null) {
                            viewById7.setVisibility(8);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(8);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(8);
                        }
                    }
                    final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (viewById9 != null) {
                            viewById9.setVisibility(0);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(0);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(0);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after layout, when the
                                // ScrollView knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (viewById9 != null) {
                            viewById9.setVisibility(8);
                        }
                        if (viewById10 != null) {
                            viewById10.setVisibility(8);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(8);
                        }
                    }
                    break;
                }
                break;
            }
            case 3: {
                final AudioItem item = this.gettingTrackInfo;
                if (item != null) {
                    // Live streams use StreamInfoTask on the URI; the URI held in lastBadHtml
                    // skips the network and shows empty station info instead.
                    if (item.type.isLiveStream()) {
                        if (this.isPlayableFile(item.uri)) {
                            this.gettingTrackInfo = item;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Shoutcastradio_1599837384_3cafd12a11$15(this, item));
                            this.infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        }
                        else {
                            this.showTrackInfo(item, StationInfo.empty());
                        }
                        break;
                    }
                    this.gettingTrackInfo = item;
                    // The callback clears the fetch state and posts to the handler, preferring
                    // fetched title and description over the item's, then shows dialog 2 in place
                    // of 3. Artist, album and year become empty strings when no info came back.
                    final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Shoutcastradio_1599837384_3cafd12a11.this.removeDialog(3);
                                        trackInfoTitle = trackInfo != null && trackInfo.title != null ? trackInfo.title : item.title;
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        // A null Shoutcast value hides that section for non-stream
                                        // items.
                                        trackInfoShoutcast = null;
                                        trackInfoDescription = trackInfo != null && trackInfo.description != null ? trackInfo.description : item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Shoutcastradio_1599837384_3cafd12a11.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is non-empty;
                    // example: folder F and path a.mp3 give F/a.mp3. An IOException from openFd
                    // ends the fetch and removes the progress dialog.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        this.infoTask = assetInfoTask;
                        try {
                            final String path = item.uri;
                            final String folder = this.playlist.folder;
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Shoutcastradio_1599837384_3cafd12a11.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        this.infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                    break;
                }
                // No item to fetch: the progress dialog is removed through a posted runnable, so
                // removal happens after this prepare call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Shoutcastradio_1599837384_3cafd12a11.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1, 2 and 3 come from checkPermissionThenSet and map to sound types 1, 2 and 4 only
     * when the first result is 0 (granted). An empty results array counts as refused. Every code,
     * including those passed to super, clears the pending pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        Label_0095: {
            switch (n) {
                default: {
                    super.onRequestPermissionsResult(n, array, array2);
                    break Label_0095;
                }
                case 1: {
                    if (array2.length <= 0 || array2[0] != 0) {
                        break;
                    }
                    this.setRingtone(this.pendingItemIndex, 1);
                    break;
                }
                case 3: {
                    if (array2.length <= 0 || array2[0] != 0) {
                        break;
                    }
                    this.setRingtone(this.pendingItemIndex, 4);
                    break;
                }
                case 2: {
                    if (array2.length <= 0 || array2[0] != 0) {
                        break;
                    }
                    this.setRingtone(this.pendingItemIndex, 2);
                    break;
                }
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // The goto item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll row first lets refreshList return to the same row once the
                // expanded playlist arrives.
                this.saveScroll();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a playlist; without one they report not handled and reach
                // super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text unless it is empty or equals no_track,
                // adding the URI for a remote current item. Without a service track the local
                // current item's text is used; if still empty, the ColorUtils.getLabel label is
                // shared.
                String legend = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        legend = this.getString(R.string.listening_to, new Object[] { z });
                    }
                    final AudioItem b3 = this.audioService.getCurrentItem();
                    if (b3 != null && b3.isRemote()) {
                        if (legend.length() > 0) {
                            legend = String.valueOf(legend) + " ";
                        }
                        legend = String.valueOf(legend) + b3.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    legend = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (legend.length() == 0) {
                    legend = this.getString(R.string.listening_to, new Object[] { ColorUtils.getLabel(this, this.themeRes) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", legend);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items set the mode but report not handled, so super also receives them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items, and handled ones reported false, fall through to super.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same contentAdLayout that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // Cancels any info fetch so its callback does not reach a destroyed activity, and stops
        // the blinker, whose anonymous runnable holds a reference to this activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and track state are saved on every pause, so even a process kill after
        // pausing keeps them.
        this.saveScroll();
        this.retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an already created activity with an expandable playlist: status EXPANDED
        // re-expands from resources, SAVED reloads the JSON with a 24-hour age limit (86400000
        // ms).
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Keys must match those read in onCreate; the scroll offset is read live from the dialog's
        // ScrollView so recreation keeps the reading position.
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (this.playlistExpandable && !Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // When bound, unbinding also resets bindRequested so the next onStart binds again; each
        // receiver is unregistered and nulled so onStart registers a fresh one.
        if (this.serviceBound) {
            this.unbindService(serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views forces fresh lookups, and makes updatePlaybackViews rewrite
        // the title after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        // A swatch of -1 leaves the control bar background unchanged; the second colour goes to
        // applyToolbarColor, where -1 means use the theme colour.
        if (n != -1) {
            this.swatchColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColor(n2);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1599837384_3cafd12a11_activity_title);
        // The controls ViewStub must be inflated before the buttons are looked up, or findViewById
        // would find none.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated radio_controls root keep its own
            // id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout manager is set before refreshList may run further down, because restoreScroll
        // scrolls through it.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.themeRes == -1) {
            this.themeRes = ColorUtils.getDefaultColor(this);
        }
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as showing info, which picks the load age 0 below.
            if (this.gettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay it.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is not already loading: expandable playlists load from saved JSON, with
        // age 0 when info was showing and 24 hours otherwise; other playlists are built at once
        // from the resource arrays and shown.
        if (!Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599837384_3cafd12a11_track_types, R.array.Shoutcastradio_1599837384_3cafd12a11_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long n;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.startPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Shoutcastradio_1599837384_3cafd12a11/radio_playlist_53";
                final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Shoutcastradio_1599837384_3cafd12a11_track_files, R.array.Shoutcastradio_1599837384_3cafd12a11_track_titles, R.array.Shoutcastradio_1599837384_3cafd12a11_track_descriptions, R.array.Shoutcastradio_1599837384_3cafd12a11_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        }
        else {
            // A load is already running, so its broadcast will deliver the playlist; only the
            // expandable flags and spinner are restored here.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599837384_3cafd12a11_track_types, R.array.Shoutcastradio_1599837384_3cafd12a11_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColor(-1);
    }
    
    /**
     * Binds with a START action intent using flag 1 (Context.BIND_AUTO_CREATE), which creates the
     * service if needed, then registers receivers for service state, ringtone results and playlist
     * manager results. Null checks on each receiver field stop double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(intent, serviceConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Syncs the controls now, in case the service is already bound and its state changed while
        // stopped.
        this.updatePlaybackViews();
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Installs playlists from the manager service. LOADED and EXPANDED take the manager's static
     * playlist, force repeat OFF and the saved shuffle mode, reconcile with the service and
     * refresh the list; LOADED also saves it and resyncs the controls. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service gets the new list
                // only if it had none or held the old one by isSameAs.
                final boolean b = Shoutcastradio_1599837384_3cafd12a11.this.audioService != null && (Shoutcastradio_1599837384_3cafd12a11.this.audioService.getPlaylist() == null || Shoutcastradio_1599837384_3cafd12a11.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599837384_3cafd12a11.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599837384_3cafd12a11.this.getShuffleMode();
                final Playlist currentPlaylist = Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Shoutcastradio_1599837384_3cafd12a11.this.playlist = currentPlaylist;
                    Shoutcastradio_1599837384_3cafd12a11.this.playlist.repeatMode = off;
                    Shoutcastradio_1599837384_3cafd12a11.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599837384_3cafd12a11.this.applyPlaylistToService(Shoutcastradio_1599837384_3cafd12a11.this.playlist);
                    Shoutcastradio_1599837384_3cafd12a11.this.refreshList();
                    Shoutcastradio_1599837384_3cafd12a11.this.savePlaylist();
                    if (b) {
                        Shoutcastradio_1599837384_3cafd12a11.this.audioService.setPlaylist(Shoutcastradio_1599837384_3cafd12a11.this.playlist);
                        Shoutcastradio_1599837384_3cafd12a11.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1599837384_3cafd12a11.this.updatePlaybackViews();
                    // Restarts the blink when the service is paused on the newly installed
                    // playlist.
                    if (Shoutcastradio_1599837384_3cafd12a11.this.audioService != null && Shoutcastradio_1599837384_3cafd12a11.this.isServicePlaylist() && Shoutcastradio_1599837384_3cafd12a11.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1599837384_3cafd12a11.this.startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Shoutcastradio_1599837384_3cafd12a11.this.expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b2 = Shoutcastradio_1599837384_3cafd12a11.this.audioService != null && (Shoutcastradio_1599837384_3cafd12a11.this.audioService.getPlaylist() == null || Shoutcastradio_1599837384_3cafd12a11.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599837384_3cafd12a11.this.playlist));
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode2 = Shoutcastradio_1599837384_3cafd12a11.this.getShuffleMode();
                final Playlist currentPlaylist2 = Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Shoutcastradio_1599837384_3cafd12a11.this.playlist = currentPlaylist2;
                    Shoutcastradio_1599837384_3cafd12a11.this.playlist.repeatMode = off2;
                    Shoutcastradio_1599837384_3cafd12a11.this.playlist.shuffleMode = shuffleMode2;
                    Shoutcastradio_1599837384_3cafd12a11.this.applyPlaylistToService(Shoutcastradio_1599837384_3cafd12a11.this.playlist);
                    Shoutcastradio_1599837384_3cafd12a11.this.refreshList();
                    if (b2) {
                        Shoutcastradio_1599837384_3cafd12a11.this.audioService.setPlaylist(Shoutcastradio_1599837384_3cafd12a11.this.playlist);
                        Shoutcastradio_1599837384_3cafd12a11.this.audioService.playerType = 3;
                    }
                }
                Shoutcastradio_1599837384_3cafd12a11.this.hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws on a status name that matches no PlaylistStatus constant;
                    // only ERROR_EXPANDING hides the spinner.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Shoutcastradio_1599837384_3cafd12a11.this.hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Ignores every broadcast unless the service plays this playlist, so events from other
     * playlists leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Shoutcastradio_1599837384_3cafd12a11.this.isServicePlaylist()) {
                if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException for a missing STATE extra and
                    // IllegalArgumentException for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, ends blinking and
                        // resets the time to 0:00.
                        case Preparing: {
                            if (Shoutcastradio_1599837384_3cafd12a11.this.audioService != null) {
                                Shoutcastradio_1599837384_3cafd12a11.this.setTitleText(Shoutcastradio_1599837384_3cafd12a11.this.audioService.getNowPlayingText());
                            }
                            Shoutcastradio_1599837384_3cafd12a11.this.updateControls(true);
                            Shoutcastradio_1599837384_3cafd12a11.this.stopBlinking();
                            if (Shoutcastradio_1599837384_3cafd12a11.this.seekBar != null) {
                                Shoutcastradio_1599837384_3cafd12a11.this.seekBar.setProgress(0);
                            }
                            Shoutcastradio_1599837384_3cafd12a11.this.setTimeText("0:00");
                            break;
                        }
                        // Stopped resets progress, shows play and clears the title unless it
                        // already shows no_track.
                        case Stopped: {
                            Shoutcastradio_1599837384_3cafd12a11.this.resetProgress();
                            Shoutcastradio_1599837384_3cafd12a11.this.updateControls(false);
                            Shoutcastradio_1599837384_3cafd12a11.this.stopBlinking();
                            if (Shoutcastradio_1599837384_3cafd12a11.this.statusText != null && !Shoutcastradio_1599837384_3cafd12a11.this.statusText.equals(Shoutcastradio_1599837384_3cafd12a11.this.getString(R.string.no_track))) {
                                Shoutcastradio_1599837384_3cafd12a11.this.setTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            Shoutcastradio_1599837384_3cafd12a11.this.updatePlaybackViews();
                            Shoutcastradio_1599837384_3cafd12a11.this.updateControls(true);
                            Shoutcastradio_1599837384_3cafd12a11.this.stopBlinking();
                            break;
                        }
                        // Paused shows play and starts the blink on the elapsed time.
                        case Paused: {
                            Shoutcastradio_1599837384_3cafd12a11.this.updateControls(false);
                            Shoutcastradio_1599837384_3cafd12a11.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so they can reflect the new state.
                    final RecyclerView.Adapter adapter = Shoutcastradio_1599837384_3cafd12a11.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Shoutcastradio_1599837384_3cafd12a11.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                        Shoutcastradio_1599837384_3cafd12a11.this.seekBar.setProgress(intExtra);
                        Shoutcastradio_1599837384_3cafd12a11.this.setTimeText(TimeFormatter.format(intExtra));
                    }
                    else {
                        final int intExtra2 = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                        Shoutcastradio_1599837384_3cafd12a11.this.setTimeText(TimeFormatter.format(intExtra2));
                    }
                }
                else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track; non-empty text arriving while stopped is
                    // blanked unless the title already shows no_track, matching the Stopped
                    // handling.
                    String string = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                    if (string == null || string.length() == 0) {
                        string = Shoutcastradio_1599837384_3cafd12a11.this.getString(R.string.no_track);
                    }
                    else if (Shoutcastradio_1599837384_3cafd12a11.this.audioService != null && Shoutcastradio_1599837384_3cafd12a11.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1599837384_3cafd12a11.this.statusText != null && !Shoutcastradio_1599837384_3cafd12a11.this.statusText.equals(Shoutcastradio_1599837384_3cafd12a11.this.getString(R.string.no_track))) {
                        string = "";
                    }
                    Shoutcastradio_1599837384_3cafd12a11.this.setTitleText(string);
                }
                else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Shoutcastradio_1599837384_3cafd12a11.this.setTitleText(stringExtra);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    // Brings the cache state of every playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, audio service and cache service the task reads from the
         * background thread.
         */
        Shoutcastradio_1599837384_3cafd12a11 activity;
        
        /**
         * Walks the playlist once, stopping early on cancel, and returns true if any cache entry
         * changed so onPostExecute redraws the list. Pinned entries lose the pin when caching is
         * off or the file is gone; unpinned DOWNLOADED entries become pinned when caching is on
         * and the file exists, otherwise reset to NONE.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean enabled = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With a different service playlist, rows are compared against
                    // AudioItem.empty() instead of a real current item.
                    final AudioItem audioItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int a = this.activity.playlist.size();
                    b = false;
                    for (int n3 = 0; n3 < a && !this.isCancelled(); n3++) {
                        final AudioItem b2 = this.activity.playlist.getItem(n3);
                        if (b2 != null) {
                            final String path = b2.uri;
                            final boolean sameAs2 = b2.isSameAs(audioItem);
                            if (this.activity.audioCacheService.isInCache(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (!(enabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(path, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState c = cacheItem.state;
                                // QUEUED entries start downloading when auto-download is on,
                                // unless live or not downloadable.
                                if (downloadAllowed && c == CacheItem.CacheState.QUEUED) {
                                    if (b2.isDownloadable() && !b2.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(b2.uri);
                                    }
                                }
                                else if ((c == CacheItem.CacheState.PLAYING || c == CacheItem.CacheState.STREAMING) && (!sameAs || !sameAs2)) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its mark as is through continue.
                            if (sameAs && sameAs2) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(path, cacheState);
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the pin and DOWNLOADED repair runs;
                    // continue skips rows needing no change, so they do not set b.
                    final int count = this.activity.playlist.size();
                    b = false;
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            final String path = item.uri;
                            if (this.activity.audioCacheService.isInCache(path)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (enabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(path, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return b;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Runs on the UI thread and redraws only when the task was not cancelled and something
            // changed.
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recycler != null) {
                final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
