/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents. The playlist is either built at once from resource arrays or loaded
 * and expanded by the PlaylistManager service. PlaylistManager reports back through local
 * broadcasts, and the result passes through onPlaylistLoaded or onPlaylistExpanded into
 * applyPlaylistToService and refreshList. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the buttons, title, seek bar and the blinking time view.
 * Context menu entries set ringtones through a write-settings and storage permission flow that
 * parks the request in pendingRequestCode and pendingTrackIndex; other entries share, show track
 * info dialogs or manage cached downloads. The bind and the receiver registrations happen in
 * onStart and are undone in onStop, so every use of audioService is null-checked.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the transport buttons, and it is also the item-click
 * and context-menu listener; refreshList passes this to PlaylistAdapter for those roles.
 */
public class Shoutcastradio_1599837111_4e7fdb5629 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  // Colors

  int themeColor = -1;
  /**
   * Set only by onToolbarSwatchReady when it gets a swatch other than -1, and used there as the
   * background of the music controls.
   */
  private int swatchColor;
  /**
   * Tints play, pause, stop, the title and the time view; applyToolbarColor replaces this starting
   * value with the toolbar theme's primary color or with the text color it is passed.
   */
  private int primaryColor = -536870913;
  /**
   * Recomputed by applyToolbarColor from primaryColor through ThemeUtils.getSecondaryColor when a
   * toolbar theme resolves; otherwise it equals primaryColor.
   */
  private int secondaryColor = -536870913;

  // Services

  private AudioService audioService;
  /**
   * Assigned only in cacheConnection.onServiceConnected. While it is null, the download, delete
   * and progress actions fall back to starting AudioCacheService with intents, or skip the action.
   */
  private AudioCacheService audioCacheService;
  /**
   * True from cacheConnection's connect callback until its disconnect callback.
   */
  private boolean cacheBound;
  /**
   * Cleared when the cache service disconnects, so it never outlives that connection.
   */
  private CacheSession cacheSession;
  /**
   * True between onServiceConnected and onStop or a disconnect; onStop calls unbindService only
   * when this is set, so it never unbinds a connection that is not held.
   */
  private boolean serviceBound = false;
  /**
   * Stops onStart from issuing a second bindService while a bind is still pending; onStop resets
   * it, and playTrack sets it when it binds.
   */
  private boolean bindRequested = false;

  // Receivers

  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Created and registered in onStart and unregistered and nulled in onStop; a null field means
   * the receiver is not registered.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  // Player type

  private PlayerType playerType = PlayerType.STREAM;

  // Features

  private boolean ringtoneEnabled = true;
  /**
   * Each flag is checked both when the context menu is built and when an entry is selected, so
   * clearing a flag hides the entry and also ignores it.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible action or
   * removed.
   */
  private boolean showShareAction = true;

  // Playlist

  private Playlist playlist;
  /**
   * The ringtone request code waiting on a permission: 1 is ringtone, 2 is notification sound, 3
   * is alarm sound, and -1 means none. It is reset to -1 once the request ends.
   */
  private int pendingRequestCode = -1;
  /**
   * Position of the track waiting on the ringtone permission flow, or -1; it is always set and
   * cleared together with pendingRequestCode.
   */
  private int pendingTrackIndex = -1;
  /**
   * True when the resource arrays say the playlist must be expanded by PlaylistManager. It is kept
   * across recreation and decides whether onStop saves the playlist and whether onRestart reloads
   * it.
   */
  private boolean playlistExpandable;
  /**
   * When set and autoPlayTrack is negative, track 0 starts once both the playlist and the service
   * are available; it is cleared after that attempt.
   */
  private boolean pendingAutoPlay;
  /**
   * Track index read from the launch intent's "AutoPlayTrack" extra on a fresh start. It is used
   * once, by onServiceConnected or refreshList (whichever first has both a playlist and a
   * service), and then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Rows come from the PlaylistAdapter made in refreshList; many handlers call
   * notifyDataSetChanged on it so rows redraw after state changes.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Track info dialogs

  final static int DIALOG_TRACK_INFO_DIALOG = 2;
  /**
   * Id of the managed indeterminate progress dialog; onPrepareDialog for this id is where the
   * track info fetch actually starts.
   */
  final static int DIALOG_PROGRESS = 3;
  /**
   * True while the track info dialog is open. It is saved in the bundle, and both of the dialog's
   * close paths clear it.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
   * onPrepareDialog restores it, and showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  /**
   * Filled by showTrackInfo and rendered by onPrepareDialog; a null or empty value hides the
   * matching heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated once in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its children.
   */
  private View trackInfoView;
  /**
   * Item whose info is being fetched. It is parcelled into the bundle, so after recreation
   * onCreate treats the info as still pending.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it with
   * interruption and drop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewHtml: a live stream whose URI equals this value skips the stream info fetch
   * and shows empty station info.
   */
  volatile String lastBadHtml;

  // UI widgets

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing, so
   * onSaveInstanceState can store it and onCreate can restore it.
   */
  private String statusText;

  // Misc

  private CacheSyncTask cacheTask;
  /**
   * The refresh menu item, or null while the options menu is not built or the item was removed;
   * hideRefreshAction then records startProgressWhenReady instead of expanding the item.
   */
  private MenuItem refreshMenuItem;
  /**
   * A deferred request to show refresh progress. onCreateOptionsMenu applies it once the item
   * exists, and showRefreshAction clears it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is expandable
   * and saved in the bundle.
   */
  private boolean needRefreshAction;
  /**
   * One Toast reused by showToast, so quick messages replace each other instead of queueing.
   */
  private Toast toast = null;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int lastRotation = -1;
  private static boolean initialized;
  static {
    initialized = true;
  }
  /**
   * Shared by every instance; isParentReachable asks it about this activity with the "material"
   * key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * On connect it adopts or seeds the service's playlist, then consumes any pending autoplay, so a
   * launch request to play a track works whether the playlist or the service arrives first.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service instance comes from the binder's serviceRef; the following steps still check
      // audioService for null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Refreshes the title, time and buttons now that a service exists.
      updateNowPlaying();
      // When reconnecting to a paused session of this playlist, the time view resumes blinking, as
      // it would have after a Paused broadcast.
      if (audioService != null
          && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }
      // Reconciliation: if the service already holds a non-empty playlist that is the same as
      // ours, its instance is adopted so both share one current index and state. If it holds a
      // different non-empty playlist, it is left alone. If it holds none or an empty one, ours is
      // handed over.
      if (playlist != null && audioService != null) {
        Playlist p2 = audioService.getPlaylist();
        if (p2 != null && p2.size() != 0) {
          if (playlist.isSameAs(p2)) {
            // Replaces the field with the service's object, so later index changes here also
            // change what the service plays.
            playlist = p2;
            // Player type 3 is written the same way everywhere this activity hands the service a
            // playlist.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p2);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // An explicit launch track wins over pendingAutoPlay; both are cleared so that a reconnect
        // does not replay.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect it points the cache service at its working file and then merges the activity's own
   * persisted cache file into it, in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Shoutcastradio_1599837111_4e7fdb5629_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // The session belongs to the connection, so it is dropped when the connection goes away.
      cacheSession = null;
    }
  };

  // Toggles the current time display while playback is paused.
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    public final void run() {
      if (currentTimeView != null) {
        // Each tick shows the view when blinkVisible is true and hides it when false, then flips
        // the flag. Starting from false, the ticks run INVISIBLE, VISIBLE, INVISIBLE and so on.
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    };
  });
  /**
   * Blink phase read and flipped by each tick of blinkTask.
   */
  private boolean blinkVisible = false;

  /**
   * Polls the service once a second while it is playing; it reposts itself only while isPlaying is
   * true, so a pause or stop ends the loop on the next tick.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 is shown as "0:00", but the seek bar is still given -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Reposts on whichever view exists: the seek bar here, the time view in the other
          // branch.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar only the time text is updated.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Created with the activity and used to post dialog work so it runs after the current callback
   * returns.
   */
  private Handler handler = new Handler();

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettings uses to open the system write-settings
    // screen.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // pendingRequestCode holds the ringtone request code (1 to 3) and pendingTrackIndex holds the track
        // position, the same order requestSetRingtone stores them in.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestSetRingtone(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        // The user came back without granting the permission, so the parked ringtone request is
        // dropped.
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

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Shoutcastradio_1599837111_4e7fdb5629_activity_title);
    // Inflates radio_controls into the stub; with NO_ID as the inflated id the inflated root keeps
    // the id from its own layout.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(ViewStub.NO_ID);
      View musicControlsLayout = musicControlsStub.inflate();
      if (musicControlsLayout == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // The buttons live in the inflated controls, so they are looked up only after the stub is
    // inflated.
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
    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Becomes true when the bundle shows an info dialog open or pending, and that choice changes
    // the playlist load age below.
    boolean showTrackInfo = false;
    if (themeColor == -1) {
        themeColor = ColorUtils.getDefaultColor(this);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showTrackInfo = showingTrackInfo;
      // The key must match the one written in onSaveInstanceState exactly, or the value comes back
      // null.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch counts as showing info, so the playlist load below uses age 0 instead of
      // 24 hours.
      if (pendingItem != null) {
        showTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text right away, before any service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent launchIntent = getIntent();
    // The launch extra is read only on a fresh start, so recreation after rotation does not
    // restart the track.
    if (launchIntent != null && savedInstanceState == null) {
      autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // If PlaylistManager is idle, the playlist is obtained now; otherwise a load or expansion is
    // already running and only the refresh state is restored.
    if (!Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.isLoadingOrExpanding(this)) {
        boolean expandable = Playlist.isExpandable(this,
            R.array.Shoutcastradio_1599837111_4e7fdb5629_track_types,
            R.array.Shoutcastradio_1599837111_4e7fdb5629_track_files);
        playlistExpandable = expandable;
        if (expandable) {
            needRefreshAction = true;
            // Max age is 86,400,000 ms (24 hours) normally, and 0 when the info dialog was showing
            // or pending before recreation. The result arrives later through
            // PlaylistManagerReceiver.
            loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L);
        } else {
            // A playlist that needs no expansion is built at once from the four resource arrays
            // under the asset folder, given the saved shuffle mode and repeat OFF, and shown
            // through refreshList.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Shoutcastradio_1599837111_4e7fdb5629/radio_playlist_52";
            Playlist.PlaylistExpander loaded = expander.fromResources(this,
                R.array.Shoutcastradio_1599837111_4e7fdb5629_track_files,
                R.array.Shoutcastradio_1599837111_4e7fdb5629_track_titles,
                R.array.Shoutcastradio_1599837111_4e7fdb5629_track_descriptions,
                R.array.Shoutcastradio_1599837111_4e7fdb5629_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = getPlaylistMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            // The class name is used as the playlist id; expandPlaylist uses the same id.
            loaded.id = getClass().getName();
            this.playlist = loaded.build();
            refreshList();
          }
    } else {
      // A fresh start recomputes expandability; after recreation the bundle values restored above
      // stand.
      if (savedInstanceState == null) {
          playlistExpandable = Playlist.isExpandable(this,
            R.array.Shoutcastradio_1599837111_4e7fdb5629_track_types,
            R.array.Shoutcastradio_1599837111_4e7fdb5629_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While PlaylistManager is expanding, the refresh item shows progress, or the request is
      // deferred until the menu exists.
      boolean hideAction = Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.isExpanding(this);
      if (hideAction) {
        hideRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Passing -1 tells applyToolbarColor to take the toolbar theme's primary color.
    applyToolbarColor(-1);
  }

  @Override
  public final void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    blinkTask.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
        return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Returns "radio_event", the lower-cased activity type followed by a suffix.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public final void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          // Play hands our playlist to the service and starts it at the playlist's current index,
          // or at 0 when there is no playlist.
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              Intent playNow = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
              playNow.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
              playNow.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
              startService(playNow);
              getEventName();
              getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent pauseNow = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseNow);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopNow = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopNow);
          }
          break;
        case R.id.prev:
          // When the service is playing our playlist, previous and next are sent to it; otherwise
          // only the local cursor moves and the list redraws, and nothing starts playing.
          if (isPlayingCurrentPlaylist()) {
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingCurrentPlaylist()) {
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          // Toggles between SEQUENTIAL and SHUFFLE, persists the choice and shows a toast.
          Playlist.ShuffleMode mode = getPlaylistMode();
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
              setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
              setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the current
          // mode is taken as OFF, so the first tap selects ONE_TRACK.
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
          break;
      }
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isCellularPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row position; INVALID_POSITION means the item is not a row action,
    // so super handles it.
    int index = item.getItemId();
    if (index == AdapterView.INVALID_POSITION) {
      return super.onContextItemSelected(item);
    } else {
      switch (item.getGroupId()) {
        case 1:
          // For the three ringtone kinds: with WRITE_SETTINGS already granted the ringtone flow
          // starts at once; otherwise the request is parked and the system settings screen is
          // offered.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestSetRingtone(1, index);
            } else {
              requestWriteSettings(1, index);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestSetRingtone(2, index);
            } else {
              requestWriteSettings(2, index);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestSetRingtone(3, index);
            } else {
              requestWriteSettings(3, index);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(index);
              if (selectedItem != null) {
                // The share text comes from describeItem, and the theme label is used only when
                // that text is empty.
                String message = describeItem(selectedItem);
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
          }
          break;
        // Stores the item and shows the progress dialog; the fetch itself starts in
        // onPrepareDialog.
        case 6:
          if (playlist != null) {
            AudioItem itemToUse = playlist.getItem(index);
            if (itemToUse != null) {
              pendingItem = itemToUse;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        case 0xe:
        case 0xf:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pauses only when the service is on our playlist and this row is its current track; any
        // other row is ignored.
        case 0x10:
          if (audioService != null) {
            boolean playOk = false;
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playOk = true;
              }
              if (playOk) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
              }
            }
          }
          break;
        // Stops only under the same rule as pause: our playlist in the service and this row as the
        // current track.
        case 0x11:
          if (audioService != null) {
            boolean playOk = false;
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playOk = true;
              }
              if (playOk) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;
        // Stops playback if this row is the playing track, then resets the saved progress for its
        // URI to 0. The list redraws only when the cache service was reached. Example: if row 2 is
        // playing, playback stops and row 2's progress becomes 0; if row 5 is not playing, only
        // its progress is reset.
        case 0x12:
          if (audioService != null) {
            boolean playOk = false;
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playOk = true;
              }
              if (playOk) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(index), 0);
                  playOk = true;
                }
              } else {
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(index), 0);
                  playOk = true;
                }
              }
              if (playOk) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        // Download-then-play: for downloadable, non-live items it builds a PendingIntent that
        // later starts AudioService on this row with the playlist id, manager prefix, title and a
        // nested PendingIntent that reloads the playlist json. That intent is handed to the cache
        // service directly or through a DOWNLOAD intent.
        case 0xb:
          if (playlist != null) {
            AudioItem cacheItem = playlist.getItem(index);
            if (cacheItem != null) {
              if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                // Each PendingIntent gets its own request code from RequestCodes, so one download's
                // play intent does not replace another's.
                final int requestCode = RequestCodes.next();
                // Captured so the playlist id in the intent belongs to the playlist that was
                // current when the entry was chosen.
                Playlist currentPlaylist = playlist;
                String title = cacheItem.title;
                Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                    Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.getActionPrefix());
                // The title extra is added only when the title is non-empty.
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                }
                Intent loadIntent = Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.createLoadIntent(this,
                    "Shoutcastradio_1599837111_4e7fdb5629_playlist.json");
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // The PendingIntent's own request code keeps it from being matched with the one
                // for another download.
                if (pendingIntent != null) {
                  if (audioCacheService != null) {
                    audioCacheService.download(cacheItem.uri, false, true, pendingIntent);
                  } else {
                    Intent download = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheItem.uri);
                    download.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                    download.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(download);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        // Plain download without autoplay, with the same rules on item type as above.
        case 0xc:
          if (playlist != null) {
            AudioItem cacheItem = playlist.getItem(index);
            if (cacheItem != null) {
              if (cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(cacheItem.uri);
                } else {
                  Intent download = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheItem.uri);
                  download.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                  startService(download);
                }
              }
            }
          }
          break;
        case 0xd:
          // Cancelling needs the bound cache service; without it the entry does nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem cacheItem = playlist.getItem(index);
            if (cacheItem != null) {
              audioCacheService.cancelDownload(cacheItem.uri);
            }
          }
          break;
        // Removes the cached file through the bound service when available, otherwise through a
        // DELETE intent to AudioCacheService.
        case 0x13:
          if (playlist != null) {
            AudioItem cacheItem = playlist.getItem(index);
            if (cacheItem != null) {
              Intent delete;
              if (audioCacheService != null) {
                audioCacheService.removeCachedFile(cacheItem.uri);
              } else {
                delete = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                delete.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheItem.uri);
                startService(delete);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      // Every recognised group reports the item as handled, even when a flag or a null value made
      // it do nothing.
      return true;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO_DIALOG: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the AlertDialog hosts it; the view is kept so
        // onPrepareDialog can fill it.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // Both OK and cancel clear showingTrackInfo, so a closed dialog is not reopened after
            // recreation.
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      }
      case DIALOG_PROGRESS: {
        ProgressDialog progressBar = new ProgressDialog(this);
        progressBar.setMessage(getString(R.string.getting_track_info));
        progressBar.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // showDialog builds a fresh one; with no task running, cancel does none of this.
        progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        dialog = progressBar;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem((R.id.share));
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
        menu.removeItem((R.id.share));
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        hideRefreshAction();
      }
    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    // Hands the inflated menu to the base class's three-argument variant for the final result.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode mode;
    Playlist.RepeatMode repeat;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        break;
      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeat = Playlist.RepeatMode.OFF;
          setRepeatMode(repeat, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeat = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeat, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeat = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeat, null);
          handled = true;
        }
      break;
      case R.id.goto_current_track:
        // Always answers with the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll position and playlist state first, then rebuilds the playlist through
        // PlaylistManager.
        saveState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        // Builds the share text in order: the service's now-playing title (unless it equals
        // no_track), then the URI of a remote current item, otherwise a description of the list's
        // current item, and finally the theme label. Example: title "T" with remote URI "u" gives
        // the listening_to text for "T", a space, then "u".
        String message = "";
        if ((audioService != null) && (audioService.hasCurrentTrack())) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
              message = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if ((item2 != null) && (item2.isRemote())) {
            if (message.length() > 0) {
              message = message + " ";
            }
            message = message + item2.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          message = describeItem(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO_DIALOG) {
      // Each section's heading, line and text are shown only when its value is non-empty and are
      // hidden otherwise, so a recycled dialog drops the previous item's fields.
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          String titleText;
          // An empty or null title falls back to track_has_no_title instead of being hidden.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              titleText = trackInfoTitle;
          } else {
              titleText = getString(R.string.track_has_no_title);
          }
          titleTextView.setText(titleText);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              final ScrollView scrollView2 = scrollView;
              // Scrolling is posted because the new text is not laid out yet; an immediate
              // scrollTo would be clamped to the old content height.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView2.scrollTo(0, trackInfoScrollY);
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
    } else if (id == DIALOG_PROGRESS) {
      // Live streams use StreamInfoTask, unless the URI equals lastBadHtml, in which case empty
      // station info is shown at once; local assets use AssetInfoTask; all other items use
      // RemoteInfoTask. Each callback receives this activity and the item.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            trackInfoTask = new StreamInfoTask(new Shoutcastradio_1599837111_4e7fdb5629$15(this, item));
            ((StreamInfoTask) trackInfoTask).execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, StationInfo.empty());
          }
        } else {
          pendingItem = item;
          final TrackInfoCallback cb = new Shoutcastradio_1599837111_4e7fdb5629$16(this, item);
          if (item.isAsset()) {
            trackInfoTask = new AssetInfoTask(cb);
            try {
              String fromUri = this.pendingItem.uri;
              // Asset paths are relative to the playlist folder, falling back to the folder used
              // in onCreate when there is no playlist; an empty folder leaves the URI as it is.
              String folder = this.playlist != null ? this.playlist.folder : "Shoutcastradio_1599837111_4e7fdb5629/radio_playlist_52";
              if ((folder != null) && (!"".equals(folder))) {
                fromUri = folder + "/" + fromUri;
              }
              ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(fromUri)});
            } catch (IOException localIOException) {
              // If the asset cannot be opened, the fetch state is cleared and empty info is
              // posted, so it runs after this prepare call returns.
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.pendingItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable() {
                  public final void run() {
                    showTrackInfo(item, StationInfo.empty());
                  }
                });
              }
            }
          } else {
            trackInfoTask = new RemoteInfoTask(cb);
            ((RemoteInfoTask) trackInfoTask).execute(new String[]{item.uri});
          }
        }
      } else {
        // Nothing to fetch, for example after recreation lost the item, so the progress dialog is
        // dismissed on a later turn of the handler.
        if (handler != null) {
          handler.post(new Runnable() {
            public final void run() {
              dismissDialog(DIALOG_PROGRESS);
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

  @Override
  public void onPause() {
    super.onPause();
    saveState();
    retainingInstance = false;
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Request codes 1, 2 and 3 are the ones requestSetRingtone passes to requestPermissions.
      // pendingTrackIndex holds the track position.
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses the parked track index, because the permission result carries only the request
          // code.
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
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    // Marks that a configuration change is keeping this instance; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only when non-null, so an absent key restores as null.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Player type is re-read from preferences each time the screen starts.
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
      // BIND_AUTO_CREATE creates AudioService if it is not running; the intent's START action and
      // player type 3 go with the bind.
      bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateNowPlaying();
  }

  @Override
  public final void onStop() {
    super.onStop();
    if (playlistExpandable && !Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Nulling trackTitleView lets updateNowPlaying set the title again after the next start.
    trackTitleView = null;
    seekBar = null;
    // Clears any refresh progress, so a stopped screen does not keep a spinner or a deferred
    // request.
    showRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int text) {
    if (swatch != -1) {
      swatchColor = swatch;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarColor(text);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Shoutcastradio_1599837111_4e7fdb5629_activity_title);
  }

  /**
   * Reacts to AudioService broadcasts only while the service is playing our playlist; for any
   * other playlist every broadcast is ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
        String playbackStateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the state extra is missing or names no PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
          // Playing: refresh the display, show pause, and stop blinking with the time left
          // visible.
          case Playing:
            updateNowPlaying();
            updatePlayButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Preparing: show the now-playing text, show pause, stop blinking, and reset the seek
          // bar and time to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped: reset the position, show play and stop blinking; the title is blanked unless
          // it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (blinkTask != null && currentTimeView != null) {
              blinkTask.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Paused: show play and start the blink timer on the time view.
          case Paused:
            updatePlayButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;
        }
        // Rows redraw after every state change so their per-track indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
      } else {
        if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra counts as 0.
            int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
              int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
              setTimeText(TimeFormatter.format(position));
          }
        } else {
          if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty or missing text becomes no_track. A non-empty text is blanked when the
            // service is stopped and the title is not already no_track. Example: "Song" arriving
            // while stopped with title "Old" leaves an empty title.
            String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
            if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
              if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                nowPlaying = "";
              }
            } else {
              nowPlaying = getString(R.string.no_track);
            }
            setTrackTitle(nowPlaying);
          } else {
            if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
              if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null) {
                  setTrackTitle(message);
                }
              }
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Turns PlaylistManager results into list updates. For load and expand, wasPlaying is true when
   * the service exists and has no playlist or has one the same as the old playlist field, before
   * it is replaced.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playing = (audioService != null)
          && ((audioService.getPlaylist() == null)
          || (audioService.getPlaylist().isSameAs(playlist)));
        onPlaylistLoaded(playing);
      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // When a load fails, the playlist is expanded from the resource arrays instead.
          onPlaylistNotLoaded();
      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = (audioService != null)
          && ((audioService.getPlaylist() == null)
          || (audioService.getPlaylist().isSameAs(playlist)));
        onPlaylistExpanded(playing);
      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING gets a response,
          // which is to show the refresh item again.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              showRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Playlist stuff

  private void refreshList() {
    // Makes the adapter on first use and later only swaps its playlist, then restores the scroll
    // position and tries any pending autoplay.
    if (recyclerView == null) {
        return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_shoutcastradio_1599837111_4e7fdb5629);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScroll();
    if (playlist != null && audioService != null) {
      // Autoplay starts only when the service is stopped, or paused on a different playlist, so a
      // session already playing is never interrupted. Example: service paused on this same
      // playlist means no play, but autoPlayTrack is still reset to -1.
      if (autoPlayTrack >= 0) {
        boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped())
            || (audioService.isPaused() && playlistChanged)) {
            playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingAutoPlay) {
        boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped())
            || (audioService.isPaused() && playlistChanged)) {
            playTrack(0);
        }
      } else {
          // With no autoplay pending there is nothing left to clear.
          return;
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * A named preferences file that holds the shuffle and repeat choices; saveState instead uses
   * getPreferences, which is private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
        "com.mivorio.dev241078.app883936.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Precedence: saved PLAYLIST_MODE, then the local playlist's mode, then the service's, then
   * SEQUENTIAL. Enum.valueOf throws if the stored name is not a ShuffleMode constant.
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
   * Scrolls to the row saved by saveState, or to row 0 when none was saved.
   */
  void restoreScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible), and when a playlist exists
   * also its playback state name and current index; commit writes synchronously before returning.
   */
  void saveState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
          position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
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
   * The check used throughout: the service is bound and its playlist is the same as this screen's.
   * Every service broadcast and display update depends on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null)
        &&
        (playlist != null)
        &&
        (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument;
   * dismissing outside the buttons goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Before API 23 WRITE_SETTINGS is granted at install time, so only newer versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    final boolean result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        result = Settings.System.canWrite(this);
    } else {
        result = true;
    }
    return result;
  }

  /**
   * Parks the request, then offers the system write-settings screen for this package with request
   * code 50; onActivityResult resumes or drops the request. Negative, back or outside taps clear
   * it.
   */
  private void requestWriteSettings(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.mivorio.dev241078.app883936"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default: {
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
  }

  /**
   * Applies the mode to both the local and the service playlist objects and persists it; callers
   * pass a null message when no toast is wanted.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist p2 = (audioService != null)
      ? audioService.getPlaylist()
      : null;
    if (p2 != null) {
        p2.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
        showToast(toastMessage);
    }
  }

  /**
   * Sets the mode on the service and the local playlist and persists REPEAT_MODE. onPlaylistLoaded
   * and onPlaylistExpanded still reset the repeat mode to OFF on new playlists.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
        showToast(toastMessage);
    }
  }

  /**
   * Finds the time view lazily, so it works before and after the controls are inflated.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(text);
    }
  }

  private void requestSetRingtone(int mainRequestCode, int index) {
    // pendingRequestCode takes the request code and pendingTrackIndex the track position. Every reader of
    // these fields uses that order.
    pendingRequestCode = mainRequestCode;
    pendingTrackIndex = index;

    // See if we have permission to write files to external storage to save the file.

    if (
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            !=
            PackageManager.PERMISSION_GRANTED) {

      // Permission hasn't been granted. We must now:
      //    1: see whether we should show a rationale for requesting the permission and
      //           a) if so, show the rationale before requesting the permission.
      //           b) otherwise, request the permission directly.

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Yes, we think we should show a rationale.

        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request permission to write to external storage.
                ActivityCompat.requestPermissions(
                    Shoutcastradio_1599837111_4e7fdb5629.this,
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
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // Not available. Request permission to write to external storage.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            mainRequestCode);
        // The callback method gets the result of the requests.
      }
    } else {
      // Storage permission is already granted, so the request code maps straight to a
      // RingtoneManager type and the parked request is cleared at once.
      switch (mainRequestCode) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Runs its checks in order: storage mounted, a playlist, a valid index, not a live stream, then
   * a phone or a non-ringtone type. Example: a device with no phone type may set a notification or
   * alarm sound but gets unable_to_set_ringtone_on_wifi for a ringtone.
   */
  private void setRingtone(final int index, final int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            if ((isCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE))) {
              Intent intent;
              intent = new Intent(this, SetRingtoneService.class);
              // SetRingtoneService gets the item, the playlist folder it resolves under, and the
              // RingtoneManager type.
              intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  // Hands a freshly loaded playlist to the service, keeping the current track and state if it is the playing one.
  private void applyPlaylistToService(Playlist newPlaylist) {
    // If the service playlist already matches the old local playlist, only its playback state is
    // copied. If it is a different playlist that is not the same as the new one, the service is
    // left untouched. With no service playlist, the new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's current index is trusted only while it points, in the new playlist, at
          // the item the service is actually playing. If it is -1 or points elsewhere, the current
          // item is looked up in the new playlist, first as an item and then by its URI.
          int current = servicePlaylist.getCurrentIndex();
          // Example: the service index is 4, but row 4 of the new playlist is another track;
          // indexOf finds the playing item at 6, so the new playlist's current index becomes 6. If
          // neither lookup finds it, the index is left as it is.
          if (current == -1 || !AudioItem.areSame(newPlaylist.getItem(current), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              current = newPlaylist.indexOf(currentItem);
              if (current == -1) {
                current = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }
          if (newPlaylist.isValidIndex(current)) {
            newPlaylist.setCurrentIndex(current);
          }
        }
        // Carries the service's playback state over, so rows show the right play or pause state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Adopts PlaylistManager's playlist with repeat OFF and the saved shuffle mode, hands it to the
   * service, redraws, saves it back, and restarts blinking if our playlist is paused.
   */
  private void onPlaylistLoaded(boolean wasPlaying) {
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    Playlist p2 = Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.getCurrentPlaylist();
    if (p2 != null) {
      playlist = p2;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      applyPlaylistToService(playlist);
      refreshList();
      savePlaylist();
      if (wasPlaying && (audioService != null)) {
          audioService.setPlaylist(playlist);
      }
      if (wasPlaying && (audioService != null)) {
        audioService.playerType = 3;
      }

      updateNowPlaying();

      if ((audioService != null) && (isPlayingCurrentPlaylist())
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }
    }
  }

  /**
   * A failed load falls back to expanding from resources.
   */
  private void onPlaylistNotLoaded() {
    expandPlaylist();
  }

  /**
   * Same adoption as a load but without saving, since expandPlaylist already asks for saving after
   * expansion; the refresh item is shown again in all cases.
   */
  private void onPlaylistExpanded(boolean wasPlaying) {
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    Playlist p2 = Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.getCurrentPlaylist();
    if (p2 != null) {
      playlist = p2;
      playlist.repeatMode = repeatMode;
      playlist.shuffleMode = shuffleMode;
      applyPlaylistToService(playlist);
      refreshList();
      if (wasPlaying && (audioService != null)) {
          audioService.setPlaylist(playlist);
      }
      if (wasPlaying && (audioService != null)) {
        audioService.playerType = 3;
      }
    }
    showRefreshAction();
  }

  /**
   * Builds "title (album, artist, year)" from whichever parts are non-empty and appends the URI
   * for remote items; an item with no title is described by its URI alone. The result is wrapped
   * in listening_to. Example: title "Song" and artist "Band" only gives "Song (Band)".
   */
  private String describeItem(AudioItem item) {
    String message = "";
    if (item != null) {
      String name = item.title;
      if (name != null && name.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean havealbum = (album != null) && (album.length() > 0);
        boolean haveartist = (artist != null) && (artist.length() > 0);
        boolean haveyear = (year != null) && (year.length() > 0);
        if (havealbum || haveartist || haveyear) {
          name += " (";
          if (havealbum) {
            name += album;
            if (haveartist) {
              name += ", " + artist;
            }
            if (haveyear) {
              name += ", " + year;
            }
          } else if (haveartist) {
            name += artist;
            if (haveyear) {
              name += ", " + year;
            }
          } else if (haveyear) {
            name += year;
          }
          name += ")";
        }
        if (item.isRemote()) {
          if (name.length() > 0) {
              name += " ";
          }
          name += item.uri;
        }
        message = name;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
            message = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, message);
  }

  /**
   * The manager's current playlist is set before the SAVE intent starts, so the service saves this
   * playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.SAVE",
        null, this, Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837111_4e7fdb5629_playlist.json");
    Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks PlaylistManager to load the saved json if it is no older than the given age; the outcome
   * comes back as a broadcast.
   */
  private void loadPlaylist(long expireInMillisecs) {
    Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.LOAD",
        null, this, Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837111_4e7fdb5629_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", expireInMillisecs);
    startService(intent);
  }

  /**
   * Seeds PlaylistManager with a playlist that has the folder, modes and id, passes the four
   * resource array ids and the save-after flag, and shows refresh progress until an EXPANDED or
   * ERROR broadcast arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Shoutcastradio_1599837111_4e7fdb5629/radio_playlist_52";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
        R.array.Shoutcastradio_1599837111_4e7fdb5629_track_files);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Shoutcastradio_1599837111_4e7fdb5629_track_titles);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Shoutcastradio_1599837111_4e7fdb5629_track_descriptions);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Shoutcastradio_1599837111_4e7fdb5629_track_types);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599837111_4e7fdb5629_playlist.json");
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    hideRefreshAction();
  }

  /**
   * Moves the playlist cursor first, takes the item from the adapter, and starts playback only
   * when both an item and a service exist. It rebinds when not bound.
   */
  private void playTrack(int index) {
    if (playlist != null) {
        playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null
      ? adapter.getItem(index)
      : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
      startService(playIntent);

      // updateNowPlaying sets the title only while trackTitleView is null, so nulling it makes the
      // new track's title appear.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
          updateNowPlaying();
      }
    }
  }

  /**
   * Pause is shown only when playing our playlist; play and pause are always shown one at a time.
   */
  private void updatePlayButtons(boolean playing) {
    if (playing && isPlayingCurrentPlaylist()) {
      playing = true;
    } else {
        playing = false;
    }
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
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
   * Acts only while the service plays our playlist: it sets the title when the view reference was
   * dropped, shows the position (-1 as "0:00"), starts the one-second polling while playing, and
   * updates the buttons.
   */
  void updateNowPlaying() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String currentTimeText;
        if(position != -1) {
          currentTimeText = TimeFormatter.format(position);
        } else {
          currentTimeText = "0:00";
        }
        setTimeText(currentTimeText);
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      } else {
          setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the text still survives
   * recreation.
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
   * Defaults to true when there is no TelephonyManager; only PHONE_TYPE_NONE counts as no phone.
   */
  private boolean isCellularPhone() {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE) {
          result = false;
      }
    }
    return result;
  }

  /**
   * Null or empty messages are ignored; the shared Toast is made once and then has its text
   * replaced.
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
   * Only the three RingtoneManager types used by the ringtone request codes have names; any other
   * type throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int resourceId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    String result = getString(resourceId);
    return result;
  }

  /**
   * True only when external storage is mounted for reading and writing.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Background pass that brings cache records in line with the playlist and the playback state,
   * returning whether anything changed; onPostExecute redraws the list only in that case. The
   * activity field must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Shoutcastradio_1599837111_4e7fdb5629 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on every item, so onStop's cancel ends it early.
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String itemUri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              CacheItem cacheItem;
              if (activity.audioCacheService.isInCache(itemUri)) {
                cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                // A pinned item stays pinned only while caching is on and its file exists on disk;
                // otherwise it is unpinned.
                if (cacheItem.pinned) {
                  boolean pinned = true;
                  if (cacheEnabled) {
                      if ((activity.audioCacheService != null)
                              && (cacheItem.fileName != null)
                              && (cacheItem.fileName.length() > 0)
                              && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                          pinned = true;
                    } else {
                          pinned = false;
                      }
                  } else {
                      pinned = false;
                  }
                  if (!pinned) {
                    activity.audioCacheService.setPinned(itemUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean pinned = true;
                  if (cacheEnabled) {
                      if ((activity.audioCacheService != null)
                              && (cacheItem.fileName != null)
                              && (cacheItem.fileName.length() > 0)
                              && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                          pinned = true;
                    } else {
                          pinned = false;
                      }
                  } else {
                      pinned = false;
                  }
                  if (pinned) {
                    activity.audioCacheService.setPinned(itemUri, true);
                  } else {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // The state comes from the record fetched before the calls above, so it is the
                // state before this pass.
                CacheItem.CacheState state = cacheItem.state;
                // Queued items download only when auto-download is on and the item is downloadable
                // and not live.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable()
                      && (!item.type.isLiveStream())) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING)
                    || (state == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING mark on anything other than the service's current track
                  // of our playlist is reset to STOPPED.
                  if ((!playingCurrentPlaylist) || (!isCurrentItem)) {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's status mirrors the service (STREAMING, PLAYING or PAUSED),
              // even when the item had no cache record.
              if ((playingCurrentPlaylist) && (isCurrentItem)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                  } else {
                      activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the pinning rules are applied.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String itemUri = item.uri;
              CacheItem cacheItem;
              if (activity.audioCacheService.isInCache(itemUri)) {
                cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                if (cacheItem.pinned) {
                  boolean pinned = true;
                  if (cacheEnabled) {
                      if ((activity.audioCacheService != null)
                              && (cacheItem.fileName != null)
                              && (cacheItem.fileName.length() > 0)
                              && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                          pinned = true;
                    } else {
                          pinned = false;
                      }
                  } else {
                      pinned = false;
                  }
                  if (!pinned) {
                    activity.audioCacheService.setPinned(itemUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean pinned = true;
                  if (cacheEnabled) {
                      if ((activity.audioCacheService != null)
                              && (cacheItem.fileName != null)
                              && (cacheItem.fileName.length() > 0)
                              && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                          pinned = true;
                    } else {
                          pinned = false;
                      }
                  } else {
                      pinned = false;
                  }
                  if (pinned) {
                    activity.audioCacheService.setPinned(itemUri, true);
                  } else {
                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changed) {
      // The background result is a Boolean; a cancelled task or no change leaves the list alone.
      if ((isCancelled()) || (!((Boolean) changed).booleanValue())) {
        return;
      }
      if (activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * A null URI counts as not new, so such a stream goes straight to empty info.
   */
  private boolean isNewHtml(String uri) {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * Clears the fetch state at once and builds the dialog content on the handler. It removes the
   * progress dialog and fills the trackInfo fields, with artist, album and year emptied so those
   * sections are hidden, then shows the info dialog, which onPrepareDialog renders.
   */
  void showTrackInfo(final AudioItem item, final StationInfo info) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Shoutcastradio_1599837111_4e7fdb5629.this.removeDialog(DIALOG_PROGRESS);
          String shoutcast;
          // Empty info is detected by reference against StationInfo.empty(); in that case only the
          // item title is shown and the station section is hidden.
          if ((info != null) && (info != StationInfo.empty())) {
            String displayTitle = "";
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              // A known song title goes below the item title after a blank line.
              displayTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                displayTitle = item.title;
            }
            trackInfoTitle = displayTitle;
            // Station text lines: online or offline (status not 0 means online), current and
            // unique listeners, peak, maximum, then bitrate.
            String status = getString((info.status != 0)
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline);
            shoutcast = status
                + eol
                +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + eol
                +
                getString(R.string.metadata_peak_listeners, info.peakListeners)
                + eol
                +
                getString(R.string.metadata_max_listeners, info.maxListeners)
                + eol
                +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            shoutcast = "";
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_DIALOG);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Shows progress by expanding the refresh item's action view; without the item the request is
   * saved in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void hideRefreshAction() {
    boolean pending = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Collapses the progress view and drops any deferred request.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * -1 means take the toolbar theme's primary color, keeping the current value when no theme
   * resolves; any other value is used directly. The secondary color follows, and then the controls
   * are tinted with primaryColor.
   */
  private void applyToolbarColor(int background) {
    if (background == -1) {
      int ttId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (ttId != 0) {
        background = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, ttId));
        primaryColor = background;
      }
    } else {
      primaryColor = background;
    }
    secondaryColor = primaryColor;
    int ttId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (ttId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ttId), primaryColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(primaryColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(primaryColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
        stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

}
