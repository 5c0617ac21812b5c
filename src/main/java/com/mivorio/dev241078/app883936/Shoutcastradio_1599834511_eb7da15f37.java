/*
 * Shows a radio playlist screen where the user can play, pause, stop and step through tracks, and
 * can open per-track info, ringtone, share and cache actions. It binds to AudioService in onStart
 * and unbinds in onStop. Once connected it either hands its playlist to the service or, when
 * isSameAs says the two match, adopts the service's instance. After that it follows playback
 * through local broadcasts handled by AudioServiceReceiver. The playlist is built directly from
 * string-array resources, or, when those resources mark it expandable, loaded, expanded and saved
 * by the companion PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a
 * new playlist, a service sync and a list refresh. Track info uses the managed-dialog pair:
 * showing dialog 3 starts a background lookup, and its result fills the trackInfo fields and shows
 * dialog 2.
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

public class Shoutcastradio_1599834511_eb7da15f37 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean firstRun = true;
   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached,
    * passing the key "material".
    */
   private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
   /**
    * Starts at -1 as an unset marker. onCreate replaces it with ColorUtils.getDefaultColor, and
    * the value is later passed to ColorUtils.getLabel to build the fallback share text.
    */
   int themeResId = -1;
   private LocalBroadcastManager broadcastManager;
   /**
    * Menu ringtone type (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone
    * request that is waiting on a permission; -1 in either means nothing is pending. Both are set
    * together before a prompt and reset together on denial, cancel or completion, so
    * onActivityResult resumes only when both are set.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;
   private PlayerType playerMode;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   private Playlist playlist;
   /**
    * Background task that reconciles cache states with the files and the player; onStop cancels it
    * and drops the reference.
    */
   private Shoutcastradio_1599834511_eb7da15f37.CacheSyncTask cacheSyncTask;
   private SeekBar seekBar;
   /**
    * One Toast reused by showToastMessage, so a new mode message replaces the text of the toast
    * already on screen instead of queueing another one.
    */
   private Toast toast;
   private int accentColor;
   private int primaryColor;
   private int toolbarColor;
   /**
    * Last text given to setTrackTitleText. It is kept even when the title view is missing, so it
    * can be saved in the instance state and compared with the no-track string by
    * AudioServiceReceiver.
    */
   private String statusText;
   private AudioService audioService;
   /**
    * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
    * bindService is called, so onStart does not bind a second time while a connection is still on
    * its way. onStop clears both after unbinding.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
    * null checks in onStart keep each one from being registered twice.
    */
   private AudioServiceReceiver audioReceiver;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private CacheSession cacheSession;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   private boolean shareInActionBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Current phase of the paused blink: each BlinkTimer tick shows the time when true and hides it
    * when false, then flips the value.
    */
   private boolean blinkState;
   /**
    * Created in the constructor, so it is bound to the thread that builds the activity. Track-info
    * code posts dialog removal and toasts through it so they run after the current call returns.
    */
   private final Handler mainHandler;
   /**
    * Scroll offset of the description inside the track-info dialog. It is written in
    * onSaveInstanceState while the dialog is open, restored in onCreate, applied in
    * onPrepareDialog, and reset to 0 whenever new info arrives.
    */
   int trackInfoScrollY;
   /**
    * Text shown by dialog 2. A null or empty value hides that section's heading, divider and text
    * in onPrepareDialog; every field is written to the instance state bundle and read back in
    * onCreate.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   /**
    * Item whose info is being fetched; non-null means a lookup is wanted or running. It is saved
    * as a parcelable, so after recreation onCreate passes a zero max age to loadPlaylist.
    */
   AudioItem pendingTrackItem;
   /**
    * Running lookup for dialog 3. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and cleared when a result arrives.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A stream uri equal to this value is not looked up again; the dialog is shown with
    * StationInfo.empty() instead.
    */
   volatile String lastBadHtml;
   /**
    * True while the track-info dialog is showing; its OK button and cancel both clear it.
    */
   boolean showingTrackInfo;
   /**
    * Refresh action item and its deferred spin request. startRefreshAnimation sets refreshSpinning
    * when the menu is not built yet, and onCreateOptionsMenu starts the spin once the item exists.
    * needRefresh decides whether the refresh item stays in the menu at all.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshSpinning;
   private boolean needRefresh;
   /**
    * True when the track resources mark the playlist as expandable. In that case the list comes
    * from PlaylistManager instead of being built in onCreate, is saved on stop and is reloaded on
    * restart.
    */
   private boolean playlistExpandable;
   private int rotation = -1;
   /**
    * When true, track 0 is started once both the playlist and the service are available. Whichever
    * of onServiceConnected or refreshPlaylistView gets there first clears it.
    */
   private boolean pendingRefresh;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used at
    * most once: onServiceConnected plays it outright, refreshPlaylistView plays it only when the
    * service is stopped or paused on another list, and both reset it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Defaults: stream player mode, every per-track action (ringtone, notification, alarm, share)
    * allowed, and the share action shown in the bar. primaryColor keeps its starting value unless
    * applyThemeColors finds a colour.
    */
   public Shoutcastradio_1599834511_eb7da15f37() {
      this.playerMode = PlayerType.STREAM;
      this.toast = null;
      this.accentColor = -536870913;
      this.primaryColor = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.ringtoneAllowed = true;
      this.notificationAllowed = true;
      this.alarmAllowed = true;
      this.shareAllowed = true;
      this.shareInActionBar = true;
      this.blinkState = false;
      this.mainHandler = new Handler();
   }

   /**
    * Connection to AudioService; like every ServiceConnection, its callbacks run on the main
    * thread.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is expected to be the app's ServiceBinder. Its serviceRef may yield null,
         // which is why every step below checks audioService again.
         Shoutcastradio_1599834511_eb7da15f37.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         Shoutcastradio_1599834511_eb7da15f37.this.serviceBound = true;
         Shoutcastradio_1599834511_eb7da15f37.this.updatePlaybackUi();
         // If the service is already paused on this same playlist when the activity reconnects,
         // the elapsed time resumes blinking, matching what AudioServiceReceiver does on a Paused
         // broadcast.
         if(Shoutcastradio_1599834511_eb7da15f37.this.audioService != null && Shoutcastradio_1599834511_eb7da15f37.this.isPlayingCurrentPlaylist() && Shoutcastradio_1599834511_eb7da15f37.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper != null) {
            Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper.start();
         }

         if(Shoutcastradio_1599834511_eb7da15f37.this.playlist != null && Shoutcastradio_1599834511_eb7da15f37.this.audioService != null) {
            Playlist serviceList = Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPlaylist();
            // A non-empty service list that isSameAs the local one replaces the local instance, so
            // both sides share one object carrying the service's current index and state, and the
            // adapter is repointed at it. A different non-empty service list is left alone; only
            // an empty or missing service list is overwritten with the local one.
            if(serviceList != null && serviceList.size() != 0) {
               if(Shoutcastradio_1599834511_eb7da15f37.this.playlist.isSameAs(serviceList)) {
                  Shoutcastradio_1599834511_eb7da15f37.this.playlist = serviceList;
                  Shoutcastradio_1599834511_eb7da15f37.this.audioService.playerType = 3;
                  Shoutcastradio_1599834511_eb7da15f37.this.audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter)Shoutcastradio_1599834511_eb7da15f37.this.trackList.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            } else {
               Shoutcastradio_1599834511_eb7da15f37.this.audioService.setPlaylist(Shoutcastradio_1599834511_eb7da15f37.this.playlist);
               Shoutcastradio_1599834511_eb7da15f37.this.audioService.playerType = 3;
               Shoutcastradio_1599834511_eb7da15f37.this.audioService.setAutoStart(false);
            }

            // A launch-time autoplay request that was waiting for the binding is served here, and
            // pendingRefresh is cleared as well, so refreshPlaylistView will not start a second
            // track. Example: AutoPlayTrack 2 in the intent plays index 2 as soon as the service
            // connects, provided the playlist already exists.
            if(Shoutcastradio_1599834511_eb7da15f37.this.autoPlayTrack >= 0) {
               Shoutcastradio_1599834511_eb7da15f37.this.playTrackAt(Shoutcastradio_1599834511_eb7da15f37.this.autoPlayTrack);
               Shoutcastradio_1599834511_eb7da15f37.this.autoPlayTrack = -1;
               Shoutcastradio_1599834511_eb7da15f37.this.pendingRefresh = false;
            } else if(Shoutcastradio_1599834511_eb7da15f37.this.pendingRefresh) {
               Shoutcastradio_1599834511_eb7da15f37.this.playTrackAt(0);
               Shoutcastradio_1599834511_eb7da15f37.this.pendingRefresh = false;
            }

         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag changes. audioService still points at the old instance until onDestroy
         // clears it, so the null checks elsewhere keep passing.
         Shoutcastradio_1599834511_eb7da15f37.this.serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // Same binder type as the audio service. This connection records the cache service and
         // its bound state, and drops cacheSession on disconnect.
         Shoutcastradio_1599834511_eb7da15f37.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         Shoutcastradio_1599834511_eb7da15f37.this.cacheBound = true;
         // The shared cache file is selected first, then this activity's own cache file is loaded
         // and merged.
         Shoutcastradio_1599834511_eb7da15f37.this.audioCacheService.setCurrentFile("audio_cache.dat");
         Shoutcastradio_1599834511_eb7da15f37.this.audioCacheService.loadAndMerge("Shoutcastradio_1599834511_eb7da15f37_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Shoutcastradio_1599834511_eb7da15f37.this.cacheBound = false;
         Shoutcastradio_1599834511_eb7da15f37.this.cacheSession = null;
      }
   };
   // Toggles the elapsed time view to make it blink while paused.
   private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Does nothing until setElapsedTimeText has looked up the time view. Visibility 0 is
         // VISIBLE and 4 is INVISIBLE, so the text disappears without giving up its layout space
         // and the controls beside it do not shift on each tick.
         if(Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView != null) {
            TextView view;
            int visibility;
            if(Shoutcastradio_1599834511_eb7da15f37.this.blinkState) {
               view = Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView;
               visibility = 0;
            } else {
               view = Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView;
               visibility = 4;
            }

            view.setVisibility(visibility);
            Shoutcastradio_1599834511_eb7da15f37.this.blinkState = !Shoutcastradio_1599834511_eb7da15f37.this.blinkState;
         }

      }
   });
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Polls the service once a second while it plays and re-posts itself each time. Once
         // isPlaying turns false no further post is made, so the loop ends by itself;
         // updatePlaybackUi starts it.
         if(Shoutcastradio_1599834511_eb7da15f37.this.audioService != null) {
            int pos;
            if(Shoutcastradio_1599834511_eb7da15f37.this.seekBar != null) {
               pos = Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPosition();
               // getPosition returns -1 when there is no position. The bar still receives -1,
               // which ProgressBar clamps to its minimum, and the label shows 0:00; any other
               // value is passed through TimeFormatter.format for the label.
               if(pos != -1) {
                  Shoutcastradio_1599834511_eb7da15f37.this.seekBar.setProgress(pos);
                  Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText(TimeFormatter.format(pos));
               } else {
                  Shoutcastradio_1599834511_eb7da15f37.this.seekBar.setProgress(pos);
                  Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText("0:00");
               }

               if(Shoutcastradio_1599834511_eb7da15f37.this.audioService.isPlaying()) {
                  // The view used for postDelayed only decides whose message queue carries the
                  // next tick. Without a seek bar the time view is used, which setElapsedTimeText
                  // has just tried to look up.
                  Shoutcastradio_1599834511_eb7da15f37.this.seekBar.postDelayed(Shoutcastradio_1599834511_eb7da15f37.this.progressUpdater, 1000L);
               }
            } else {
               pos = Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPosition();
               if(pos != -1) {
                  Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText(TimeFormatter.format(pos));
               } else {
                  Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText("0:00");
               }

               if(Shoutcastradio_1599834511_eb7da15f37.this.audioService.isPlaying()) {
                  Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView.postDelayed(Shoutcastradio_1599834511_eb7da15f37.this.progressUpdater, 1000L);
               }
            }

         }
      }
   };

   /**
    * Builds the analytics event name: "Radio" lower-cased plus "_event" gives "radio_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_" + "event";
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Shoutcastradio_1599834511_eb7da15f37_activity_title);
   }

   @Override
   public void onClick(View view) {
      if(view != null) {
         int viewId = view.getId();
         if(viewId == R.id.play) {
            if(this.audioService != null) {
               // Play hands the current playlist to the service on every press, so the service
               // switches to this list even if it held another. The start index is the playlist's
               // current index, or 0 when there is no playlist yet; nothing happens before the
               // service reference exists.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               if(this.playlist != null) {
                  play.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
               } else {
                  play.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", 0);
               }

               play.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
               this.startService(play);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(viewId == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(viewId == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(viewId == R.id.prev) {
            // Previous and next go through the service only when it is playing this very playlist.
            // Otherwise the local cursor moves and the list is redrawn to show the new current
            // row, without starting playback; with no playlist a toast reports it.
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.next) {
            if(this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistShuffleMode,
            // which prefers the stored preference over the playlist field, and setShuffleMode
            // persists the new choice.
            if(this.getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
            // mode reads as OFF, so the first tap selects ONE_TRACK; setRepeatMode still tells the
            // service and stores the mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               return;
            }
         }

      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Broadcasts from the audio service, ringtone service and PlaylistManager arrive through
      // this manager; the receivers are registered in onStart.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Shoutcastradio_1599834511_eb7da15f37_activity_title);
      // The control bar is a ViewStub filled with the radio controls layout. setInflatedId(-1),
      // which is View.NO_ID, lets the inflated root keep the id from its own layout. If inflation
      // yields nothing, the stub is set to GONE (8).
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(8);
         }
      }

      // Each button is looked up only while not yet cached; updatePlayPauseButtons uses the same
      // lazy lookup.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The list, its linear layout manager and the fixed-size hint are set before any playlist is
      // attached. refreshPlaylistView adds the adapter later, and restoreListScroll relies on the
      // layout manager.
      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      if(this.themeResId == -1) {
         this.themeResId = ColorUtils.getDefaultColor(this);
      }

      boolean gettingTrackInfo = false;
      // Restores track-info, title and menu state after recreation. A saved pending item sets
      // gettingTrackInfo, which later forces a zero max age on the playlist load.
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            gettingTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The saved title is pushed back into the view at once, so the bar shows it before the
         // service reconnects.
         if(this.statusText != null) {
            this.setTrackTitleText(this.statusText);
         }

         this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = this.getIntent();
      // Launch extras are read only on first creation, so a rotation does not trigger the autoplay
      // request again.
      if(intent != null && savedInstanceState == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.pendingRefresh = false;
      // If PlaylistManager is not already loading or expanding this list, the playlist is prepared
      // now. Otherwise the activity waits for the manager's broadcast, which
      // PlaylistManagerReceiver handles once onStart has registered it.
      if(!Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599834511_eb7da15f37_track_types, R.array.Shoutcastradio_1599834511_eb7da15f37_track_files);
         // An expandable list is requested from the manager's saved JSON with a one-day maximum
         // age: 86,400,000 ms = 24 × 60 × 60 × 1000. When the track-info dialog was open or a
         // lookup was pending, the age drops to 0.
         if(this.playlistExpandable) {
            this.needRefresh = true;
            long maxAge = 86400000L;
            if(this.showingTrackInfo || gettingTrackInfo) {
               maxAge = 0L;
            }

            this.loadPlaylist(maxAge);
         } else {
            // A non-expandable list is built at once from the four string arrays (files, titles,
            // descriptions, types) under the fixed asset folder, with the stored shuffle mode,
            // repeat OFF and the class name as its id, and is shown straight away.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Shoutcastradio_1599834511_eb7da15f37/radio_playlist_29";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Shoutcastradio_1599834511_eb7da15f37_track_files, R.array.Shoutcastradio_1599834511_eb7da15f37_track_titles, R.array.Shoutcastradio_1599834511_eb7da15f37_track_descriptions, R.array.Shoutcastradio_1599834511_eb7da15f37_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = this.getPlaylistShuffleMode();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.id = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshPlaylistView();
         }
      } else {
         // While the manager is busy, the flags are recomputed only on first creation, because a
         // restored bundle already carries them. If the manager is expanding, the refresh spinner
         // is started, or deferred until the menu exists.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599834511_eb7da15f37_track_types, R.array.Shoutcastradio_1599834511_eb7da15f37_track_files);
            this.needRefresh = this.playlistExpandable;
         }

         if(Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on
      // this screen.
      this.setVolumeControlStream(3);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The string "window" is Context.WINDOW_SERVICE; the display rotation is recorded when a
      // display is available.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // -1 tells applyThemeColors to take the colour from the toolbar theme rather than from a
      // palette swatch.
      this.applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Object dialog;
      switch(id) {
      case 2:
         // The inflated view is kept in a field so onPrepareDialog can fill it and
         // onSaveInstanceState can read its scroll position. OK and cancel both clear
         // showingTrackInfo, so the flag saved in the instance state is false once the dialog
         // closes.
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Shoutcastradio_1599834511_eb7da15f37.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Shoutcastradio_1599834511_eb7da15f37.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running lookup with interruption and removes
         // dialog 3, so the next showDialog(3) builds a fresh dialog and onPrepareDialog starts a
         // new lookup. With no task running, the listener does nothing and the dialog stays
         // cached.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTask != null) {
                  Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTask.cancel(true);
                  Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTask = null;
                  Shoutcastradio_1599834511_eb7da15f37.this.pendingTrackItem = null;
                  Shoutcastradio_1599834511_eb7da15f37.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return (Dialog)dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView text;
      View heading;
      View line;
      // For dialog 2, each section (artist, album, year, station statistics, description) is set
      // to VISIBLE (0) when its text is non-empty, and all three of its views are set to GONE (8)
      // otherwise, so empty fields leave no blank rows. Nothing is filled unless showingTrackInfo
      // is true.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               String title;
               // A null or empty title falls back to the no-title string instead of leaving the
               // header blank.
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  title = this.trackInfoTitle;
               } else {
                  title = this.getString(R.string.track_has_no_title);
               }

               titleView.setText(title);
            }

            heading = this.trackInfoView.findViewById(R.id.artist_heading);
            line = this.trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(0);
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(heading != null) {
                  heading.setVisibility(0);
               }

               if(line != null) {
                  line.setVisibility(0);
               }

               if(text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(0);
                  // The saved scroll offset is posted rather than applied at once, so it runs
                  // after the new description has been laid out and the scroll range covers it.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Shoutcastradio_1599834511_eb7da15f37.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(heading != null) {
                  heading.setVisibility(8);
               }

               if(line != null) {
                  line.setVisibility(8);
               }

               if(text != null) {
                  text.setVisibility(8);
               }
            }
         }
      } else if(id == 3) {
         // For dialog 3, showing the progress dialog is what starts the lookup. Each call here
         // launches a new task for pendingTrackItem and records it in trackInfoTask so it can be
         // cancelled.
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            // Live streams are queried with StreamInfoTask unless the uri is null or equals
            // lastBadHtml. In those cases the dialog is shown right away with StationInfo.empty(),
            // which leaves the statistics section blank.
            if(item.type.isLiveStream()) {
               if(this.isDifferentFromLastBad(item.uri)) {
                  this.pendingTrackItem = item;
                  StreamInfoTask.DownloadListener resolverListener = new StreamInfoListenerA(this, item);
                  StreamInfoTask resolver = new StreamInfoTask(resolverListener);
                  this.trackInfoTask = resolver;
                  resolver.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, StationInfo.empty());
               }
            } else {
               this.pendingTrackItem = item;
               // Result handler shared by file and asset lookups. It clears the pending state and
               // removes the progress dialog before filling the fields, so a rotation after this
               // point starts no further lookup. Missing info turns artist, album and year into
               // empty strings, which onPrepareDialog hides; the station section is always blank
               // for non-stream items.
               TrackInfoCallback infoListener = new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTask = null;
                     Shoutcastradio_1599834511_eb7da15f37.this.pendingTrackItem = null;
                     Shoutcastradio_1599834511_eb7da15f37.this.removeDialog(3);
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTitle = item.title;
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoArtist = info != null ? info.artist : "";
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoAlbum = info != null ? info.album : "";
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoYear = info != null ? info.year : "";
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoShoutcast = "";
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoDescription = item.description;
                     Shoutcastradio_1599834511_eb7da15f37.this.trackInfoScrollY = 0;
                     Shoutcastradio_1599834511_eb7da15f37.this.showingTrackInfo = true;
                     Shoutcastradio_1599834511_eb7da15f37.this.showDialog(2);
                  }
               };
               // Bundled assets are read through an AssetFileDescriptor. Other non-stream items
               // are looked up by uri with RemoteInfoTask.
               if(item.isAsset()) {
                  AssetInfoTask streamInfoTask = new AssetInfoTask(infoListener);
                  this.trackInfoTask = streamInfoTask;

                  try {
                     // The asset path joins the playlist folder and the item uri. Example: folder
                     // "F" and uri "a.mp3" give "F/a.mp3", while a null or empty folder leaves
                     // just "a.mp3". Without a playlist, the fixed folder used in onCreate is
                     // assumed.
                     String fileName = item.uri;
                     String trackPath = this.playlist != null ? this.playlist.folder : "Shoutcastradio_1599834511_eb7da15f37/radio_playlist_29";
                     if(trackPath != null && !"".equals(trackPath)) {
                        trackPath = trackPath + "/" + fileName;
                     } else {
                        trackPath = fileName;
                     }

                     AssetFileDescriptor afd = this.getAssets().openFd(trackPath);
                     streamInfoTask.execute(new AssetFileDescriptor[]{afd});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Shoutcastradio_1599834511_eb7da15f37.this.removeDialog(3);
                              Toast.makeText(Shoutcastradio_1599834511_eb7da15f37.this, Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.error_unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               } else {
                  RemoteInfoTask fileInfoTask = new RemoteInfoTask(infoListener);
                  this.trackInfoTask = fileInfoTask;
                  fileInfoTask.execute(new String[]{item.uri});
               }
            }
         } else if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  Shoutcastradio_1599834511_eb7da15f37.this.removeDialog(3);
                  Toast.makeText(Shoutcastradio_1599834511_eb7da15f37.this, R.string.error_unable_to_get_track_info_specific, Toast.LENGTH_LONG).show();
               }
            });
         }
      }

   }

   /**
    * Returns false for a null uri as well as for the uri recorded in lastBadHtml, so both cases go
    * straight to the empty station info.
    */
   private boolean isDifferentFromLastBad(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * Takes a station lookup result and shows dialog 2. The task and pending item are cleared on
    * the calling thread, while every view change and dialog call is posted to mainHandler so it
    * runs on the thread that created the activity.
    */
   void showTrackInfo(final AudioItem item, final StationInfo info) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               Shoutcastradio_1599834511_eb7da15f37.this.removeDialog(3);
               String shoutcastText = "";
               // Compared by identity with StationInfo.empty(). The server statistics block is
               // built only for info that is a different object.
               if(info != null && info != StationInfo.empty()) {
                  String eol = System.getProperty("line.separator");
                  // The title gains the current song when the station reports one. Example: item
                  // title "Radio X" and song "Tune" give "Radio X", two line separators, then
                  // "Tune". An empty song title leaves just "Radio X".
                  Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + eol + eol + info.getSongTitle():item.title;
                  // The statistics block has five lines joined by the system line separator:
                  // online or offline (status 0 means offline), current and unique listeners, peak
                  // listeners, maximum listeners, and bitrate, each taken from a formatted string
                  // resource.
                  shoutcastText = Shoutcastradio_1599834511_eb7da15f37.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + eol + Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + eol + Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + eol + Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + eol + Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
               } else {
                  Shoutcastradio_1599834511_eb7da15f37.this.trackInfoTitle = item.title;
               }

               Shoutcastradio_1599834511_eb7da15f37.this.trackInfoShoutcast = shoutcastText;
               // Stream results carry no artist, album or year, so those sections are blanked and
               // hidden. The description comes from the playlist item, and the scroll is reset to
               // the top.
               Shoutcastradio_1599834511_eb7da15f37.this.trackInfoArtist = "";
               Shoutcastradio_1599834511_eb7da15f37.this.trackInfoAlbum = "";
               Shoutcastradio_1599834511_eb7da15f37.this.trackInfoYear = "";
               Shoutcastradio_1599834511_eb7da15f37.this.trackInfoDescription = item.description;
               Shoutcastradio_1599834511_eb7da15f37.this.trackInfoScrollY = 0;
               Shoutcastradio_1599834511_eb7da15f37.this.showingTrackInfo = true;
               Shoutcastradio_1599834511_eb7da15f37.this.showDialog(2);
               Shoutcastradio_1599834511_eb7da15f37.this.isDifferentFromLastBad(item.uri);
            }
         });
      }

   }

   /**
    * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
    * the service is on this activity's playlist, so playback of another list leaves the play
    * button visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(isPlaying) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(isPlaying) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }

   }

   /**
    * Asks PlaylistManager to load this activity's JSON playlist, passing how old the saved file
    * may be. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
    * receiver expands the list from resources on the latter.
    */
   private void loadPlaylist(long maxAgeMillisecs) {
      Intent load = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.class);
      load.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834511_eb7da15f37_playlist.json");
      load.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      this.startService(load);
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu itemContextMenu, final int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         final AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            itemContextMenu.setHeaderTitle(item.title);
            itemContextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            itemContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is offered only when isPhoneCapable reports a phone radio.
         if(this.ringtoneAllowed && this.isPhoneCapable()) {
            itemContextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            itemContextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            itemContextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            itemContextMenu.add(4, index, 0, R.string.audio_context_menu_share);
         }

      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int currentTrackIndex = item.getItemId();
      if(currentTrackIndex == -1) {
         return super.onContextItemSelected(item);
      } else {
         switch(item.getGroupId()) {
         // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
         // write-settings permission is checked first; without it the request is parked in the
         // pending fields and resumed from onActivityResult.
         case 1:
            if(this.ringtoneAllowed) {
               if(this.canWriteSystemSettings()) {
                  this.setRingtoneWithPermission(1, currentTrackIndex);
               } else {
                  this.requestWriteSettingsPermission(1, currentTrackIndex);
               }
            }
            break;
         case 2:
            if(this.notificationAllowed) {
               if(this.canWriteSystemSettings()) {
                  this.setRingtoneWithPermission(2, currentTrackIndex);
               } else {
                  this.requestWriteSettingsPermission(2, currentTrackIndex);
               }
            }
            break;
         case 3:
            if(this.alarmAllowed) {
               if(this.canWriteSystemSettings()) {
                  this.setRingtoneWithPermission(3, currentTrackIndex);
               } else {
                  this.requestWriteSettingsPermission(3, currentTrackIndex);
               }
            }
            break;
         case 4:
            // Group 4 shares the item as plain text through an ACTION_SEND intent built by
            // formatNowPlaying, falling back to the app label when that text is empty. A missing
            // item or playlist shows a toast instead.
            if(this.shareAllowed) {
               Object shareIntent = null;
               if(this.playlist != null) {
                  AudioItem shareItem = this.playlist.getItem(currentTrackIndex);
                  if(shareItem != null) {
                     String nowPlaying = this.formatNowPlaying(shareItem);
                     if(nowPlaying.length() == 0) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.themeResId)});
                     }

                     Intent sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                     shareIntent = sendIntent;
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) {
                  this.startActivity((Intent)shareIntent);
               }
            }
            break;
         case 6:
            // Group 6 stores the item and shows dialog 3; onPrepareDialog then starts the lookup
            // for it.
            if(this.playlist != null) {
               AudioItem infoItem = this.playlist.getItem(currentTrackIndex);
               if(infoItem != null) {
                  this.pendingTrackItem = infoItem;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            // Group 11 caches a remote, non-stream track and plays it when the download finishes.
            // The play request carries the index, player type, playlist id, the manager's action
            // prefix, the title when present, and a PendingIntent that reloads this playlist's
            // JSON, all wrapped in a service PendingIntent.
            if(this.playlist != null) {
               AudioItem playItem = this.playlist.getItem(currentTrackIndex);
               if(playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from RequestCodes.next(), so the
                  // system does not match it to an earlier one with an equal intent and reuse that
                  // one's extras.
                  int requestId = RequestCodes.next();
                  Playlist playlist = this.playlist;
                  String title = playItem.title;
                  Intent audioIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                  audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", currentTrackIndex);
                  audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                  if(playlist != null) {
                     audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
                  }

                  audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                     audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                  }

                  Intent loadIntent = Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599834511_eb7da15f37_playlist.json");
                  PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                  audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                  if(pendingIntent != null) {
                     // A bound cache service is called directly. Otherwise the same request is
                     // sent as a DOWNLOAD intent with autoplay set and the PendingIntent attached.
                     if(this.audioCacheService != null) {
                        this.audioCacheService.download(playItem.uri, false, true, pendingIntent);
                     } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", playItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(cacheIntent);
                     }

                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            // Group 12 downloads a remote, non-stream track without playing it, either directly or
            // through a DOWNLOAD intent with autoplay false.
            if(this.playlist != null) {
               AudioItem saveItem = this.playlist.getItem(currentTrackIndex);
               if(saveItem != null && saveItem.isRemote() && !saveItem.type.isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.downloadFile(saveItem.uri);
                  } else {
                     Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", saveItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            // Group 13 cancels a download and needs a bound cache service; without one, nothing
            // happens.
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem cancelItem = this.playlist.getItem(currentTrackIndex);
               if(cancelItem != null) {
                  this.audioCacheService.cancelDownload(cancelItem.uri);
               }
            }
            break;
         case 14:
         // Groups 14 and 15 both play the chosen track.
         case 15:
            this.playTrackAt(currentTrackIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // Groups 16 and 17 pause or stop only when the service holds this same playlist and
            // the chosen index is its current one; any other row is ignored.
            if(this.audioService != null && this.playlist != null) {
               boolean pauseCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrackIndex);
               if(pauseCurrent) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(pauseIntent);
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {
               boolean stopCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrackIndex);
               if(stopCurrent) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(stopIntent);
               }
            }
            break;
         case 18:
            // Group 18 resets the saved progress of a track. It stops playback if that track is
            // current, sets the cached progress to 0, and redraws the list when either of these
            // happened.
            if(this.audioService != null && this.playlist != null) {
               boolean clearCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentTrackIndex);
               if(clearCurrent) {
                  this.audioService.playerType = 3;
                  this.audioService.setAutoStart(false);
                  this.audioService.stopPlayback();
               }

               boolean cleared = false;
               if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(currentTrackIndex), 0);
                  cleared = true;
               }

               if(clearCurrent || cleared) {
                  RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            if(this.playlist != null) {
               AudioItem deleteItem = this.playlist.getItem(currentTrackIndex);
               if(deleteItem != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.removeCachedFile(deleteItem.uri);
                  } else {
                     Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", deleteItem.uri);
                     this.startService(deleteIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         return true;
      }
   }

   private void updatePlaybackUi() {
      // Refreshes the control bar from the service, only while it is on this playlist. The title
      // is written only when the title view reference is null, as it is after onStop or
      // playTrackAt, so a title already shown is not rewritten on each call. While playing, the
      // one-second progress poll is started.
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
         if(this.audioService.hasCurrentTrack()) {
            if(this.trackTitleView == null) {
               this.setTrackTitleText(this.audioService.getNowPlayingText());
            }

            int seekPosition = this.audioService.getPosition();
            if(seekPosition != -1) {
               this.setElapsedTimeText(TimeFormatter.format(seekPosition));
            } else {
               this.setElapsedTimeText("0:00");
            }

            if(this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setElapsedTimeText("0:00");
         }

         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }

   }

   private boolean isPlayingCurrentPlaylist() {
      // False when either side is missing; otherwise the answer comes from Playlist.isSameAs.
      return this.audioService != null && this.playlist != null?this.playlist.isSameAs(this.audioService.getPlaylist()):false;
   }

   @Override
   protected boolean isParentReachable() {
      return themeChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private boolean canWriteSystemSettings() {
      // Before API 23 there is no runtime check, so writing is treated as allowed; from API 23 on,
      // Settings.System.canWrite decides.
      boolean writeAllowed = true;
      if(Build.VERSION.SDK_INT >= 23) {
         writeAllowed = Settings.System.canWrite(this);
      }

      return writeAllowed;
   }

   private void requestWriteSettingsPermission(int ringtoneType, int audioItemIndex) {
      // Parks the ringtone request and asks the user to open the write-settings screen. which ==
      // -1 is the positive button, which opens the system screen for this package with request
      // code 50. The negative button, any other button and cancel all clear the pending request.
      this.pendingPermissionType = ringtoneType;
      this.pendingPermissionTrack = audioItemIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            default:
               Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType = -1;
               Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionTrack = -1;
               break;
            case -2:
               Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType = -1;
               Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionTrack = -1;
               break;
            case -1:
               Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
               Shoutcastradio_1599834511_eb7da15f37.this.startActivityForResult(settingsIntent, 50);
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType = -1;
            Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionTrack = -1;
         }
      });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 is the write-settings screen. Its result code is not used: the permission
      // is checked again on return, and the parked ringtone request resumes only when both pending
      // fields are set; otherwise they are cleared.
      if(requestCode == 50) {
         if(this.canWriteSystemSettings()) {
            if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
               this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDestroy() {
      // Cancels any lookup with interruption, drops the pending item and the service reference,
      // and stops the blink timer before the base class tears down.
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      if(this.blinkHelper != null) {
         this.blinkHelper.stop();
      }
      super.onDestroy();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Saves the list scroll position and the playlist state to preferences each time the screen
      // leaves the foreground.
      this.saveListState();
      this.retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is stored only when set, so a bundle without it means no lookup was
      // running. The scroll offset is read from the live dialog only while it is open; otherwise
      // no offset is saved and onCreate reads the default 0.
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollview != null) {
            this.trackInfoScrollY = scrollview.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      // The player mode is read from preferences again on every start.
      this.playerMode = PodcastPreferences.getPlayerType(this);
      // Binds once per start with flag 1 (BIND_AUTO_CREATE), which creates the service when
      // needed; onServiceConnected completes the setup.
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
         this.bindService(startIntent, this.audioServiceConnection, 1);
      }

      IntentFilter stateChangedFilter;
      // Listens for the audio service's state, now-playing text, position, track and error
      // broadcasts.
      if(this.audioReceiver == null) {
         stateChangedFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
         stateChangedFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, stateChangedFilter);
         }
      }

      // Listens for the ringtone service's success and error broadcasts.
      if(this.ringtoneReceiver == null) {
         stateChangedFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
         stateChangedFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, stateChangedFilter);
         }
      }

      // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts for
      // this activity's playlist.
      if(this.playlistReceiver == null) {
         stateChangedFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_LOADED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_SAVED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         stateChangedFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.ERROR");
         stateChangedFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, stateChangedFilter);
         }
      }

      // Refreshes the bar with whatever service reference is held so far; it does nothing unless
      // that service is on this playlist.
      this.updatePlaybackUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only manager-driven lists are handled here. On returning to the screen, the ad is
      // refreshed and the manager's last status decides the next step: EXPANDED runs the resource
      // expansion again, SAVED reloads the JSON with the one-day limit, and any other status does
      // nothing.
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylistFromResources();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onStop() {
      super.onStop();
      // A manager-driven list is written back to its JSON unless the manager is already saving or
      // expanding.
      if(this.playlistExpandable && !Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistToFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding clears both binding flags so the next onStart binds again.
      if(this.serviceBound) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cached views are dropped, so the next updatePlaybackUi rewrites the title and the other
      // views are looked up again; the refresh spinner is also stopped.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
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
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
      // A background of -1 means no swatch colour, so the control bar keeps its colour, but the
      // accent is still applied.
      if(backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(accentColor);
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   private void applyThemeColors(int color) {
      // With color -1 the primary colour comes from the toolbar theme attribute; if that attribute
      // is missing, primaryColor keeps its previous value. The accent starts as the primary and
      // becomes the theme's secondary colour, derived from the primary, when the theme exists.
      // Play, pause and stop are tinted with SRC_IN, and the title and time text are recoloured.
      if(color == -1) {
         int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeAttr != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      this.accentColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
      }

      ImageView mediaButton = (ImageView)this.findViewById(R.id.play);
      if(mediaButton != null) {
         mediaButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      mediaButton = (ImageView)this.findViewById(R.id.pause);
      if(mediaButton != null) {
         mediaButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView controlText = (TextView)this.findViewById(R.id.track_title);
      if(controlText != null) {
         controlText.setTextColor(this.primaryColor);
      }

      controlText = (TextView)this.findViewById(R.id.time_current);
      if(controlText != null) {
         controlText.setTextColor(this.primaryColor);
      }

      mediaButton = (ImageView)this.findViewById(R.id.stop);
      if(mediaButton != null) {
         mediaButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

   }

   private void setTrackTitleText(String text) {
      // The text is stored before the view lookup, so it is remembered even when the layout has no
      // title view.
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   private void setElapsedTimeText(String text) {
      // The time view is looked up lazily here; the blink timer and the progress poll use the
      // reference cached by this call.
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   private boolean isPhoneCapable() {
      // The string "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as capable,
      // while a phone type of 0 (PHONE_TYPE_NONE) means no telephony.
      TelephonyManager telMgr = (TelephonyManager)this.getSystemService("phone");
      return telMgr == null || telMgr.getPhoneType() != 0;
   }

   private static boolean isExternalStorageMounted() {
      // Compares with Environment.MEDIA_MOUNTED ("mounted"); read-only or absent storage counts as
      // not mounted.
      String state = Environment.getExternalStorageState();
      return "mounted".equals(state);
   }

   // True when the cache service has a file on disk for the given cache path.
   private boolean cachedFileExists(String path) {
      // False for a missing cache service or a null or empty path. Otherwise the cache service
      // maps the path to a file, and that file's existence is tested.
      return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
   }

   // Carries the service's current track position and state over to a freshly loaded playlist.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            // When the service's list matches the old local one, the index search is skipped. When
            // it matches neither the old nor the new list, the method returns without touching
            // anything. Otherwise the service index is kept if the new list holds the service's
            // current item there, and if not the item is searched first by equality, then by uri.
            // Example: the service plays uri U at index 4 but the new list has U at 2, so index 2
            // becomes current.
            if(!servicePlaylist.matches(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied onto the new list, and the service then
            // adopts the new list.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }
   }

   private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
      // Parks the request, then checks the storage write permission, where 0 is
      // PERMISSION_GRANTED. If Android asks for a rationale, a dialog explains it first and its
      // positive button (-1) requests the permission. The request code is the menu type 1 to 3, so
      // onRequestPermissionsResult knows which sound to set.
      this.pendingPermissionType = ringtoneType;
      this.pendingPermissionTrack = trackIndex;
      int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
      if(permission != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  default:
                     Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType = -1;
                     Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionTrack = -1;
                     break;
                  case -2:
                     Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType = -1;
                     Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionTrack = -1;
                     break;
                  case -1:
                     ActivityCompat.requestPermissions(Shoutcastradio_1599834511_eb7da15f37.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType);
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionType = -1;
                  Shoutcastradio_1599834511_eb7da15f37.this.pendingPermissionTrack = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
         }
      } else {
         // With the permission already held, menu types map to service types: 1 stays 1, 2 stays
         // 2, and 3 becomes 4. The pending fields are then cleared.
         switch(ringtoneType) {
         case 1:
            this.startSetRingtoneService(trackIndex, 1);
            break;
         case 2:
            this.startSetRingtoneService(trackIndex, 2);
            break;
         case 3:
            this.startSetRingtoneService(trackIndex, 4);
         }

         this.pendingPermissionType = -1;
         this.pendingPermissionTrack = -1;
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.startSetRingtoneService(this.pendingPermissionTrack, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.startSetRingtoneService(this.pendingPermissionTrack, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.startSetRingtoneService(this.pendingPermissionTrack, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionType = -1;
      this.pendingPermissionTrack = -1;
   }

   /**
    * Both buttons share okListener, which tells them apart by its which argument: -1 for positive
    * and -2 for negative. Dismissing the dialog goes to cancelListener.
    */
   private void showPermissionDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
   }

   private void startSetRingtoneService(int position, int ringtoneType) {
      // Checks in order: storage mounted, playlist present, valid index, not a live stream, and,
      // for the ringtone type, a phone-capable device. Each failure shows a toast; otherwise
      // SetRingtoneService receives the item, the playlist folder and the service type.
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem selectedItem = null;
            if(this.playlist.isValidIndex(position)) {
               selectedItem = this.playlist.getItem(position);
            }

            if(selectedItem != null) {
               if(selectedItem.type.isLiveStream()) {
                  Toast liveStreamToast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG);
                  liveStreamToast.show();
               } else if(!this.isPhoneCapable() && ringtoneType == 1) {
                  Toast wifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                  wifiToast.show();
               } else {
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(ringtoneIntent);
               }
            } else {
               Toast noItemToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
               noItemToast.show();
            }
         } else {
            Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            noPlaylistToast.show();
         }
      } else {
         Toast noStorageToast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG);
         noStorageToast.show();
      }

   }

   private String getRingtoneTypeLabel(int ringtoneType) {
      // Accepts the service types 1, 2 and 4. Type 3 and any other value throw
      // IllegalArgumentException, so callers must map menu type 3 to 4 first.
      int labelId;
      switch(ringtoneType) {
      case 1:
         labelId = R.string.ringtone;
         break;
      case 2:
         labelId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      case 4:
         labelId = R.string.alarm_sound;
      }

      return this.getString(labelId);
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions are ignored.
      if(position >= 0) {
         this.playTrackAt(position);
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
      }

   }

   private void playTrackAt(int position) {
      // Sets the current index locally, then takes the item from the adapter; without an item or a
      // service reference nothing plays. The service receives this playlist and a PLAY intent with
      // the index, and the title view reference is cleared so updatePlaybackUi writes the new
      // title.
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      if(adapter != null) {
         item = adapter.getItem(position);
      }

      if(item != null) {
         if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent play = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            play.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
            this.startService(play);
            this.trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind and
            // onServiceConnected updates the bar; otherwise the bar is updated now.
            if(!this.serviceBound) {
               this.bindRequested = true;
               this.bindService(play, this.audioServiceConnection, 1);
            } else {
               this.updatePlaybackUi();
            }
         }

      }
   }

   private SharedPreferences getSettingsPrefs() {
      // Shuffle and repeat settings live in this named preferences file, separate from the
      // getPreferences file that holds the scroll and playlist state.
      return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
   }

   private Playlist.ShuffleMode getPlaylistShuffleMode() {
      // A stored name is turned back with valueOf, the inverse of the name() written by
      // setShuffleMode. With nothing stored, the mode falls back to the playlist, then the
      // service, then SEQUENTIAL.
      String savedMode = this.getSettingsPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
      if(shuffleMode == null) {
         if(this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   private static Playlist.RepeatMode getRepeatModeDefault() {
      // Loaded and expanded playlists always start with this repeat mode.
      return Playlist.RepeatMode.OFF;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if(this.shareInActionBar) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefresh) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshSpinning) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      // Unhandled ids, and the two shuffle items, which leave handled false, also reach the base
      // class.
      boolean handled = false;
      switch(itemId) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         // Refresh records the scroll position first, then asks the manager to rebuild the list
         // from resources.
         this.saveListState();
         this.expandPlaylistFromResources();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
      case R.id.share:
         // Share text prefers the service's current track: its now-playing text wrapped in
         // listening_to, unless that text is empty or the no-track string, followed by the uri for
         // remote items. Without a current track the playlist's current item is used, and if the
         // text is still empty the app label.
         String shareText = "";
         if(this.audioService != null && this.audioService.hasCurrentTrack()) {
            String nowPlayingString = this.audioService.getNowPlayingText();
            if(nowPlayingString != null && nowPlayingString.length() > 0 && !nowPlayingString.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, new Object[]{nowPlayingString});
            }

            AudioItem nowPlaying = this.audioService.getCurrentItem();
            if(nowPlaying != null && nowPlaying.isRemote()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + nowPlaying.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
         }

         if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.themeResId)});
         }

         Intent sendIntent = new Intent("android.intent.action.SEND");
         sendIntent.setType("text/plain");
         sendIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(sendIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.stop:
         // Stop sends the service's stop action when a service reference exists.
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   private String formatNowPlaying(AudioItem item) {
      // Builds "title (artist, album, year)" with empty parts left out; the parentheses appear
      // only when at least one part exists. Example: title T, artist A, no album and year Y give
      // "T (A, Y)", and album B alone gives "T (B)". Remote items add a space and the uri, and
      // without a title the uri alone is used. The result is always wrapped in listening_to, even
      // for a null item.
      String nowPlaying = "";
      if(item != null) {
         if(item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               nowPlaying = nowPlaying + title + " (";
               if(hasArtist) {
                  nowPlaying = nowPlaying + artist;
                  if(hasAlbum) {
                     nowPlaying = nowPlaying + ", " + album;
                  }

                  if(hasYear) {
                     nowPlaying = nowPlaying + ", " + year;
                  }
               } else if(hasAlbum) {
                  nowPlaying = nowPlaying + album;
                  if(hasYear) {
                     nowPlaying = nowPlaying + ", " + year;
                  }
               } else if(hasYear) {
                  nowPlaying = nowPlaying + year;
               }

               nowPlaying = nowPlaying + ")";
            } else {
               nowPlaying = title;
            }

            if(item.isRemote()) {
               if(nowPlaying.length() > 0) {
                  nowPlaying = nowPlaying + " ";
               }

               nowPlaying = nowPlaying + item.uri;
            }
         } else if(item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
         }
      }

      nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlaying});
      return nowPlaying;
   }

   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      // The mode goes onto the local playlist and onto the service's playlist, which may be a
      // different object. It is stored synchronously with commit, so getPlaylistShuffleMode reads
      // it back at once.
      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
      }

      SharedPreferences settings = this.getSettingsPrefs();
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToastMessage(message);
      }

   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      // The service, the local playlist and the preferences all receive the new mode. Loaded
      // playlists are given getRepeatModeDefault() rather than this stored value.
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences settings = this.getSettingsPrefs();
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToastMessage(message);
      }

   }

   private void restoreListScroll() {
      // Reads the row saved by saveListState from the activity's private preferences, using 0 when
      // none is stored.
      SharedPreferences settings = this.getPreferences(0);
      if(settings != null) {
         int firstVisible = settings.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(firstVisible);
         }
      }

   }

   private void refreshPlaylistView() {
      // The adapter is created once, with this activity's row layout, and afterwards only receives
      // the new playlist; the saved scroll is then restored.
      if(this.trackList != null) {
         if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599834511_eb7da15f37));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListScroll();
         // Serves a waiting autoplay or pendingRefresh request once both the playlist and the
         // service exist. Playback starts only when the service is stopped, or paused on a
         // different list, so current playback is never interrupted; either way the request is
         // consumed.
         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean serviceAlreadyHasThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !serviceAlreadyHasThisPlaylist) {
                  this.playTrackAt(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
               this.pendingRefresh = false;
            } else if(this.pendingRefresh) {
               boolean serviceHasPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !serviceHasPlaylist) {
                  this.playTrackAt(0);
               }

               this.pendingRefresh = false;
            }

         }
      }
   }

   private void saveListState() {
      // Stores the first fully visible row, saving 0 when none is fully visible (-1), and, with a
      // playlist, its playback state name and current index.
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences settings = this.getPreferences(0);
         if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   private void startRefreshAnimation() {
      // With the menu item present, expanding its action view shows the spinner; otherwise the
      // request is remembered in refreshSpinning for onCreateOptionsMenu.
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.refreshSpinning = false;
      } else {
         this.refreshSpinning = true;
      }

   }

   private void stopRefreshAnimation() {
      // Collapses the spinner if it is shown and also drops any deferred spin request.
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.refreshSpinning = false;
   }

   private void expandPlaylistFromResources() {
      // Hands the manager a playlist built from an expander configured with the folder, source,
      // stored shuffle mode, repeat OFF and the class name as id. It then requests expansion from
      // the four resource arrays, with saving afterwards. A PLAYLIST_EXPANDED broadcast, or an
      // ERROR with ERROR_EXPANDING, ends the spinner started here.
      Intent expand = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Shoutcastradio_1599834511_eb7da15f37/radio_playlist_29";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getPlaylistShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = this.getClass().getName();
      Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.setCurrentPlaylist(expander.build());
      expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599834511_eb7da15f37_track_files);
      expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599834511_eb7da15f37_track_titles);
      expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599834511_eb7da15f37_track_descriptions);
      expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599834511_eb7da15f37_track_types);
      expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834511_eb7da15f37_playlist.json");
      expand.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expand);
      this.startRefreshAnimation();
   }

   private void savePlaylistToFile() {
      // The playlist is placed in the manager's static slot before the SAVE request is started.
      Intent save = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.class);
      save.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834511_eb7da15f37_playlist.json");
      Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(save);
   }

   // Brings the cache states of the playlist items in line with the files on disk and the player.
   final class CacheSyncTask extends AsyncTask {
      Shoutcastradio_1599834511_eb7da15f37 activity;

      /**
       * Runs on a background thread and reads the activity's fields directly. It acts only with a
       * playlist and a bound cache service, and returns whether any cache entry changed so the
       * list needs redrawing.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean changed = false;
         if(playlist != null && this.activity.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
            if(this.activity.audioService != null) {
               boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
               // The current item is the service's item only when the service plays this playlist;
               // otherwise AudioItem.empty() is compared against each row.
               AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.activity.playlist.size();
               changed = false;

               // The loop checks for cancellation before every item and stops early once the task
               // is cancelled.
               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if(this.activity.audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        // Pinned entries lose their pin when caching is off or the file is gone.
                        // Unpinned DOWNLOADED entries are pinned when the file exists and reset to
                        // NONE otherwise.
                        if(cacheItem.pinned) {
                           if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                              this.activity.audioCacheService.setPinned(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setPinned(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED entries start downloading when auto-download is on, for remote
                        // non-stream items only. PLAYING or STREAMING entries that are not the
                        // service's current item on this playlist are set to STOPPED.
                        if(autoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if(item.isRemote() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadFile(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's state follows the player: STREAMING or PLAYING while
                     // playing, PAUSED while paused. When the player is neither, the entry is left
                     // unchanged.
                     if(isCurrentPlaylist && isCurrentItem) {
                        CacheItem.CacheState playerState;
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              playerState = CacheItem.CacheState.STREAMING;
                           } else {
                              playerState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           playerState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setStatus(uri, playerState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the pin reconciliation is done, and no playing states are
               // touched.
               int count = this.activity.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.pinned) {
                           if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.audioCacheService.setPinned(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                              this.activity.audioCacheService.setPinned(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }

         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Redraws only when something changed and the task was not cancelled.
         Boolean didChange = (Boolean)result;
         if(!this.isCancelled() && didChange.booleanValue() && this.activity.trackList != null) {
            RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      @Override
      protected final void onCancelled() {
      }
   }

   private void showToastMessage(String message) {
      // Null or empty messages are ignored.
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {}
   }

   /**
    * Delivered on the main thread by LocalBroadcastManager.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service is on this playlist, so playback of another
         // list never changes this screen.
         if(Shoutcastradio_1599834511_eb7da15f37.this.isPlayingCurrentPlaylist()) {
            String text;
            int position;
            if("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
               text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
               intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
               // The state extra is the name of an AudioService.PlaybackState constant, converted
               // with valueOf.
               switch(AudioService.PlaybackState.valueOf(text)) {
               case Stopped:
                  // Stopped: the bar and time reset, the play button returns, blinking stops with
                  // the time left visible, and a real track title is cleared while the no-track
                  // text is kept.
                  if(Shoutcastradio_1599834511_eb7da15f37.this.seekBar == null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.seekBar = (SeekBar)Shoutcastradio_1599834511_eb7da15f37.this.findViewById(R.id.seekbar);
                  }

                  if(Shoutcastradio_1599834511_eb7da15f37.this.seekBar != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.seekBar.setProgress(0);
                  }

                  Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText("0:00");
                  Shoutcastradio_1599834511_eb7da15f37.this.updatePlayPauseButtons(false);
                  if(Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper != null && Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper.stop();
                     Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView.setVisibility(0);
                  }

                  if(Shoutcastradio_1599834511_eb7da15f37.this.statusText != null && !Shoutcastradio_1599834511_eb7da15f37.this.statusText.equals(Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.no_track))) {
                     Shoutcastradio_1599834511_eb7da15f37.this.setTrackTitleText("");
                  }
                  break;
               case Preparing:
                  // Preparing: the title comes from the service, the pause button shows, and the
                  // position resets to zero.
                  if(Shoutcastradio_1599834511_eb7da15f37.this.audioService != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.setTrackTitleText(Shoutcastradio_1599834511_eb7da15f37.this.audioService.getNowPlayingText());
                  }

                  Shoutcastradio_1599834511_eb7da15f37.this.updatePlayPauseButtons(true);
                  if(Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper != null && Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper.stop();
                     Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView.setVisibility(0);
                  }

                  if(Shoutcastradio_1599834511_eb7da15f37.this.seekBar != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.seekBar.setProgress(0);
                  }

                  Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText("0:00");
                  break;
               case Playing:
                  // Playing: updatePlaybackUi starts the one-second poll, and blinking stops with
                  // the time visible.
                  Shoutcastradio_1599834511_eb7da15f37.this.updatePlaybackUi();
                  Shoutcastradio_1599834511_eb7da15f37.this.updatePlayPauseButtons(true);
                  if(Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper != null && Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper.stop();
                     Shoutcastradio_1599834511_eb7da15f37.this.timeCurrentView.setVisibility(0);
                  }
                  break;
               case Paused:
                  // Paused: the play button returns and the elapsed time starts blinking.
                  Shoutcastradio_1599834511_eb7da15f37.this.updatePlayPauseButtons(false);
                  if(Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper.start();
                  }
                  break;
               default:
                  break;
               }

               // After any state change the whole list is redrawn so its rows reflect the new
               // state.
               RecyclerView.Adapter adapter = Shoutcastradio_1599834511_eb7da15f37.this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               if("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                  if(Shoutcastradio_1599834511_eb7da15f37.this.seekBar != null) {
                     // Position updates carry SEEK_POSITION, defaulting to 0, which TimeFormatter
                     // formats for the label.
                     position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                     Shoutcastradio_1599834511_eb7da15f37.this.seekBar.setProgress(position);
                     Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText(TimeFormatter.format(position));
                  } else {
                     position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                     Shoutcastradio_1599834511_eb7da15f37.this.setElapsedTimeText(TimeFormatter.format(position));
                  }

                  return;
               }

               if("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                  text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                  // Empty text becomes the no-track string. Non-empty text that arrives while the
                  // service is stopped and a real title is shown blanks the title instead.
                  if(text != null && text.length() != 0) {
                     if(Shoutcastradio_1599834511_eb7da15f37.this.audioService != null && Shoutcastradio_1599834511_eb7da15f37.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1599834511_eb7da15f37.this.statusText != null && !Shoutcastradio_1599834511_eb7da15f37.this.statusText.equals(Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.no_track))) {
                        text = "";
                     }
                  } else {
                     text = Shoutcastradio_1599834511_eb7da15f37.this.getString(R.string.no_track);
                  }

                  Shoutcastradio_1599834511_eb7da15f37.this.setTrackTitleText(text);
                  return;
               }

               if("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
                  return;
               }

               if("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                  // Errors replace the title with the message when one is supplied.
                  String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                  if(errorMessage != null) {
                     Shoutcastradio_1599834511_eb7da15f37.this.setTrackTitleText(errorMessage);
                  }
               }
            }

         }
      }
   }

   /**
    * Turns PlaylistManager broadcasts into playlist changes, service updates and spinner changes.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // loadService is decided before the local playlist is replaced. The loaded list goes
            // to the service only if the service has no list or holds the old local one.
            boolean loadService = Shoutcastradio_1599834511_eb7da15f37.this.audioService != null && (Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPlaylist() == null || Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599834511_eb7da15f37.this.playlist));
            Playlist.RepeatMode defaultRepeatMode = Shoutcastradio_1599834511_eb7da15f37.getRepeatModeDefault();
            Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599834511_eb7da15f37.this.getPlaylistShuffleMode();
            Playlist newPlaylist = Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               // The loaded list gets the default repeat mode and the stored shuffle mode, is
               // synced with the service's position, shown, and written back to the JSON file.
               Shoutcastradio_1599834511_eb7da15f37.this.playlist = newPlaylist;
               Shoutcastradio_1599834511_eb7da15f37.this.playlist.repeatMode = defaultRepeatMode;
               Shoutcastradio_1599834511_eb7da15f37.this.playlist.shuffleMode = shuffleMode;
               Shoutcastradio_1599834511_eb7da15f37.this.syncWithServicePlaylist(Shoutcastradio_1599834511_eb7da15f37.this.playlist);
               Shoutcastradio_1599834511_eb7da15f37.this.refreshPlaylistView();
               Shoutcastradio_1599834511_eb7da15f37.this.savePlaylistToFile();
               if(loadService) {
                  Shoutcastradio_1599834511_eb7da15f37.this.audioService.setPlaylist(Shoutcastradio_1599834511_eb7da15f37.this.playlist);
                  Shoutcastradio_1599834511_eb7da15f37.this.audioService.playerType = 3;
               }

               Shoutcastradio_1599834511_eb7da15f37.this.updatePlaybackUi();
               // A paused service on this list resumes the blink, as in onServiceConnected.
               if(Shoutcastradio_1599834511_eb7da15f37.this.audioService != null && Shoutcastradio_1599834511_eb7da15f37.this.isPlayingCurrentPlaylist() && Shoutcastradio_1599834511_eb7da15f37.this.audioService.getState() == AudioService.PlaybackState.Paused && Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper != null) {
                  Shoutcastradio_1599834511_eb7da15f37.this.blinkHelper.start();
               }
            }
         } else if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so it is rebuilt from resources.
            Shoutcastradio_1599834511_eb7da15f37.this.expandPlaylistFromResources();
         } else if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Expansion is handled like a load, except the list is not saved here, because the
            // expand request already set SAVE_AFTER_EXPANDING. The spinner stops whether or not a
            // list arrived.
            boolean loadService = Shoutcastradio_1599834511_eb7da15f37.this.audioService != null && (Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPlaylist() == null || Shoutcastradio_1599834511_eb7da15f37.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599834511_eb7da15f37.this.playlist));
            Playlist.RepeatMode defaultRepeatMode = Shoutcastradio_1599834511_eb7da15f37.getRepeatModeDefault();
            Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599834511_eb7da15f37.this.getPlaylistShuffleMode();
            Playlist newPlaylist = Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
               Shoutcastradio_1599834511_eb7da15f37.this.playlist = newPlaylist;
               Shoutcastradio_1599834511_eb7da15f37.this.playlist.repeatMode = defaultRepeatMode;
               Shoutcastradio_1599834511_eb7da15f37.this.playlist.shuffleMode = shuffleMode;
               Shoutcastradio_1599834511_eb7da15f37.this.syncWithServicePlaylist(Shoutcastradio_1599834511_eb7da15f37.this.playlist);
               Shoutcastradio_1599834511_eb7da15f37.this.refreshPlaylistView();
               if(loadService) {
                  Shoutcastradio_1599834511_eb7da15f37.this.audioService.setPlaylist(Shoutcastradio_1599834511_eb7da15f37.this.playlist);
                  Shoutcastradio_1599834511_eb7da15f37.this.audioService.playerType = 3;
               }
            }

            Shoutcastradio_1599834511_eb7da15f37.this.stopRefreshAnimation();
         } else if(!"com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Saved broadcasts need no action. An ERROR with status ERROR_EXPANDING stops the
            // spinner, and other error statuses are ignored.
            if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.broadcast.ERROR".equals(action)) {
               String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
               if(status != null) {
                  PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                  switch(errorStatus) {
                  case ERROR_EXPANDING:
                     Shoutcastradio_1599834511_eb7da15f37.this.stopRefreshAnimation();
                     break;
                  default:
                     break;
                  }
               }
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         }
         else if("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            ;
         }
      }
   }
}
