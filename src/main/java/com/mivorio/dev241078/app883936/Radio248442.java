/*
 * Shows a radio station playlist and drives a bound audio playback service, mostly by sending it
 * intents. onStart binds to that service and registers three local broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them again. The playlist is either built directly
 * from resource arrays or, when those arrays mark it as expandable, loaded or expanded by a
 * separate playlist manager service. That service hands the result back through a static holder
 * plus a broadcast. Playback broadcasts update the title, elapsed time, play/pause buttons and a
 * blinking time while paused, and context menu entries cover ringtones, sharing, track info
 * dialogs and cached downloads.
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
 * Radio activity: shows the station list and the play/pause/stop controls that
 * drive the {@link AudioService}.
 */
public class Radio248442 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() { return true; }

    private static boolean initialized = true;

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * -1 means no color has been chosen yet. onCreate replaces it with ColorUtils.getDefaultColor,
     * and the share paths use it to build a fallback label when there is no track text.
     */
    int themeColor = -1;
    
    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found. It
     * is saved in instance state and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * The starting value holds until applyToolbarColor runs; onCreate calls it with -1, and
     * onToolbarSwatchReady calls it again with the swatch text color.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarSecondaryColor = -536870913;
    /**
     * Both pending fields are -1 when no ringtone request is in progress. The mode 1, 2 or 3 is
     * the context menu group of the ringtone, notification or alarm entry. It also serves as the
     * permission request code, so onRequestPermissionsResult can map the answer back to a ringtone
     * type.
     */
    private int pendingRingtoneMode = -1;
    private int pendingRingtoneTrack = -1;
    
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested stops onStart and
     * playTrack from issuing a second bindService while one is pending; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;

    private PlayerType playMode = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * On connect, fetches the service from the binder and syncs the controls. It then either
     * adopts the service's matching playlist or hands ours over, and finally runs any autoplay
     * requested by the launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)  {

            // The binder carries a reference to the service; the null checks below treat an empty
            // reference as no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is synced, so at this point it only acts when the service
            // already holds a list matching ours.
            updatePlaybackUi();

            // A paused service playing our list gets the blinking time right away, the same as a
            // Paused broadcast would give.
            if ( audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }

            // Without a local playlist (still loading from the manager) nothing is synced here;
            // the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler does that later through
            // syncWithServicePlaylist.
            if ( playlist != null && audioService != null ) {
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList != null && serviceList.size() != 0 ) {
                    // Take over the Service's copy when it holds the same playlist.
                    if ( playlist.matches(serviceList) ) {
                        // From here on this activity and the service share one Playlist instance,
                        // so index and mode changes made on either side are seen by the other. The
                        // adapter is switched to the same instance so the rows reflect it.
                        playlist = serviceList;
                        // Each place that hands a playlist to the service sets playerType to 3,
                        // and most also turn auto start off, so a list handed over here does not
                        // start playing on its own.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if ( adapter != null ) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A null or empty service list is replaced with ours, so later play intents
                    // refer to this activity's stations.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Because && binds tighter than ||, autoplay runs when the service is stopped, or
                // when it is paused on a different list. A service already playing, or paused on
                // this very list, is left alone. The request is cleared either way so a reconnect
                // does not replay it, and the return skips the play-from-start branch.
                if ( autoPlayTrack >= 0 ) {
                    if ( audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()) ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                    return;
                }
                // autoPlayOnConnect is reset to false in onCreate, so this branch only runs if
                // another path sets it before the connection arrives; it starts the first station.
                if ( autoPlayOnConnect ) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    
    /**
     * Stores the cache service on connect. setCurrentFile is called before loadAndMerge, so the
     * activity-specific cache file is merged into the file the service has just been pointed at.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)  {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248442_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the cache session with the connection means no session object from the old
            // service survives into a new one.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Syncs the controls with the Service's current state.
    private void updatePlaybackUi() {
        // Does nothing unless the service is playing our playlist. With a current track it writes
        // the title (only when the cached title view was cleared), the elapsed time, with -1 shown
        // as "0:00", and starts the per-second refresh while playing. Without a track only the
        // time is reset.
        if ( audioService != null && isPlayingThisPlaylist() ) {
            if ( audioService.hasCurrentTrack() ) {
                // trackTitleView is nulled by playTrack and onStop, so the title is rewritten
                // after a new track starts or the activity returns from the background.
                if ( trackTitleView == null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : DEFAULT_TIME_TEXT);

                if ( audioService.isPlaying() && currentTimeView != null ) {
                    // Starts the progressUpdater loop; it reposts itself only while the service
                    // reports playing, so a pause or stop ends it.
                    currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                }
            } else {
                setTimeText(DEFAULT_TIME_TEXT);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick flips the time view's visibility. titleVisible starts false, so the first tick
     * hides the time and sets the flag to true, the second shows it again and sets it back to
     * false, and so on.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    } );
    private boolean titleVisible = false;

    /**
     * The controller is created with the activity, so the null check only matters if the field is
     * cleared later.
     */
    private void startBlinking() {
        if ( blinkController != null ) {
            blinkController.start();
        }
    }

    /**
     * Besides stopping the timer, forces the time view visible so a stop in mid-blink does not
     * leave it hidden. Nothing happens while the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if ( blinkController != null && currentTimeView != null ) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on first use; the layout may not contain one, and a missing bar
     * only skips the progress reset while the time text still goes back to "0:00".
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setTimeText(DEFAULT_TIME_TEXT);
    }
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private final Handler handler = new Handler();
    /**
     * Station index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay is
     * pending. The connect handler and refreshPlaylistView consume it and set it back to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnConnect;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The running info task and the item it is for. The item is kept in instance state while a
     * fetch is pending so a recreated activity can start it again.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Texts for the track info dialog, filled by setTrackInfo or the info callbacks and read by
     * onPrepareDialog. All of them survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog should be open; the dialog's OK and cancel handlers clear
     * it, and onSaveInstanceState only reads the scroll offset while it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * IDs for the managed showDialog/onCreateDialog/onPrepareDialog calls.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    private int lastRotation = -1;
    /**
     * Compared with a live stream's URI before a station info fetch; an equal value skips the
     * fetch and shows the dialog without station data. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static final String DEFAULT_TIME_TEXT = "0:00";
    
    /**
     * Each receiver is null while unregistered; onStart creates and registers it through
     * localBroadcastManager, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * True when the track resource arrays describe a list the playlist manager must expand. It
     * selects load-or-expand over a direct build in onCreate, enables the save in onStop and
     * enables the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Each flag gates a context menu entry and the matching branch in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    
    private boolean retainingInstance;
    
    /**
     * refreshMenuItem stays null until the options menu keeps a refresh item. progressWhenReady
     * records that a spinner was requested before that item existed. refreshNeeded decides whether
     * the menu keeps the item, and both flags go into instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * A mode stored under "PLAYLIST_MODE" wins; Enum.valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode. With nothing stored it falls back to our playlist's
     * mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = null;
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if ( stored != null ) ret = Playlist.ShuffleMode.valueOf(stored);
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    private static final int PROGRESS_UPDATE_INTERVAL = 1000;
    
    /**
     * setRingtone refuses to continue unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * From API 23 the WRITE_SETTINGS grant must be checked at run time. Earlier releases have no
     * such check, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean ret;
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        } else {
            ret = true;
        }
        return ret;
    }
    
    /**
     * Only a manager reporting PHONE_TYPE_NONE makes this false; a missing TelephonyManager counts
     * as a phone being present, so the ringtone entry stays offered.
     */
    private boolean isPhoneAvailable() {
        boolean ret = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ( manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
            ret = true;
        }
        return ret;
        
    }
    
    /**
     * Builds an expander describing the asset folder, modes and id, and puts the built playlist
     * into the manager's static slot before starting the EXPAND action. The intent passes the four
     * track resource arrays, the JSON file name and a save-after-expanding flag. The result comes
     * back as a PLAYLIST_EXPANDED or ERROR broadcast, and both handlers stop the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent	playlistIntent = new Intent("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248442_PlaylistManager.class );
        Playlist.PlaylistExpander		expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248442/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Expansion resets repeat to OFF, and the PLAYLIST_EXPANDED handler sets OFF again on the
        // list it receives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio248442_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248442_track_files);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248442_track_titles);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248442_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248442_track_types);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248442_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshSpinner();
    }
    
    /**
     * The current playlist is placed in the manager's static slot before the SAVE intent is sent,
     * with the same JSON file name the load and expand actions use.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.action.SAVE", null, this, Radio248442_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248442_playlist.json");
        Radio248442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The age limit is in milliseconds: onCreate passes 86400000 (24 × 60 × 60 × 1000, one day),
     * or 0 while track info is being restored, and onRestart passes the same one-day product. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.action.LOAD", null, this, Radio248442_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248442_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll position. With both a playlist and a service present it runs a pending autoplay. For
     * example, autoPlayTrack 2 with the service stopped plays station 2 and sets autoPlayTrack
     * back to -1. A playing service, or one paused on a matching list, is left alone, but the
     * request is still cleared.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248442));
        } else {
            PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        
        if (playlist == null) {
            return;
        } 
        if (audioService == null) {
            return;
        }
        
        if (autoPlayTrack >= 0) {
            boolean playingActiveList = playlist.matches(audioService.getPlaylist());
            if ( audioService.isStopped() || (audioService.isPaused() && !playingActiveList) ) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnConnect = false;
        } else if (autoPlayOnConnect) {
            boolean playingActiveList = playlist.matches(audioService.getPlaylist());
            if ( audioService.isStopped() || (audioService.isPaused() && !playingActiveList) ) {
                playTrack(0);
            }
            autoPlayOnConnect = false;
        }
    }

    /**
     * Scrolls to the first visible index stored by saveListPosition; with nothing stored the
     * default 0 scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences	pref = getPreferences(MODE_PRIVATE);
        if ( pref == null ) {
            return;
        }
        
        int			tempFirst = pref.getInt("listIndex", 0);

        if ( layoutManager != null ) {
            layoutManager.scrollToPosition(tempFirst);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (nothing fully visible) stored as 0,
     * plus the playlist's playback state name and current index. Called from onPause and before a
     * manual refresh so the list position survives a rebuild.
     */
    private void saveListPosition() {
        if ( layoutManager == null ) {
            return;
        }

        int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (visible == RecyclerView.NO_POSITION) {
            visible = 0;
        }

        SharedPreferences	pref = getPreferences(MODE_PRIVATE);
        if ( pref == null ) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if ( editor == null ) {
            return;
        }

        editor.putInt("listIndex", visible);

        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        
        // commit writes synchronously, so the values are on disk before onPause or the refresh
        // continues.
        editor.commit();
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState and the comparisons against no_track.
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
     * Moves our playlist's current index to pos first, so the list handed to the service already
     * points at the chosen station. Nothing is sent unless the adapter returns an item for pos and
     * a service is connected. After the play intent, the title view is forgotten so
     * updatePlaybackUi rewrites the title. If not yet bound, the same intent is used to bind.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Tell it to start playing
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", pos);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Can be called from a background task's callback. The Handler was created with the activity,
     * on the main thread, so the posted work dismisses the progress dialog, fills the fields and
     * shows the info dialog on that thread. The task and item are cleared first so a cancel of the
     * progress dialog no longer refers to them.
     */
    void showTrackInfo(final AudioItem item, final StationInfo shoutInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, shoutInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info dialog fields from the item and its optional station info.
    private void setTrackInfo(AudioItem item, StationInfo shoutInfo) {
        String shoutcastText;
        // StationInfo.empty() is compared by identity, so only that exact object counts as "no
        // station data". With a song title the dialog title becomes the station title, two line
        // separators, then the song, e.g. "Station" + "\n\n" + "Song". A non-zero status selects
        // the online string.
        if (shoutInfo != null && shoutInfo != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = shoutInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + shoutInfo.getSongTitle()
                    : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(shoutInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, shoutInfo.currentListeners, shoutInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, shoutInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, shoutInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, shoutInfo.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values from an earlier track do not carry over;
        // onPrepareDialog hides any section whose text is empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI and for one equal to lastBadHtml; a null lastBadHtml makes any non-null
     * URI differ.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks the path the service builds
     * for that name on disk.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands our playlist to the Service, keeping the Service's current track when it plays the same list.
    private void syncWithServicePlaylist(Playlist newList) {
        // Does nothing without both a connected service and a new list. Otherwise the service ends
        // up holding newList, unless its list belongs to another playlist, where the method
        // returns early.
        if ( audioService != null && newList != null ) {
            Playlist activeService = audioService.getPlaylist();
            if ( activeService != null ) {
                // When the Service's list is not our instance but the same playlist as newList, the
                // Service's current track is carried over to newList. A Service list of another
                // playlist leaves both untouched.
                if ( !activeService.matches(playlist) ) {
                    if ( !activeService.isSameAs(newList) ) {
                        return;
                    }
                    // Worked case: the service is playing item X at index 4 of its own list, and
                    // the refreshed newList has X at index 2. newList.getItem(4) is not X, so
                    // indexOf finds 2, and newList's current index becomes 2. When the item is
                    // found neither as an object nor by URI, the index stays -1 and isValidIndex
                    // keeps newList's own index.
                    int index = activeService.getCurrentIndex();
                    // The stored index is trusted only if it points, in newList, at the item the
                    // Service is playing. Otherwise that item is looked up in newList, first as an
                    // item and then by its URL.
                    if ( index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            index = newList.indexOf(item);
                            if ( index == -1 ) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newList.isValidIndex(index) ) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a list, including when that list already matches
                // ours, so newList starts with the service's playback state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Applies the mode to our playlist and to the service's list, which may be a different
     * instance, and persists it under "PLAYLIST_MODE" so getShuffleMode prefers it from then on. A
     * null or empty message (the menu items pass null) shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }
        
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
        
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its playlist field. The
     * value is stored under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
        
    }

    /**
     * The toast starts with empty text and is reused, so each call only replaces the message and
     * shows it again.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads the service position each tick, updates the seek bar when one exists and the time
     * text, with -1 shown as "0:00". It reposts itself after PROGRESS_UPDATE_INTERVAL (1000 ms)
     * only while the service is playing. The loop ends on its own after a pause or stop, or once
     * audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        text = DEFAULT_TIME_TEXT;
                    }
                    setTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {

                    int position = audioService.getPosition();

                    String text;

                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    } else {
                        text = DEFAULT_TIME_TEXT;
                    }
                    setTimeText(text);

                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes through the time view, which
                        // updatePlaybackUi has looked up before starting the loop.
                        currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private CacheSession cacheSession;
    
    /**
     * A request to show pause counts only while the service plays our playlist, so a service busy
     * with another list leaves the play button visible. Exactly one of the two buttons is visible
     * afterwards, each looked up on first use.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isPlaying = showPause && isPlayingThisPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The check every playback path here uses to decide whether the service's current list is this
     * activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private static final String ACTIVITY_TYPE = "Radio";

    /**
     * Lower-cases the type and appends "_event", e.g. "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * A named, app-wide preferences file holding the shuffle and repeat modes, unlike
     * getPreferences(MODE_PRIVATE), which is tied to this activity's class and holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onClick(View view) {
        if ( view != null ) {
            if ( view.getId() == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Tell it to start playing
                    Intent i = new Intent(audioService.getPlayAction(), null, Radio248442.this, audioService.getClass());
                    int trackIndex = 0;
                    if ( playlist != null ) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( view.getId() == R.id.pause ) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Radio248442.this, audioService.getClass());
                    startService(i);
                }
            } else if ( view.getId() == R.id.stop ) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Radio248442.this, audioService.getClass());
                    startService(i);
                }
            } else if ( view.getId() == R.id.prev ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Radio248442.this, audioService.getClass());
                    startService(i);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio248442.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( view.getId() == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    Intent i = new Intent(audioService.getNextAction(), null, Radio248442.this, audioService.getClass());
                    startService(i);
                } else {
                    if ( playlist != null ) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio248442.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( view.getId() == R.id.indicator_shuffle ) {
                // Toggle shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( view.getId() == R.id.indicator_repeat ) {

                // Rotate repeat modes
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( linearLayout != null ) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Sets the icon color from the argument, or from the primary color of the toolbar theme when
     * the argument is -1. The secondary color is derived from the same theme. Play, pause and stop
     * are tinted with SRC_IN, which keeps each icon's shape and replaces its color, and the title
     * and time text take the same color. With -1 and no toolbar theme, the icon color keeps its
     * previous value.
     */
    private void applyToolbarColor(int defaultColor) {
        // -1 means: take the text color of the toolbar theme.
        if ( defaultColor == -1 ) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( theme != 0 ) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                toolbarIconColor = defaultColor;
            }
        } else {
            toolbarIconColor = defaultColor;
        }

        toolbarSecondaryColor = toolbarIconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( theme != 0 ) {
            toolbarSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }

        // Change the Icon's colors on all our controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null ) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null ) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null ) {
            textView.setTextColor(toolbarIconColor);
        }
        
        imageView = (ImageView) findViewById(R.id.stop);
        if ( imageView != null ) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    @Override
    protected void setContentView() {
        // Called by the base class, which decides when the content view is set.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248442_activity_title);

        {
            // The stub is replaced by the radio_controls layout. setInflatedId(-1) is View.NO_ID,
            // so the inflated root keeps its own ID instead of taking the stub's. If inflation
            // returns null the stub is hidden.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(-1);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // The control buttons are looked up once here and the references kept; onClick tells them
        // apart by view ID.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // A saved trackInfoItem means a fetch was in progress, which counts as restoring track
        // info like an open dialog does; that choice later forces a fresh playlist load. The saved
        // status text is written back into the title right away.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                // -1 when the intent carries no "AutoPlayTrack" extra.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }
        autoPlayOnConnect = false;

        // When the manager is idle, the resource arrays decide the path. An expandable list shows
        // the refresh item and is loaded (or expanded on NOT_LOADED). Any other list is built here
        // directly from the four arrays and shown at once. While the manager is busy, its
        // broadcast delivers the list: only a fresh start recomputes the flags, and a running
        // expansion gets its spinner back.
        if (!Radio248442_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                                    R.array.Radio248442_track_types, 
                                    R.array.Radio248442_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                
                // A saved list up to a day old is reused unless track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist( maxAge );
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248442/radio_playlist_7";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio248442_track_files,
                        R.array.Radio248442_track_titles,
                        R.array.Radio248442_track_descriptions,
                        R.array.Radio248442_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio248442_track_types, 
                        R.array.Radio248442_track_files);
                // Skipped after recreation because onCreate already restored refreshNeeded and
                // playlistExpandable from the saved state.
                refreshNeeded = playlistExpandable;
            }
            if ( Radio248442_PlaylistManager.isExpanding(this) ) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if ( d != null ) {
            // Rotation is recorded once here; a null display leaves lastRotation at -1.
            lastRotation = d.getRotation();
        }
        
        // -1 takes the toolbar theme's text color until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case (DIALOG_TRACK_INFO): {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case (DIALOG_GETTING_INFO): {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
            case ( DIALOG_TRACK_INFO ): {
                if ( !showingTrackInfo || (trackInfoView == null) ) {
                    break;
                }
                
                {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( text != null ) {
                        String titleText = null;
                        if ( trackInfoTitle == null || trackInfoTitle.length() == 0 ) {
                            titleText = getString(R.string.track_has_no_title);
                        } else {
                            titleText = trackInfoTitle;
                        }
                        text.setText(titleText);
                    }
                }
                
                {
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                
                {
                    View headingView = trackInfoView.findViewById(R.id.album_heading);
                    View lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                
                {
                    View headingView = trackInfoView.findViewById(R.id.year_heading);
                    View lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                
                {
                    View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View headingView = trackInfoView.findViewById(R.id.description_heading);
                    View lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if ( textView != null ) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null ) {
                                // Posting defers the scroll until the dialog has been laid out, so
                                // the saved offset from before recreation is applied to a measured
                                // ScrollView.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( headingView != null ) {
                            headingView.setVisibility(View.GONE);
                        }
                        if ( lineView != null ) {
                            lineView.setVisibility(View.GONE);
                        }
                        if ( textView != null ) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                
                break;
            }
            
            case ( DIALOG_GETTING_INFO ): {
                // Starts the fetch that ends in the info dialog. With no item, removing the
                // progress dialog is posted to run after this show. Live streams use
                // StreamInfoTask unless the URI equals lastBadHtml. Assets use AssetInfoTask on an
                // opened descriptor, and anything else uses RemoteInfoTask on the URI.
                final AudioItem myItem = trackInfoItem;
                if ( myItem == null ) {
                    if ( handler != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                } else if ( myItem.type.isLiveStream() ) {
                    if ( isDifferentFromLastHtml(myItem.uri) ) {
                        trackInfoItem = myItem;
                        StreamInfoTask infoTask = new StreamInfoTask(new Radio248442$15(this, myItem));
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{ myItem.uri });
                    } else {
                        // The station info fetch is skipped and the dialog opens with the empty
                        // sentinel, so only the item's own title and description appear.
                        showTrackInfo(myItem, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = myItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);

                            // Without info the item's own fields are used. The title falls back to
                            // the item's title even when info exists but carries no title; the
                            // description always comes from the item.
                            trackInfoTitle = info != null && info.title != null ? info.title : myItem.title;
                            trackInfoAlbum = info != null ? info.album : myItem.album;
                            trackInfoArtist = info != null ? info.artist : myItem.artist;
                            trackInfoYear = info != null ? info.year : myItem.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = myItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if ( myItem.isAsset() ) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String assetName = myItem.uri;
                            // Asset paths are relative to the playlist's folder when one is set.
                            String folder = playlist != null ? playlist.folder : "Radio248442/radio_playlist_7";
                            if ( folder != null && !"".equals(folder) ) {
                                assetName = folder + "/" + assetName;
                            }
                            infoTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetName)
                            });
                        } catch ( IOException e ) {
                            // An asset that cannot be opened as a file descriptor still gets a
                            // dialog, built by showTrackInfo from the item alone with no station
                            // data.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(myItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {
                            myItem.uri
                        });
                    }
                }

                break;
            }
            
            default: {
                break;
            }
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case (R.id.goto_current_track): {
                Toast.makeText(Radio248442.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case (R.id.refresh): {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }
            case (R.id.repeat_mode_all): {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_off): {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case (R.id.share): {
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, with a remote item's URI appended. Otherwise it uses our playlist's
                // current item, and as a last resort the listening_to string with the theme
                // color's label.
                String text = "";
                
                if ( audioService != null && audioService.hasCurrentTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem remote = audioService.getCurrentItem();
                    if (remote != null && remote.isRemote()) {
                        if ( text.length() > 0 ) {
                            text += " ";
                        }
                        text += remote.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                
                if ( text.length() == 0 ) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case (R.id.shuffle_mode_off): {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case (R.id.shuffle_mode_on): {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case ( R.id.stop ): {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
            default: {
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        blinkController.stop();
        super.onDestroy();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch ( requestCode ) {
            case (50): {
                if (canWriteSettings()) {
                    if ( pendingRingtoneMode != -1 && pendingRingtoneTrack != -1 ) {
                        handleStoragePermission(pendingRingtoneMode, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneMode = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (1): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case (2): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case (3): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneMode = -1;
        this.pendingRingtoneTrack = -1;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position and playback index even if the process is
        // later killed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Radio248442_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( this.trackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ( this.showingTrackInfo && this.trackInfoView != null ) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if ( view != null ) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable && !Radio248442_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( serviceBound ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service is playing our playlist. The state extra
         * must name a PlaybackState constant; Enum.valueOf throws for an unknown name or null.
         * After any state change the rows are redrawn.
         */
        @Override
        public void onReceive(Context context, Intent intent) { 
            String action = intent.getAction();
            
            // Broadcasts about another playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ( "com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                switch ( AudioService.PlaybackState.valueOf(state) ) {
                    // Preparing shows pause, stops blinking and zeroes the progress. Stopped
                    // resets the progress, shows play and blanks the title unless it is the
                    // no_track text. Playing does a full sync. Paused shows play and starts the
                    // blinking time.
                    case Preparing: {
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(DEFAULT_TIME_TEXT);
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action) ) {
                if (seekBar != null) {
                    // Without the extra the position defaults to 0, which shows as the start of
                    // the track.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ( "com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // blanks the title, unless the title already shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ( !"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { 
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { 
            String action = intent.getAction();
            if ( !"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace our playlist with the manager's, resetting repeat to OFF and
         * keeping the current shuffle mode. They sync it with the service and redraw the rows.
         * NOT_LOADED falls back to expansion. An ERROR whose status is ERROR_EXPANDING stops the
         * spinner, and the status extra must name a PlaylistStatus constant.
         */
        @Override
        public void onReceive(Context context, Intent intent) { 
            final String action = intent.getAction();
            if ( "com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Evaluated before playlist is replaced, so it tells whether the service had no
                // list or the old one; only then is the new list handed over again below.
                boolean          fPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true : false;
                final Playlist.RepeatMode oldMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                final Playlist newList = Radio248442_PlaylistManager.getCurrentPlaylist();
                if ( newList != null ) {
                    playlist = newList;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    
                    syncWithServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    // The loaded list is written back to the same file right away.
                    savePlaylist();
                    if ( fPlayingPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ( audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
            }
            else if ( "com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            }
            else if ( "com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same rule as the LOADED branch, computed against the list held before the
                // expansion.
                boolean          fPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) ? true : false;
                final Playlist.RepeatMode oldMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                final Playlist newList = Radio248442_PlaylistManager.getCurrentPlaylist();
                if ( newList != null ) {
                    playlist = newList;
                    playlist.repeatMode = oldMode;
                    playlist.shuffleMode = oldShuffle;
                    
                    syncWithServicePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    if ( fPlayingPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager's slot is empty, so the spinner from expandPlaylist
                // never stays on after this broadcast.
                stopRefreshSpinner();
            }
            else if ( !"com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app883936.Radio248442.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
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
    
    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields directly.
         * With a service, each cached item is reconciled. A pin is dropped when caching is off or
         * the file is gone, and a downloaded unpinned item is pinned or reset to NONE. Queued
         * items download when auto download is on. A stale PLAYING or STREAMING mark becomes
         * STOPPED, and the playing item is marked STREAMING, PLAYING or PAUSED.
         */
        Radio248442                        activity;
        
        @Override
        protected final Object doInBackground(Object... params) {
            boolean                 ret = false;
            Playlist                activeList = activity.playlist;
            
            if ( (activeList != null) && (activity.audioCacheService != null) ) {
                boolean     fCacheEnabled = CacheSettings.isCacheEnabled();
                boolean                fAutomaticDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean fActiveList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For a list the service is not playing, the comparison runs against the empty
                    // item, and fActiveList being false keeps the playing-item branch below from
                    // running.
                    AudioItem playingItem = fActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for ( int pos = 0 ; pos < itemCount && !isCancelled() ; pos++ ) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if ( item != null ) {
                            String assetName = item.uri;
                            boolean            fIsPlayingItem = item.isSameAs(playingItem);
                            if ( activity.audioCacheService.isInCache(assetName) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(assetName);
                                if ( cacheItem.pinned ) {
                                    if ( !(fCacheEnabled && activity.isCachedFileExists(cacheItem.fileName)) ) {
                                        activity.audioCacheService.setPinned(assetName, false);
                                        ret = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    if ( fCacheEnabled && activity.isCachedFileExists(cacheItem.fileName) ) {
                                        activity.audioCacheService.setPinned(assetName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(assetName, CacheItem.CacheState.NONE);
                                    }
                                    ret = true;
                                }
                                
                                // state is read from cacheItem as fetched above, before any pin or
                                // status change made in this pass.
                                CacheItem.CacheState      state = cacheItem.state;
                                if ( fAutomaticDownload && (state == CacheItem.CacheState.QUEUED) ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!fActiveList || !fIsPlayingItem) ) {
                                    activity.audioCacheService.setStatus(assetName, CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }
                            if ( fActiveList && fIsPlayingItem ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus(assetName, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(assetName, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if ( !activity.audioService.isPaused() ) {
                                        // A service that is neither playing nor paused leaves the
                                        // item's status alone and does not mark the pass as
                                        // changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(assetName, CacheItem.CacheState.PAUSED);
                                }
                                ret = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only pins are reconciled: pinned items with an existing
                    // file and unpinned items that are not DOWNLOADED are skipped without counting
                    // as a change.
                    final int itemCount = activity.playlist.size();
                    for ( int pos = 0 ; pos < itemCount && !isCancelled() ; pos++ ) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if ( item != null ) {
                            String assetName = item.uri;
                            if ( activity.audioCacheService.isInCache(assetName) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(assetName);
                                if ( cacheItem.pinned ) {
                                    if ( fCacheEnabled && activity.isCachedFileExists(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(assetName, false);
                                }
                                else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( fCacheEnabled && activity.isCachedFileExists(cacheItem.fileName) ) {
                                        activity.audioCacheService.setPinned(assetName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(assetName, CacheItem.CacheState.NONE);
                                    }
                                }
                                ret = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService         cacheService = activity.audioCacheService;
            }
            
            return ret ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, and the rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean     fChanged = (Boolean)result;
            if ( !isCancelled() && fChanged && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( pos < 0 ) {
            return;
        }
        
        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Each entry's group ID encodes the action and its item ID carries the row position, which
        // onContextItemSelected decodes. Info is offered only for rows with an item, and the
        // ringtone entry only when isPhoneAvailable holds.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /* Info group ID */, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhoneAvailable()) {
                menu.add(1 /* Ringtone group ID */, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2 /* Notification sound group ID */, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3 /* Alarm sound group ID */, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4 /* Share group ID */, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    private String getNowPlayingText(AudioItem item) {
        // Worked example: title "Morning", album "A", artist "B" and no year give "Morning (A,
        // B)". A remote item then gets a space and its URI appended. An item with no title uses
        // its URI alone. The result, empty for a null item, is passed through the listening_to
        // format string.
        String        nowPlaying = "";
        
        if ( item != null ) {
            if ( item.title != null && item.title.length() > 0 ) {
                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean        hasYear = (year != null && year.length() > 0) ? true : false;
                if ( hasAlbum || hasArtist || hasYear ) {
                    nowPlaying += " (";
                    if ( hasAlbum ) {
                        nowPlaying += album;
                        if ( hasArtist ) {
                            nowPlaying += ", " + artist;
                        }
                        if ( hasYear ) {
                            nowPlaying += ", " + year;
                        }
                    } else if ( hasArtist ) {
                        nowPlaying += artist;
                        if ( hasYear ) {
                            nowPlaying += ", " + year;
                        }
                    } else if ( hasYear ) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if ( item.isRemote() ) {
                    if ( nowPlaying.length() > 0 ) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if ( item.uri != null && item.uri.length() > 0 ) {
                nowPlaying = item.uri;
            }
        }   

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem itemMenuItem) {
        int id = itemMenuItem.getItemId();
        if ( id != -1 ) {
            Intent            messageIntent = null;
            
            switch (itemMenuItem.getGroupId()) {
                case (1): { // ringtone
                    if ( canSetRingtone ) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case (2): { // Notification sound
                    if ( canSetNotificationSound ) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case (3): { // Alarm sound
                    if ( canSetAlarmSound ) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case (4): {
                    if ( canShare ) {
                        if ( playlist != null ) {
                            AudioItem        item = playlist.getItem(id);
                            if ( item != null ) {
                                String nowPlaying = getNowPlayingText(item);
                                if ( nowPlaying.length() == 0 ) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorUtils.getLabel(this, themeColor));
                                }
                                
                                messageIntent = new Intent(android.content.Intent.ACTION_SEND);
                                messageIntent.setType("text/plain");
                                messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                            } 
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                        } 
                        
                            
                        if (messageIntent != null) {
                            startActivity(messageIntent);
                        }
                    }
                    break;
                }
                case (6): {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            // Setting the item before showDialog matters: onPrepareDialog reads
                            // trackInfoItem to pick the fetch, and with none it just removes the
                            // progress dialog.
                            this.trackInfoItem = item;
                            this.showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                case (11): { // Download and play
                    {
                        if ( playlist != null ) {
                            AudioItem item = playlist.getItem(id);
                            if ( item != null ) {
                                if (item.isDownloadable()) {
                                    if ( !item.type.isLiveStream() ) {
                                        int requestCode = RequestCodes.next();
                                        Playlist list = playlist;
                                        String trackTitle = item.title;
                                        Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                                        startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", id);
                                        startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                                        if ( list != null ) {
                                            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", list.id);
                                        }
                                        startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio248442_PlaylistManager.getActionPrefix());
                                        if ( trackTitle != null && !trackTitle.isEmpty() ) {
                                            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                                        }
                                        Intent loadIntent = Radio248442_PlaylistManager.createLoadIntent(this, "Radio248442_playlist.json");
                                        startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                                        if ( playIntent != null ) {
                                            if ( audioCacheService != null ) {
                                                audioCacheService.download(item.uri, false, true, playIntent);
                                            }
                                            else {
                                                Intent dlIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                dlIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                                dlIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                                dlIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(dlIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                        // This break is inside the inner block but still leaves the switch, so
                        // group 11 never runs group 12's code.
                        break;
                    }
                }
                
                case (12): { // Download without autoplay
                    {
                        if ( playlist != null ) {
                            AudioItem item = playlist.getItem(id);
                            if ( item != null ) {
                                if ( item.isDownloadable() ) {
                                    if ( !item.type.isLiveStream() ) {
                                        // Without a bound cache service the download goes through
                                        // a DOWNLOAD intent with autoplay false; with one,
                                        // downloadFile is called directly.
                                        if ( null == audioCacheService ) {
                                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);

                                            startService(downloadIntent);
                                        } else {
                                            audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                case (13): {
                    // Cancelling needs a bound cache service; without one this entry does nothing
                    // but still counts as handled.
                    if ( playlist != null && null != audioCacheService ) {
                        AudioItem        item = playlist.getItem(id);
                        if ( item != null ) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case (14): // Play
                case (15): {
                    playTrack(id);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    break;
                }
                case (16): { // Pause
                    // Pause and stop act only when the service is playing our list and the row is
                    // its current index, so an entry on another row does not touch playback.
                    if ( audioService != null && playlist != null ) {
                        if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case (17): { // Stop
                    if ( audioService != null && playlist != null ) {
                        if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                case (18): {
                    // Resets the stored progress for the row to 0. If that row is the service's
                    // current item in our list, playback is stopped first and the progress is
                    // reset only with a bound cache service. The rows are redrawn only when a
                    // reset happened.
                    boolean fProgressReset = false;
                    
                    if ( audioService != null && playlist != null ) {
                        if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id) ) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            fProgressReset = true;
                        }
                        else if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            fProgressReset = true;
                        }
                    
                        if ( fProgressReset ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case (19): { // Delete downloaded item
                    if ( playlist != null ) {
                        AudioItem     item = playlist.getItem(id);
                        if ( item != null ) {
                            // Without a bound cache service the deletion goes through a DELETE
                            // intent; with one, removeCachedFile is called directly.
                            if ( audioCacheService == null ) {
                                Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.removeCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(itemMenuItem);
                }
                
            }
        } else {
            return super.onContextItemSelected(itemMenuItem);
        }
        
        return true;
    }

    private void setRingtone(int pos, int ringtoneType) {
        // Needs mounted external storage, a playlist, a valid index and a non-live item. The plain
        // ringtone type also needs a phone, while notification and alarm sounds do not. The item,
        // folder and type go to SetRingtoneService, and each failure shows its own toast.
        if (isExternalStorageMounted()) {

            if ( playlist != null ) {
                AudioItem item = null;

                if ( playlist.isValidIndex(pos) ) {
                    item = playlist.getItem(pos);
                }

                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhoneAvailable = isPhoneAvailable();
                        if (isPhoneAvailable || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void handleStoragePermission(int ringtoneMode, int id) {
        // The request is stored first so the permission or dialog callbacks can resume it. Without
        // WRITE_EXTERNAL_STORAGE, a rationale dialog comes first when the platform asks for one,
        // then the request, with ringtoneMode as its request code. With the permission held, the
        // mode maps straight to a ringtone type and the pending fields are cleared.
        this.pendingRingtoneMode = ringtoneMode;
        this.pendingRingtoneTrack = id;
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED ) {
            
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio248442.this, 
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneMode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: 
                                default: {
                                    pendingRingtoneMode = -1;
                                    pendingRingtoneTrack = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneMode = -1;
                            pendingRingtoneTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneMode);
            }
        } else {
            switch (pendingRingtoneMode) {
                case (1): {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case (2): {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case (3): {
                    setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRingtoneMode = -1;
            pendingRingtoneTrack = -1;
        }
    }
    
    private void requestWriteSettingsPermission(int ringtoneMode, int id) {
        // Stores the request, then asks through a dialog. OK opens the system write settings
        // screen for this package with request code 50, which onActivityResult handles; cancel or
        // dismissal drops the request.
        pendingRingtoneMode = ringtoneMode;
        pendingRingtoneTrack = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent i = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                startActivityForResult(i, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                            default: {
                                pendingRingtoneMode = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            }
                                
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneMode = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        alert.show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names, and any other value throws; the callers
        // here pass only those three.
        int resId = 0;
        String type = "";
        switch (ringtoneType) {
            case (RingtoneManager.TYPE_RINGTONE): {
                resId = R.string.ringtone;
                break;
            }
            case (RingtoneManager.TYPE_NOTIFICATION): {
                resId = R.string.notification_sound;
                break;
            }
            case (RingtoneManager.TYPE_ALARM): {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        type = getString(resId);
        return type;
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and cached until onStop clears the other view
        // references; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Without a refresh item yet, the spinner is started once the options menu exists.
    private void startRefreshSpinner() {
        // expandActionView shows the refresh item's action view as the spinner.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;            
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Clearing progressWhenReady stops a later onCreateOptionsMenu from starting a spinner that is
     * no longer wanted.
     */
    private void stopRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
                
        progressWhenReady = false;
    }

}
