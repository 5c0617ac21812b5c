/*
 * Shows a playlist of streams and audio files and drives playback through a bound AudioService,
 * while AudioCacheService tracks downloads for the same items. An expandable list is loaded or
 * expanded by the playlist manager service, whose local broadcasts replace the playlist field,
 * hand it to the service through trackSwitchDone and rebind the adapter; any other list is built
 * directly from resource arrays. Service broadcasts for state, position and now-playing text
 * update the controls only while the service plays this list. onStart binds and registers
 * receivers and onStop undoes both, so they stay paired. Track info tasks fill fields that
 * onPrepareDialog reads and onSaveInstanceState keeps.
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

import com.mivorio.dev241078.app883936.AudioService.PlaybackState;
import com.mivorio.dev241078.app883936.CacheItem.CacheState;
import com.mivorio.dev241078.app883936.Playlist.AdvanceReason;
import com.mivorio.dev241078.app883936.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app883936.Playlist.PlaylistSource;
import com.mivorio.dev241078.app883936.Playlist.RepeatMode;
import com.mivorio.dev241078.app883936.Playlist.ShuffleMode;
import com.mivorio.dev241078.app883936.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev241078.app883936.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its control buttons and as the row click and row context menu
 * listener handed to PlaylistAdapter in refreshList.
 */
