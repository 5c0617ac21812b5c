/*
 * Shows a radio playlist built from resource arrays in a RecyclerView and drives playback through
 * a bound AudioService, with play, pause and stop buttons, a seek bar and a current-time label.
 * When the playlist is expandable, Radio248450_PlaylistManager loads, expands and saves it in
 * response to start-service intents, and PlaylistManagerReceiver picks up the results as local
 * broadcasts. The service sends playback state, position and now-playing text back as local
 * broadcasts to AudioServiceReceiver. onStart binds the service and registers the receivers, and
 * onStop undoes both. A long press on a row opens a context menu for track info, sharing, cache
 * actions and setting a track as ringtone, notification or alarm sound after permission checks.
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
 * The activity is the adapter's row-click and context-menu listener and handles its own button
 * clicks. PlaylistAdapter calls onItemClick and onCreateItemContextMenu with a row position, and
 * the context menu then routes the chosen entry back through onContextItemSelected.
 */
public class Radio248450
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //---[ constants ]---------------------------------------------------------

    private static final String PLAYLIST_FILENAME = "Radio248450_playlist.json";

    /**
     * Lowercases the fixed word and appends the suffix, so the result is "radio_event". The call
     * sites in this class invoke it next to getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    //---[ static ]------------------------------------------------------------

    static final private String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for instance state, written in onSaveInstanceState and read back in onCreate.
     * Writer and reader share these constants, so renaming a key string drops that entry on the
     * next restore without breaking the code.
     */
    static final private String SAVE_LAST_BAD_HTML = "LastBad7Html";
    static final private String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final private String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final private String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final private String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final private String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final private String SAVE_SHOUTCAST_INFO = "TrackInfoShoutcast";
    static final private String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final private String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final private String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String SAVE_START_PROGRESS_AFTER_MENU = "StartProgressWhenActionReady";
    static final private String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final private String SAVE_STATUS_TEXT = "StatusText";
    /**
     * Keys in the activity's own preferences, written by saveListPosition. Of the three,
     * restoreListPosition reads back only the list index.
     */
    static final private String PREFS_LIST_INDEX = "listIndex";
    static final private String PREFS_PLAYER_STATE = "playerState";
    static final private String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for an id and onPrepareDialog
     * refreshes it on each showing.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * These values serve two purposes. They are the type argument of requestRingtoneSet and
     * requestWriteSettingsPermission, and they are the runtime-permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. Changing one value requires
     * updating both switch statements.
     */
    static final private int PICK_RINGTONE_REQUEST = 1;
    static final private int PICK_NOTIFICATION_SOUND_REQUEST = 2;
    static final private int PICK_ALARM_SOUND_REQUEST = 3;

    /**
     * Request code for the write-settings system screen, checked in onActivityResult. It is kept
     * apart from the values 1 to 3 so that result is not mistaken for a ringtone request.
     */
    static final private int SETTINGS_REQUEST_FOR_PERMISSION = 50;

    private static boolean enabledFlag = true;

    /**
     * Shared across instances and consulted by isParentReachable to decide whether the toolbar's
     * parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    //---[ Member variables ]--------------------------------------------------

    private LocalBroadcastManager broadcastManager;

    // restore data functionality
    private View trackInfoView;

    /**
     * -1 means not yet computed; onCreate fills it from ColorUtils.getDefaultColor once. It is
     * later passed to ColorUtils.getLabel to build the fallback share text.
     */
    int defaultTheme = -1;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them into
     * the views, and they are saved in the instance state so a recreated activity can show the
     * same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it. When restored true, onCreate loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The last text passed to setTrackTitle. The receiver compares it with the no_track string to
     * decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Row position and request type kept across the permission dialogs and system screens; -1 in
     * either means nothing is pending. Every exit path of the permission flow resets both to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * The track whose info is being fetched behind the progress dialog. It is non-null from the
     * menu choice until showTrackInfo or a cancel clears it, and it is saved in the instance state
     * so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address compared in isDifferentFromLastBad. A live stream whose address equals it
     * skips the network fetch and shows an empty StationInfo. It is volatile so a write made on
     * another thread is visible on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retaining;
    //--------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Looked up lazily by setTrackTitle. It is set back to null in onStop and in playTrack, and
     * because updateNowPlaying only rewrites the title while this is null, clearing it forces the
     * next update to show the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Set by cacheConnection when the cache service binds. CacheSyncTask and the cache menu
     * actions fall back to start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Most playback paths do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Receiver fields are null when unregistered. onStart creates and registers them only when
     * null, and onStop unregisters them and sets them back to null, so registration happens at
     * most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private Radio248450.PlaylistManagerReceiver playlistReceiver;
    /**
     * The no-argument constructor ties this handler to the looper of the thread that creates the
     * activity. Posted dialog work therefore runs on that thread after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh entry. The spinner methods expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * starts it once the item is available, and the flag survives recreation through the saved
     * state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the refresh menu entry is shown. It is set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /** Currently active playlist. */
    private Playlist playlist;

    /**
     * audioBound tracks a live binding, and bindRequested stops onStart from binding a second time
     * while a bind is still pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * When true, the first playlist or service arrival plays track 0 if the service is stopped, or
     * paused on another playlist. onCreate sets it to false.
     */
    private boolean playOnConnect;
    /**
     * Row to start playing once both playlist and service are available, taken from the
     * AutoPlayTrack intent extra; -1 means none. It is reset to -1 after the first attempt, so it
     * fires at most once.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton, pauseButton, stopButton;

    protected LinearLayoutManager layoutManager;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses between showing the share action as a toolbar icon and removing it from the options
     * menu.
     */
    private boolean shareIconEnabled = true;
    /**
     * One Toast is reused by showToast, so a new prompt replaces the text of the one already
     * showing instead of queueing another.
     */
    private android.widget.Toast toast = null;
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is available.
     */
    private int rotation = -1;
    private CacheSession cacheLoader;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so its background loop stops at the next row check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting accent values that applyToolbarColor replaces with theme or swatch colours.
     */
    private int accentColor = 0xdfffffff;
    private int accentColorDark = 0xdfffffff;
    /**
     * Background colour of the controls bar, set from onToolbarSwatchReady when a swatch is
     * supplied.
     */
    private int swatchColor;

    //---[ Private classes ]---------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity must be assigned before execute, because doInBackground dereferences
         * it first and reads its playlist and services from the worker thread.
         */
        Radio248450 activity;

        /**
         * AsyncTask calls onCancelled in place of onPostExecute after a cancel, so a cancelled run
         * makes no adapter refresh.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Reconciles the cache service's entry for each row with the files on disk and with the
         * service's playback. It returns whether any cache state changed so onPostExecute knows to
         * redraw. Both the playlist and the cache service must be bound, otherwise it returns
         * false without work.
         */
        @Override
        protected final Object doInBackground( Object[] tracks )
        {
            boolean changedCache = false;
            if ( activity.playlist != null && activity.cacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean isCurrent;
                AudioItem currentTrack;
                // With the audio service bound, each row is also checked against the current
                // track. Without it, only the pin and downloaded states are reconciled in the
                // second loop.
                if ( activity.audioService != null ) {
                    // The current track is taken from the service only when it plays this same
                    // playlist.
                    isCurrent = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // A placeholder item takes the current track's place so the comparison below
                    // never matches a track from another playlist.
                    if ( isCurrent ) currentTrack = activity.audioService.getCurrentItem();
                    else currentTrack = AudioItem.empty();

                    int cnt = activity.playlist.size();
                    for ( int i = 0; i < cnt; i++ ) {
                        // The cancellation check runs once per row, so a cancel from onStop ends a
                        // long playlist scan early rather than after the last row.
                        if ( this.isCancelled() ) break;
                        AudioItem track = activity.playlist.getItem( i );
                        if ( track != null ) {
                            String uri = track.uri;
                            boolean currentSong = track.isSameAs( currentTrack );
                            if ( activity.cacheService.isInCache( uri ) ) {
                                CacheItem ci = activity.cacheService.getCacheItem( uri );
                                // A pinned entry stays pinned only while caching is enabled and
                                // its named file still exists. For example, a file deleted outside
                                // the app, or caching turned off, unpins it.
                                if ( ci.pinned ) {
                                    boolean cacheExists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File( activity.cacheService.getFilePath( ci.fileName ) ).exists();
                                    if ( !cacheExists ) {
                                        activity.cacheService.setPinned( uri, false );
                                        changedCache = true;
                                    }
                                } else {
                                    // A finished download that is not pinned gets pinned when its
                                    // file exists and otherwise drops back to NONE. Either outcome
                                    // counts as a change.
                                    if ( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean cacheExists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File( activity.cacheService.getFilePath( ci.fileName ) ).exists();
                                        if ( cacheExists ) activity.cacheService.setPinned( uri, true );
                                        else activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                        changedCache = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued rows start downloading only when auto-download is on and
                                // the track is downloadable and not a live stream.
                                if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if ( track.isDownloadable() && !track.type.isLiveStream() )
                                        activity.cacheService.downloadFile( track.uri );
                                } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                    if ( !isCurrent || !currentSong ) {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        changedCache = true;
                                    }
                                }
                            }
                            // Runs whether or not the row had a cache entry. The current row's
                            // state mirrors the service: STREAMING or PLAYING while it plays, and
                            // PAUSED while it is paused.
                            if ( isCurrent && currentSong ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        changedCache = true;
                                    } else {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        changedCache = true;
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    changedCache = true;
                                }
                            }
                        }
                    }
                } else {

                    int cnt = activity.playlist.size();
                    for ( int i = 0; i < cnt; i++ ) {
                        if ( this.isCancelled() ) break;
                        currentTrack = activity.playlist.getItem( i );
                        if ( currentTrack != null ) {
                            String uri = currentTrack.uri;
                            if ( activity.cacheService.isInCache( uri ) ) {
                                CacheItem ci = activity.cacheService.getCacheItem( uri );
                                if ( ci.pinned ) {
                                    boolean cacheExists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File( activity.cacheService.getFilePath( ci.fileName ) ).exists();
                                    if ( !cacheExists ) {
                                        activity.cacheService.setPinned( uri, false );
                                        changedCache = true;
                                    }
                                } else {
                                    if ( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean cacheExists = cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File( activity.cacheService.getFilePath( ci.fileName ) ).exists();
                                        if ( cacheExists ) activity.cacheService.setPinned( uri, true );
                                        else activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                        changedCache = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changedCache;
        }

        @Override
        protected final void onPostExecute( Object param )
        {
            // doInBackground returns a boxed boolean, so the unboxing here has a non-null value.
            boolean changedCache = (Boolean) param;

            // Refreshes every row, because any of them may have changed state.
            if ( !this.isCancelled() && changedCache ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates: button visibility, seek bar,
     * time label, title and row redraws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Broadcasts are dropped while the service plays another playlist (or none), so this
            // screen does not show a different playlist's state.
            if ( !Radio248450.this.isPlayingThisPlaylist() ) return;

            if ( "com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals( action ) ) {

                String stateName = intent.getStringExtra( "com.mivorio.dev241078.app883936.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0 );

                // The extra must hold an exact PlaybackState constant name; valueOf throws on null
                // or on any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                switch ( state ) {
                    // Playing stops the paused-time blink and makes sure the time label is left
                    // visible, since the blink may have stopped it while hidden.
                    case Playing:
                        Radio248450.this.updateNowPlaying();
                        Radio248450.this.updatePlayPauseButtons( true );
                        if ( Radio248450.this.blinkTask != null && Radio248450.this.currentTimeView != null ) {
                            Radio248450.this.blinkTask.stop();
                            Radio248450.this.currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    // Paused makes the time label blink through blinkTask.
                    case Paused:
                        Radio248450.this.updatePlayPauseButtons( false );
                        if ( Radio248450.this.blinkTask != null ) Radio248450.this.blinkTask.start();
                        break;
                    // Stopped resets the seek bar and the time to 0:00. The seek bar is looked up
                    // again here because onStop sets the cached reference to null.
                    case Stopped:
                        if ( Radio248450.this.seekBar == null ) {
                            Radio248450.this.seekBar = Radio248450.this.findViewById( R.id.seekbar );
                        }
                        if ( Radio248450.this.seekBar != null ) {
                            Radio248450.this.seekBar.setProgress( 0 );
                        }

                        Radio248450.this.setCurrentTimeText( "0:00" );
                        Radio248450.this.updatePlayPauseButtons( false );
                        if ( Radio248450.this.blinkTask != null && Radio248450.this.currentTimeView != null ) {
                            Radio248450.this.blinkTask.stop();
                            Radio248450.this.currentTimeView.setVisibility( View.VISIBLE );
                        }

                        // The title is blanked unless statusText is null or already equals the
                        // no_track string. A stopped station title is cleared, while "no track"
                        // stays on screen.
                        if ( !(Radio248450.this.statusText == null || Radio248450.this.statusText.equals( Radio248450.this.getString( R.string.no_track ) )) ) {
                            Radio248450.this.setTrackTitle(  "" );
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // playback starts, and resets the position to 0:00.
                    case Preparing:
                        if ( Radio248450.this.audioService != null ) {
                            Radio248450.this.setTrackTitle( Radio248450.this.audioService.getNowPlayingText() );
                        }
                        Radio248450.this.updatePlayPauseButtons( true );
                        if ( Radio248450.this.blinkTask != null && Radio248450.this.currentTimeView != null ) {
                            Radio248450.this.blinkTask.stop();
                            Radio248450.this.currentTimeView.setVisibility( View.VISIBLE );
                        }

                        if ( Radio248450.this.seekBar != null ) {
                            Radio248450.this.seekBar.setProgress( 0 );
                        }

                        Radio248450.this.setCurrentTimeText(  "0:00" );
                        break;
                    default:
                        break;
                }
                // Rows draw playback state, so every state change redraws the list. recyclerView
                // is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = Radio248450.this.recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else if ( "com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( Radio248450.this.seekBar != null ) {
                    int sp = intent.getIntExtra( "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0 );
                    Radio248450.this.seekBar.setProgress( sp );
                    String displaytime = TimeFormatter.format( sp );
                    Radio248450.this.setCurrentTimeText( displaytime );
                } else {
                    int sp = intent.getIntExtra( "com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0 );
                    String displaytime = TimeFormatter.format( sp );
                    Radio248450.this.setCurrentTimeText( displaytime );
                }
            } else if ( "com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String text = intent.getStringExtra( "com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT" );
                if ( !(text == null || text.length() == 0) ) {
                    if ( Radio248450.this.audioService != null && Radio248450.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio248450.this.statusText != null && !Radio248450.this.statusText.equals( Radio248450.this.getString( R.string.no_track ) ) )
                        text = "";
                } else {
                    text = Radio248450.this.getString( R.string.no_track );
                }
                Radio248450.this.setTrackTitle( text );
            } else if ( "com.mivorio.dev241078.app883936.broadcast.ERROR".equals( action ) ) {
                String errorMsg = intent.getStringExtra( "com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE" );
                if ( errorMsg != null ) {
                    Radio248450.this.setTrackTitle( errorMsg );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: adopting a loaded or expanded playlist, falling back
     * to an expansion when nothing could be loaded, and stopping the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist yet, or holds one equal to the playlist this screen showed before
                // the load.
                boolean equal = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
                // The loaded playlist takes repeat mode OFF and the shuffle mode stored in
                // preferences, in place of whatever was saved with it.
                Playlist.RepeatMode prevRepeatMode = Radio248450.getRepeatModeDefault();
                Playlist.ShuffleMode prevShuffleMode = Radio248450.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio248450_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // The order matters. syncServicePlaylist copies the service's index and state
                    // onto the new object before the adapter binds it and before it is saved.
                    Radio248450.this.syncServicePlaylist( playlist );
                    updateTrackList();
                    savePlaylist();
                    if ( equal ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service was paused on this playlist, the time label resumes blinking
                    // after the swap.
                    if ( audioService != null && Radio248450.this.isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkTask != null ) blinkTask.start();
                    }
                }
            } else if ( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // With no saved playlist to load, a fresh expansion from the resource arrays is
                // requested instead.
                Radio248450.this.refreshPlaylist();
            } else if ( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same adoption as for a load. refreshPlaylist sends a save-after-expanding flag
                // with its request, and this branch makes no savePlaylist call.
                boolean equal = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
                Playlist.RepeatMode prevRepeatMode = Radio248450.getRepeatModeDefault();
                Playlist.ShuffleMode prevShuffleMode = Radio248450.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio248450_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    Radio248450.this.syncServicePlaylist( playlist );
                    updateTrackList();
                    if ( equal ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped even when no playlist came back.
                Radio248450.this.stopRefreshSpinner();
            } else if ( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                final String statusName = intent.getStringExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS" );

                if ( statusName != null ) {
                    // valueOf throws unless the extra is an exact PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                        // Only an expansion error stops the spinner; other statuses are ignored
                        // here.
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

    //---[ Toolbar parent activity support ]-----------------------------------

    @Override
    public String[] getParentClassNamesArray()
    {
        // The toolbar's parent activities are listed in a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with a fixed theme key.
        return parentResolver.isReachable( this, "material" );
    }

    //-------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and the playlist exist and the service's playlist is the
        // same as this one. Receivers and button updates use it to ignore other playlists.
        return (audioService != null && playlist != null)
                && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * position when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist( Playlist playlist )
    {
        // Does nothing until the service is bound and a playlist is given. A service with no
        // playlist just receives the new one.
        if ( this.audioService != null && playlist != null ) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if ( oldPlaylist != null ) {
                // When the service's playlist already matches the current field, the index repair
                // is skipped and only the state is copied. Otherwise a service playlist that is
                // not the same list makes the method return without handing anything over.
                if ( !oldPlaylist.matches( this.playlist ) ) {
                    if ( !oldPlaylist.isSameAs( playlist ) ) return;
                    int index = oldPlaylist.getCurrentIndex();
                    // The service's old index is kept if the new list holds the service's current
                    // item there. Otherwise the item is searched by identity, then by address. For
                    // example, if old index 3 now holds another track and the current track moved
                    // to 5, indexOf returns 5.
                    if ( index == -1 || !AudioItem.areSame( playlist.getItem( index ), this.audioService.getCurrentItem() ) ) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if ( currentTrack != null ) {
                            index = playlist.indexOf( currentTrack );
                            if ( index == -1 ) index = playlist.indexOfUri( currentTrack.uri );
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's own current index unchanged.
                    if ( playlist.isValidIndex( index ) ) playlist.setCurrentIndex( index );
                }
                // The service's playback state is copied so rows and saved preferences report the
                // same state as the service.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist( playlist );
            // Player type 3 is the value this screen uses in every hand-over to the service and in
            // its play intents.
            this.audioService.playerType = 3;
        }
    }

    //---[ Methods ]-----------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Inflates the main audio layout, which provides the recycler, the controls stub and the
        // ad container looked up in onCreate.
        this.setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio248450_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int vibrantColor )
    {
        // A swatch of -1 means none was supplied, and the controls bar keeps its current
        // background.
        if ( swatchColor != -1 ) {
            this.swatchColor = swatchColor;
            LinearLayout layout = this.findViewById( R.id.music_controls );
            if ( layout != null ) layout.setBackgroundColor( this.swatchColor );
        }

        this.applyToolbarColor( vibrantColor );
    }

    private void applyToolbarColor( int vibrantColor )
    {
        // A vibrantColor of -1 means none was supplied, so the accent becomes the toolbar theme's
        // primary colour. With no toolbar theme (0) the previous accent is
        // kept.
        if ( vibrantColor == -1 ) {
            // The theme is looked up through the toolbar_theme attribute, and 0 means the current
            // theme defines none.
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 ) {
                vibrantColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                this.accentColor = vibrantColor;
            }
        } else this.accentColor = vibrantColor;

        // The dark accent starts equal to the accent and is replaced only when a toolbar theme
        // exists.
        this.accentColorDark = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 ) {
            Context toolbarContext = ThemeUtils.getThemedContext( this, toolbarTheme );
            // The dark accent is the toolbar theme's secondary colour, or the accent without one.
            // Without a toolbar theme it equals the accent.
            this.accentColorDark = ThemeUtils.getSecondaryColor( toolbarContext, this.accentColor );
        }

        // Update music screen
        ImageView controlsButton = (ImageView) this.findViewById( R.id.play );
        // SRC_IN keeps each icon's shape but replaces its colour with the accent. Missing views
        // are skipped, so layouts without a button still work.
        if ( controlsButton != null ) controlsButton.setColorFilter(
                this.accentColor, PorterDuff.Mode.SRC_IN );
        controlsButton = (ImageView) this.findViewById( R.id.pause );
        if ( controlsButton != null ) controlsButton.setColorFilter(
                this.accentColor, PorterDuff.Mode.SRC_IN );
        TextView textWidget = (TextView) this.findViewById( R.id.track_title );
        if ( textWidget != null ) textWidget.setTextColor( this.accentColor );
        textWidget = (TextView) this.findViewById( R.id.time_current );
        if ( textWidget != null ) textWidget.setTextColor( this.accentColor );
        controlsButton = (ImageView) this.findViewById( R.id.stop );
        if ( controlsButton != null ) controlsButton.setColorFilter(
                this.accentColor, PorterDuff.Mode.SRC_IN );
    }

    //-------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Builds dialogs on first showDialog for an id. Both are removed or reused through the
        // activity's managed-dialog calls.
        switch ( id ) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( this.trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int id )
                            {
                                // Closing the dialog either way clears the flag, so it is not
                                // restored after recreation.
                                Radio248450.this.showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                Radio248450.this.showingTrackInfo = false;
                            }
                        } )
                        .create();
            case PROGRESS_DIALOG: {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( this.getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                // Cancelling the progress dialog cancels the fetch and removes the dialog. The
                // next showDialog then builds a fresh one whose onPrepareDialog starts a new
                // fetch.
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( Radio248450.this.trackInfoTask != null ) {
                            Radio248450.this.trackInfoTask.cancel( true );
                            Radio248450.this.trackInfoTask = null;
                            Radio248450.this.pendingItem = null;
                            Radio248450.this.removeDialog( PROGRESS_DIALOG );
                        }
                    }
                } );
                return dialog;
            }
        }
        return super.onCreateDialog( id );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Runs on every showDialog. For track info it copies the fields into the views. For
        // progress it starts the fetch for pendingItem.
        super.onPrepareDialog( id, dialog );

        if ( id == TRACK_INFO_DIALOG ) {
            if ( this.showingTrackInfo && this.trackInfoView != null ) {
                TextView title = (TextView) this.trackInfoView.findViewById( R.id.title_text );
                if ( title != null ) {
                    // An empty or null title is replaced with the no-title string, so the header
                    // is never blank.
                    if ( this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 )
                        title.setText( this.getString( R.string.track_has_no_title ) );
                    else title.setText( this.trackInfoTitle );
                }
                View heading = this.trackInfoView.findViewById( R.id.artist_heading );
                View separator = this.trackInfoView.findViewById( R.id.artist_line );
                TextView textView = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, line and text only when its field is non-empty, and hides all three
                // otherwise.
                if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( separator != null ) separator.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( this.trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( separator != null ) separator.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                heading = this.trackInfoView.findViewById( R.id.album_heading );
                separator = this.trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) this.trackInfoView.findViewById( R.id.album_text );
                if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( separator != null ) separator.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( this.trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( separator != null ) separator.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                heading = this.trackInfoView.findViewById( R.id.year_heading );
                separator = this.trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) this.trackInfoView.findViewById( R.id.year_text );
                if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( separator != null ) separator.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( this.trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( separator != null ) separator.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                heading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
                separator = this.trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
                if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( separator != null ) separator.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( this.trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( separator != null ) separator.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
                heading = this.trackInfoView.findViewById( R.id.description_heading );
                separator = this.trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) this.trackInfoView.findViewById( R.id.description_text );
                if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 ) {
                    if ( heading != null ) heading.setVisibility( View.VISIBLE );
                    if ( separator != null ) separator.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( this.trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = this.trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // The scroll is posted because the text has just been set and the
                            // ScrollView has not laid it out yet. Scrolling now would be clamped
                            // to the old height.
                            scrollView.post( new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo( 0, Radio248450.this.trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if ( heading != null ) heading.setVisibility( View.GONE );
                    if ( separator != null ) separator.setVisibility( View.GONE );
                    if ( textView != null ) textView.setVisibility( View.GONE );
                }
            }
        } else if ( id == PROGRESS_DIALOG ) {
            final AudioItem item = this.pendingItem;
            // With no item to fetch, the dialog just shown is removed through a posted call that
            // runs after this method returns.
            if ( item == null ) {
                if ( this.handler != null ) {
                    this.handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Radio248450.this.removeDialog( PROGRESS_DIALOG );
                        }
                    } );
                }
                return;
            }
            // Live streams query station info unless their address matches lastBadHtml. In that
            // case the info dialog opens straight away with an empty StationInfo.
            if ( item.type.isLiveStream() ) {
                if ( isDifferentFromLastBad( item.uri ) ) {
                    this.pendingItem = item;

                    // The callback built here is handed to StreamInfoTask, which is executed with
                    // the stream address.
                    final Radio248450$15 receiver = new Radio248450$15( this, item );
                    this.trackInfoTask = new StreamInfoTask( receiver );
                    this.trackInfoTask.execute( item.uri );
                } else {
                    this.showTrackInfo( item, StationInfo.empty() );
                }
            } else {
                this.pendingItem = item;
                TrackInfoCallback receiver = new Radio248450$16( this, item );
                // Packaged assets are read from a file descriptor opened through the AssetManager.
                // Remote items go to RemoteInfoTask with their address.
                if ( item.isAsset() ) {
                    this.trackInfoTask = new AssetInfoTask( receiver );
                    try {
                        String fname = item.uri;
                        // Without a playlist, the fixed packaged folder is used as the asset
                        // directory.
                        String folder = this.playlist != null ? this.playlist.folder : "Radio248450/radio_playlist_11";
                        // assets of a playlist with a folder are looked up inside that folder
                        if ( folder != null && !"".equals( folder ) )
                            fname = folder + "/" + fname;
                        ((AssetInfoTask) this.trackInfoTask).execute( this.getAssets().openFd( fname ) );
                    } catch ( IOException ex ) {
                        // An asset that cannot be opened still shows the dialog, with title and
                        // description but no station data, because showTrackInfo treats null info
                        // like empty info.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if ( this.handler != null ) {
                            this.handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Radio248450.this.showTrackInfo( item, null );
                                }
                            } );
                        }
                    }
                } else {
                    this.trackInfoTask = new RemoteInfoTask( receiver );
                    this.trackInfoTask.execute( item.uri );
                }
            }
        }
    }

    /**
     * Ends a fetch and shows its result. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler so it runs on the handler's thread even when the
     * callback arrives from a background one.
     */
    void showTrackInfo( final AudioItem item, final StationInfo info )
    {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if ( this.handler != null ) {
            this.handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    Radio248450.this.removeDialog( PROGRESS_DIALOG );
                    // The empty StationInfo is compared by reference, so only that shared instance
                    // counts as no info.
                    if ( info != null && info != StationInfo.empty() ) {

                        String sep = System.getProperty( "line.separator" );
                        // A non-empty song title goes below the station title after a blank line.
                        // For example, "Jazz FM" with song "Blue" gives "Jazz FM", an empty line,
                        // then "Blue".
                        if ( info.getSongTitle().length() > 0 ) {
                            Radio248450.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            Radio248450.this.trackInfoTitle = item.title;
                        }
                        // Builds five lines joined by the line separator: online or offline by
                        // whether status is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        Radio248450.this.trackInfoShoutcast = Radio248450.this.getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline ) + sep +
                                Radio248450.this.getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners ) + sep +
                                Radio248450.this.getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners ) + sep +
                                Radio248450.this.getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners ) + sep +
                                Radio248450.this.getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate );
                    } else {
                        Radio248450.this.trackInfoTitle = item.title;
                        Radio248450.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank for this screen, so onPrepareDialog hides
                    // those sections.
                    Radio248450.this.trackInfoArtist = "";
                    Radio248450.this.trackInfoAlbum = "";
                    Radio248450.this.trackInfoYear = "";
                    Radio248450.this.trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a restored dialog reuses a saved scroll
                    // position.
                    Radio248450.this.trackInfoScrollY = 0;
                    Radio248450.this.showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the views.
                    Radio248450.this.showDialog( TRACK_INFO_DIALOG );
                    Radio248450.this.isDifferentFromLastBad( item.uri );
                }
            } );
        }
    }

    private boolean isDifferentFromLastBad( String streamUrl )
    {
        // A null address counts as not different, so a null stream address skips the network
        // fetch.
        return streamUrl != null && !streamUrl.equals( this.lastBadHtml );
    }

    //-------------------------------------------------------------------------

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Sets up the views and restores saved state, then obtains the playlist. An expandable
        // playlist goes through the manager service, and a fixed one is built right here from the
        // resource arrays.
        super.onCreate( savedInstanceState );
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
        this.setToolbarTitle( R.string.Radio248450_activity_title );

        // The radio controls layout is inflated into the stub. NO_ID leaves the inflated root with
        // the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) this.findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null ) stub.setVisibility( View.GONE );
        }
        // The buttons are looked up after inflation, because they live in the layout the stub just
        // inflated.
        if ( this.playButton == null ) this.playButton = this.findViewById( R.id.play );
        if ( this.playButton != null ) this.playButton.setOnClickListener( this );
        if ( this.pauseButton == null ) this.pauseButton = this.findViewById( R.id.pause );
        if ( this.pauseButton != null ) this.pauseButton.setOnClickListener( this );
        if ( this.stopButton == null ) this.stopButton = this.findViewById( R.id.stop );
        if ( this.stopButton != null ) this.stopButton.setOnClickListener( this );
        // The recycler is required by the layout; later code calls it without null checks.
        this.recyclerView = this.findViewById( R.id.recycler );
        this.recyclerView.setHasFixedSize( true );
        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );

        if ( this.defaultTheme == -1 )
            this.defaultTheme = ColorUtils.getDefaultColor( this );

        // handled records whether an info fetch was in progress at save time. It forces a fresh
        // playlist load below.
        boolean handled = false;
        if ( savedInstanceState != null ) {
            this.showingTrackInfo = savedInstanceState.getBoolean( SAVE_SHOWING_TRACK_INFO );
            this.lastBadHtml = savedInstanceState.getString( SAVE_LAST_BAD_HTML );
            this.pendingItem = savedInstanceState.getParcelable( SAVE_GETTING_TRACK_INFO );
            handled = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString( SAVE_TRACK_INFO_TITLE );
            this.trackInfoAlbum = savedInstanceState.getString( SAVE_TRACK_INFO_ALBUM );
            this.trackInfoArtist = savedInstanceState.getString( SAVE_TRACK_INFO_ARTIST );
            this.trackInfoYear = savedInstanceState.getString( SAVE_TRACK_INFO_YEAR );
            this.trackInfoShoutcast = savedInstanceState.getString( SAVE_SHOUTCAST_INFO );
            this.trackInfoDescription = savedInstanceState.getString( SAVE_TRACK_INFO_DESCRIPTION );
            this.trackInfoScrollY = savedInstanceState.getInt( SAVE_TRACK_INFO_SCROLL_Y, 0 );
            this.statusText = savedInstanceState.getString( SAVE_STATUS_TEXT );
            // The saved title is shown at once so the screen does not flash empty before the
            // service reconnects.
            if ( this.statusText != null ) this.setTrackTitle( this.statusText );
            this.startProgressOnReady = savedInstanceState.getBoolean( SAVE_START_PROGRESS_AFTER_MENU );
            this.refreshNeeded = savedInstanceState.getBoolean( SAVE_NEED_REFRESH_ACTION );
            this.playlistExpandable = savedInstanceState.getBoolean( SAVE_PLAYLIST_IS_EXPANDABLE );
        }
        Intent intent = this.getIntent();
        if ( intent != null ) {
            // A row index supplied by the launching intent is played once the playlist and service
            // are both ready.
            this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        this.playOnConnect = false;

        // When the manager is idle, the playlist is loaded or built now. When it is busy, this
        // screen waits for its broadcast and may only show the spinner.
        if ( !Radio248450_PlaylistManager.isLoadingOrExpanding( this ) ) {
            this.playlistExpandable = Playlist.isExpandable( this,
                    R.array.Radio248450_track_types, R.array.Radio248450_track_files );
            if ( this.playlistExpandable ) {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is the maximum age passed with
                // the load request.
                long maxAge = 86400000l;
                // A restored dialog or pending info fetch passes zero as the maximum age instead.
                if ( (this.showingTrackInfo || handled) ) maxAge = 0;
                this.loadPlaylist( maxAge );
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with stored shuffle, repeat OFF and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.folder = "Radio248450/radio_playlist_11";
                expander = expander.fromResources( this,
                        R.array.Radio248450_track_files,
                        R.array.Radio248450_track_titles,
                        R.array.Radio248450_track_descriptions,
                        R.array.Radio248450_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.updateTrackList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if ( savedInstanceState == null ) {
                this.playlistExpandable = Playlist.isExpandable( this,
                        R.array.Radio248450_track_types, R.array.Radio248450_track_files );
                this.refreshNeeded = this.playlistExpandable;
            }

            if ( Radio248450_PlaylistManager.isExpanding( this ) ) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );

        // remember the current screen rotation
        WindowManager wm = (WindowManager) this.getSystemService( WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can return null here, in which case rotation keeps its -1 default.
        if ( display != null ) this.rotation = display.getRotation();

        // -1 asks applyToolbarColor to take the accent from the toolbar theme.
        this.applyToolbarColor( -1 );
    }

    /**
     * Shows the share action as an icon or removes it, and keeps or removes the refresh entry
     * depending on refreshNeeded. A spinner requested earlier starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if ( shareIconEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( com.mivorio.dev241078.app883936.R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        if ( this.refreshNeeded ) {
            this.refreshMenuItem = menu.findItem( R.id.refresh );
            // A spinner requested before the menu existed (startProgressOnReady) starts here, now
            // that the item is available.
            if ( this.startProgressOnReady ) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Hands the inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        switch ( item.getItemId() ) {
            // Jumping to the current track is not offered on this screen; a toast says so.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.share:
                String sharedText = "";
                // The share text is "listening to" the now-playing title, followed by the address
                // for remote items. With nothing playing it describes the playlist's current row,
                // and with no row it uses the default theme label.
                if ( audioService != null && (audioService.hasCurrentTrack()) ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 &&
                            !title.equals( getString( R.string.no_track ) ) )
                        sharedText = this.getString( R.string.listening_to, title );
                    AudioItem item2 = audioService.getCurrentItem();
                    if ( item2 != null && item2.isRemote() ) {
                        if ( sharedText.length() > 0 ) sharedText += " ";
                        sharedText += item2.uri;
                    }
                } else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
                    sharedText = this.describeTrack( this.playlist.getCurrentItem() );
                }
                if ( sharedText.length() == 0 )
                    sharedText = this.getString( R.string.listening_to, ColorUtils.getLabel( this, this.defaultTheme ) );
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, sharedText );
                startActivity( sendIntent );

                handled = true;
                break;
            // handled stays false, so after the mode change the base class also sees the item
            // through the final return.
            case R.id.shuffle_mode_off:
                handled = false;
                this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // base class gets the item.
                handled = this.playlist != null;
                if ( handled ) {
                    this.setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                break;
            case R.id.repeat_mode_single:
                handled = this.playlist != null;
                if ( handled ) {
                    this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                break;
            case R.id.repeat_mode_all:
                handled = this.playlist != null;
                if ( handled ) {
                    this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                break;
            case R.id.stop:
                handled = true;
                if ( this.audioService != null ) {
                    // Stopping goes through a start-service intent with the service's stop action
                    // rather than a direct call.
                    Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                }
                break;
            case R.id.refresh:
                // The list position is saved before the request so the expanded list can scroll
                // back to it.
                this.saveListPosition();
                this.refreshPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playlist state are written each time the screen leaves the
        // foreground.
        this.saveListPosition();
        this.retaining = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to a stopped screen, an expandable playlist is re-fetched. An EXPANDED status
        // starts a new expansion, a SAVED status reloads the file, and other statuses do nothing.
        if ( this.playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Radio248450_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                this.refreshPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                this.loadPlaylist( 86400000l ); // 24 hours
            }
        }
    }

    //-------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[], int[] grantResults )
    {
        // Only the first result is checked, since each request asks for the single storage
        // permission. The pending row is cleared after any result, granted or not.
        switch ( requestCode ) {
            case PICK_RINGTONE_REQUEST:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    this.setTrackAs( this.pendingPosition, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case PICK_NOTIFICATION_SOUND_REQUEST:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    this.setTrackAs( this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case PICK_ALARM_SOUND_REQUEST:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                    this.setTrackAs( this.pendingPosition, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        this.pendingType = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == SETTINGS_REQUEST_FOR_PERMISSION ) {
            // Returning from the settings screen retries the ringtone flow when the permission is
            // now granted and a request is still pending. A refused permission drops the pending
            // request.
            if ( this.canWriteSettings() ) {
                if ( this.pendingType != -1 && this.pendingPosition != -1 ) {
                    this.requestRingtoneSet( this.pendingType, this.pendingPosition );
                }
            } else {
                this.pendingType = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onStop()
    {
        // Undoes onStart. It saves the playlist unless the manager is busy, cancels the cache
        // scan, unbinds the service, unregisters the receivers and drops the cached views that
        // onStop invalidates.
        super.onStop();

        if ( this.playlistExpandable && !Radio248450_PlaylistManager.isSavingOrExpanding( this ) ) {
            this.savePlaylist();
        }
        if ( this.cacheTask != null ) {
            this.cacheTask.cancel( true );
            this.cacheTask = null;
        }
        // Both flags are reset after unbinding so the next onStart binds again.
        if ( this.audioBound ) {
            this.unbindService( audioConnection );
            this.audioBound = false;
            this.bindRequested = false;
        }

        if ( this.audioServiceReceiver != null ) {
            this.broadcastManager.unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }
        if ( this.ringtoneReceiver != null ) {
            this.broadcastManager.unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }
        if ( this.playlistReceiver != null ) {
            this.broadcastManager.unregisterReceiver( this.playlistReceiver );
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch and drops the service reference before the base class
        // tears down.
        if ( this.trackInfoTask != null ) {
            this.trackInfoTask.cancel( true );
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The pending item is written only when a fetch is in progress, so a restored null means
        // nothing to resume.
        if ( this.pendingItem != null )
            outState.putParcelable( SAVE_GETTING_TRACK_INFO, this.pendingItem );
        outState.putString( SAVE_LAST_BAD_HTML, this.lastBadHtml );
        outState.putBoolean( SAVE_SHOWING_TRACK_INFO, this.showingTrackInfo );

        // The scroll offset is read from the live dialog view, so a recreated dialog can reopen
        // where the user left it.
        if ( this.showingTrackInfo && this.trackInfoView != null ) {
            View scroll = this.trackInfoView.findViewById( R.id.scrollview );
            if ( scroll != null ) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt( SAVE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY );
            }
        }

        outState.putString( SAVE_TRACK_INFO_TITLE, this.trackInfoTitle );
        outState.putString( SAVE_TRACK_INFO_ALBUM, this.trackInfoAlbum );
        outState.putString( SAVE_TRACK_INFO_ARTIST, this.trackInfoArtist );
        outState.putString( SAVE_TRACK_INFO_YEAR, this.trackInfoYear );
        outState.putString( SAVE_SHOUTCAST_INFO, this.trackInfoShoutcast );
        outState.putString( SAVE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription );

        outState.putBoolean( SAVE_START_PROGRESS_AFTER_MENU, this.startProgressOnReady );
        outState.putBoolean( SAVE_NEED_REFRESH_ACTION, this.refreshNeeded );
        outState.putBoolean( SAVE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable );
        outState.putString( SAVE_STATUS_TEXT, this.statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle inState )
    {
        super.onRestoreInstanceState( inState );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is re-read on each start, so a change made elsewhere applies
        // on return.
        this.playerType = PodcastPreferences.getPlayerType( this );

        // Binding with BIND_AUTO_CREATE starts the service if needed. audioConnection then stores
        // the instance and syncs the playlist.
        if ( !this.audioBound && !this.bindRequested ) {
            this.bindRequested = true;
            Intent intent = new Intent( "com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3 );
            this.bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // The service broadcasts are local, so only this process's sender reaches the receiver.
        if ( this.audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev241078.app883936.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null )
                this.broadcastManager.registerReceiver( this.audioServiceReceiver, filter );
        }
        if ( this.ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ( this.ringtoneReceiver != null )
                this.broadcastManager.registerReceiver( this.ringtoneReceiver, filter );
        }
        if ( this.playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.playlistReceiver = new PlaylistManagerReceiver();
            if ( this.playlistReceiver != null )
                this.broadcastManager.registerReceiver( this.playlistReceiver, filter );
        }

        // Until the service connects this does nothing; audioConnection calls it again after
        // binding.
        this.updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //-------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is requested again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );
    }

    //-------------------------------------------------------------------------

    @Override
    public void onClick( View view )
    {
        if ( view != null ) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the current row, or at row
            // 0 when there is no playlist.
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3 );
                    startService( intent );
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if ( id == R.id.prev ) {
                // Previous and next go to the service while it plays this playlist. Otherwise only
                // the local current index moves and the rows are redrawn, with a toast when there
                // is no playlist.
                if ( this.isPlayingThisPlaylist() ) {
                    Intent intent = new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                } else if ( this.playlist != null ) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.next ) {
                if ( this.isPlayingThisPlaylist() ) {
                    Intent intent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
                    this.startService( intent );
                } else if ( this.playlist != null ) {
                    this.playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // The shuffle indicator flips between the two modes and confirms the change with a
                // toast.
                Playlist.ShuffleMode mode = this.getPlaybackMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            this.getString( R.string.audio_shuffle_is_on ) );
                } else {
                    this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat ) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again. A missing playlist is treated as OFF.
                switch ( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ) {
                    case OFF:
                        this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                this.getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                this.getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode( Playlist.RepeatMode.OFF,
                                this.getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Binds the current playlist to the recycler by creating the adapter once and swapping its
     * playlist afterwards. It restores the scroll position, then runs a pending autoplay when the
     * service is bound.
     */
    private void updateTrackList()
    {
        if ( this.recyclerView == null ) return;

        if ( this.recyclerView.getAdapter() == null )
            this.recyclerView.setAdapter( new PlaylistAdapter( this, this, this,
                    this.playlist, R.layout.audio_list_row_radio248450 ) );
        else {
            PlaylistAdapter adapter = ( PlaylistAdapter )this.recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( this.playlist );
            }
        }
        this.restoreListPosition();
        if ( this.playlist != null && this.audioService != null ) {
            if ( this.autoPlayTrack >= 0 ) {
                boolean equal = this.playlist.isSameAs( this.audioService.getPlaylist() );
                // Autoplay starts when the service is stopped, or when it is paused on a different
                // playlist. A paused track of this same playlist is left alone. The request is
                // consumed either way.
                if ( this.audioService.isStopped() ) {
                    this.playTrack( this.autoPlayTrack );
                } else if ( this.audioService.isPaused() && !equal ) {
                    this.playTrack( this.autoPlayTrack );
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending play request the method returns early, leaving playOnConnect
                // untouched.
                if ( !this.playOnConnect ) return;
                boolean equal = this.playlist.isSameAs( this.audioService.getPlaylist() );
                if ( this.audioService.isStopped() ) {
                    this.playTrack( 0 );
                } else if ( this.audioService.isPaused() && !equal ) {
                    this.playTrack( 0 );
                }
            }
            this.playOnConnect = false;
        }
    }

    /**
     * When the cache service binds, it sets its current data file and merges this screen's cache
     * data file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName component, IBinder binder )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile( "audio_cache.dat" );
            cacheService.loadAndMerge( "Radio248450_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName component )
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * On connection, stores the service and refreshes the display. It then reconciles playlists:
     * an empty service receives this playlist, and an equal one replaces the local object so both
     * share the same instance. Finally it runs any autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName component, IBinder binder )
        {
            Radio248450.this.audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            Radio248450.this.audioBound = true;
            Radio248450.this.updateNowPlaying();
            if ( Radio248450.this.audioService != null && Radio248450.this.isPlayingThisPlaylist() ) {
                if ( Radio248450.this.audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if ( blinkTask != null ) blinkTask.start();
                }
            }
            if ( Radio248450.this.playlist != null && Radio248450.this.audioService != null ) {
                Playlist oldPlaylist = Radio248450.this.audioService.getPlaylist();
                // An empty service takes this playlist without starting playback.
                if ( oldPlaylist == null || oldPlaylist.size() == 0 ) {
                    Radio248450.this.audioService.setPlaylist( Radio248450.this.playlist );
                    Radio248450.this.audioService.playerType = 3;
                    Radio248450.this.audioService.setAutoStart( false );
                } else if ( Radio248450.this.playlist.isSameAs( oldPlaylist ) ) {
                    Radio248450.this.playlist = oldPlaylist;
                    Radio248450.this.audioService.playerType = 3;
                    Radio248450.this.audioService.setAutoStart( false );
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio248450.this.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist( oldPlaylist );
                }
                // The autoplay row plays under the same stopped, or paused-on-another-playlist,
                // rule as updateTrackList. Both play requests are cleared afterwards.
                if ( Radio248450.this.autoPlayTrack >= 0 ) {
                    if ( Radio248450.this.audioService.isStopped() || ( Radio248450.this.audioService.isPaused()
                            && !Radio248450.this.playlist.isSameAs( Radio248450.this.audioService.getPlaylist() ) ) ) {
                        Radio248450.this.playTrack( Radio248450.this.autoPlayTrack );
                    }
                    Radio248450.this.autoPlayTrack = -1;
                    Radio248450.this.playOnConnect = false;
                } else if ( Radio248450.this.playOnConnect ) {
                    Radio248450.this.playTrack( 0 );
                    Radio248450.this.playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName component )
        {
            Radio248450.this.audioBound = false;
        }
    };

    @Override
    public final void onItemClick( int index )
    {
        // Negative positions are ignored.
        if ( index < 0 ) return;
        this.playTrack( index );
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    //-------------------------------------------------------------------------

    private void setTrackTitle( final String text )
    {
        // The text is stored before the view exists, so onSaveInstanceState can persist it and the
        // receivers can compare against it.
        this.statusText = text;
        if ( this.trackTitleView == null )
            this.trackTitleView = this.findViewById( R.id.track_title );
        if ( this.trackTitleView != null )
            this.trackTitleView.setText( text );
    }

    /**
     * Refreshes title, time, progress polling and buttons, but only while the service plays this
     * playlist.
     */
    private void updateNowPlaying()
    {
        if ( this.audioService != null ) {
            if ( this.isPlayingThisPlaylist() ) {
                if ( this.audioService.hasCurrentTrack() ) {
                    if ( this.trackTitleView == null ) {
                        this.setTrackTitle( this.audioService.getNowPlayingText() );
                    }

                    int sp = this.audioService.getPosition();
                    String displaytime;
                    // A position of -1 means the service has none, and it is shown as 0:00.
                    if ( sp != -1 ) {
                        displaytime = TimeFormatter.format( sp );
                    } else {
                        displaytime = "0:00";
                    }
                    this.setCurrentTimeText( displaytime );
                    // Polling starts one second later; progressRunnable reschedules itself while
                    // playback continues.
                    if ( this.audioService.isPlaying() && currentTimeView != null )
                        this.currentTimeView.postDelayed( progressRunnable, 1000 );
                } else {
                    String displaytime = "0:00";
                    this.setCurrentTimeText( displaytime );
                }
                this.updatePlayPauseButtons( this.audioService.isPlaying() );
            }
        }
    }

    /**
     * Makes the row current, looks the item up through the adapter, and gives up if there is none.
     * It then hands the playlist to the service and starts playback at that row.
     */
    private void playTrack( int trackIndex )
    {
        if ( playlist != null ) playlist.setCurrentIndex( trackIndex );
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem( trackIndex ) : null;
        if ( item == null ) return;
        if ( this.audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoStart( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this, this.audioService.getClass() );
            intent.putExtra( "com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            // Clearing the cached title view makes the next updateNowPlaying write the new track's
            // text.
            this.trackTitleView = null;
            if ( !this.audioBound ) {
                this.bindRequested = true;
                // Binds with the same play intent when no binding exists yet. audioConnection then
                // completes the display update.
                this.bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            } else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * Updates seek bar and time once per second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int sp = Radio248450.this.audioService.getPosition();
                    if ( sp != -1 ) {
                        seekBar.setProgress( sp );
                        String displaytime = TimeFormatter.format( sp );
                        setCurrentTimeText( displaytime );
                    } else {
                        seekBar.setProgress( sp );
                        setCurrentTimeText(  "0:00" );
                    }
                    if ( Radio248450.this.audioService.isPlaying() ) {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                } else {
                    int sp = Radio248450.this.audioService.getPosition();
                    String displaytime;
                    if ( sp != -1 ) {
                        displaytime = TimeFormatter.format( sp );
                    } else {
                        displaytime = "0:00";
                    }
                    Radio248450.this.setCurrentTimeText( displaytime );

                    if ( Radio248450.this.audioService.isPlaying() ) {
                        currentTimeView.postDelayed( progressRunnable, 1000 );
                    }
                }
            }
        }
    };

    private boolean blinkState = false;
    /**
     * Each tick of the timer flips the time label between visible and invisible, which makes a
     * paused time blink.
     */
    private BlinkTimer blinkTask = new BlinkTimer( new Runnable()
    {
        public void run()
        {
            if ( Radio248450.this.currentTimeView != null ) {
                if ( Radio248450.this.blinkState ) Radio248450.this.currentTimeView.setVisibility( View.VISIBLE );
                else Radio248450.this.currentTimeView.setVisibility( View.INVISIBLE );
                Radio248450.this.blinkState = !Radio248450.this.blinkState;
            }
        }
    } );

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Pause shows only while the service plays this playlist; otherwise play shows. Paused,
        // stopped or other-playlist states all show play.
        boolean startedAndSelected = isPlaying && this.isPlayingThisPlaylist();
        if ( this.playButton == null ) this.playButton = this.findViewById( R.id.play );
        if ( this.playButton != null ) {
            if ( startedAndSelected ) this.playButton.setVisibility( View.GONE );
            else this.playButton.setVisibility( View.VISIBLE );
        }
        if ( this.pauseButton == null ) this.pauseButton = this.findViewById( R.id.pause );
        if ( this.pauseButton != null ) {
            if ( startedAndSelected ) this.pauseButton.setVisibility( View.VISIBLE );
            else this.pauseButton.setVisibility( View.GONE );
        }
    }

    private void setCurrentTimeText( String displaytime )
    {
        if ( this.currentTimeView == null )
            this.currentTimeView = this.findViewById( R.id.time_current );
        if ( this.currentTimeView != null )
            this.currentTimeView.setText( displaytime );
    }

    //-----------------------------------------------------------------------------

    private boolean canWriteSettings()
    {
        // Before Android M, apps hold write-settings permission at install time, so no check is
        // needed.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) return true;

        return Settings.System.canWrite( this );
    }

    /**
     * Records the request, then asks for confirmation. On OK the system write-settings screen
     * opens for this package and returns to onActivityResult with SETTINGS_REQUEST_FOR_PERMISSION.
     * Negative and cancel clear the pending request.
     */
    private void requestWriteSettingsPermission( int type, int position )
    {
        this.pendingType = type;
        this.pendingPosition = position;

        this.showConfirmDialog( this.getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.mivorio.dev241078.app883936" ) );
                                startActivityForResult( intent, SETTINGS_REQUEST_FOR_PERMISSION );
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        Radio248450.this.pendingType = -1;
                        Radio248450.this.pendingPosition = -1;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        Radio248450.this.pendingType = -1;
                        Radio248450.this.pendingPosition = -1;
                    }
                } );
    }

    /**
     * Ensures storage permission before setting a sound. With permission granted it calls
     * setTrackAs directly. Otherwise it asks, through a rationale dialog when the system suggests
     * one, using the type as the request code so onRequestPermissionsResult knows which sound to
     * set.
     */
    private void requestRingtoneSet( int type, int position )
    {
        this.pendingType = type;
        this.pendingPosition = position;

        if ( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                this.showConfirmDialog( this.getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Radio248450.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingType );
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                                Radio248450.this.pendingType = -1;
                                Radio248450.this.pendingPosition = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel( DialogInterface dialog )
                            {
                                Radio248450.this.pendingType = -1;
                                Radio248450.this.pendingPosition = -1;
                            }
                        } );
            } else {
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        } else {
            // The request type is mapped to the matching RingtoneManager type. An unknown type
            // sets nothing, but the pending request is still cleared.
            switch ( type ) {
                case PICK_NOTIFICATION_SOUND_REQUEST:
                    this.setTrackAs( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case PICK_ALARM_SOUND_REQUEST:
                    this.setTrackAs( position, RingtoneManager.TYPE_ALARM );
                    break;
                case PICK_RINGTONE_REQUEST:
                    this.setTrackAs( position, RingtoneManager.TYPE_RINGTONE );
                    break;
            }
            this.pendingType = -1;
            this.pendingPosition = -1;
        }
    }

    //-------------------------------------------------------------------------

    private void showToast( final String msg )
    {
        // Empty or null prompts are ignored.
        if ( msg != null && msg.length() > 0 ) {
            if ( this.toast == null ) this.toast = android.widget.Toast.makeText( this, "", android.widget.Toast.LENGTH_SHORT );
            if ( this.toast != null ) {
                this.toast.setText( msg );
                this.toast.show();
            }
        }
    }

    /**
     * Validates in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony available when setting a ringtone. Each failure shows its own toast.
     * It then starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAs( int position, int type )
    {
        if ( !isExternalStorageMounted() ) {
            Toast.makeText( this, this.getString( R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( this.playlist == null ) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        final AudioItem track = this.playlist.isValidIndex( position ) ? this.playlist.getItem( position ) : null;
        if ( track == null ) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }

        if ( track.type.isLiveStream() ) {
            Toast.makeText( this, this.getString( R.string.unable_to_set_live_stream, this.getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( !this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }

        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", track );
        intent.putExtra( "com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
        intent.putExtra( "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type );
        this.startService( intent );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch calls the separate cancel listener.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) this.getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having telephony. Only a phone type of NONE
        // disables the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    static private boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    private String getRingtoneTypeName( int type )
    {
        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                return this.getString( R.string.alarm_sound );
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString( R.string.notification_sound );
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString( R.string.ringtone );
        }
        // Only the three RingtoneManager types have names. Any other value throws.
        throw new IllegalArgumentException( "Invalid type: " + type );
    }

    /**
     * Each entry's item id is the row position, and its group id names the action for
     * onContextItemSelected: 6 for info, 1 to 3 for the sounds, 4 for share. Info is offered only
     * when the row has a track.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ( this.playlist == null || !this.playlist.isValidIndex( position ) ) return;
        AudioItem track = this.playlist.getItem( position );
        if ( track != null ) {
            menu.setHeaderTitle( track.title );
            menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }
        if ( this.ringtoneAllowed && this.hasTelephony() ) {
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
        }
        if ( this.notificationAllowed ) {
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
        }
        if ( this.alarmAllowed ) {
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
        }
        if ( this.shareAllowed ) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Builds "listening to" text. Title first, then available album, artist and year in
     * parentheses separated by commas, then the address for remote items. For example, "Blue" with
     * artist "Ann" and year "2001" gives "Blue (Ann, 2001)". Without a title the address is used.
     */
    private String describeTrack( AudioItem item )
    {
        String format = "";
        String title = item != null ? item.title : null;
        if ( title != null && title.length() > 0 ) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            format = title;
            if ( hasAlbum || hasArtist || hasYear ) {
                format += " (";
                if ( hasAlbum ) {
                    format += album;
                    if ( hasArtist ) format += ", " + artist;
                    if ( hasYear ) format += ", " + year;
                } else if ( hasArtist ) {
                    format += artist;
                    if ( hasYear ) format += ", " + year;
                } else if ( hasYear ) {
                    format += year;
                }
                format += ")";
            }
            if ( item.isRemote() ) format += " " + item.uri;
        } else if ( item != null && item.uri != null && item.uri.length() > 0 ) {
            format = item.uri;
        }
        title = this.getString( R.string.listening_to,
                format );
        return title;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id carries the row position; an id of -1 goes to the base class.
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }

        AudioItem audioItem;
        switch ( item.getGroupId() ) {
            case 11: // Cache and play now
                if ( this.playlist != null ) {
                    audioItem = this.playlist.getItem( position );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        // Builds a play intent for the row and wraps it in a PendingIntent. The
                        // cache service fires it once the download finishes, so playback starts
                        // from the cached copy. It also carries the playlist id, the manager
                        // prefix, the title and a pending load intent for the saved playlist file.
                        int playNowCode = RequestCodes.next();
                        final Playlist capturePlaylist = this.playlist;
                        final String captureTitle = audioItem.title;
                        final int captureTrackIndex = position;
                        Intent intent = new Intent( "com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.mivorio.dev241078.app883936.extra.TRACK_INDEX", captureTrackIndex );
                        intent.putExtra( "com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3 );
                        if ( capturePlaylist != null )
                            intent.putExtra( "com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", capturePlaylist.id );
                        intent.putExtra( "com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248450_PlaylistManager.getActionPrefix() );
                        if ( captureTitle != null && !captureTitle.isEmpty() )
                            intent.putExtra( "com.mivorio.dev241078.app883936.extra.TITLE", captureTitle );
                        Intent loadIntent = Radio248450_PlaylistManager.createLoadIntent(this, Radio248450.PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService( this, playNowCode, intent, 0 );
                        if ( pendingIntent != null ) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a download intent starts the service with the autoplay
                            // intent attached.
                            if ( this.cacheService != null ) {
                                this.cacheService.download( audioItem.uri, false, true, pendingIntent );
                            } else {
                                Intent cacheIntent;
                                cacheIntent = new Intent( "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri );
                                cacheIntent.putExtra( "com.mivorio.dev241078.app883936.extra.AUTOPLAY", true );
                                cacheIntent.putExtra( "com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent );
                                this.startService( cacheIntent );
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            case 12: // Download this track to cache
                if ( this.playlist != null ) {
                    audioItem = this.playlist.getItem( position );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        Intent cacheIntent;
                        if ( this.cacheService != null ) {
                            cacheService.downloadFile( audioItem.uri );
                        } else {
                            cacheIntent = new Intent( "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri );
                            cacheIntent.putExtra( "com.mivorio.dev241078.app883936.extra.AUTOPLAY", false );
                            this.startService( cacheIntent );
                        }
                    }
                }
                break;
            case 13: // Play cached track
                // Cancels any download in progress for the row's address through the bound cache
                // service; nothing happens while it is unbound.
                if ( this.playlist != null && this.cacheService != null ) {
                    audioItem = this.playlist.getItem( position );
                    if ( audioItem != null ) {
                        this.cacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            case 14:
            case 15: {
                this.playTrack( position );
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: // Pause this track
                if ( this.audioService != null && this.playlist != null ) {
                    boolean isCurrent = this.playlist.isSameAs( this.audioService.getPlaylist() );
                    // Pause and stop act only on the row that is current in this playlist while
                    // the service plays it.
                    if ( isCurrent && this.playlist.isCurrentIndex( position ) ) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart( false );
                        Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                        this.startService( intent );
                    }
                }
                break;
            case 17: // Stop this track
                if ( this.audioService != null && this.playlist != null ) {
                    boolean isCurrent = this.playlist.isSameAs( this.audioService.getPlaylist() );
                    if ( isCurrent && this.playlist.isCurrentIndex( position ) ) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart( false );
                        Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                        this.startService( intent );
                    }
                }
                break;
            case 18: { // Rewind track
                if ( this.audioService != null && this.playlist != null ) {
                    boolean isCurrent = this.playlist.isSameAs( this.audioService.getPlaylist() );
                    boolean changed = false;
                    // Rewind stops the current row's playback and resets its stored progress to 0.
                    // For any other row it only resets progress, and only when the cache service
                    // is bound.
                    if ( isCurrent && this.playlist.isCurrentIndex( position ) ) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart( false );
                        this.audioService.stopPlayback();
                        if ( this.cacheService != null ) {
                            final String uri = this.playlist.getUri( position );
                            this.cacheService.setProgress( uri, 0 );
                        }
                        changed = true;
                    } else if ( this.cacheService != null ) {
                        final String uri = this.playlist.getUri( position );
                        this.cacheService.setProgress( uri, 0 );
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // Delete cache file
                if ( this.playlist != null ) {
                    audioItem = this.playlist.getItem( position );
                    if ( audioItem != null ) {
                        Intent cacheIntent;
                        // Deletion goes through a start-service intent when the cache service is
                        // not bound.
                        if ( this.cacheService == null ) {
                            cacheIntent = new Intent( "com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri );
                            this.startService( cacheIntent );
                        } else {
                            this.cacheService.removeCachedFile( audioItem.uri );
                        }
                    }
                }
                break;
            case 1: // Set as ringtone
                if ( this.ringtoneAllowed ) {
                    // Setting a system sound needs write-settings permission first.
                    // requestWriteSettingsPermission resumes this flow from onActivityResult once
                    // it is granted.
                    if ( canWriteSettings() ) {
                        this.requestRingtoneSet(PICK_RINGTONE_REQUEST, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(PICK_RINGTONE_REQUEST, position);
                    }
                }
                break;
            case 2: // Set as notification sound
                if ( notificationAllowed ) {
                    if ( canWriteSettings() ) {
                        this.requestRingtoneSet(PICK_NOTIFICATION_SOUND_REQUEST, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(PICK_NOTIFICATION_SOUND_REQUEST, position);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if ( alarmAllowed ) {
                    if ( canWriteSettings() ) {
                        this.requestRingtoneSet(PICK_ALARM_SOUND_REQUEST, position);
                    }
                    else {
                        this.requestWriteSettingsPermission(PICK_ALARM_SOUND_REQUEST, position);
                    }
                }
                break;
            case 4: // Share
                if ( shareAllowed ) {
                    Intent sendIntent = null;
                    if ( this.playlist != null ) {
                        AudioItem track = this.playlist.getItem( position );
                        if ( track != null ) {
                            String shareMsg = this.describeTrack( track );
                            // describeTrack wraps its result in the "listening to" template, so
                            // the default-label fallback here applies only if that template
                            // produces an empty string.
                            if ( shareMsg.length() == 0 )
                                shareMsg = this.getString( R.string.listening_to, ColorUtils.getLabel( this, this.defaultTheme ) );
                            sendIntent = new Intent( Intent.ACTION_SEND );
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, shareMsg );
                        } else Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    } else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    if ( sendIntent != null ) this.startActivity( sendIntent );
                }
                break;
            case 6: // Show track info
                if ( this.playlist != null ) {
                    audioItem = this.playlist.getItem( position );
                    if ( audioItem != null ) {
                        // Sets the item before showing the progress dialog, because
                        // onPrepareDialog starts the fetch for pendingItem.
                        this.pendingItem = audioItem;
                        this.showDialog( PROGRESS_DIALOG );
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }

        // Every handled group consumes the selection, even when its action was skipped.
        return true;
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores it under REPEAT_MODE
     * and shows the prompt, if any, as a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String prompt )
    {
        if ( this.audioService != null ) {
            this.audioService.setRepeatMode( mode );
        }
        if ( this.playlist != null ) this.playlist.repeatMode = mode;
        SharedPreferences prefs = this.getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString( "REPEAT_MODE", mode.name() );
                edit.commit();
            }
        }
        if ( prompt != null && prompt.length() > 0 ) this.showToast( prompt );
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist (which may be
     * the same object), and stores it under PLAYLIST_MODE for getPlaybackMode.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String prompt )
    {
        if ( this.playlist != null ) this.playlist.shuffleMode = mode;
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if ( playlist != null ) playlist.shuffleMode = mode;
        SharedPreferences prefs = this.getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString( "PLAYLIST_MODE", mode.name() );
                edit.commit();
            }
        }
        if ( prompt != null && prompt.length() > 0 ) this.showToast( prompt );
    }

    private Playlist.ShuffleMode getPlaybackMode( )
    {
        Playlist.ShuffleMode mode = null;
        // A stored name must be an exact ShuffleMode constant, since valueOf throws otherwise.
        // Without one the mode comes from the playlist, then the service, and then defaults to
        // SEQUENTIAL.
        String stored = this.getPrefs().getString( "PLAYLIST_MODE", null );
        if ( stored != null ) mode = Playlist.ShuffleMode.valueOf( stored );
        if ( mode == null ) {
            if ( this.playlist != null ) mode = this.playlist.shuffleMode;
            else if ( this.audioService != null ) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // Private preferences file holding the shuffle and repeat choices, shared with any code
        // that opens the same name.
        return this.getSharedPreferences( "com.mivorio.dev241078.app883936.AudioActivity",
                Context.MODE_PRIVATE );
    }

    static private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    private void savePlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.action.SAVE", null, this, Radio248450_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248450_playlist.json" );
        // The playlist is passed through the manager's static slot before the intent starts, so
        // the manager has it when it handles the save.
        Radio248450_PlaylistManager.setCurrentPlaylist( this.playlist );
        this.startService( intent );
    }

    private void loadPlaylist( long maxAge )
    {
        Intent intent = new Intent( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.action.LOAD", null, this, Radio248450_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248450_playlist.json" );
        // The maximum age in milliseconds goes with the request; onCreate passes one day, or zero
        // when a dialog or fetch is being restored.
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        this.startService( intent );
    }

    private void refreshPlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio248450_PlaylistManager.class );
        // Seeds the manager with a playlist built with the folder, the stored shuffle mode, repeat
        // OFF and this class's name as id. The manager expands it from the four resource arrays
        // and saves it afterwards. The spinner shows until PLAYLIST_EXPANDED or ERROR arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.folder = "Radio248450/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio248450_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248450_track_files );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248450_track_titles );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248450_track_descriptions );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248450_track_types );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248450_playlist.json" );
        intent.putExtra( "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        this.startService( intent );
        this.startRefreshSpinner();
    }

    private void startRefreshSpinner()
    {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        if ( this.refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( this.refreshMenuItem );
            this.startProgressOnReady = false;
        } else
            this.startProgressOnReady = true;
    }

    private void stopRefreshSpinner()
    {
        // Also clears a deferred start, so a spinner requested before the menu existed does not
        // appear later.
        if ( this.refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshMenuItem );

        this.startProgressOnReady = false;
    }

    private void saveListPosition()
    {
        if ( this.layoutManager != null ) {
            // The first fully visible row is saved, or 0 when none is. The playlist's state and
            // current row are stored as well when a playlist exists.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) index = 0;
            SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor edit = prefs.edit();
                if ( edit != null ) {
                    edit.putInt( PREFS_LIST_INDEX, index );
                    if ( this.playlist != null ) {
                        edit.putString( PREFS_PLAYER_STATE, this.playlist.playbackState.name() );
                        edit.putInt( PREFS_CURRENT_TRACK, this.playlist.getCurrentIndex() );
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            // Scrolls back to the saved first row, or row 0 when nothing was saved.
            int index = prefs.getInt( PREFS_LIST_INDEX, 0 );
            if ( this.layoutManager != null ) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

}
