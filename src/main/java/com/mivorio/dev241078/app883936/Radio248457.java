/*
 * Lists an audio playlist, including live streams, in a RecyclerView and drives playback through a
 * bound AudioService with play, pause and stop buttons, a time label and per-track context menus.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Radio248457_PlaylistManager, which answers with local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers receivers; onStop saves,
 * unbinds and unregisters, so service-driven updates arrive only between them. Most UI updates
 * first check isPlaylistPlaying, meaning the service holds a playlist that isSameAs this screen's
 * playlist field.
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

public class Radio248457 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	int accentColor = -1;
	/**
	 * -1 is 0xFFFFFFFF, so masking with 0xDFFFFFFF yields 0xDFFFFFFF: white at alpha 0xDF (223 of
	 * 255). applyThemeColors overwrites it from the toolbar theme or the swatch accent when those
	 * resolve.
	 */
	private int textColor = -1 & 0xDFFFFFFF;
	private int accentTextColor = -1 & 0xDFFFFFFF;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * audioBinding is raised before bindService and audioBound on connection; onStart binds only
	 * when both are false, so a second onStart before the callback arrives does not bind again.
	 * onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private String statusText;

	/**
	 * True while the track-info dialog is meant to be visible; saved in the bundle, read by
	 * onPrepareDialog to decide whether to fill the view, and cleared by the dialog's OK button or
	 * cancel.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Values the track-info dialog displays. The fetch callbacks fill them, onPrepareDialog reads
	 * them, and onSaveInstanceState stores them so the dialog can be rebuilt after recreation
	 * without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the track-info ScrollView, captured on save while the dialog shows and
	 * reapplied by a posted scrollTo in onPrepareDialog; the fetch paths reset it to 0 for new
	 * info.
	 */
	int trackInfoScrollY;

	/**
	 * The fetch currently running for the track-info dialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by each completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. Non-null means the progress dialog should start a fetch;
	 * it is saved as a parcelable, and a restored value also forces onCreate to load the playlist
	 * with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * A stream URL equal to this makes isNewHtml false, so onPrepareDialog shows empty station
	 * info instead of starting a StreamInfoTask. Being volatile, a write from any thread is seen
	 * by later reads on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist comes through the playlist manager (load, expand, save) rather than
	 * being built once from resources; it decides onStop saving and onRestart reloading.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef; the result can still be null, so
			// each later step here checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			// Refreshes title, time and buttons first, so a service already playing this playlist
			// shows its state before the playlist hand-off below.
			updateNowPlaying();

			// A service paused on this same playlist resumes the blinking time label that marks
			// the paused state.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds an equivalent, non-empty list, this
						// screen adopts the service's instance so its current index and state
						// match what is playing. An empty or missing service list receives ours
						// instead. A different non-empty list is left untouched.
						if (playlist.isSameAs(servicePlaylist)) {
							// Use the player's version of the playlist
							playlist = servicePlaylist;

							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// Set the player's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// An AutoPlayTrack extra plays that index only if the service is stopped, or
					// paused on some other playlist; playback of this list is never restarted. The
					// value is reset to -1 either way, so it fires at most once.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() ||
								audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag drops; audioService still refers to the old instance until onDestroy
			// clears it.
			audioBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSession cacheLoader;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The service's working file is set before the entries stored under this activity's
			// own cache file name are merged into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio248457_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Dropped with the connection, since it belongs to the service that has gone.
			cacheLoader = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Both use -1 for nothing pending. pendingRingtoneType actually holds the playlist index of
	 * the item waiting for a permission (setRingtoneAfterPermission stores its index argument
	 * here); the ringtone type comes from permissionRequestCode.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Set true when the framework asks for a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Cancelled and dropped in onStop so a running reconciliation does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so quick successive messages replace the shown text instead
	 * of queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Track index to start once the service and playlist are both ready; -1 means none. Read from
	 * the launching intent in onCreate.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a refresh spinner requested before the menu existed;
	 * onCreateOptionsMenu starts it then. needRefreshAction decides whether the refresh item stays
	 * in the menu at all.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;

	private boolean blinkToggle = false;

	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity, the UI
	 * thread; fetch callbacks use it to touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the time label between visible and invisible. It is started when playback of
	 * this list pauses and stopped on Stopped, Preparing and Playing, where the label is forced
	 * visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkToggle) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkToggle = !blinkToggle;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself on pause or stop and updateNowPlaying restarts it. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Display rotation seen at creation; -1 until onCreate reads it.
	 */
	private int lastRotation = -1;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart, which registers all three receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio248457_activity_title);

		// The control panel is inflated from a stub; NO_ID lets the inflated root keep its own
		// layout id, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button lookup tolerates a layout without that button; updatePlayPauseButtons
		// repeats the same lazy lookup.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ColorUtils.getDefaultColor(this);
		}

		boolean showingInfo = false;
		// Restoring a pending item marks showingInfo, which later makes the playlist load ignore
		// any cached copy (max age 0).
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Reapplies the last title text so the label matches what it showed before recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is requested from it with a one-day
		// maximum age (24*60*60*1000 = 86,400,000 ms), or 0 if an info dialog is involved;
		// otherwise the list is built on the spot and given to the adapter.
		if (!Radio248457_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248457_track_types, R.array.Radio248457_track_files);
			long maxAge = 24 * 60 * 60 * 1000L;
			if (playlistExpandable) {
				needRefreshAction = true;
				if (showingTrackInfo || showingInfo) {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				// Non-expandable path: the playlist is built synchronously from the file, title,
				// description and type arrays, with shuffle from preferences and repeat forced
				// off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio248457/radio_playlist_16";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio248457_track_files, R.array.Radio248457_track_titles, R.array.Radio248457_track_descriptions, R.array.Radio248457_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		} else {
			// The manager is busy, so its answer will arrive by broadcast once onStart registers
			// the receiver. The flags are recomputed only on a fresh start; after recreation they
			// came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio248457_track_types, R.array.Radio248457_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio248457_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Check orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// -1 asks applyThemeColors to derive colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Persists scroll position and current track every time the screen leaves the foreground,
		// before any later save or destroy.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys here must match the ones onCreate reads. The scroll offset is taken from the live
		// view only while the dialog shows; otherwise none is written and onCreate falls back to
		// 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar with a share icon; when disabled the item is removed
		// from the menu.
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		// The refresh item is kept only for expandable playlists; a spinner requested earlier
		// through startRefreshAnimation starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll state is saved before expanding, because the expanded playlist
				// replaces the adapter contents and updateAdapter restores from these saved
				// values.
				saveListState();
				expandPlaylist();
				result = true;

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			// Shuffle choices leave result false, so the item also reaches the superclass handler.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share: {
				String info = "";

				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, and appends the URI for remote items. Without a service track it
				// falls back to the local current item, and finally to the accent colour's label.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (info.length() > 0) {
							info += " ";
						}
						info += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					info = buildNowPlayingText(currentItem);
				}

				if (info.length() == 0) {
					info = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, info);
				startActivity(intent);

				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a service intent using the service's own stop action and
					// class.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;

		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a preference changed elsewhere applies when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBinding) {
			audioBinding = true;
			// Binding uses a START action with player type 3, the same type every playback path
			// here assigns to the service.
			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// it, so registrations stay one per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, which would write the same file.
		if (playlistExpandable && !Radio248457_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds afresh.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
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
		// The title view and seek bar are dropped so they are looked up again; a null title view
		// also lets updateNowPlaying reload the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch and drops the service reference before the superclass tears down;
		// the blink timer is stopped so it stops touching the label.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTask.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or 0 without a playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEvent();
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
			// When the service holds this playlist it moves tracks itself; otherwise only the
			// local index moves and the list is redrawn to show the new selection.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, based on the stored preference first.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; without a playlist it starts from
			// OFF, so a tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(selectedPosition)) {
				AudioItem item = playlist.getItem(selectedPosition);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					// Each entry's group id picks the action (6 info, 1 ringtone, 2 notification,
					// 3 alarm, 4 share) and its item id carries the playlist position, which
					// onContextItemSelected reads back.
					menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone option needs a device with a phone radio; setAsRingtone repeats
				// that check.
				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set when the menu was built; -1 passes straight to
		// the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						String info = "";

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								info = buildNowPlayingText(audioItem);
								if (info.length() == 0) {
									info = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, info);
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
				// Ringtone, notification and alarm share one flow: with system-settings write
				// access go straight to the storage permission step, otherwise first send the user
				// to the settings screen and resume in onActivityResult.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(REQUEST_READ_EXTERNAL_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneAfterPermission(REQUEST_READ_EXTERNAL_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_READ_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The fetch itself starts in onPrepareDialog, which runs each time the
							// progress dialog is shown.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				// Download-then-play: a service PendingIntent carrying track index, playlist id,
				// manager prefix, title and a nested load PendingIntent is handed to the cache
				// service, directly when bound or through a DOWNLOAD intent with AUTOPLAY set.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Separate request codes from RequestCodes.next keep the two
							// PendingIntents distinct, since getService with flag 0 returns an
							// existing one for an equal intent and code.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248457_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
							}
							Intent loadIntent = Radio248457_PlaylistManager.loadIntent(this, "Radio248457_playlist.json");
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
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
				// Download without playing: direct call when the cache service is bound, otherwise
				// a DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable items
				// are skipped.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
					playTrack(position);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the chosen row is the service's current track in
				// this same playlist.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Resets saved progress to 0, first stopping playback when the row is the one
				// playing; the list is redrawn only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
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
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								cacheService.removeCachedFile(audioItem.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Any handled group consumes the event; unknown groups fall to the superclass above.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog creates it anew and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		final ScrollView scrollView;
		// Every section hides its heading, separator and text together when its value is null or
		// empty, so an empty field leaves no blank block.
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View separatorView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				separatorView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear!= null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its text;
							// scrolling earlier would be clamped to the unlaid content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			if (pendingItem != null) {
				String filename = pendingItem.uri;
				// Live streams query station info unless the URL matches lastBadHtml, in which
				// case an empty StationInfo is shown without a network call.
				if (pendingItem.type.isLiveStream()) {
					// Stream
					if (isNewHtml(filename)) {
						final AudioItem item = pendingItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio248457$15(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{filename});
					} else {
						showTrackInfo(pendingItem, StationInfo.empty());
					}
				} else {
					final AudioItem item = pendingItem;
					// The callback clears fetch state at once but defers dialog work to the UI
					// handler. A null TrackInfo yields a null title, which falls back to the
					// item's own title, and empty album, artist and year, which hide those
					// sections.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							final String title = (info != null) ? info.title : null;
							final String album = (info != null) ? info.album : "";
							final String artist = (info != null) ? info.artist : "";
							final String year = (info != null) ? info.year : "";
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							// Asset paths are relative to the playlist folder when one is set,
							// e.g. folder "a/b" and file "c.mp3" open "a/b/c.mp3".
							String relativeFile = filename;
							String playlistFolder = playlist.folder;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								relativeFile = playlistFolder + "/" + filename;
							}

							AssetFileDescriptor assetDescriptor = getAssets().openFd(relativeFile);

							assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Radio248457.this, getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{filename});
					}
				}
			} else {
				// Reached when the progress dialog shows with no item, e.g. after it was rebuilt
				// without one; it is dismissed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Radio248457.this, getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	private static String getAnalyticsEvent() {
		// Always returns "radio_event".
		return "Radio".toLowerCase()+"_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248457_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable playlist asks the manager's status: EXPANDED
		// triggers a new expansion, SAVED a load with a one-day maximum age; other states do
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio248457_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		// -1 means no background colour came with the swatch, so the panel keeps its colour.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonPanel != null) {
				buttonPanel.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 (no row fully visible, e.g. an empty list) is stored as 0. commit writes
			// synchronously, so the values exist before the activity can be killed.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private void restoreScroll() {
		// Reads the index saveListState wrote; called on each adapter update so a replaced
		// playlist scrolls back to the same row.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * False for a null URL and for the URL saved as lastBadHtml; only then is a station query
	 * skipped.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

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
	 * The adapter is created once and later only given the new playlist, then the scroll is
	 * restored. Auto-play follows the same rule as onServiceConnected and needs both a playlist
	 * and a bound service; with nothing pending the pending flag is left as is.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248457) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * OK and Cancel both report to the same listener, which tells them apart by the button
	 * constant; cancelling by back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, yesListener)
				.setNegativeButton(android.R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Codes 1 to 3 serve both as permission request codes and as the selector of ringtone type; 50
	 * marks the return from the write-settings screen.
	 */
	private static final int REQUEST_READ_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_READ_EXTERNAL_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, so any code using the same name reads the same REPEAT_MODE and
		// PLAYLIST_MODE values.
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, persists it and shows the optional
	 * message; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		// A stored name wins and must match a ShuffleMode constant exactly, or valueOf throws.
		// Without one, the local playlist's mode, then the service's, then SEQUENTIAL is used.
		String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (stored != null) playlistMode = Playlist.ShuffleMode.valueOf(stored);
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Both the local and the service playlists get the mode, since they may be different
	 * instances, before it is persisted.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyThemeColors(int accentColor) {
		// -1 derives the colour from the toolbar theme's primary colour; a theme id of 0 leaves
		// textColor unchanged. The secondary colour is again derived when a theme exists.
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = accentColor;
			}
		} else {
			textColor = accentColor;
		}

		accentTextColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			// SRC_IN keeps each icon's shape and replaces its colour with textColor.
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(textColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(textColor);
		}

		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types have labels; any other value throws.
		throw new IllegalArgumentException("Invalid type: "+ringtoneType);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings grant, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only a reported PHONE_TYPE_NONE counts as no telephony; a missing manager still counts
		// as having it.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the request so the permission callback knows which item and type to apply. Without
	 * storage permission it shows a rationale prompt or requests directly; with it, the code picks
	 * the type and the pending values are cleared.
	 */
	private void setRingtoneAfterPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio248457.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_READ_EXTERNAL_STORAGE_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_READ_EXTERNAL_STORAGE_ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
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

	private void setAsRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams cannot be set, and a ringtone is refused on devices without
					// telephony; other cases hand item, folder and type to SetRingtoneService.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Pause shows only when the caller reports
		// playback and the service holds this list.
		final boolean playing = (isPlaying && isPlaylistPlaying());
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

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// Hands the given playlist to the audio service, carrying over the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service list that matches this screen's current list skips the index fix-up.
				// Otherwise it must be the same list as newPlaylist, or the hand-off is abandoned.
				// Example: service playing X at index 4 in the old list, X at 2 in the new;
				// getItem(4) differs, indexOf finds 2, and setCurrentIndex(2) follows.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points, in the new list, at the
					// item the service is playing. Otherwise that item is searched for in the new
					// list, first as an item and then by file name; -1 leaves the new list's index
					// alone.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it had a playlist, so the
				// adapter reflects whether that list is playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, against the old list. As && binds tighter
				// than ||, it is false when the service is missing or holds a list that is not the
				// old one; a service with no list still attaches.
				boolean attachToService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}

				// Loaded playlists always start with repeat off and shuffle from preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio248457_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					// Saves straight back so the file and the manager's current playlist match
					// this list.
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or stale load falls back to building the list afresh by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean attachToService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio248457_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops after an expansion even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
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

	private void updateNowPlaying() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				// A null title view marks the title as not yet set since onStop or playTrack, so
				// the service text is loaded only then; later changes arrive by broadcast.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String durationText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(durationText);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the one-second progress loop only while the service reports playing.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlaylistPlaying() {
		boolean result = false;
		// True only when the service holds a list that isSameAs ours, whatever its playback state;
		// UI updates use it to ignore broadcasts about other playlists.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				result = true;
			}
		}
		return result;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248457_PlaylistManager.class);

		// The manager is seeded with a freshly built, empty-sourced playlist carrying folder,
		// modes and id, and the intent names the four resource arrays to expand;
		// SAVE_AFTER_EXPANDING makes it write the file too. The answer returns as
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio248457/radio_playlist_16";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio248457_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248457_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248457_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248457_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248457_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248457_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.SAVE", null, this, Radio248457_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248457_playlist.json");
		// The playlist to save passes through the manager's static current playlist, so it must be
		// set before the service starts.
		Radio248457_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.LOAD", null, this, Radio248457_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248457_playlist.json");
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved file
		// within maxAgeMillisecs exists, which makes the receiver expand instead.
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter; without an adapter item or a service the index moves
		// locally but nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updateNowPlaying read the new track's
			// text.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// then refreshes the display.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is saved in the bundle, so the label text survives recreation even before the
		// service reconnects.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist, so another
			// screen's playback leaves this one untouched.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant exactly for valueOf to
				// succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared, except when it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updateNowPlaying restarts the progress loop, which ends on its own when
						// playback pauses or stops.
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so row indicators follow the
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				String text;
				if (seekBar != null) {
					// Missing SEEK_POSITION extras count as 0 and show "0:00".
					int currentSeconds = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeconds);
					text = TimeFormatter.format(currentSeconds);
					setCurrentTimeText(text);
				} else {
					int currentSeconds = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					text = TimeFormatter.format(currentSeconds);
					setCurrentTimeText(text);
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while stopped, real text is blanked
				// unless the label already shows the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Title with details reads "Title (artist, album, year)" with only present parts, e.g.
		// artist "A", no album, year "1999" gives "Song (A, 1999)". Remote items append " " and
		// the URI; without a title the URI alone is used. A null item yields the format with "".
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title = item.title;
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				} else {
					title = item.title;
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	void showTrackInfo(final AudioItem item, final StationInfo info) {
		// Fetch state is cleared at once, while dialog changes are posted to the UI thread.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String string = "";
					// StationInfo.empty() is compared by reference; an empty or null info shows
					// only the item title.
					if (info == null || info == StationInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						// Station details form one block, each line joined by the platform
						// separator: online if status is non-zero, otherwise offline, then current
						// and unique listeners, peak, maximum and bitrate. The song title follows
						// the item title after a blank line.
						String lineSeparator = System.getProperty("line.separator");
						String trackTitle = info.getSongTitle();
						if (trackTitle.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						if (info.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						string = status
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = string;

					// Artist, album and year are blanked so their sections hide in the stream
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// Stores the pending request, then offers the system write-settings screen for this
		// package; its return lands in onActivityResult with REQUEST_WRITE_SETTINGS.
		permissionRequestCode = requestCode;
		pendingRingtoneType = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// With access granted and both pending values set, the ringtone flow resumes at the
			// storage permission step; otherwise the pending request is dropped.
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneAfterPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant applies the type chosen by the request code to the stored item index; a denial
		// does nothing. Unknown codes go to the superclass, and the pending values are always
		// cleared afterwards.
		switch (requestCode) {
			case REQUEST_READ_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_READ_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_READ_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Reconciles cache entries with the playlist off the UI thread: pinned entries lose the pin
	 * when their file is gone or caching is off, downloaded ones gain it or reset to NONE, queued
	 * ones download if auto-download is on, and play states follow the service. It returns whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio248457 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean queueForCache = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, a placeholder from AudioItem.empty()
					// stands in for the current item; the play-state updates below also require
					// samePlaylist.
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked before every item, so onStop's cancel ends the loop
					// between entries.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean currentItem = item.isSameAs(current);
							if (activity.cacheService.isInCache(fileName)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
								if (cacheItem.pinned) {
									// A file counts only if caching is enabled, the entry names a
									// non-empty file and that file exists at the service's path
									// for it.
									boolean cacheExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheExists) {
										activity.cacheService.setPinned(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheExists) {
										activity.cacheService.setPinned(fileName, true);
									} else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (queueForCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItem)) {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of this list is marked STREAMING or PLAYING while
							// playing, or PAUSED; a stopped service leaves its entry as is.
							if (samePlaylist && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin and download fixes run; no play state is
					// changed.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (activity.cacheService.isInCache(fileName)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
								if (cacheItem.pinned) {
									boolean cacheExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!cacheExists) {
										activity.cacheService.setPinned(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (cacheExists) {
										activity.cacheService.setPinned(fileName, true);
									} else {
										activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
			// when something changed and the task was not cancelled.
			boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