public class Shoutcastradio_1599835086_128e0d5d6c
    extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {
  /**
   * One ParentChecker is shared by every instance; isParentReachable asks it with this activity
   * and the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
   * TRACK_CHANGED and ERROR actions and unregistered in onStop, so it runs only while the activity
   * is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // The service broadcasts for whatever list it is playing; without this check a track from
      // another screen's list would overwrite this screen's title, time and buttons.
      if (!isPlayingOurPlaylist()) {
        return;
      }

      if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
        PlaybackState state;
        String persistedState = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

        // The extra must hold the exact name of a PlaybackState constant: valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the extra is
        // absent.
        state = PlaybackState.valueOf(persistedState);

        switch (state) {
          // A new track is being prepared: the title shows the service's now-playing text, the
          // pause button replaces play, any blinking stops, and the seek bar and clock go back to
          // zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            // The blinker may have stopped in its hidden phase, so the time view is made visible
            // explicitly after stopping it.
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");

            break;
          case Stopped:
            // onStop sets seekBar to null, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // A title that already shows the no-track text is kept; any other title is cleared
            // once playback stops.
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // refreshPlaybackUi reads the position and, while the service plays, posts
            // progressUpdater so the clock ticks each second.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            // While paused, play replaces the pause button and the time view starts blinking; the
            // next Preparing, Playing or Stopped broadcast stops the blink.
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }

        // Rows are redrawn so their indicators match the new playback state; recyclerView is set
        // in onCreate and is not checked for null here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar and the clock both take the position from SEEK_POSITION, 0 when absent;
        // with no seek bar only the clock text changes.
        if (seekBar != null) {
          int position;

          position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position;

          position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");

        // An empty or absent text becomes the no-track message. A non-empty text arriving while
        // the service is stopped and the title isn't the no-track message is blanked instead,
        // matching the Stopped case above; for example, a stream title sent just after stop shows
        // as an empty title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getState() == PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        setTrackTitle(text);
      } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
        // The error message takes the title slot; a null message leaves the current title in
        // place.
        String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");

        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Handles the outcomes of the LOAD, EXPAND and SAVE requests this activity sends to the playlist
   * manager service. LOADED and EXPANDED both read the result from the manager's static last
   * playlist rather than from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the list held before the replacement below: auto-play is off when there
        // is no service or the service holds a different non-null list, and on when it holds none
        // or the same list.
        boolean mustAutoPlay = true;

        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
          mustAutoPlay = false;
        }

        RepeatMode temp;
        ShuffleMode shuffleState;

        // A loaded list starts with repeat off whatever it was saved with, and takes its shuffle
        // mode from the preference that getShuffleState reads first.
        temp = RepeatMode.OFF;
        shuffleState = getShuffleState();

        // The static slot read here is also written by savePlaylist and expandPlaylist; a null
        // result leaves the current list and screen untouched.
        Playlist loaded = Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.getLastPlaylist();

        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = temp;
          playlist.shuffleMode = shuffleState;

          // playlist already refers to the new list here, and trackSwitchDone compares the
          // service's list with that field; it aligns the new list's current index with the
          // service's track before refreshList draws it.
          trackSwitchDone(playlist);

          refreshList();
          // Saving sends the loaded list back to the manager through savePlaylist, which also
          // writes it to the static slot again.
          savePlaylist();

          if (mustAutoPlay) {
            // Because mustAutoPlay was computed before the replacement, the service gets the new
            // list here only when it had none or was on the old one; 3 is the player type value
            // every service hand-off in this activity uses.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();

          if (audioService != null && isPlayingOurPlaylist()) {
            PlaybackState state;

            state = audioService.getState();

            // A paused track of this list restarts the time blink after the list has been
            // replaced.
            if (state == PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist
        expandPlaylist();
      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as the loaded case, except that the list isn't saved here, since the EXPAND
        // request already asks the manager to save after expanding, and the refresh spinner is
        // stopped at the end.
        boolean mustAutoPlay = true;

        if (audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
          mustAutoPlay = false;
        }

        ShuffleMode shuffleState;
        RepeatMode defaultRepeatMode;

        defaultRepeatMode = RepeatMode.OFF;
        shuffleState = getShuffleState();

        Playlist newList = Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.getLastPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = defaultRepeatMode;
          playlist.shuffleMode = shuffleState;

          trackSwitchDone(playlist);

          refreshList();

          if (mustAutoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops even when no expanded list came back, so an empty hand-off doesn't
        // leave it running.
        stopProgressAction();
      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant or valueOf throws; only an
        // expansion error stops the spinner, other statuses leave the screen as it is.
        String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");

        if (status != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(status);

          switch (state) {
            case ERROR_EXPANDING:

              stopProgressAction();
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

  /**
   * Dialog ids for showDialog and onCreateDialog: TRACK_INFO shows the details, GET_TRACK_INFO is
   * the progress dialog shown while they are fetched.
   */
  private static final int ID_DIALOG_TRACK_INFO = 2;
  private static final int ID_DIALOG_GET_TRACK_INFO = 3;
  /**
   * The ringtone and notification codes equal the context menu group ids that choose them, and the
   * alarm path uses the literal 3 for its group, request code and permission result alike;
   * REQUEST_WRITE_SETTINGS goes through startActivityForResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * -1 means not set yet; onCreate replaces it with ColorUtils' default, and the share text uses
   * it for its fallback label.
   */
  int audioTheme = -1;

  private int toolbarColor;
  /**
   * Tints for the controls; applyToolbarColor overwrites both from the theme or from the toolbar
   * swatch.
   */
  private int iconColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;

  /**
   * bindPending is set as soon as bindService is called, so a second onStart before the connection
   * arrives doesn't bind again; serviceBound turns true in onServiceConnected. onStop resets both
   * only when serviceBound is true.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * The trackInfo fields hold what the track info dialog displays: the info callbacks and
   * showTrackInfo fill them, onPrepareDialog reads them, and onSaveInstanceState stores them so
   * the dialog survives recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoDescription;
  /* For the item being used to get TrackInfo.
   */
  AudioItem trackInfoItem;
  String trackInfoShoutcast;
  String trackInfoTitle;
  String trackInfoYear;
  int trackInfoScrollY;
  /**
   * Uri of the last stream whose station info couldn't be read; hasNewHtml compares against it so
   * that stream isn't fetched again. StreamInfoCallback writes it.
   */
  volatile String lastBadHtml;
  /**
   * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and the
   * callbacks clear it when they deliver.
   */
  TrackInfoTask infoTask;

  /**
   * Decide which context menu entries onCreateItemContextMenu adds and which actions
   * onContextItemSelected carries out.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;

  /**
   * It governs the time view, not the title: it holds the visibility the next blink tick applies
   * before flipping.
   */
  private boolean titleVisible = false; /* Toggled by the blinker */
  /**
   * Created with the activity on the main thread, so runnables posted to it, such as the dialog
   * steps in showTrackInfo, run there.
   */
  private final Handler handler = new Handler();

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  private PlayerType playerType = PlayerType.STREAM;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private SeekBar seekBar;

  /* Toast notification.
   */
  private Toast toast = null;

  /**
   * The list this screen shows. After onServiceConnected adopts the service's equal list, this
   * field and the service share one object, so index and state changes made on either side are
   * seen by both.
   */
  private Playlist playlist;
  /**
   * needRefreshAction keeps the refresh item in the options menu and is set for expandable lists;
   * expandable means the list comes from the playlist manager instead of being built in onCreate.
   */
  private boolean needRefreshAction;
  private boolean expandable;
  /**
   * Consumed together with autoPlayIndex by whichever of onServiceConnected and refreshList first
   * sees both a playlist and a service.
   */
  private boolean pendingAutoPlay;
  private boolean retaining;
  /**
   * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  /**
   * Row to play on launch, from the AutoPlayTrack extra of a fresh start; -1 means none. It goes
   * back to -1 once used, so it plays at most once.
   */
  private int autoPlayIndex = -1;
  private int displayRotation = -1;

  /* Request code of a sound to be set once the user approves a permission.
   */
  private int pendingRequestCode = -1;
  /* Track index of the sound to be set once the user approves a permission.
   */
  private int pendingTrackIndex = -1;

  /**
   * Null until onCreateOptionsMenu runs, and null again when the refresh item is removed;
   * startProgressAction falls back to progressWhenReady while it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts the
   * spinner then, and the flag is saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
   * then loads the playlist with a zero maximum age.
   */
  boolean showingTrackInfo;

  /* Last text shown as the track title.
   */
  private String statusText;


  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Connection for the AudioService binds made in onStart and playTrack.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Takes the service from the binder's reference; refreshPlaybackUi and the checks below
      // handle a null result.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Brings title, clock and buttons in line with a track the service may already be playing
      // for this list.
      refreshPlaybackUi();

      if (audioService != null && isPlayingOurPlaylist()) {
        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      /* Only assign the playlist if none is set; if ours is already playing, adopt the service's copy.
       */
      if (playlist != null && audioService != null) {
        // An empty service gets this list without auto-starting; an equal list is adopted so both
        // sides share one object and the adapter redraws from it. A different non-empty list keeps
        // playing, and this screen's controls then ignore its broadcasts.
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSameAs(p)) {
          playlist = p;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(p);
          }
        }
        // An explicit start row wins over pendingAutoPlay, and both are cleared so a later
        // reconnect doesn't start playback again. Example: launched with AutoPlayTrack 4, the
        // first connection plays row 4 and sets autoPlayIndex back to -1.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          pendingAutoPlay = false;
          playTrack(0);
        }
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag changes; audioService keeps its last value, and onStop then skips
      // unbindService.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The cache service is pointed at its working file first and only then merges in this
      // activity's own cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Shoutcastradio_1599835086_128e0d5d6c_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The session belonged to the lost connection and is dropped with it.
      cacheSession = null;
    }
  };

  private CacheSession cacheSession;
  private CacheSyncTask cacheTask;

  /**
   * Reconciles the cache entries of this list's items with the files on disk and, when an audio
   * service is bound, with what it plays, returning whether anything changed. The activity field
   * must be set before execute, since doInBackground dereferences it on the background thread;
   * onPostExecute then redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Shoutcastradio_1599835086_128e0d5d6c activity;


    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean updated = false;

      // Returns a boxed false when there is nothing to reconcile; onPostExecute casts the result
      // to Boolean.
      if (activity.playlist == null || activity.audioCacheService == null) {
        return updated;
      }

      // keep decides whether cached files may stay pinned; download decides whether queued items
      // start downloading.
      boolean keep = CacheSettings.isCacheEnabled();
      boolean download = CacheSettings.isAutoDownloadEnabled();
      int count;

      if (activity.audioService != null) {
        // The current item only counts when the service plays this list; otherwise
        // AudioItem.empty() is compared, and the isOurList tests below keep it from marking any
        // row as playing.
        boolean isOurList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        AudioItem current = isOurList ? activity.audioService.getCurrentItem() : AudioItem.empty();

        count = activity.playlist.size();

        for (int ii = 0; ii < count && !isCancelled(); ii++) {
          AudioItem item = activity.playlist.getItem(ii);
          if (item == null) {
            continue;
          }

          String uri = item.uri;
          boolean isCurrent = item.isSameAs(current);

          // A pinned item whose file is gone, or whose caching is turned off, is unpinned. A
          // downloaded, unpinned item is pinned if its file exists and reset to NONE if not; for
          // example a DOWNLOADED item whose file was deleted ends as NONE.
          if (activity.audioCacheService.isInCache(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            if (cacheItem.pinned) {
              boolean stillAvailable = keep && isFileAvailable(cacheItem.fileName);

              if (!stillAvailable) {
                activity.audioCacheService.setPinned(uri, false);
                updated = true;
              }
            } else if (cacheItem.state == CacheState.DOWNLOADED) {
              boolean stillAvailable = keep && isFileAvailable(cacheItem.fileName);

              /* Item should be marked as pinned or not downloaded
               */
              if (stillAvailable) {
                activity.audioCacheService.setPinned(uri, true);
              } else {
                activity.audioCacheService.setStatus(uri, CacheState.NONE);
              }
              updated = true;
            }
            CacheState state = cacheItem.state;

            // Queued items download only with auto-download on, and not for live streams or items
            // that report they can't be downloaded.
            if (download && state == CacheState.QUEUED) {
              if (item.isDownloadable() && !item.type.isLiveStream()) {
                activity.audioCacheService.downloadFile(item.uri);
              }
            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
              if (!isOurList || !isCurrent) {
                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                updated = true;
              }
            }
          }

          // The current item takes STREAMING, PLAYING or PAUSED from the service. updated is set
          // even if the status already had that value, so while this list plays or is paused the
          // task reports a change and the rows redraw.
          if (isOurList && isCurrent) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
              } else {
                activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
              }
              updated = true;
            } else if (activity.audioService.isPaused()) {
              activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
              updated = true;
            }
          }
        }
      } else {
        /* Synchronize the pinned state.
         */
        count = activity.playlist.size();
        // Without an audio service only the pin state is reconciled: pinned files still present
        // are skipped, and updated is set only for rows whose pin or status is actually changed.
        for (int ii = 0; ii < count && !isCancelled(); ii++) {
          AudioItem item = activity.playlist.getItem(ii);
          if (item == null) {
            continue;
          }

          String uri = item.uri;

          if (activity.audioCacheService.isInCache(uri)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
            if (cacheItem.pinned) {
              boolean stillAvailable = keep && isFileAvailable(cacheItem.fileName);

              if (!stillAvailable) {
                activity.audioCacheService.setPinned(uri, false);
              } else {
                // Nothing changed for this row, so updated keeps its value.
                continue;
              }
            } else if (cacheItem.state == CacheState.DOWNLOADED) {
              boolean stillMarkedAvailable = keep && isFileAvailable(cacheItem.fileName);

              /* Item should be marked as pinned or as not downloaded
               */
              if (stillMarkedAvailable) {
                activity.audioCacheService.setPinned(uri, true);
              } else {
                activity.audioCacheService.setStatus(uri, CacheState.NONE);
              }
            } else {
              continue;
            }
            updated = true;
          }
        }
      }

      return updated;
    }

    @Override
    protected void onPostExecute(Object o) {
      // The Boolean unboxes here; a cancelled task or an absent list view skips the redraw.
      Boolean result = (Boolean)o;

      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * False without a cache service or for an empty file name; otherwise the file at the path the
     * cache service gives for that name must exist.
     */
    private boolean isFileAvailable(String fileName) {
      return activity.audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }
  }

  /**
   * Each tick flips the time view: titleVisible starts false, so the first tick hides it, the
   * second shows it, and so on until stop. The tick interval lives inside BlinkTimer.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE: View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Polls the service position and reposts itself after 1000 ms only while the service is playing,
   * so the chain ends on pause or stop. A position of -1 shows as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position;

        position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        // Without a seek bar the chain reposts on timeCurrentView, which setTimeText has just
        // looked up.
        int position = audioService.getPosition();

        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private static boolean sFirstStart = true;
  private static final String EMPTY_TEXT = "";

  /* Builds the "listening to" text for the given item: the title with artist, album and year,
   * followed by the item's URL where it has one. Without a title, the URL alone is used.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String text = EMPTY_TEXT;

    if (audioItem != null &&
        audioItem.title != null &&
        audioItem.title.length() > 0) {
      String composite = audioItem.title;
      String artist = audioItem.artist;
      String album = audioItem.album;
      String year = audioItem.year;
      boolean haveArtist = artist != null && artist.length() > 0;
      boolean haveAlbum = album != null && album.length() > 0;
      boolean haveYear = year != null && year.length() > 0;

      // Title "Song" with artist "A" and year "1999" but no album gives "Song (A, 1999)"; with
      // only album "B" it gives "Song (B)"; with none of the three the title stays bare.
      if (haveArtist || haveAlbum || haveYear) {
        composite += " (";
        if (haveArtist) {
          composite += artist;
          if (haveAlbum) {
            composite += ", " + album;
          }
          if (haveYear) {
            composite += ", " + year;
          }
        } else {
          if (haveAlbum) {
            composite += album;
            if (haveYear) {
              composite += ", " + year;
            }
          } else if (haveYear) {
            composite += year;
          }
        }
        composite += ")";
      }
      // Remote items append a space and the item's uri after the composed title.
      if (audioItem.isRemote()) {
        if (composite.length() > 0) {
          composite += " ";
        }
        composite += audioItem.uri;
      }

      text = composite;
    } else if (audioItem != null &&
        (audioItem.uri != null && audioItem.uri.length() > 0)) {

      text = audioItem.uri;
    }

    // The composed text fills the placeholder of the listening_to string resource.
    return getString(R.string.listening_to, text);
  }

  /**
   * Sets the mode on this list and on whatever list the service holds, even a different one, then
   * stores the name under PLAYLIST_MODE, which getShuffleState reads before anything else. commit
   * writes synchronously. A toast appears only for non-empty text, and the menu path passes null.
   */
  private void setShuffleMode(ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist p = audioService != null ? audioService.getPlaylist() : null;

    if (p != null) {
      p.shuffleMode = mode;
    }

    /* Store the state in persistent preferences
     */
    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();

      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Applies the mode through the service and to this list and stores its name under REPEAT_MODE;
   * lists built in onCreate or expandPlaylist and lists arriving from the manager start with
   * repeat off regardless.
   */
  private void setRepeatMode(RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    /* Store the state in persistent preferences
     */
    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();

      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Builds the controls and list, restores saved fields, then gets a playlist one of three ways:
   * ask the manager to load the saved list when the list is expandable, build it here from
   * resource arrays otherwise, or, while the manager is already busy, wait for its broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Shoutcastradio_1599835086_128e0d5d6c_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

    // The controls stub is filled with the radio_controls layout.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      /* By default, the ID matches the one in the ViewStub, which doesn't work.
       * So set it to NO_ID instead.
       */
      viewStub.setInflatedId(View.NO_ID);
      View v = viewStub.inflate();

      // With nothing inflated there are no controls to show, so the stub is hidden.
      if (v == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The buttons are found once here; updatePlayPauseButtons repeats the lookup for play and
    // pause while they are still null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Many methods call recyclerView.getAdapter() without a null check, so the layout must contain
    // this view.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    if (audioTheme == -1) {
      audioTheme = ColorUtils.getDefaultColor(this);
    }

    boolean trackInfoPending;
    // These keys must stay identical to those in onSaveInstanceState, or the restored values come
    // back empty.
    final String keyTrackInfoUrl = "GettingTrackInfo";
    final String keyLastHtml = "LastBad7Html";
    final String keyShowingTrackInfo = "ShowingTrackInfo";
    final String keyTitle = "TrackInfoTitle";
    final String keyAlbum = "TrackInfoAlbum";
    final String keyArtist = "TrackInfoArtist";
    final String keyYear = "TrackInfoYear";
    final String keyShoutcast = "TrackInfoShoutcast";
    final String keyDescription = "TrackInfoDescription";
    final String keyScrollY = "TrackInfoScrollY";
    final String keyProgressStart = "StartProgressWhenActionReady";
    final String keyNeedRefreshAction = "NeedRefreshAction";
    final String keyPlaylistExpandable = "PlaylistIsExpandable";
    final String keyStatusText = "StatusText";

    if (savedInstanceState != null) {
      // trackInfoPending is true when the info dialog was open or a fetch was still running, the
      // latter shown by a saved track info item.
      trackInfoPending = savedInstanceState.getBoolean(keyShowingTrackInfo);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(keyLastHtml);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(keyTrackInfoUrl);
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(keyTitle);
      trackInfoAlbum = savedInstanceState.getString(keyAlbum);
      trackInfoArtist = savedInstanceState.getString(keyArtist);
      trackInfoYear = savedInstanceState.getString(keyYear);
      trackInfoShoutcast = savedInstanceState.getString(keyShoutcast);
      trackInfoDescription = savedInstanceState.getString(keyDescription);
      trackInfoScrollY = savedInstanceState.getInt(keyScrollY, 0);

      statusText = savedInstanceState.getString(keyStatusText);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean(keyProgressStart);
      needRefreshAction = savedInstanceState.getBoolean(keyNeedRefreshAction);
      expandable = savedInstanceState.getBoolean(keyPlaylistExpandable);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();

    // Only a fresh launch reads AutoPlayTrack, so a recreated activity doesn't start the track
    // again.
    if (intent != null && savedInstanceState == null) {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // While the manager is loading or expanding no new request is sent; its broadcast brings the
    // list.
    if (!Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.isLoadingOrExpanding(this)) {
      expandable = Playlist.isExpandable(this,
                                         R.array.Shoutcastradio_1599835086_128e0d5d6c_track_types,
                                         R.array.Shoutcastradio_1599835086_128e0d5d6c_track_files);
      if (expandable) {
        /* See if the saved playlist can be loaded.
         */
        needRefreshAction = true;

        long maxAgeMS;
        // With track info involved the load is asked with a maximum age of 0; otherwise with 24 *
        // 60 * 60 * 1000 = 86,400,000 ms, one day.
        if (showingTrackInfo || trackInfoPending) {
          maxAgeMS = 0L;
        } else {
          maxAgeMS = 24 * 60 * 60 * 1000;
        }
        loadPlaylist(maxAgeMS);
      } else {
        // The builder uses the same folder, source, modes and id as expandPlaylist, so a built
        // list and an expanded one carry the same id; since this list is ready at once,
        // refreshList binds it right away.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.folder = "Shoutcastradio_1599835086_128e0d5d6c/radio_playlist_34";
        builder = builder.fromResources(this,
                              R.array.Shoutcastradio_1599835086_128e0d5d6c_track_files,
                              R.array.Shoutcastradio_1599835086_128e0d5d6c_track_titles,
                              R.array.Shoutcastradio_1599835086_128e0d5d6c_track_descriptions,
                              R.array.Shoutcastradio_1599835086_128e0d5d6c_track_types);
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleState();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        /* Only checked when new; a recreated activity keeps its saved state.
         */
        expandable = Playlist.isExpandable(this,
                                           R.array.Shoutcastradio_1599835086_128e0d5d6c_track_types,
                                           R.array.Shoutcastradio_1599835086_128e0d5d6c_track_files);
        needRefreshAction = expandable;
      }

      // A recreated activity shows the spinner again while an expansion is still running; if the
      // menu isn't built yet, progressWhenReady defers it.
      if (Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.isExpanding(this)) {
        startProgressAction();
      }
    }

    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // White here means take the toolbar theme's primary color, which applyToolbarColor tests for.
    applyToolbarColor(0xffffffff);
  }

  /* Fills in the track info dialog, or starts fetching the info it shows.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case ID_DIALOG_TRACK_INFO: {
        // The fields are filled only while the dialog is meant to show and its view exists;
        // otherwise the dialog keeps its previous content.
        if (showingTrackInfo && trackInfoView != null) {
          View v;

          v = trackInfoView.findViewById(R.id.title_text);
          if (v != null) {
            TextView textView = (TextView)v;
            // An empty or absent title shows the track_has_no_title text.
            String text =
                trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                  (getString(R.string.track_has_no_title)) : trackInfoTitle;
            textView.setText(text);
          }

          // Each detail has a heading, a line view and a text view; all three are hidden together
          // when the value is empty, so the dialog shows only sections with content. The album,
          // year, stream info and description sections below follow the same pattern.
          boolean haveArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
          View lineArtist = trackInfoView.findViewById(R.id.artist_heading);
          if (lineArtist != null) {
            lineArtist.setVisibility(haveArtist ? View.VISIBLE : View.GONE);
          }
          lineArtist = trackInfoView.findViewById(R.id.artist_line);
          if (lineArtist != null) {
            lineArtist.setVisibility(haveArtist ? View.VISIBLE : View.GONE);
          }
          TextView textArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (textArtist != null) {
            if (haveArtist) {
              textArtist.setText(trackInfoArtist);
              textArtist.setVisibility(View.VISIBLE);
            } else {
              textArtist.setVisibility(View.GONE);
            }
          }

          boolean haveAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
          View lineAlbum = trackInfoView.findViewById(R.id.album_heading);
          if (lineAlbum != null) {
            lineAlbum.setVisibility(haveAlbum ? View.VISIBLE : View.GONE);
          }
          lineAlbum = trackInfoView.findViewById(R.id.album_line);
          if (lineAlbum != null) {
            lineAlbum.setVisibility(haveAlbum ? View.VISIBLE : View.GONE);
          }
          TextView textAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (textAlbum != null) {
            if (haveAlbum) {
              textAlbum.setText(trackInfoAlbum);
              textAlbum.setVisibility(View.VISIBLE);
            } else {
              textAlbum.setVisibility(View.GONE);
            }
          }

          boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
          View lineYear = trackInfoView.findViewById(R.id.year_heading);
          if (lineYear != null) {
            lineYear.setVisibility(haveYear ? View.VISIBLE : View.GONE);
          }
          lineYear = trackInfoView.findViewById(R.id.year_line);
          if (lineYear != null) {
            lineYear.setVisibility(haveYear ? View.VISIBLE : View.GONE);
          }
          TextView textYear = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (textYear != null) {
            if (haveYear) {
              textYear.setText(trackInfoYear);
              textYear.setVisibility(View.VISIBLE);
            } else {
              textYear.setVisibility(View.GONE);
            }
          }

          boolean haveShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
          View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
          if (lineShoutcast != null) {
            lineShoutcast.setVisibility(haveShoutcast ? View.VISIBLE : View.GONE);
          }
          lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
          if (lineShoutcast != null) {
            lineShoutcast.setVisibility(haveShoutcast ? View.VISIBLE : View.GONE);
          }
          TextView textShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (textShoutcast != null) {
            if (haveShoutcast) {
              textShoutcast.setText(trackInfoShoutcast);
              textShoutcast.setVisibility(View.VISIBLE);
            } else {
              textShoutcast.setVisibility(View.GONE);
            }
          }

          boolean haveDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
          View lineDescription = trackInfoView.findViewById(R.id.description_heading);
          if (lineDescription != null) {
            lineDescription.setVisibility(haveDescription ? View.VISIBLE : View.GONE);
          }
          lineDescription = trackInfoView.findViewById(R.id.description_line);
          if (lineDescription != null) {
            lineDescription.setVisibility(haveDescription ? View.VISIBLE : View.GONE);
          }
          TextView textDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (textDescription != null) {
            if (haveDescription) {
              textDescription.setText(trackInfoDescription);
              textDescription.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the dialog lays out the description; the
              // offset comes from saved state, or is 0 after a new fetch.
              View scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                final ScrollView scroller = (ScrollView) scrollView;

                scroller.post(new Runnable() {
                  @Override
                  public void run() {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            } else {
              textDescription.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Starts one of three fetches for trackInfoItem: station info for live streams, tag info
      // from the opened asset for asset items, and remote tag info by uri otherwise. Each callback
      // removes this progress dialog and opens the track info dialog.
      case ID_DIALOG_GET_TRACK_INFO: {
        AudioItem item = trackInfoItem;

        if (item != null) {
          if (item.type.isLiveStream()) {
            // The stream whose info failed last time isn't fetched again; its dialog shows empty
            // station info at once.
            if (hasNewHtml(item.uri)) {
              trackInfoItem = item;
              StreamInfoCallback callback = new StreamInfoCallback(this,
                      item);
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

              infoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StationInfo.empty());
            }
          } else {
            trackInfoItem = item;
            AudioItemCallback callback = new AudioItemCallback(this,
                    item);

            // Asset items are read through a file descriptor opened from the app's assets, handed
            // to the task.
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

              infoTask = assetInfoTask;

              try {
                String url = item.uri;
                // While the list still loads, the folder it is built with is used. A non-empty
                // folder is prefixed, for example "sounds" and "a.mp3" give "sounds/a.mp3".
                String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599835086_128e0d5d6c/radio_playlist_34";

                if (folder != null && !"".equals(folder)) {
                  url = folder + "/" + url;
                }
                // openFd throws IOException for an asset it can't find or open, which leads to the
                // catch below.
                final AssetFileDescriptor afd = getAssets().openFd(url);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException ex) {
                ex.printStackTrace();
                infoTask = null;

                trackInfoItem = null;

                // The fallback is posted, so its removeDialog and showDialog run after this
                // onPrepareDialog has returned rather than inside it.
                if (handler != null) {
                  handler.post(new TrackInfoFailedRunnable(this, item));
                }
              }
            } else {
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);

              infoTask = remoteInfoTask;

              remoteInfoTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // Without an item there is nothing to fetch, so the progress dialog is removed on the
          // next main-loop pass.
          if (handler != null) {
            handler.post(new NoTrackRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;

    switch(id) {
      case ID_DIALOG_TRACK_INFO: {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        trackInfoView =
                LayoutInflater.from(Shoutcastradio_1599835086_128e0d5d6c.this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(Shoutcastradio_1599835086_128e0d5d6c.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a later recreation doesn't
                        // reopen a closed dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                        }
                      }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                       showingTrackInfo = false;
                     }
                   }
                )
                .create();
        break;
      }
      case ID_DIALOG_GET_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        String message = Shoutcastradio_1599835086_128e0d5d6c.this.getString(R.string.getting_track_info);

        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so the next showDialog creates a
        // fresh one; with no fetch running the dialog is just dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(DialogInterface retainedDialog) {
               if (infoTask != null) {
                 infoTask.cancel(true);

                 infoTask = null;
                 trackInfoItem = null;

                 removeDialog(ID_DIALOG_GET_TRACK_INFO);
               }
             }
           }
        );

        dialog = progressDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * The refresh item survives only for lists that need it; a spinner requested before the menu
   * existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem menuShare = menu.findItem(R.id.share);
      if (menuShare != null) {
        menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuShare != null) {
          menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) {
        startProgressAction();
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
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and clears its item, then stops the blinker, before the activity
   * goes away.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    if (blinker != null) {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // Stop goes through startService with the service's own stop action rather than a direct
      // call.
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Saves scroll and playback position first, then rebuilds the list through the manager,
      // showing the spinner until EXPANDED or an expansion error arrives.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat choices apply only with a playlist; without one they aren't handled here.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.share: {
        String text = "";
        // Uses the service's now-playing text when it has a track, skipping the no-track message,
        // and adds the uri for remote items; otherwise the list's current item; otherwise a label
        // for audioTheme. Example: a remote stream playing "Song" gives the listening_to text for
        // "Song", a space and the stream uri.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, ColorUtils.getLabel(this, audioTheme));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the first fully visible row and the list's playback state each time the activity pauses,
   * so restoreScrollPosition can return to that row.
   */
  @Override
  public void onPause() {
    super.onPause();

    savePlaybackState();

    retaining = false;
  }

  /**
   * Maps the three request codes to ringtone, notification and alarm and sets the pending row once
   * storage access is granted. The pending pair is cleared for every code afterwards, granted or
   * not; for example a denied ringtone request leaves pendingTrackIndex at -1.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
   * For expandable lists a restart re-expands when the manager last expanded, or reloads with a
   * one-day maximum age when it last saved; other statuses change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (expandable) {
      AdManager.refresh();
      PlaylistStatus status = Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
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
   * Set when the system keeps a non-configuration instance across a change; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads; the track info item is written only while a fetch is pending.
   */
  @Override
  public void onSaveInstanceState(Bundle savedState) {
    final String keyTrackInfoItem = "GettingTrackInfo";
    final String keyLastHtml = "LastBad7Html";
    final String keyShowingTrackInfo = "ShowingTrackInfo";
    final String keyTitle = "TrackInfoTitle";
    final String keyAlbum = "TrackInfoAlbum";
    final String keyArtist = "TrackInfoArtist";
    final String keyYear = "TrackInfoYear";
    final String keyShoutcast = "TrackInfoShoutcast";
    final String keyDescription = "TrackInfoDescription";
    final String keyScrollY = "TrackInfoScrollY";
    final String keyProgressStart = "StartProgressWhenActionReady";
    final String keyNeedRefreshAction = "NeedRefreshAction";
    final String keyPlaylistExpandable = "PlaylistIsExpandable";
    final String keyStatusText = "StatusText";

    super.onSaveInstanceState(savedState);

    if (trackInfoItem != null) {
      savedState.putParcelable(keyTrackInfoItem, trackInfoItem);
    }
    savedState.putString(keyLastHtml, lastBadHtml);
    savedState.putBoolean(keyShowingTrackInfo, showingTrackInfo);
    // The scroll offset is read from the open dialog and written only then; otherwise the key is
    // absent and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        int y = scrollView.getScrollY();

        trackInfoScrollY = y;

        savedState.putInt(keyScrollY, y);
      }
    }
    savedState.putString(keyTitle, trackInfoTitle);
    savedState.putString(keyAlbum, trackInfoAlbum);
    savedState.putString(keyArtist, trackInfoArtist);
    savedState.putString(keyYear, trackInfoYear);
    savedState.putString(keyShoutcast, trackInfoShoutcast);
    savedState.putString(keyDescription, trackInfoDescription);

    savedState.putBoolean(keyProgressStart, progressWhenReady);
    savedState.putBoolean(keyNeedRefreshAction, needRefreshAction);
    savedState.putBoolean(keyPlaylistExpandable, expandable);

    savedState.putString(keyStatusText, statusText);
  }


  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The bind carries the START action and player type 3. On a first start refreshPlaybackUi at
    // the end of this method finds no service yet and does nothing; onServiceConnected repeats it
    // once the service arrives.
    if (!serviceBound && !bindPending) {
      bindPending = true;

      Intent startIntent =
          new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null; onStop unregisters it and nulls
    // the field, so each start registers it once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");

      filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Expandable lists are saved on stop unless the manager is already saving or expanding.
    if (expandable && !Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The cache task checks isCancelled between items, so cancelling ends its loop early.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling trackTitleView makes refreshPlaybackUi reload the title on the next start; seekBar
    // is looked up again in the Stopped case.
    trackTitleView = null;
    seekBar = null;
    stopProgressAction();
  }

  /**
   * Returns from the system write settings screen: if writing is now allowed, the stored code and
   * row are retried, otherwise they are dropped. super still receives every result.
   */
  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestSetSound(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      Intent intent;
      int id = v.getId();

      // Play hands this list to the service and starts at its current index, or 0 without a
      // playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingOurPlaylist()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String text = getString(R.string.error_no_playlist);
          Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingOurPlaylist()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          String text = getString(R.string.error_no_playlist);
          Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        ShuffleMode state = getShuffleState();

        if (state == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode state = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

        switch (state) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The menu item id carries the row position and the group id carries the action, matching the
   * menu.add calls in onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    AudioItem audioItem;
    Intent intent;
    int position = item.getItemId();

    if (position != -1) {
      int groupId = item.getGroupId();

      switch (groupId) {
        // Sound groups first need the system write settings permission; requestSetSound then
        // checks storage access.
        case 1: {
          if (canSetRingtone) {
            if (canWriteSettings()) {
              requestSetSound(REQUEST_SET_RINGTONE, position);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
            }
          }
          break;
        }
        case 2:
          if (canSetNotification) {
            if (canWriteSettings()) {
              requestSetSound(REQUEST_SET_NOTIFICATION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
            }
          }

          break;
        case 3:
          if (canSetAlarm) {
            if (canWriteSettings()) {
              requestSetSound(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        case 4: {
          // Share builds text for the chosen row rather than for the track that is playing.
          if (canShare) {
            intent = null;

            if (playlist != null) {
              audioItem = playlist.getItem(position);

              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);

                if (text.length() == 0) {
                  text = getString(R.string.listening_to, ColorUtils.getLabel(this, audioTheme));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            audioItem = playlist.getItem(position);

            if (audioItem != null) {
              // trackInfoItem must be set before showDialog, since onPrepareDialog reads it to
              // choose the fetch.
              trackInfoItem = audioItem;
              showDialog(ID_DIALOG_GET_TRACK_INFO);
            }
          }
          break;
        }
        case 11: {
          /* Download and play.
           */
          downloadAndPlay(position);
          break;
        }
        case 12: {
          downloadOnly(position);
          break;
        }
        case 13: {
          cancelDownload(position);
          break;
        }
        case 14:
        case 15: {
          playTrack(position);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only on the row that is current in the service's list, and only when
        // that list is this one.
        case 16: {
          if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        // Restarting a row sets its cached progress to 0; if it is the service's current track of
        // this list, playback stops first. Rows redraw when either happened.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean doUpdate = false;
            boolean isOnService = playlist.isSameAs(audioService.getPlaylist());

            if (isOnService && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                String uri = playlist.getUri(position);
                audioCacheService.setProgress(uri, 0);
              }
              doUpdate = true;
            } else if (audioCacheService != null) {
              String uri = playlist.getUri(position);
              audioCacheService.setProgress(uri, 0);
              doUpdate = true;
            }
            if (doUpdate) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          removeCachedFile(position);
          break;
        }
        default:
          handled = false;
          break;
      }
    } else {
      handled = false;
    }

    return handled || super.onContextItemSelected(item);
  }

  /**
   * Only valid rows get a menu; the group ids match the cases in onContextItemSelected and the
   * item id is the row index. The ringtone entry also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {

    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (canSetRingtone && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (canSetNotification) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarm) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (canShare) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /* Called when the toolbar color is known.
   * Changes the controller background color and the control tint.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {

    // A white swatch leaves the controls' background as it is; the text color is applied either
    // way.
    if (swatchColor != 0xffffffff) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(textColor);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {

    return getString(R.string.Shoutcastradio_1599835086_128e0d5d6c_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {

    return false;
  }

  /* Tints the player controls with the given color, or with the toolbar theme's color
   * when -1 is passed.
   */
  private void applyToolbarColor(int textColor) {
    final int white = 0xffffffff;

    // For white the theme's primary color is used, and without a toolbar theme attribute iconColor
    // keeps its previous value; any other color is taken as given.
    if (textColor == white) {
      int attributeType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (attributeType != 0) {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attributeType));
        iconColor = textColor;
      }
    } else {
      iconColor = textColor;
    }

    // accentColor starts as iconColor and, when a toolbar theme exists, takes the theme's
    // secondary color, with iconColor passed as that call's second argument.
    accentColor = iconColor;

    int attributeType = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (attributeType != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attributeType), iconColor);
    }

    // The play, pause and stop buttons and the title and time texts all get iconColor.
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) {
      button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }

    button = (ImageView)findViewById(R.id.stop);
    if (button != null) {
      button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Gate for the UI updates that follow service broadcasts: true only when a service and a list
   * exist and the service's list is the same as this one.
   */
  private boolean isPlayingOurPlaylist() {
    return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * True for a non-null url that differs from the last failed stream; a null url gives false, so
   * no fetch starts for it.
   */
  private boolean hasNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Below API level M the check passes outright; from M the user must allow writing system
   * settings.
   */
  private boolean canWriteSettings() {
    boolean canWrite;

    canWrite = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
               Settings.System.canWrite(this) : true;

    return canWrite;
  }

  /**
   * A device that returns no TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules
   * it out.
   */
  private boolean hasTelephony() {
    boolean hasPhone;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    hasPhone = telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    return hasPhone;
  }

  /**
   * Keeps the code and row, then asks for confirmation; OK opens the system write settings screen
   * for this package with REQUEST_WRITE_SETTINGS, whose return onActivityResult handles. Any other
   * outcome drops the pending pair.
   */
  private void requestWriteSettingsPermission(final int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    String text = getString(R.string.write_settings_permission_request);

    showConfirmDialog(text, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    // The package uri makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  default: {
                    /* Cancel or close, in which case no permission has been granted.
                     */
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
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
   * The track position is stored as pendingTrackIndex. When storage permission is already
   * granted, the sound is set at once and the pending pair cleared. Otherwise the pair stays until
   * onRequestPermissionsResult.
   */
  private void requestSetSound(final int requestCode, int position) {
    // The pair is stored first, so the permission result can still find the row when the user has
    // to be asked.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;

    int permissionCheck =
      ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_SET_NOTIFICATION: {
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else {
      // The rationale flag is true after an earlier denial; the request then uses
      // pendingRequestCode, which equals requestCode at this point.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        /* User has denied this permission before; explain before asking again.
         */
        String text = getString(R.string.file_save_permission_request);
        showConfirmDialog(text, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Shoutcastradio_1599835086_128e0d5d6c.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
              default: {
                /* Cancel or close, in which case no permission has been granted.
                 */
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the button id; back or an outside
   * touch goes to the cancel listener.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener onClickListener,
                                 final DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Read-only media doesn't count, since it reports MEDIA_MOUNTED_READ_ONLY instead.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /* Hands the selected track to the SetRingtoneService to be set as the given sound type.
   */
  private void setAsSound(int position, int ringtoneType) {
    // Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
    // and telephony for ringtones. Each failure shows a toast; success hands item, folder and type
    // to SetRingtoneService.
    boolean mounted = isExternalStorageMounted();

    if (mounted) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (item != null) {
          if (item.type.isLiveStream()) {

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            String text = getString(R.string.unable_to_set_ringtone_on_wifi);

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          } else {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

            if (setRingtoneIntent != null) {
              setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtoneIntent);
            }
          }
        } else {
          String text = getString(R.string.error_could_not_get_selected_item);

          Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
      } else {
        String text = getString(R.string.error_no_playlist);

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
    } else {
      String text = getString(R.string.unable_to_set_no_external_storage,
                              getSoundTypeName(ringtoneType));

      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Callers pass only the three RingtoneManager types; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    String typeName;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /* Shows a toast message.
   */
  private void showToast(String message) {
    // One Toast is created on first use and reused, its text replaced on each call.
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
   * Sets this list's index, then takes the item from the adapter, so the position must be valid
   * there too. With a service, the list goes to it with auto-start off and a play intent names the
   * row. Nulling trackTitleView makes refreshPlaybackUi load the new title; if not bound yet, the
   * play intent also serves for binding.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

    if (audioItem != null) {
      if (audioService != null) {
        Intent intent;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;

        if (serviceBound) {
          refreshPlaybackUi();
        } else {
          bindPending = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  /**
   * Builds a PendingIntent that plays the row with this list's id, the manager's action prefix and
   * the title, nesting a second PendingIntent that reloads the saved list. Fresh RequestCodes
   * values keep each from matching an earlier PendingIntent with an equal intent. The cache
   * service downloads the file and fires the play intent; when it isn't bound, the same request
   * goes out as a DOWNLOAD intent.
   */
  @SuppressWarnings("deprecation")
  private void downloadAndPlay(int position) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        int requestCode = RequestCodes.next();

        Playlist persisted = playlist;
        String title = audioItem.title;
        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
        if (persisted != null) {
          playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", persisted.id);
        }
        String playlistManagerActionPrefix = Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                playlistManagerActionPrefix);
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
        }

        Intent loadIntent = Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.createLoadIntent(this,
                "Shoutcastradio_1599835086_128e0d5d6c_playlist.json");
        int load2Code = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(this, load2Code, loadIntent, 0);

        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

        if (playPendingIntent != null) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
          } else {
            Intent autoIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);

            if (autoIntent != null) {
              autoIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
              autoIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
              autoIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(autoIntent);
            }
          }
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        } else {
          String text = getString(R.string.error_unable_to_start_audio_service);

          Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Queues a download without playback, directly when bound or through a DOWNLOAD intent with
   * AUTOPLAY false; live streams and non-downloadable items are skipped.
   */
  @SuppressWarnings("deprecation")
  private void downloadOnly(int position) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        if (audioCacheService != null) {
          audioCacheService.downloadFile(audioItem.uri);
        } else {
          Intent autoIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);

          if (autoIntent != null) {
            autoIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
            autoIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
            startService(autoIntent);
          }
        }
      }
    }
  }

  /**
   * Acts only while the cache service is bound.
   */
  private void cancelDownload(int position) {
    if (playlist != null && audioCacheService != null) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        audioCacheService.cancelDownload(audioItem.uri);
      }
    }
  }

  /**
   * Deletes the row's cached file directly when bound, otherwise through a DELETE intent.
   */
  private void removeCachedFile(int position) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        if (audioCacheService != null) {
          audioCacheService.removeCachedFile(audioItem.uri);
        } else {
          Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);

          deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
          startService(deleteIntent);
        }
      }
    }
  }

  /**
   * The SAVE intent carries only the file name, so the list itself is published through
   * setLastPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.action.SAVE",
            null, this, Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835086_128e0d5d6c_playlist.json");
    Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  /**
   * The outcome arrives as the LOADED or NOT_LOADED broadcast handled in PlaylistManagerReceiver,
   * where NOT_LOADED leads to an expansion.
   */
  private void loadPlaylist(final long maxAgeMilliseconds) {
    Intent loadIntent =
            new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.action.LOAD",
                    null, this, Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.class);

    loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835086_128e0d5d6c_playlist.json");
    loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }

  /**
   * Order: stored PLAYLIST_MODE, then this list's mode, then the service's, then SEQUENTIAL. A
   * stored value must be a ShuffleMode name or valueOf throws. Example: with nothing stored and no
   * list or service yet, the result is SEQUENTIAL.
   */
  private ShuffleMode getShuffleState() {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    ShuffleMode state = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
    if (state == null) {
      if (playlist != null) {
        state = playlist.shuffleMode;
      } else if (audioService != null) {
        state = audioService.getShuffleMode();
      } else {
        state = ShuffleMode.SEQUENTIAL;
      }
    }

    return state;
  }

  /**
   * Lowercases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a list built from folder, source, modes and id alone, without fromResources, as the
   * last playlist, then sends the resource array ids for the manager to expand and asks it to save
   * the result. The spinner runs until EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {

    Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.class);

    PlaylistExpander builder = new PlaylistExpander(this);
    builder.folder = "Shoutcastradio_1599835086_128e0d5d6c/radio_playlist_34";
    builder.source = PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleState();
    builder.repeatMode = RepeatMode.OFF;
    builder.id = getClass().getName();

    Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.setLastPlaylist(builder.build());

    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599835086_128e0d5d6c_track_files);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599835086_128e0d5d6c_track_titles);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599835086_128e0d5d6c_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599835086_128e0d5d6c_track_types);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835086_128e0d5d6c_playlist.json");
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startProgressAction();
  }

  /**
   * Mode 0 is MODE_PRIVATE; shuffle and repeat live in this named file, while scroll and playback
   * state use the activity's own preferences.
   */
  private SharedPreferences getAudioPreferences() {

    return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
  }

  /**
   * The adapter is created once and afterwards only given the new list; then the saved scroll
   * position is applied.
   */
  private void refreshList() {

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599835086_128e0d5d6c);

      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    /* Start a pending auto-play once both the playlist and the service are available.
     */
    if (playlist != null && audioService != null) {
      // A pending start runs only when the service is stopped or paused on another list, so a
      // paused track of this list isn't replaced. autoPlayIndex is cleared even when nothing
      // played; for example, with the service paused on this list and autoPlayIndex 2, playback is
      // left alone and the index becomes -1.
      if (autoPlayIndex >= 0) {
        int index = autoPlayIndex;
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(index);
        }
        autoPlayIndex = -1;
      } else if (pendingAutoPlay) {
        boolean matches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
          playTrack(0);
        }
      } else {
        return;
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Reads the row stored by savePlaybackState from this activity's own preferences, 0 when none is
   * stored.
   */
  private void restoreScrollPosition() {
    final String prefsListIndex = "listIndex";

    int index = 0;
    SharedPreferences prefs = getPreferences(0);

    if (prefs != null) {
      index = prefs.getInt(prefsListIndex, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, 0 when there is none, plus the list's playback state name
   * and current index; nothing is written without a layout manager.
   */
  private void savePlaybackState() {
    final String prefsListIndex = "listIndex";
    final String prefsState = "playerState";
    final String prefsTrackIndex = "currentTrack";

    int index = 0;

    if (layoutManager != null) {
      int completelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      index = completelyVisibleItemPosition != -1 ? completelyVisibleItemPosition : 0;

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(prefsListIndex, index);

          if (playlist != null) {
            ed.putString(prefsState, playlist.playbackState.name());
            ed.putInt(prefsTrackIndex, playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * statusText is updated even when the view isn't found, so the title survives recreation; the
   * view is looked up again after onStop or playTrack nulled it.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * When both buttons exist exactly one is visible; pause shows only when playing is requested and
   * the service plays this list.
   */
  private void updatePlayPauseButtons(boolean playing) {

    playing = playing && isPlayingOurPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does nothing unless the service plays this list. The title is set only while trackTitleView is
   * null, which onStop and playTrack arrange; while playing, progressUpdater is posted to start
   * the per-second clock.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingOurPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();

        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /* Set the time, making sure the view is non-null
   */
  private void setTimeText(String timeText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }


  /**
   * Clears the pending fetch, then on the main thread removes the progress dialog, fills the
   * fields from the item and station info, resets the scroll to 0 and opens the info dialog.
   */
  private void showTrackInfo(final AudioItem item, final StationInfo info) {

    infoTask = null;

    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(ID_DIALOG_GET_TRACK_INFO);

          String shoutcastInfo;

          // With station info the title gets the song title after a blank line, and the stream
          // section lists status, current and unique listeners, peak, maximum and bitrate on five
          // lines; status 0 reads as offline, anything else as online. Otherwise only the item's
          // title shows and the section stays empty.
          if (info != null && info != StationInfo.empty()) {
            String newline = System.getProperty("line.separator");

            String title = info.getSongTitle().length() > 0 ?
                            item.title + newline + newline + info.getSongTitle() :
                            item.title;

            trackInfoTitle = title;

            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcastInfo = EMPTY_TEXT;
          }

          trackInfoShoutcast = shoutcastInfo;
          trackInfoArtist = EMPTY_TEXT;
          trackInfoAlbum = EMPTY_TEXT;
          trackInfoYear = EMPTY_TEXT;
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(ID_DIALOG_TRACK_INFO);

          hasNewHtml(item.uri);
        }
      });
    }
  }


  /* Receives the tag details read for a local or remote file and shows them.
   */
  private static class AudioItemCallback implements TrackInfoCallback {
    private final Shoutcastradio_1599835086_128e0d5d6c activity;
    private final AudioItem audioItem;

    AudioItemCallback(Shoutcastradio_1599835086_128e0d5d6c activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
    }

    @Override
    public void onTrackInfo(TrackInfo result) {
      // A null result, including the one from TrackInfoFailedRunnable, falls back to the item's
      // own fields. The title and description always come from the item.
      AudioItem info = audioItem;

      // Clears the fetch and removes the progress dialog before showing the result, so the two
      // dialogs aren't up together.
      activity.infoTask = null;
      activity.trackInfoItem = null;
      activity.removeDialog(ID_DIALOG_GET_TRACK_INFO);

      activity.trackInfoTitle = info.title;
      activity.trackInfoArtist = result != null ? result.artist : info.artist;
      activity.trackInfoAlbum = result != null ? result.album : info.album;
      activity.trackInfoYear = result != null ? result.year : info.year;
      activity.trackInfoShoutcast = EMPTY_TEXT;
      activity.trackInfoDescription = audioItem.description;
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.showDialog(ID_DIALOG_TRACK_INFO);
    }
  }

  /* Receives the station details read for a stream and shows them.
   */
  private static class StreamInfoCallback implements StreamInfoTask.DownloadListener {
    private final Shoutcastradio_1599835086_128e0d5d6c activity;
    private final AudioItem audioItem;

    StreamInfoCallback(Shoutcastradio_1599835086_128e0d5d6c activity, AudioItem item) {
      this.activity = activity;
      this.audioItem = item;
    }

    @Override
    public void onError(String url, int code) {
      // onStationInfo follows with null.
    }

    @Override
    public void onStationInfo(StationInfo result) {
      // A null result fails instanceof, so the failure is recorded in lastBadHtml and shown with
      // empty station info.
      if (result instanceof StationInfo) {
        activity.showTrackInfo(audioItem, (StationInfo) result);
      } else {
        /* Remember the stream whose info could not be read, so it isn't fetched again.
         */
        activity.lastBadHtml = audioItem.uri;
        activity.showTrackInfo(audioItem, StationInfo.empty());
      }
    }
  }

  /* Shows the item's own details when its asset couldn't be opened.
   */
  private static class TrackInfoFailedRunnable implements Runnable {
    AudioItem audioItem;
    Shoutcastradio_1599835086_128e0d5d6c activity;

    TrackInfoFailedRunnable(Shoutcastradio_1599835086_128e0d5d6c a, AudioItem item) {
      activity = a;
      audioItem = item;
    }

    @Override
    public void run() {
      // Passing null makes the callback fall back to the item's own artist, album and year.
      new AudioItemCallback(activity, audioItem).onTrackInfo(null);
    }
  }

  private static class NoTrackRunnable implements Runnable {
    Shoutcastradio_1599835086_128e0d5d6c activity;
    NoTrackRunnable(Shoutcastradio_1599835086_128e0d5d6c a) {
      activity = a;
    }
    @Override
    public void run() {
      // Removes the progress dialog when no item was there to fetch info for.
      activity.removeDialog(ID_DIALOG_GET_TRACK_INFO);
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise remembers the request
   * for onCreateOptionsMenu.
   */
  private void startProgressAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Collapses it when present and clears the deferred request either way, so a later menu build
   * doesn't start it again.
   */
  private void stopProgressAction() {

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /* Hands a newly loaded playlist to the audio service, keeping the current track
   * when the service is already playing an equivalent list.
   */
  private void trackSwitchDone(Playlist newList) {
    // Both receivers assign playlist = newList before calling, so current.matches(playlist)
    // compares the service's list with the new one. When they don't match and aren't the same
    // list, the service keeps its own list and nothing changes.
    if (audioService != null && newList != null) {
      Playlist current = audioService.getPlaylist();

      if (current != null) {

        if (!current.matches(playlist)) {
          if (!current.isSameAs(newList)) {
            return;
          }

          // The service's index is kept when the new list has the same item there; otherwise the
          // service's current item is looked up by item, then by uri. Example: the service plays
          // index 3 but the new list moved that track to 5, so indexOf finds 5.
          int index = current.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(newList.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              index = newList.indexOf(item);
              if (index == -1) {
                index = newList.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index that wasn't found stays -1, and the new list's own current index is then left
          // as it was.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's playback state, then replaces the service's list.
        newList.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }
}
