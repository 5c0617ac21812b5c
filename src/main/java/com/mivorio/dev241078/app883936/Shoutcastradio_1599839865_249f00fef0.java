/*
 * Runs a radio playlist screen that lists audio items in a RecyclerView, controls playback through
 * a bound AudioService, and shows per-item track or station details in dialogs. At creation the
 * playlist is either built directly from resource arrays or requested from the playlist manager
 * service, which answers with local broadcasts that PlaylistManagerReceiver turns into the shared
 * playlist field. onStart binds the player and registers the three receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters them, so service-dependent methods must tolerate a
 * null audioService between those calls. Context-menu choices lead to ringtone setting behind two
 * permission flows, sharing, track info lookup by async tasks, and cache download commands.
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
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as its own click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshAdapter.
 */
public class Shoutcastradio_1599839865_249f00fef0 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Holds the last toolbar background color that was not -1, which is also painted onto the
	 * player controls bar.
	 */
	private int toolbarColor;
	/**
	 * -1 means no color chosen yet; onCreate then takes ColorUtils' default, and the share actions
	 * use its label as fallback text.
	 */
	int themeColor = -1;

	// Service binding
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, onStop unregisters and nulls it, so repeated onStart calls
	 * never register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession cacheSession;
	/**
	 * Cancelled and cleared in onStop so it does not outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated once per TRACK_INFO_DIALOG creation in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved across recreation and applied by a posted scrollTo
	 * after the description is filled.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings feed the info dialog; a null or empty value hides that section's heading,
	 * divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null in saved state means the fetch dialog was up,
	 * which makes onCreate reload the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running info fetch, kept so it can be cancelled from onDestroy or from the progress
	 * dialog's cancel.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from a StreamInfoTask error callback and read on the UI thread, hence volatile; it
	 * holds the URI of the last stream whose info fetch failed, so asking again for that same
	 * stream skips the network.
	 */
	volatile String lastBad7Html;

	/**
	 * -1 means nothing pending; otherwise the context-menu group (1 ringtone, 2 notification, 3
	 * alarm) and row waiting on a permission answer.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True when the track resources need expanding by the playlist manager; it is saved in
	 * instance state and decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next playlist arrival or service connection starts track 0; every path that
	 * acts on it resets it to false.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed once,
	 * by the service connection or by refreshAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	// Recycler view and layout manager for list
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs and whenever the refresh item is removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
	 * start it; also saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * The list this screen shows; it may be swapped for the service's own instance when both are
	 * the same playlist, so changes to its index or modes reach the service too.
	 */
	private Playlist playlist;

	// The text view to show progress within a track
	private TextView timeCurrentView;

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Starting tint for the controls until applyToolbarColor replaces it.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	// The string to display as the url or the current track or both
	private TextView trackTitleView;
	/**
	 * Mirrors whatever setStatus last wrote, even when no title view exists, so instance state can
	 * restore it.
	 */
	private String statusText;

	/**
	 * True while the info dialog is meant to be visible; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;

	/**
	 * Ids for the managed dialog API: showDialog leads to onCreateDialog once and onPrepareDialog
	 * on each show.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single reused Toast, so quick toggles replace the shown text instead of queueing messages.
	 */
	private Toast toast = null;
	/**
	 * serviceBound tracks an actual connection while bindRequested blocks onStart from issuing a
	 * second bind while one is pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and which choices
	 * onContextItemSelected acts on.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the field, so it posts to the thread that constructs the activity; task
	 * callbacks use it to run dialog and field updates there.
	 */
	private final Handler handler = new Handler();

	/**
	 * The binding is started by onStart and, when not yet bound, by playTrack; onConnected
	 * reconciles the activity's playlist with the one the service holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder and dereferenced through serviceRef; the null
			// checks below cover a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			// A paused service on this same playlist resumes the blinking time display the screen
			// had before it was recreated.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// A non-empty service list that isSameAs ours replaces our instance so both share the
			// index and state; an empty or null service list receives ours; a different non-empty
			// list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// playerType 3 is the same value this activity puts in every PLAYER_TYPE
						// extra it sends.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A pending auto-play index wins over playFirstOnLoad; the return skips the
				// track-0 start, and both are consumed so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
					return;
				}
				if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache at the shared current file, then merges this activity's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Shoutcastradio_1599839865_249f00fef0_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The session belongs to the connection, so it is dropped with it.
			cacheSession = null;
		}
	};

	/**
	 * Returns "radio_event"; the call sites below discard the result.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599839865_249f00fef0_activity_title);
	}

	/**
	 * Also clears the deferred flag so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Before the menu exists there is no item to expand, so the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Whether this activity is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * False when either side is null; otherwise it depends on Playlist.isSameAs against the
	 * service's current list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A null html counts as not different, so a null stream URI goes straight to empty station
	 * info without a fetch.
	 */
	private boolean differsFromLastBad(String html) {
		return html != null && !html.equals(lastBad7Html);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 the system-settings write permission needs no runtime grant, so it counts as
	 * held.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only an explicit PHONE_TYPE_NONE reports no phone; a missing TelephonyManager is treated as
	 * having one.
	 */
	private boolean hasPhone() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs a connected cache service and a non-empty file name, then checks that the file exists
	 * at the path the service builds for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A background color of -1 leaves the controls bar as it is; the text tint is reapplied either
	 * way.
	 */
	@Override // MivorioActivity
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout llPlayerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llPlayerControls != null) {
				llPlayerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Builds the controls, list and state, then picks how the playlist arrives: started loading,
	 * built from resources, or left to a load already in progress. The service is not bound yet
	 * here, so playback starts are deferred to the service connection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1599839865_249f00fef0_activity_title);

		// The music_controls stub is swapped for radio_controls; an inflated id of -1 (View.NO_ID)
		// keeps whatever id the inflated root has in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when the fields are still null, the same lazy pattern
		// updatePlayPauseButtons uses.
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

		// Find the recycler view for the list of items in the playlist
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, which lets it skip relayout of its own
		// bounds.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}

		boolean showingOrGettingInfo = false;
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingOrGettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			// A non-null fetch item means the progress dialog was up, which is counted like a
			// visible info dialog.
			gettingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showingOrGettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setStatus puts the saved title back into the view as well as the field.
			if (statusText != null) {
				setStatus(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;
		// When no load is running, an expandable playlist is requested from the manager and a
		// plain one is built synchronously from the four resource arrays.
		if (!Shoutcastradio_1599839865_249f00fef0_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599839865_249f00fef0_track_types,
					R.array.Shoutcastradio_1599839865_249f00fef0_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// 86400000 ms is 24 hours; a saved file older than that is not accepted. With the
				// info dialog showing or being fetched, maxAge 0 is passed instead.
				if (!showingTrackInfo && !showingOrGettingInfo) {
					maxAge = 86400000;
				} else {
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {
				// The folder prefixes asset file names and the class name becomes the playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Shoutcastradio_1599839865_249f00fef0/radio_playlist_57";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Shoutcastradio_1599839865_249f00fef0_track_files,
						R.array.Shoutcastradio_1599839865_249f00fef0_track_titles,
						R.array.Shoutcastradio_1599839865_249f00fef0_track_descriptions,
						R.array.Shoutcastradio_1599839865_249f00fef0_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle comes from saved preferences, with repeat always starting OFF.
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// A load is already running, as after rotation, so none is started; the expandable
			// flag is recomputed only on a fresh launch, otherwise the restored one stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1599839865_249f00fef0_track_types,
						R.array.Shoutcastradio_1599839865_249f00fef0_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Re-shows the spinner for an expansion still running in the manager.
			if (Shoutcastradio_1599839865_249f00fef0_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowService.getDefaultDisplay();
		if (defaultDisplay != null) {
			// The rotation at creation is kept in lastRotation.
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 asks for the toolbar theme's primary color rather than a swatch color.
		applyToolbarColor(-1);
	}

	/**
	 * With -1 the text color comes from the toolbar_theme attribute's primary color, and keeps its
	 * previous value if that attribute is missing; the accent falls back to the text color. The
	 * chosen color tints the play, pause and stop icons and both text views.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int toolbarTheme;
			if ((toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
				this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.textColor = textColor;
		}
		this.accentColor = this.textColor;
		int toolbarTheme;
		if ((toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)) != 0) {
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}
		ImageView playIcon;
		playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon;
		pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle;
		trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.textColor);
		}
		TextView currentTime;
		currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.textColor);
		}
		ImageView stopIcon;
		stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, which
	 * PlaylistManagerReceiver handles; maxAge is passed in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistIntent;
		playlistIntent = new Intent(
				"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.action.LOAD",
				null, this,
				Shoutcastradio_1599839865_249f00fef0_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599839865_249f00fef0_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards, then restores the
	 * saved scroll. Afterwards it may start a pending auto-play index or track 0.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_shoutcastradio_1599839865_249f00fef0));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		// Auto-play only starts when the service is stopped or paused on another playlist;
		// otherwise the index is dropped without playing, e.g. autoPlayTrack 4 while the service
		// plays this list is just reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!playFirstOnLoad) {
				// Nothing is pending, so this returns before touching playFirstOnLoad.
				return;
			} else {
				boolean samePlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			playFirstOnLoad = false;
		}
	}

	/**
	 * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, as opposed to the activity's own
	 * getPreferences used for scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the saved preference, then our playlist's mode, then the service's,
	 * then SEQUENTIAL. The stored string must be a ShuffleMode constant name, as setShuffleMode
	 * writes it with name().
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
	 * Reads the index saveListPosition stored; 0 when none was saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		int position = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (no such row) stored as 0, plus the
	 * playlist's playback state and current index; commit writes synchronously before returning.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", position);

		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string instead of
					// leaving the heading blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section follows the same rule: a non-empty value shows heading, divider and
				// text; otherwise all three are GONE.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
						(TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable, after the newly set
						// text has been laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem pi;
			pi = gettingTrackInfoItem;
			// With no item to fetch, dialog removal and the error toast are posted to the handler
			// rather than done inside this prepare call.
			if (pi == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Shoutcastradio_1599839865_249f00fef0.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			} else if (pi.type.isLiveStream()) {
				if (differsFromLastBad(pi.uri)) {
					gettingTrackInfoItem = pi;
					StreamInfoTask.DownloadListener streamCallback = new StreamInfoTask.DownloadListener() {
						@Override
						public void onStationInfo(StationInfo station) {
							showTrackInfo(pi, station);
						}

						@Override
						public void onError(String url, int code) {
							lastBad7Html = pi.uri;
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
					trackInfoTask = streamTask;
					streamTask.execute(pi.uri);
				} else {
					showTrackInfo(pi, StationInfo.empty());
				}
			} else {
				// Files use a TrackInfoCallback; its title falls back to the item's own title when
				// the fetched one is empty, and the station section is always blank.
				gettingTrackInfoItem = pi;
				TrackInfoCallback infoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : pi.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = pi.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				// Asset paths are the folder plus "/" plus the item URI, using the default folder
				// when there is no playlist; an IOException from openFd clears the fetch state and
				// shows the error toast.
				if (pi.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					trackInfoTask = assetTask;
					try {
						String filename = pi.uri;
						String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599839865_249f00fef0/radio_playlist_57";
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						assetTask.execute(getAssets().openFd(filename));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									Toast.makeText(Shoutcastradio_1599839865_249f00fef0.this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// Any non-asset item is fetched by URI with RemoteInfoTask.
					RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
					trackInfoTask = remoteTask;
					remoteTask.execute(pi.uri);
				}
			}
		}
	}

	/**
	 * Clears the fetch state immediately, then posts the dialog swap. With no station data (null
	 * or the StationInfo.empty() instance by reference) only the item title is shown; otherwise
	 * the song title follows two line breaks, and the station section lists status, listeners,
	 * peak, max and bitrate, one per line.
	 */
	private void showTrackInfo(AudioItem pi, final StationInfo station) {
		final AudioItem item;
		item = pi;
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String separator = System.getProperty("line.separator");
					if (station == null || station == StationInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// An empty song title leaves just the item title, with no trailing blank
						// lines.
						if (station.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator +
									station.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline and any other value as online.
						String onlineText = (station.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineText +
								separator +
								getString(R.string.metadata_current_listeners,
										station.currentListeners, station.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners,
										station.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners,
										station.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate,
										station.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Example: title "Song", album "A", artist empty, year "1999" gives "Song (A, 1999)"; a remote
	 * item then gets a space and its URI. Without a title only the URI is used, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			boolean havetitle = title != null && title.length() > 0;
			if (havetitle) {
				listeningText = title;
				String album = item.album;
				boolean haveAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean haveArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					listeningText += " (";
					if (haveAlbum) {
						listeningText += album;
						if (haveArtist) {
							listeningText += ", " + artist;
						}
						if (haveYear) {
							listeningText += ", " + year;
						}
					} else if (haveArtist) {
						listeningText += artist;
						if (haveYear) {
							listeningText += ", " + year;
						}
					} else if (haveYear) {
						listeningText += year;
					}
					listeningText += ")";
				}
				if (item.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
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
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one they fall through to the superclass.
				if (playlist == null) {
					handled = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist == null) {
					handled = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist == null) {
					handled = false;
				} else {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can reopen at the same
				// row.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share: {
				String shareText = "";
				// Share text prefers the service's now-playing text (unless it is the no_track
				// string) plus the URI of a remote item, then the playlist's current item, then
				// the theme color label.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ColorUtils.getLabel(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Updates the shuffle mode on our playlist and on the service's list, which may be a different
	 * instance, then saves it so getPlaylistMode returns it next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist aPlaylist;
		if (audioService != null) {
			aPlaylist = audioService.getPlaylist();
		} else {
			aPlaylist = null;
		}
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The repeat mode goes through the service's own setter as well as onto our playlist, and is
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			//noinspection ResourceType
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. The status is rewritten only when
	 * trackTitleView is null, as after playTrack or onStop cleared it, and a position of -1 shows
	 * 0:00. While playing it schedules progressRunnable one second later.
	 */
	private void updateNowPlaying() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setStatus(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}
			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * A true playing flag is ignored when the service is on another playlist, so this screen then
	 * shows play. Exactly one of play and pause is visible whenever both are found.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Position is saved on every pause so restoreScroll can return to it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Shoutcastradio_1599839865_249f00fef0_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Polls the service's position once a second and reschedules itself only while playing, so a
	 * pause or stop ends the loop. It posts through the seek bar when there is one and through the
	 * time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick applies timeVisible to the time view and then flips it, making the elapsed time
	 * blink while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time view visible, so a stop between ticks never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar to 0 and the time to 0:00, looking the bar up if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Records the text first so it survives in instance state even when the view is not found.
	 */
	private void setStatus(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current index, gets the item from the adapter and stops if there is none. With a
	 * service it hands over our playlist and sends a play intent with the index, then binds if
	 * needed or refreshes now-playing. trackTitleView is cleared so updateNowPlaying rewrites the
	 * status.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent serviceIntent =
					new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(serviceIntent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private static final String EXTRA_TRACK_INDEX =
			"com.mivorio.dev241078.app883936.extra.TRACK_INDEX";

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int lastRotation = -1;

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent =
					new Intent("com.mivorio.dev241078.app883936.audio.action.START",
							null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				mLocalBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				mLocalBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter(
							"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				mLocalBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Shoutcastradio_1599839865_249f00fef0_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * The intent carries only the file name; the list itself is handed over through the manager's
	 * setCurrentPlaylist, so that must happen before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.action.SAVE",
				null, this,
				Shoutcastradio_1599839865_249f00fef0_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599839865_249f00fef0_playlist.json");
		Shoutcastradio_1599839865_249f00fef0_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Passes an empty template playlist (folder, modes, id) through setCurrentPlaylist, plus the
	 * four resource array ids and the file name. SAVE_AFTER_EXPANDING makes the manager save the
	 * result itself, which is why the EXPANDED handler does not call savePlaylist.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Shoutcastradio_1599839865_249f00fef0_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Shoutcastradio_1599839865_249f00fef0/radio_playlist_57";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Shoutcastradio_1599839865_249f00fef0_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1599839865_249f00fef0_track_files);
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1599839865_249f00fef0_track_titles);
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1599839865_249f00fef0_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1599839865_249f00fef0_track_types);
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599839865_249f00fef0_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshProgress();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newList) {
		// If the service list matches ours the index is kept as is; if it neither matches ours nor
		// isSameAs the new list, the service keeps its list untouched. Otherwise the new list is
		// aligned to the service's track, given its playback state, and handed to it.
		if (audioService == null || newList == null) {
			return;
		}
		Playlist audioServiceList = audioService.getPlaylist();
		if (audioServiceList != null) {
			if (!audioServiceList.matches(playlist)) {
				if (!audioServiceList.isSameAs(newList)) {
					return;
				}
				// Match the new list's position to the track the service is on
				int currentTrack = audioServiceList.getCurrentIndex();
				// A -1 index, or an index whose item in the new list differs from what the service
				// reports, is recomputed. The service's current item is looked up in the new list,
				// and its URI is tried when indexOf finds no match.
				if (currentTrack == -1 ||
						!AudioItem.areSame(newList.getItem(currentTrack),
								audioService.getCurrentItem())) {
					// Example: the service reports index 3 but its item sits at index 5 in the new
					// list; indexOf finds 5. If the item cannot be found by object or URI the
					// index stays -1 and is not applied.
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						currentTrack = newList.indexOf(track);
						if (currentTrack == -1) {
							currentTrack = newList.indexOfUri(track.uri);
						}
					} else {
						currentTrack = -1;
					}
				}
				if (newList.isValidIndex(currentTrack)) {
					newList.setCurrentIndex(currentTrack);
				}
			}
			newList.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.playerType = 3;
	}

	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent;
				intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggle the mode
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through the repeat modes
			Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (oldMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (allowRingtone && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (allowNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent i = null;
		switch (item.getGroupId()) {
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						setRingtoneOrSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (allowNotification) {
					if (canWriteSettings()) {
						setRingtoneOrSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (allowAlarm) {
					if (canWriteSettings()) {
						setRingtoneOrSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (allowShare) {
					// A nonzero mssgId means a toast instead of the share sheet.
					int mssgId = 0;
					if (playlist == null) {
						mssgId = R.string.error_no_playlist;
					} else {
						AudioItem ai = playlist.getItem(position);
						if (ai == null) {
							mssgId = R.string.error_could_not_get_selected_item;
						} else {
							String listeningText = buildListeningText(ai);
							if (listeningText.length() == 0) {
								String colorName = ColorUtils.getLabel(this, themeColor);
								listeningText = getString(R.string.listening_to, colorName);
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
					}
					if (mssgId != 0) {
						Toast.makeText(this, mssgId, Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem pi = playlist.getItem(position);
					if (pi != null) {
						// The item is stored before showDialog because onPrepareDialog reads it to
						// decide which fetch to start.
						gettingTrackInfoItem = pi;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem pi = playlist.getItem(position);
					if (pi == null ||
							!pi.isDownloadable() ||
							pi.type.isLiveStream()) {
						break;
					}
					// Builds a PendingIntent that plays this index through AudioService, carrying
					// the playlist id, manager prefix, title and a second PendingIntent that
					// reloads the playlist file. Each PendingIntent gets its own request code from
					// RequestCodes.next().
					int pendingIntentRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = pi.title;
					Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra(EXTRA_TRACK_INDEX, position);
					intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1599839865_249f00fef0_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
					}
					Intent loadIntent = Shoutcastradio_1599839865_249f00fef0_PlaylistManager.createLoadIntent(this,
							"Shoutcastradio_1599839865_249f00fef0_playlist.json");
					intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent;
					pendingIntent = PendingIntent.getService(
							this, pendingIntentRequestCode,
							intent, 0);
					// Without the play PendingIntent nothing is downloaded and an error toast is
					// shown.
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						break;
					}
					// A connected cache service is called directly; otherwise the download goes
					// out as an intent with AUTOPLAY and the same PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(pi.uri, false, true, pendingIntent);
					} else {
						intent = new Intent(
								"com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev241078.app883936.extra.FROM_URI",
								pi.uri);
						intent.putExtra(
								"com.mivorio.dev241078.app883936.extra.AUTOPLAY",
								true);
						intent.putExtra(
								"com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
								pendingIntent);
						this.startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem pi = playlist.getItem(position);
					if (pi == null ||
							!pi.isDownloadable() ||
							pi.type.isLiveStream()) {
						break;
					}
					Intent intent;
					// Downloads without auto-play: directly when the cache service is connected,
					// otherwise through a DOWNLOAD intent.
					if (audioCacheService == null) {
						intent = new Intent(
								"com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev241078.app883936.extra.FROM_URI",
								pi.uri);
						intent.putExtra(
								"com.mivorio.dev241078.app883936.extra.AUTOPLAY",
								false);
					} else {
						audioCacheService.downloadFile(pi.uri);
						break;
					}
					startService(intent);
				}
				break;
			case 13: {
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem pi = playlist.getItem(position);
				if (pi == null) {
					break;
				}
				audioCacheService.cancelDownload(pi.uri);
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService == null) {
					break;
				}
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds.
				if (playlist == null ||
						!playlist.isSameAs(audioService.getPlaylist()) ||
						!playlist.isCurrentIndex(position)) {
					break;
				}
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				break;
			case 17:
				if (audioService == null) {
					break;
				}
				if (playlist == null ||
						!playlist.isSameAs(audioService.getPlaylist()) ||
						!playlist.isCurrentIndex(position)) {
					break;
				}
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				break;
			case 18: {
				if (audioService == null || playlist == null) {
					break;
				}
				boolean changed;
				// The current track is stopped before its stored progress is reset to 0; other
				// rows only get the reset, which needs the cache service. Rows are redrawn only
				// when something changed.
				boolean isCurrent =
						playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem ai = playlist.getItem(position);
				if (ai == null) {
					break;
				}
				// Without a connected cache service the deletion is sent as a DELETE intent
				// carrying the URI.
				if (audioCacheService == null) {
					Intent del = new Intent(
							"com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
							null, this.getApplicationContext(),
							AudioCacheService.class);
					del.putExtra(
							"com.mivorio.dev241078.app883936.extra.FROM_URI",
							ai.uri);
					startService(del);
				} else {
					audioCacheService.removeCachedFile(ai.uri);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the pending request, then needs the storage write permission. The permission request
	 * code equals the menu group (1, 2 or 3) so onRequestPermissionsResult can resume the same
	 * action. With the permission already held, the menu group maps to the ringtone type given to
	 * setRingtone and the pending fields are cleared.
	 */
	private void setRingtoneOrSound(final int type, final int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		// Check to see if we have permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We need to tell the user why we are requesting the permission
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestType still holds the type stored on entry,
										// so it serves as the request code.
										ActivityCompat.requestPermissions(Shoutcastradio_1599839865_249f00fef0.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// We don't need to tell the user why because we haven't asked before, or they said
				// they don't want to hear why anymore
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// It has already been granted
			switch (type) {
				// Groups 1 and 2 keep their value while group 3 becomes type 4, the three values
				// getRingtoneTypeName accepts.
				case 1:
					setRingtone(position, 1);
					break;
				case 2:
					setRingtone(position, 2);
					break;
				case 3:
					setRingtone(position, 4);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-stream item,
	 * and a phone for type 1 only, toasting at the first failure. It then sends the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhone() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Keeps the pending request and, on OK, opens the system write-settings screen for this
	 * package; onActivityResult then resumes or drops the request. Cancel or the negative button
	 * clear it.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		// We need to tell the user why we are requesting the permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent;
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse(
										"package:com.mivorio.dev241078.app883936"));
								startActivityForResult(intent, REQUEST_CHECK_SETTINGS);

								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Only compared in onActivityResult.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 50;

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			if (!canWriteSettings()) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setRingtoneOrSound(pendingRequestType, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	// Receives playback broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is on this playlist. A state change updates
		 * the buttons, blinking and progress for that state and then redraws the rows; the state
		 * extra must be a PlaybackState name.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String playerData = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playerData)) {
					// Preparing resets the time display to 0:00 and shows pause before playback
					// actually begins.
					case Preparing:
						if (audioService != null) {
							setStatus(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On Stopped the title is cleared unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setStatus("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped with a status shown, the text is cleared.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setStatus(nowPlayingText);
			} else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String s;
				// A received error message replaces the track title text.
				s = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (s != null) {
					setStatus(s);
				}
			}
		}
	}

	/**
	 * Matches both ringtone result broadcasts but takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver  {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Accepts the ringtone types 1, 2 and 4 used by setRingtone; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int typeNameResId;
		switch (type) {
			case 1:
				typeNameResId = R.string.ringtone;
				break;
			case 2:
				typeNameResId = R.string.notification_sound;
				break;
			case 4:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeNameResId);
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list with repeat OFF and the saved shuffle
	 * mode, sync it into the service and refresh the rows. Only LOADED saves it back, since
	 * expansion already asked the manager to save. NOT_LOADED triggers an expansion, and an
	 * ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one; a service with no list also counts.
				boolean isPlaying = audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList;
				newList = Shoutcastradio_1599839865_249f00fef0_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused service on this list resumes the blinking time display.
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() ==
									AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(
										playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList;
				newList = Shoutcastradio_1599839865_249f00fef0_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String s;
				s = intent.getStringExtra(
						"com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status;
					// The status extra must be a PlaylistStatus name; statuses other than
					// ERROR_EXPANDING are ignored.
					status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles each playlist item's cache record with whether its file exists and with the
	 * service's playback, off the UI thread, and redraws the rows if anything changed. The
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1599839865_249f00fef0 activity;

		/**
		 * Redraws only for an uncancelled run that reported a change while the list view still
		 * exists.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Returns true when any record's pin or status was changed, boxed as the Object the task
		 * API passes to onPostExecute.
		 */
		@Override
		protected Object doInBackground(Object[] unused) {
			boolean changed = false;
			if (activity.playlist == null ||
					activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService;
					cacheService = activity.audioCacheService;
				}
			} else {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.isSameAs(
									activity.audioService.getPlaylist());
					AudioItem currentTrack;
					if (playingThisPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						// When another playlist is playing this placeholder is compared instead,
						// and the result is never used because both uses of current also require
						// playingThisPlaylist.
						currentTrack = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem pi = activity.playlist.getItem(i);
						if (pi == null) {
							continue;
						}
						String url = pi.uri;
						boolean current = pi.isSameAs(currentTrack);
						// Pinned items lose the pin when caching is off or the file is missing;
						// unpinned DOWNLOADED items are pinned when the file is present, else
						// reset to NONE. For example, a DOWNLOADED item whose file was deleted
						// becomes NONE and sets changed.
						if (activity.audioCacheService.isInCache(url)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(url);
							if (ci.pinned) {
								if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
									activity.audioCacheService.setPinned(url, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
									activity.audioCacheService.setPinned(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = ci.state;
							// With auto-download on, QUEUED items that are downloadable and not
							// streams start downloading; PLAYING or STREAMING records for any item
							// but the current one become STOPPED.
							if (autoCacheEnabled &&
									state == CacheItem.CacheState.QUEUED) {
								if (pi.isDownloadable() &&
										!pi.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(pi.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!playingThisPlaylist || !current) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playingThisPlaylist && current) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no player service only the pin and file reconciliation runs; no
					// playback states are written.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem pi = activity.playlist.getItem(i);
						if (pi == null) {
							continue;
						}
						String url = pi.uri;
						if (activity.audioCacheService.isInCache(url)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(url);
							if (ci.pinned) {
								if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
									activity.audioCacheService.setPinned(url, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
									activity.audioCacheService.setPinned(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

	}

}
