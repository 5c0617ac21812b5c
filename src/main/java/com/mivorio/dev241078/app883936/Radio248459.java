/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from array resources or, when
 * it is expandable, loaded, expanded and saved by Radio248459_PlaylistManager. That manager hands
 * the list back through a static shared playlist and local broadcasts, which
 * PlaylistManagerReceiver handles. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters. onServiceConnected and refreshList reconcile the
 * activity's playlist with the service's and run any pending auto play, while background tasks
 * behind managed dialogs fetch track details.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so the adapter reports row taps and context menu creation back to this
 * activity.
 */
public class Radio248459 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker(); // check whether parent is still available

    private int toolbarColor;
    /**
     * Holds the last text put in the title bar by setTrackTitle. It is saved as "StatusText" so a
     * recreated activity shows it again. Stop handling compares it with the no_track string to
     * decide whether the title should be blanked.
     */
    private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Because binding
	 * completes asynchronously after onStart, nearly every use is preceded by a null check.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver; // for handling broadcasts from audioService
	/**
	 * Set and cleared by cacheConnection; audioCacheService is reached only through that
	 * connection.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver; // for setting file as sound
    private PlaylistManagerReceiver playlistManagerReceiver; // for when the playlist is loaded/expanded
    private LocalBroadcastManager broadcastManager; // for registering to receive broadcasts from services

	/**
	 * Cancelled and cleared in onStop, so a background cache sync does not keep running for a
	 * stopped activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the track-info dialog, kept so onPrepareDialog can fill its sections and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Track-info fields rendered by onPrepareDialog. Each one is saved and restored with the
	 * instance state, so after recreation the dialog shows the same text without a new lookup. A
	 * null or empty field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Non-null from the moment a lookup is requested until it finishes or is cancelled. It is
	 * saved as "GettingTrackInfo", and its presence after recreation makes onCreate load the
	 * playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem; // pending AudioItem for track info retrieval
	/**
	 * The running lookup task; it is cancelled when the wait dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by hasChangedHtml, so a live-stream URI whose lookup failed is not fetched again.
	 * It survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml; // most recently checked path for which no track info was retrieved

    /**
     * Saved across recreation. While it is true, onStop saves the list through the manager and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable; // Whether the playlist needs to be downloaded at some point
    private boolean autoPlayPending; // Whether to start playing first track in list as soon as ready
    private boolean retainedState; // Whether has retained state

    /**
     * Treated as non-null after onCreate: several methods call getAdapter on it without checking.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item whose action view is expanded as a progress indicator. It is null when the
     * menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady; // Whether to start showing the loading progress when the menu item is in place.
    private boolean needRefreshAction; // For showing a refresh button in the action bar/toolbar
	boolean showingTrackInfo;

	// store playlist in here
	private Playlist playlist;

    private CacheSession cacheLoader;

    private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 marks the colour as not yet resolved, and onCreate fills it once from ColorUtils. Share
     * actions turn it into a label when no track title is available.
     */
    int defaultColor = -1; // used for sharing

	/**
	 * The action and track index carried across the asynchronous permission steps. -1 in either
	 * means nothing is pending; both are reset to -1 when the flow finishes or is refused.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart with the value stored by PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * Tint for the control icons and the title and time texts. It keeps this starting value until
     * applyToolbarTheme finds a themed or swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColor2 = 0xDFFFFFFF;

    /**
     * serviceBound becomes true once onServiceConnected runs. serviceBinding marks a bindService
     * call already issued, so onStart does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

	// Specifies which actions are allowed/shown by the activity for a track
	private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
    private boolean shareInMenu = true; // show share button in menu

	/**
	 * The visibility that the next blinker tick gives the current-time view; it is flipped on
	 * every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that constructs the activity, the main thread, so
	 * runnables posted here can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; it stays -1 if no display was returned.
	 */
	int rotation = -1; // store rotation
    /**
     * Read from the "AutoPlayTrack" intent extra. It is reset to -1 once consumed by
     * onServiceConnected or refreshList, whichever first finds both the playlist and the service
     * available.
     */
    int autoPlayTrack = -1; // Track number to play when audioService and playlist are ready.

	/**
	 * These values serve three roles. They are context-menu group ids (the menu item id carries
	 * the row index), runtime-permission request codes for the three set-sound actions, and the
	 * pending action stored during permission steps.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
	private static final int ACTION_SET_ALARM_SOUND = 3;
	private static final int ACTION_SHARE = 4;
	private static final int ACTION_TRACK_INFO = 6;
	private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
	private static final int ACTION_DOWNLOAD = 12;
	private static final int ACTION_CANCEL_DOWNLOAD = 13;
	private static final int ACTION_PLAY = 14;
	private static final int ACTION_SELECT = 15;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_RESET = 18;
	private static final int ACTION_DELETE = 19;

	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_INFO = 3;

	/**
	 * Request code for the system write-settings screen. 50 lies outside the 1 to 19 range of the
	 * action codes, so onActivityResult cannot confuse it with a permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Receives the result of the bindService calls made in onStart and playTrack; the framework
	 * calls it on the main thread.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder hands over the service object through serviceRef; audioService is
			// null-checked afterwards before each use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Refreshes the title, time and buttons at once, for the case where the service was
			// already playing this playlist before the activity bound.
			syncPlaybackUi();

            // A paused track is shown by blinking the current time, so a bind that finds this
            // playlist paused restarts the blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();

				// If the service holds a non-empty copy of the same playlist, its instance is
				// adopted so the activity sees the service's current index and state. If the
				// service has no list or an empty one, the activity's list is handed over. A
				// non-empty, different playlist in the service is left as it is.
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSameAs(playlist2)) {
						playlist = playlist2;
						// Player type 3 matches the PLAYER_TYPE extra that this activity sends
						// with its start and play intents.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}
				} else {
					// put current list into audio service
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
				}

				// Auto play of a chosen track runs only when the service is stopped, or paused on
				// another playlist, so playback in progress and a pause on this list are left
				// alone. The request is dropped either way, and the return skips the
				// play-first-track fallback.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
                    autoPlayPending = false;
					return;
				}
				// Unlike the matching branch in refreshList, this path plays track 0 without
				// checking the service's state.
				if (autoPlayPending) {
					// Start playing first track.
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * Sets the cache service's current file before the activity's own cache file is merged in.
     * Disconnecting also drops cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248459_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // toggles the visibility of the current time while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view between visible and invisible, so a paused track's time
            // appears to flash. The tick rate is set inside BlinkTimer.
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

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself one second later only while the service reports
            // playing, so the loop ends by itself after a pause or stop. A position of -1 is
            // treated as unknown and shown as 0:00. The seek bar is optional; without it, the
            // repost goes through currentTimeView.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // Passes -1 to the seek bar; ProgressBar clamps progress into its range,
                        // so the bar shows as empty.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio248459.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio248459.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records with the playlist off the main thread. It returns, as
     * a Boolean, whether any record changed, so onPostExecute knows whether to redraw the list. It
     * reads the activity through owner and checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio248459 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once per run. With caching off, every file counts as missing below, so
                // pinned entries are unpinned and downloaded ones reset to NONE.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    final boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(). The current-item sync further down also requires
                    // isSamePlaylist, so it does not run in that case.
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (owner.audioCacheService.isInCache(path)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                            // A pinned entry keeps its pin only while caching is on and its named
                            // file exists; a null or empty file name counts as missing.
                            if (cacheItem.pinned) {
                                // check file still exists.
                                boolean exists = cacheEnabled && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!exists) {
                                    // set to not pinned
                                    owner.audioCacheService.setPinned(path, false);
                                    changed = true;
                                }
                            } else {
                                // if DOWNLOADED, pin it if the file still exists, otherwise reset it
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.audioCacheService.setPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // re-queue queued tracks, stop tracks which are no longer playing
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are handed to downloadFile again only when auto
                            // download is on and the item is downloadable and not a live stream.
                            // An entry left PLAYING or STREAMING is marked STOPPED unless it is
                            // the service's current item in this same playlist.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // download item
                                    owner.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isSamePlaylist || !isCurrentItem) {
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // sync current item
                        if (isSamePlaylist && isCurrentItem) {
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped service leaves
                            // the entry unchanged.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and file checks run; queued and
                    // playing states are left alone.
                    final int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) continue;

                        String path = item.uri;
                        if (owner.audioCacheService.isInCache(path)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                            if (cacheItem.pinned) {
                                // check file still exists.
                                boolean exists = cacheEnabled && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!exists) {
                                    // set to not pinned
                                    owner.audioCacheService.setPinned(path, false);
                                    changed = true;
                                }
                            } else {
                                // if DOWNLOADED, pin it if the file still exists, otherwise reset it
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.audioCacheService.setPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            // Boxed so onPostExecute can unbox it. A run that changed nothing, or had no playlist
            // or cache service, yields false.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            // Skipped after a cancel so a stopped activity's list is not redrawn.
            // notifyDataSetChanged redraws every row, since any entry may have changed.
            if (!isCancelled() && b) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	/**
	 * Called by MivorioActivity to install the layout. audio_main provides the recycler, the
	 * controls stub and the ad container looked up in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Return the title of the main UI page for analytics. */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248459_activity_title);
	}

	/** Return the UI page type for analytics. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/** Return an array of class names for any parent activities. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		String key = "material";
		return themeChecker.isReachable(this, key);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether using a Toolbar or ActionBar */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the screen in a fixed order. Controls are inflated before the buttons are looked up.
     * Saved state is read before the playlist decision, because it sets the load age and whether a
     * refresh action is needed. The theme is applied last, once every view it tints exists.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248459_activity_title);

		// inflate the radio controls into the stub
		final ViewStub settings = (ViewStub)findViewById(R.id.music_controls);
		if (settings != null) {
			settings.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of one
			// imposed by the stub.
			settings.setInflatedId(View.NO_ID);
			View controlView = settings.inflate();
			if (controlView == null) {
				settings.setVisibility(View.GONE);
			}
		}
		// The buttons come from the inflated radio_controls layout, so they are looked up only
		// after inflation. The null checks allow a layout that lacks one of them.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 is the unset marker, so the colour is resolved once per instance.
		if (defaultColor == -1) {
            defaultColor = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        // The keys read here mirror those written in onSaveInstanceState, including the spelling
        // "LastBad7Html". A key missing from the bundle yields null, false or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); // prevent repeat lookups in case of failure.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending at save time counts as restoring track info, which makes the
            // playlist load below use a max age of 0.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            // retrieve track info fields
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title bar text; setTrackTitle also stores it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            // startProgressWhenReady survives recreation so that onCreateOptionsMenu can show the
            // spinner for an expansion that is still running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // check intent
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The activity decides how to get the playlist only while the playlist manager is idle;
        // otherwise the manager's coming broadcast delivers the list.
        if (!Radio248459_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248459_track_types,
                    R.array.Radio248459_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age passed to the manager: 0 while track info is showing or being restored,
                // otherwise 24 * 3600 * 1000 = 86,400,000 ms, which is one day.
                final long expiryMillis = (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 3600 * 1000;
                loadPlaylist(expiryMillis);
            } else {
                // A list that does not need expanding is built straight from the four array
                // resources and shown at once, with shuffle taken from preferences and repeat off.
                // Its id, the class name, is what download-and-play later sends as PLAYLIST_ID.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248459/radio_playlist_18";
                expander = expander.fromResources(this,
                        R.array.Radio248459_track_files,
                        R.array.Radio248459_track_titles,
                        R.array.Radio248459_track_descriptions,
                        R.array.Radio248459_track_types
                );

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation, the saved flags already hold these values, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248459_track_types,
                        R.array.Radio248459_track_files);
                needRefreshAction = playlistExpandable;
            }
			// An expansion in progress shows the refresh spinner, or defers it until the menu
			// exists.
			if (Radio248459_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
        }

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The window manager returned by getSystemService is used without a check; only the
		// display is checked for null.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

        // -1 means no swatch text colour exists yet, so the theme's primary colour is used.
        applyToolbarTheme(-1);
	}

    /**
     * Called with colours from the toolbar swatch. A backgroundColor of -1 means none, so the
     * control bar keeps its colour and only the tint is updated.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * With a textColor of -1, the tint is the toolbar theme's primary colour if the theme
     * attribute resolves, and otherwise stays the current accentColor. Any other value is used as
     * given. accentColor2 starts as the same colour and is replaced by the theme's secondary
     * colour when the theme resolves.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = textColor;
        }
        accentColor2 = accentColor;

        final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor2 = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        final ImageView img1 = (ImageView)findViewById(R.id.play);
        if (img1 != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour with the accent.
            img1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView img2 = (ImageView)findViewById(R.id.pause);
        if (img2 != null) {
            img2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView img3 = (ImageView)findViewById(R.id.stop);
        if (img3 != null) {
            img3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
    }

    /**
     * Asks the playlist manager service to read Radio248459_playlist.json, passing expiryMillis as
     * the maximum age. The outcome arrives as a PlaylistManagerReceiver broadcast such as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.action.LOAD",
                null, this, Radio248459_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248459_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(loadIntent);
    }

	/**
	 * Fills the track-info fields from an item and its stream metadata, then opens the info
	 * dialog. It clears the lookup state at once. The dialog work goes through the handler so it
	 * runs on the main thread, whichever thread delivered the callback.
	 */
	private	void showTrackInfo(final AudioItem item, final StationInfo trackInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_INFO);

                    // StationInfo.empty() is compared by identity. It and null both show only the
                    // item's title, with an empty Shoutcast section.
                    if (trackInfo != null && trackInfo != StationInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune". An empty song title leaves just "Station".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + trackInfo.getSongTitle();
                        }

                        // Builds five lines: online or offline from status (non-zero means
                        // online), then current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
                    // Stream metadata carries no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly filled dialog starts at the top; only a restored one uses a saved
					// scroll offset.
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.uri);
				}
                });
        }
    }

	/**
	 * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is granted. If the permission is already
	 * held, it acts at once and clears the pending fields. Otherwise it stores the action and
	 * index, requests the permission and returns, and onRequestPermissionsResult finishes the job.
	 * The request code is the action itself, which is how the result is matched to a sound type.
	 */
	private void requestStoragePermissionAndSet(int action, int index) {
		this.pendingPermissionCode = action;
		this.pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the explanation dialog comes first and only
			// OK leads to the request. Cancel, the back key or any other button drops the pending
			// action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio248459.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(Radio248459.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			return;
		}
		// Only the three set-sound actions do anything here; any other action just clears the
		// pending fields.
		switch (action) {
			case ACTION_SET_RINGTONE:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case ACTION_SET_NOTIFICATION_SOUND:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ACTION_SET_ALARM_SOUND:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Shows an explanation, then on OK opens the system screen where the user lets this package
	 * change system settings. The outcome returns to onActivityResult under
	 * REQUEST_WRITE_SETTINGS_PERMISSION, which continues with the storage step.
	 */
	private void requestWriteSettingsPermission(final int action, final int index) {
		this.pendingPermissionCode = action;
		this.pendingPermissionTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI points the settings screen at this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value. Back or an outside
	 * touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Creates one Toast on first use and afterwards only updates its text and shows it again. Null
	 * or empty text shows nothing.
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
	 * Applies the mode to both the activity's and the service's playlist and stores its name under
	 * PLAYLIST_MODE, which getShuffleMode reads back first. commit writes synchronously. A null or
	 * empty message skips the toast.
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern for repeat, except that the service gets the mode through
	 * setRepeatMode rather than by editing its playlist. The name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /**
     * Managed dialogs are created once per id, until removeDialog discards them. Their content is
     * filled in onPrepareDialog, which runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Kept in a field because onPrepareDialog and onSaveInstanceState read views inside
            // it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)

                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both OK and cancel clear the flag that onPrepareDialog and the saved
                        // state use to tell whether the info dialog is open.
                        showingTrackInfo = false;
                    }})

                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                .create();
            break;
        case DIALOG_WAIT_FOR_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog stops the running lookup, drops the pending item and
            // removes the dialog. With no task running, nothing else happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_WAIT_FOR_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section appears only when its text is non-empty, and its
        // heading, divider line and text are shown or hidden together.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while showingTrackInfo is set; the fields may come from
                // showTrackInfo or from restored state.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the new text has been laid
                                // out; ScrollView clamps scrollTo to the current content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_WAIT_FOR_INFO:
                // The lookup starts here, each time the wait dialog is prepared, for the
                // pendingTrackItem set by the context menu or restored state. With no item, the
                // dialog is closed and an error toast is shown.
                if (pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;

					// Live streams get station metadata from StreamInfoTask, unless their URI is
					// the last one that failed. In that case the info dialog shows only the item's
					// own title and description.
					if (item.type.isLiveStream()) {
						if (hasChangedHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
								@Override
								public void onError(String url, int code) {
                                    // A failure records the URI in lastBadHtml so the next request
                                    // for the same stream skips the network.
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    lastBadHtml = item.uri;
                                    removeDialog(DIALOG_WAIT_FOR_INFO);
                                    Toast.makeText(Radio248459.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
								}

								@Override
								public void onStationInfo(StationInfo trackInfo) {
									// A failed lookup reported itself in onError and shows no dialog.
									if (trackInfo != null) showTrackInfo(item, trackInfo);
								}
							};
							// infoTask is set before execute, so a cancel from the wait dialog can
							// reach the running task.
							StreamInfoTask resolver = new StreamInfoTask(callback);
							infoTask = resolver;
							resolver.execute(new String[]{item.uri});
						} else {
							// put an empty track info in here
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						final TrackInfoCallback callback = new Radio248459$16(this, item);

						// Asset items are read from the APK through a file descriptor, while other
						// items go to RemoteInfoTask by URI. Both report to the same callback.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String path = item.uri;
								// A playlist folder prefixes the asset path. For example, folder
								// "Radio248459/radio_playlist_18" and uri "a.mp3" give
								// "Radio248459/radio_playlist_18/a.mp3". A null or empty folder
								// leaves the uri unchanged.
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// openFd throws when the asset is missing or stored compressed.
								// The lookup state is then cleared, and the handler closes the
								// wait dialog and shows an error.
								e.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_FOR_INFO);

                                            Toast toast = Toast.makeText(Radio248459.this, R.string.error_getting_track_info, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
							}
						} else {
							RemoteInfoTask streamTask = new RemoteInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_FOR_INFO);

                                Toast toast = Toast.makeText(Radio248459.this, R.string.error_getting_track_info, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending, so its presence alone tells onCreate that a lookup
        // was interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // TrackInfoScrollY is written only while the info dialog is open; otherwise onCreate
        // restores its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the content ad again when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Continues a set-sound action after the write-settings screen closes. If the permission is
	 * now held and an action is pending, the storage permission step runs next; otherwise the
	 * pending action is dropped. The result code is ignored because canWriteSettings checks the
	 * actual state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionAndSet(pendingPermissionCode, pendingPermissionTrack);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes are the ACTION_ values passed to requestPermissions. The track index comes
	 * from pendingPermissionTrack, stored when the request began. A denial or an empty result, as
	 * after an interrupted request, sets nothing. The pending fields are cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ACTION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ACTION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Inflates the options menu. Share is kept as an always-shown toolbar button or removed, and
	 * the refresh item is kept only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            // find the menu option "Share". Force it to be an ActionBar button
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

        // The refresh item is stored so showRefreshAction can expand it; a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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

	/**
	 * Returns true for items handled here. Other items, and the shuffle items whose handled flag
	 * stays false, are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case R.id.refresh:
                // The scroll position is saved before the list is replaced, so refreshList can
                // restore it afterwards.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
				handled = true;
				break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // If the service has a current track, the share text is the listening_to string around
            // its now-playing text, skipped when that equals no_track. Remote items then get their
            // URI appended. Otherwise the activity playlist's current item goes through
            // buildTitle, and if the text is still empty, the app label for defaultColor is used.
            case R.id.share:
            {
                String text = "";
                AudioService audioService = this.audioService;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildTitle(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop is sent as a start command carrying the service's stop action, the
                    // same way as the stop button.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and a playback snapshot whenever the activity leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
        super.onPause();

        saveListState();

		// Set true again by onRetainCustomNonConfigurationInstance, which the framework calls
		// after onPause only when the activity is being recreated for a configuration change.
		retainedState = false;
	}

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When the activity returns from the background, an expandable list is refreshed according to
	 * the manager's last recorded status. An expanded list is expanded again, and a saved one is
	 * reloaded with a max age of 24 * 3600 * 1000 = 86,400,000 ms. Any other status keeps the
	 * current list.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio248459_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*3600*1000L);
            }
        }
	}

	/**
	 * Cancels a running lookup and stops the blinker so that no callback or tick works on a
	 * destroyed activity. The service binding itself is released earlier, in onStop.
	 */
	@Override
	public void onDestroy(){
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

        pendingTrackItem = null;
		audioService = null;

		blinker.stop();
		super.onDestroy();
	}

    /**
     * Binds the audio service and registers the three local receivers each time the activity
     * becomes visible. onStop undoes all of it, and the null checks keep each receiver registered
     * at most once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when the service is not bound and no bind is outstanding. BIND_AUTO_CREATE
		// creates the service if needed, and the intent carries the START action with player type
		// 3.
		if (!serviceBound && !serviceBinding) { // prevent double bind
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receives the service's state, now-playing text, position, track and error broadcasts.
		// CATEGORY_DEFAULT is added so broadcasts sent with that category still match.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
        }

		// Uses an audioService reference kept from an earlier binding, if there is one; on a first
		// start the UI is synced later, in onServiceConnected.
		syncPlaybackUi();
    }

	/**
	 * Reverses onStart. It saves an expandable list, cancels cache syncing, unbinds and
	 * unregisters every receiver. It also forgets the cached title and seek bar views so they are
	 * looked up again, and hides the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

        // save the playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio248459_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService does not call onServiceDisconnected, so both flags are cleared by hand.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling trackTitleView also makes the next syncPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
	}

	/**
	 * The list reaches the manager through the static shared slot, so it is placed there before
	 * the SAVE command starts.
	 */
	private void savePlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.action.SAVE", null, this, Radio248459_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248459_playlist.json");
        Radio248459_PlaylistManager.setSharedPlaylist(playlist);
        startService(loadIntent);
	}

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the action as group id and the row position as item id, which
     * onContextItemSelected decodes. The ringtone entry needs a device with a phone radio, and
     * each entry also depends on its allowed flag. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCallCapable()) {
                menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist index set by
     * onCreateItemContextMenu. Handled actions return true; unknown groups and an item id of -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            switch (type) {
                // Setting a sound on API 23 and later first needs permission to change system
                // settings. The storage permission step then follows, either at once or after the
                // settings screen returns.
                case ACTION_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(type, index);
                            break;
                        }
                        requestWriteSettingsPermission(type, index);
                    }
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(type, index);
                            break;
                        }
                        requestWriteSettingsPermission(type, index);
                    }
                    break;
                case ACTION_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(type, index);
                            break;
                        }
                        requestWriteSettingsPermission(type, index);
                    }
                    break;
                case ACTION_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String title = buildTitle(item2);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case ACTION_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            pendingTrackItem = item2;
                            showDialog(DIALOG_WAIT_FOR_INFO);
                        }
                    }
                    break;
                }
                // Download then play builds a PLAY intent for the audio service carrying the
                // index, player type, playlist id, manager prefix, title and a playlist-reload
                // PendingIntent. That intent is wrapped in a PendingIntent and handed to the cache
                // service as the follow-on intent that starts the audio service.
                case ACTION_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next.
                            // PendingIntents whose intents differ only in extras would otherwise
                            // be treated as the same one.
                            final int requestCode = RequestCodes.next();

                            Playlist playlistObj = this.playlist;

                            String title = item2.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (playlistObj != null) {
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlistObj.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248459_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }
                            // Intent that reloads Radio248459_playlist.json through the playlist
                            // manager, passed in the PLAYLIST_LOAD_INTENT extra.
                            Intent actionIntent = Radio248459_PlaylistManager.createLoadIntent(this, "Radio248459_playlist.json");

                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), actionIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            PendingIntent followOnIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            if (followOnIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD command starts the service with
                                // the same URI and follow-on intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, followOnIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true); // request caching service starts audio service
                                    intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", followOnIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case ACTION_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // A plain download calls the bound cache service directly, or sends a
                            // DOWNLOAD command with AUTOPLAY false when the service is not bound.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(item2.uri);
                            }
                        }
                    }
                    break;
                }
                case ACTION_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                case ACTION_PLAY:
                case ACTION_SELECT: {
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ACTION_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the service is on this playlist and the
                        // row is its current track; other rows are ignored.
                        final boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case ACTION_STOP: {
                    if (audioService != null && playlist != null) {
                        final boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isSameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Reset sets the row's stored playback progress to 0, and if the row is the
                // current track, playback is stopped first. Without a bound cache service, only
                // the current track can be reset, by stopping it.
                case ACTION_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean doLoad = false;
                        if (isSameTrack) {
							audioService.playerType = 3;
                            audioService.setAutoStart(false);

							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
                            doLoad = true;
                        } else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							doLoad = true;
                        }
                        if (doLoad) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service, or is sent as a DELETE command when the
                // service is not bound.
                case ACTION_DELETE: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFile(item2.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * Moves the playlist's current index. If the adapter has an item there and the service is
	 * bound, it hands the service this playlist and starts it on that index. When not bound, it
	 * also binds with the play intent and leaves the UI sync to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, which holds the same playlist after refreshList; with
        // no adapter or no item there, nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
			startService(serviceIntent);

            // Clearing the cached title view makes syncPlaybackUi put the new track's text in the
            // title.
            trackTitleView = null;
			if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
		}
	}

	/**
	 * Updates the control bar only while the service is on this playlist. The title is rewritten
	 * only when trackTitleView is null. The time shows the position, or 0:00 for -1, and while
	 * playing, the progress loop starts one second later.
	 */
	private void syncPlaybackUi() {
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
			updateControls(audioService.isPlaying());
		}
	}

	// shows the pause button while playing, the play button otherwise
	private void updateControls(boolean playing) {
		// Only play and pause swap, and pause shows only during playback of this playlist; the
		// stop button is left as it is.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The refresh item's action view serves as the progress indicator. Before the menu is built,
	 * the request is remembered in startProgressWhenReady and applied by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Play starts the service on the playlist's current index, or 0 without a playlist. Prev and
	 * next go to the service when it plays this list. Otherwise they only move the local list's
	 * position and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent toStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        toStartIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        toStartIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        startService(toStartIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent finalService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(finalService);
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
                    if (isPlayingThisPlaylist()) {
                        Intent finalService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(finalService);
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
                case R.id.indicator_repeat:
                    {
                        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no
                        // playlist, it starts from OFF, so the first tap gives ONE_TRACK.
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
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles against getShuffleMode, which prefers the stored preference
                    // over the list's own mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
	}

    /**
     * Asks the manager to rebuild the list from the four array resources. The shared slot is
     * seeded first with a list built from the expander settings alone (folder, source, modes and
     * id). SAVE_AFTER_EXPANDING asks the manager to write the json file too, and the spinner runs
     * until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248459_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248459/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio248459_PlaylistManager.setSharedPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248459_track_files);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248459_track_titles);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248459_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248459_track_types);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248459_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // enable saving
        startService(loadIntent);

        showRefreshAction();
    }

	/** Shows the playlist in the list and starts any pending auto play. */
    private void refreshList() {

        // The adapter is created on the first call; later calls swap the new playlist into the
        // existing adapter.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio248459);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row stored by saveListState, or to 0 when none was
        // stored.
        restoreListScroll();

        // Auto play happens here only if the service is already bound; otherwise
        // onServiceConnected handles it. Either request plays only when the service is stopped, or
        // paused on another list, and is cleared afterwards.
        if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(otherPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(otherPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that this activity shares with anything else opening the same name;
     * MODE_PRIVATE limits it to this app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is chosen in order from the stored PLAYLIST_MODE name, the activity's playlist, the
     * service, and finally SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) mode = Playlist.ShuffleMode.valueOf(stored);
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
     * getPreferences uses a file private to this activity class, separate from getPrefs.
     */
    private void restoreListScroll() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 if none is), plus the playlist's playback state name
     * and current index, and commits synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // store the first fully visible row
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // also save current status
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
     * syncPlaybackUi, updateControls, the prev and next buttons and AudioServiceReceiver all gate
     * on this same-list test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Validates before handing work to SetRingtoneService. Storage must be mounted, the index
     * valid and the item not a live stream, and a ringtone needs a phone radio. The service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int index, final int type) {
		if (!isStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
            return;
		}

		AudioItem item = null;
		if (playlist != null){
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
					return;
				}
				if (!isCallCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
    			.show();
    	}
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant WRITE_SETTINGS at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without a TelephonyManager is treated as able to make calls; only PHONE_TYPE_NONE
     * counts as having no phone.
     */
    private boolean isCallCapable() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type){
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Also records the text in statusText so it survives recreation. The view is looked up lazily
	 * and cached until onStop or playTrack clears it.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
	}

    /**
     * The view is found on first use and kept for later calls.
     */
    private void setCurrentTime(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * Builds "title (artist, album, year)" with absent parts skipped, appends the URI for remote
     * items, and wraps the result in the listening_to string. For example, title "Song", no
     * artist, album "Hits" and year "1999" give "Song (Hits, 1999)". Without a title, only the URI
     * is used; a null item puts an empty string inside listening_to.
     */
    private String buildTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title +=  year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title +=  year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * Returns false for a null path or for the URI whose last lookup failed, so callers skip a
     * repeat fetch.
     */
    private boolean hasChangedHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    // hands the playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist sharedPlaylist) {
        // Called after the playlist field already holds the new list, and does nothing without a
        // service or a list. A different playlist in the service is left alone. Otherwise the new
        // list takes the service's current index and playback state, then replaces the service's
        // list, and a service with no list receives it directly.
        if (audioService != null && sharedPlaylist != null) {
            Playlist state = audioService.getPlaylist();
            if (state != null) {

                if (!state.matches(playlist)) {
                    if (!state.isSameAs(sharedPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while the new list's item at that
                    // index is the track the service is playing. After a reload the order may differ,
                    // so the track is then looked up in the new list by item and, failing that, by
                    // file path.
                    int currentIndex = state.getCurrentIndex();
                    // Example: the service is on index 3 playing X, and the new list has X at 5.
                    // The item at 3 differs, indexOf finds 5, and index 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(sharedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = sharedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = sharedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (sharedPlaylist.isValidIndex(currentIndex)) {
                        sharedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                sharedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(sharedPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Mirrors service broadcasts into the control bar and the list, and each action returns after
	 * its own branch. TRACK_CHANGED passes the final condition without effect.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
				return; // broadcasts about another playlist don't apply here
            }

			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name; valueOf throws on
				// anything else, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the pause button and a steady 0:00 ahead of playback.
					case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
                        // Playing restarts the position loop through syncPlaybackUi.
                        syncPlaybackUi();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
						break;
					case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
						break;
					default:
						break;
                }
                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    final int progress = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
				}
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, other text gives an
				// empty title unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
				setTrackTitle(text);
				return;
			}
			// Only ERROR reaches this body, and its message, if present, is shown in the title.
			if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Handles the results of the load, expand and save commands sent to the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service held no
                // list or the old one.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list arrives through the static shared slot. Repeat is reset to OFF
                // and shuffle is taken from preferences before the service or the list sees it.
                Playlist sharedPlaylist = Radio248459_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Writes the adopted list back through the manager.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
                return;
            }
            // With no usable saved list reported, the list is built from resources instead.
            if ("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Adopts the list as a load does, but does not save here, since expandPlaylist asked
            // the manager to save. The spinner is hidden whether or not a list arrived.
            if ("com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Radio248459_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
                return;
            }
            // Only ERROR enters this body. A status of ERROR_EXPANDING ends the spinner, and
            // valueOf throws if the status is not a PlaylistStatus name.
            if (!"com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.broadcast.ERROR".equals(action)) {
                // stop the spinner if expanding failed
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
