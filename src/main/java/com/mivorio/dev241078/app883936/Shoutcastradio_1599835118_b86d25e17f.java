/*
 * Shows a playlist of radio tracks in a RecyclerView, binds to an audio playback service and an
 * audio cache service, and drives playback by sending action intents to the playback service. The
 * playlist is built directly from resource arrays, or, when it is expandable, is loaded, expanded
 * and saved as JSON by a playlist manager service that answers with local broadcasts handled by
 * PlaylistManagerReceiver. Broadcasts from the audio service update the track title, elapsed time,
 * seek bar and play/pause buttons, and a blink timer flashes the time while paused. A per-track
 * context menu opens a track info dialog fed by background tasks, sets system sounds after
 * permission checks, shares, and manages cached downloads. onStart binds and registers receivers
 * and onStop saves, unbinds and unregisters them; pendingSoundType and pendingPosition carry a
 * sound request across permission prompts.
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

public class Shoutcastradio_1599835118_b86d25e17f extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Context menu group ids. onCreateItemContextMenu adds items with one of these as the group id
	 * and the playlist position as the item id, and onContextItemSelected switches on the group id
	 * and reads the position back from the item id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO1 = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_START_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESTART_TRACK = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	// request codes for the sound to set; also used as permission request codes
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Each value is passed as the requestCode to ActivityCompat.requestPermissions and matched
	 * again in onRequestPermissionsResult, so the three values must stay distinct from each other
	 * and from PERMISSION_REQ_CODE.
	 */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending sound request.
	 */
	private static final int PERMISSION_REQ_CODE = 50;

	/**
	 * Set by onToolbarSwatchReady and used as the background of the inflated music controls.
	 */
	private int statusBarSwatchColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private CacheSession cacheSession;

	/**
	 * Replaced on every onStart with the value stored in the player preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * -1 marks "not resolved yet"; onCreate fills it once from ColorUtils, and the share actions
	 * use it to build a fallback label when no track text is available.
	 */
	int defaultColor = -1;
	/**
	 * Sound type (one of the REQUEST_ codes) and playlist position waiting for a permission
	 * answer; -1 means nothing is pending. Every cancel, decline or completed attempt resets both
	 * to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingPosition = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599835118_b86d25e17f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		// Lower-cases "Radio", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares the same checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private boolean cacheBound;

	/**
	 * One toast is created lazily and reused through setText, so a new message replaces the one on
	 * screen instead of queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true between onServiceConnected and unbinding; bindingInProgress keeps
	 * onStart from binding a second time while a bind is outstanding. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	/**
	 * Capability switches read when building the context menu and again when an item is chosen;
	 * all start true and nothing shown here changes them.
	 */
	private boolean canSetRingtone = true;

	private boolean canSetNotificationSound = true;

	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean shareActionEnabled = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private String statusText;
	private boolean titleVisible = false;
	private TextView trackTitleView;

	private TextView timeCurrentView;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the main thread even when the poster is a background task callback.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation captured in onCreate from the default display; -1 until then.
	 */
	private int displayRotation = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 when none. It is consumed once, either
	 * when the audio service connects or when the playlist adapter is refreshed, whichever finds
	 * both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	// set while the activity is retained across a configuration change
	private boolean retainingInstance;

	/**
	 * State of the track info dialog (id 2). These fields are written to the bundle in
	 * onSaveInstanceState and read back in onCreate so the dialog can be rebuilt after a
	 * configuration change.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched for progress dialog 3; currentTask is the background task
	 * doing it, kept so it can be cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask currentTask;
	/**
	 * URL compared by isDifferentFromLastHtml; when a live stream's URI equals it, no stream info
	 * task is started. Volatile so a value written on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;

	/**
	 * Binding callback for the playback service. The service comes from the binder's serviceRef
	 * and can be null, so each later step checks audioService. On connect it refreshes the
	 * controls, restarts blinking when our playlist is paused, reconciles the local and service
	 * playlists, and only then runs any pending auto-play so playTrack hands over the reconciled
	 * playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// Blinking only makes sense while the service is paused on this activity's own
			// playlist.
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					// service is loaded with our playlist
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes ours without auto-start.
					// If the service already holds a playlist with the same identity, the activity
					// adopts the service's instance and hands it to the adapter, so both sides
					// share one current index and playback state.
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						// service playlist is invalid, set ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}
					else {
						// update our playlist to be the current one if we should be using it
						if (playlist.isSameAs(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1599835118_b86d25e17f.this.recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(svcPlaylist);
						}
					}

					// autoPlayTrack wins over autoPlayPending; both are reset afterwards so the
					// auto-play happens once per launch.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service is told which state file to use first, then merges this activity's
			// own cache file into it, so the merge targets the file just set.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Shoutcastradio_1599835118_b86d25e17f_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and a local playlist exist and the service holds a
		// playlist with the same identity. Broadcast handling and the play/pause state in the
		// controls are gated on this.
		boolean result = audioService != null && playlist != null &&
				// service is loaded with our playlist
				playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, flashing the time while
	 * paused. Callers that stop it also force the view back to VISIBLE so it does not stay hidden
	 * mid-blink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It reschedules itself only while
	 * isPlaying() is true, so the chain ends by itself on pause or stop and updatePlaybackUi has
	 * to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the time then reads "0:00" and
					// the seek bar is given -1, which ProgressBar clamps to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					// Reached after onStop has cleared seekBar; the time view is used to post the
					// next tick instead.
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void showToast(String text) {
		// Null or empty text is ignored, so callers may pass optional messages straight through.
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

	private boolean isFileCached(String fileName) {
		// False unless the cache service is bound and the name is non-empty; otherwise it checks
		// that a file exists at the path the cache service resolves for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles cache records with the playlist, the files on disk and the
	 * playback state. The activity field must be set before execute(), because doInBackground
	 * dereferences it. The result is true when any record was changed, and onPostExecute then
	 * refreshes the list. Each loop checks isCancelled() per track so cancel(true) in onStop ends
	 * it early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Shoutcastradio_1599835118_b86d25e17f activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist the current track is an empty item,
					// and because the status update below also needs isPlaylistMatch, no row is
					// marked playing or paused in that case.
					AudioItem currentTrack = isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String audioUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);

						if (activity.audioCacheService.isInCache(audioUri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(audioUri);

							// A pinned record loses its pin when caching is off or its file is
							// gone. An unpinned DOWNLOADED record is pinned when the file exists,
							// otherwise reset to NONE; either way the list is marked dirty.
							// Example: with caching disabled, cacheFound is false, so a DOWNLOADED
							// record becomes NONE.
							if (ci.pinned) {
								boolean cacheFound = cacheEnabled && activity.isFileCached(ci.fileName);
								if (!cacheFound) {
									activity.audioCacheService.setPinned(audioUri, false);
									result = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFound = cacheEnabled && activity.isFileCached(ci.fileName);
								if (cacheFound) {
									activity.audioCacheService.setPinned(audioUri, true);
								}
								else {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							// QUEUED records are downloaded only when auto-download is on and the
							// track is downloadable and not a live stream. PLAYING or STREAMING
							// records that are not the service's current track of this playlist
							// are set to STOPPED so only one row shows as active.
							CacheItem.CacheState ciState = ci.state;
							if (autoDownload && ciState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (ciState == CacheItem.CacheState.PLAYING || ciState == CacheItem.CacheState.STREAMING) {
								if (!isPlaylistMatch || !isCurrentTrack) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						if (isPlaylistMatch && isCurrentTrack) {
							// we found the track we are playing, update its status
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState stateToSet = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setStatus(audioUri, stateToSet);
								result = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the pin and file checks run; no playback
					// state is written.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String audioUri = item.uri;

						if (activity.audioCacheService.isInCache(audioUri)) {
							CacheItem ci = activity.audioCacheService.getCacheItem(audioUri);

							if (ci.pinned) {
								boolean cacheFound = cacheEnabled && activity.isFileCached(ci.fileName);
								if (!cacheFound) {
									activity.audioCacheService.setPinned(audioUri, false);
									result = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFound = cacheEnabled && activity.isFileCached(ci.fileName);
								if (cacheFound) {
									activity.audioCacheService.setPinned(audioUri, true);
								}
								else {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService acs = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Boolean dirty) {
			// A cancelled pass changes nothing on screen; a dirty pass rebinds every row because
			// any number of records may have changed.
			if (!isCancelled() && dirty) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		// -1 means no status bar swatch; then the controls keep their current background and only
		// the toolbar colors are applied.
		if (statusBarColor != -1) {
			statusBarSwatchColor = statusBarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(statusBarSwatchColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	/**
	 * Adjust colors for toolbar style. If no highlight color, resolves to toolbar_theme.
	 *
	 * @param color the highlight color.
	 */
	private void applyToolbarColors(int color) {
		// -1 asks for the primary color of the toolbar_theme; if that theme attribute does not
		// resolve, primaryColor keeps its previous value. The secondary color starts equal to the
		// primary and is derived from it through the theme when one exists. Play, pause, stop
		// icons and both text views are then tinted with the primary color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(context, primaryColor);
		}

		// update styling on child views that have attributes based on color.
		ImageView play = findViewById(R.id.play);
		if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView title = findViewById(R.id.track_title);
		if (title != null) title.setTextColor(primaryColor);
		title = findViewById(R.id.time_current);
		if (title != null) title.setTextColor(primaryColor);

		ImageView stop = findViewById(R.id.stop);
		if (stop != null) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout the base class inflates.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the classes this activity treats as parents, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/*
	* Is this a detail activity in a master-detail layout?
	*/
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first, so the layout and toolbar exist before any findViewById
		// below.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1599835118_b86d25e17f_activity_title);

		// The stub is replaced by radio_controls; with NO_ID the inflated view keeps whatever id
		// the radio_controls root declares. A failed inflation hides the stub.
		ViewStub musicControlStub = findViewById(R.id.music_controls);
		if (musicControlStub != null) {

			musicControlStub.setLayoutResource(R.layout.radio_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			if (musicControlStub.inflate() == null) {
				// not inflated successfully, remove from view tree
				musicControlStub.setVisibility(View.GONE);
			}
		}

		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// No null check here: the layout must contain the recycler, and playTrack and the
		// broadcast handlers also dereference it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = ColorUtils.getDefaultColor(this);
		}

		// restore from previous orientation
		boolean startTrackInfoTask = false;
		// Restores the state written by onSaveInstanceState; the key strings must match there
		// exactly. startTrackInfoTask is true when the info dialog was open or a fetch was
		// pending, and later suppresses the forced 24-hour reload.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			startTrackInfoTask = showingTrackInfo || pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved title back before the service reconnects keeps the title from
			// going blank after rotation.
			if (statusText != null) setTrackTitle(statusText);

			progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a rotation does not trigger the
		// auto-play again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager service is not already loading, decide how to get the playlist. An
		// expandable playlist is requested from the saved file asynchronously; otherwise it is
		// built at once from the resource arrays.
		if (!Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.isLoading(this)) {
			// find out if expansion is needed
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599835118_b86d25e17f_track_types,
					R.array.Shoutcastradio_1599835118_b86d25e17f_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// playlist expansion state is unknown at this point, try to load it from file
				boolean forceUpdate;

				if (showingTrackInfo || startTrackInfoTask) {
					forceUpdate = false;
				}
				else {
					forceUpdate = true;
				}

				// The forced case passes 24L*60*60*1000 = 86,400,000 ms as the maximum age; when
				// restoring the info dialog 0 is passed instead. The result comes back as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylistFromFile(forceUpdate ? 24L * 60L * 60L * 1000L : 0L);
			}
			else {
				// playlist is not expandable, read from resources
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.folder = "Shoutcastradio_1599835118_b86d25e17f/radio_playlist_35";

				pe = pe.fromResources(this,
						R.array.Shoutcastradio_1599835118_b86d25e17f_track_files,
						R.array.Shoutcastradio_1599835118_b86d25e17f_track_titles,
						R.array.Shoutcastradio_1599835118_b86d25e17f_track_descriptions,
						R.array.Shoutcastradio_1599835118_b86d25e17f_track_types);

				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same id startPlaylistExpand uses, so playlists
				// built on either path carry the same id.
				pe.id = getClass().getName();
				playlist = pe.build();

				// create the adapter
				refreshPlaylistAdapter();
			}
		}
		else {
			// The manager is already loading, so no second request is sent. On a fresh start the
			// expandable flag is recomputed because there is no bundle to read it from, and an
			// expansion in progress switches on the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1599835118_b86d25e17f_track_types,
						R.array.Shoutcastradio_1599835118_b86d25e17f_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.isExpanding(this)) {
				enableRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 resolves the initial tint colors from the toolbar theme before any swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is managed by the manager service. On return the saved
		// status decides the next step: EXPANDED starts a new expansion, SAVED reloads the file
		// with a 24-hour (86,400,000 ms) maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			// check to see if the currently expanding playlist is done
			PlaylistStatus playlistStatus = Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(24L * 60L * 60L * 1000L);
			}
		}
	}

	private void loadPlaylistFromFile(long maxAgeMillis) {
		// Asks the manager service to load the JSON playlist file if it is no older than
		// maxAgeMillis; the answer arrives through PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599835118_b86d25e17f_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist is handed over through the manager's static setCurrentPlaylist before the
		// SAVE intent is sent, so the service finds it there when it runs.
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599835118_b86d25e17f_playlist.json");
		Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog, whose inflated view is kept in trackInfoView
	 * for onPrepareDialog to fill; id 3 is an indeterminate progress dialog shown while track info
	 * is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps onSaveInstanceState from
								// reopening the dialog after rotation.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) builds a fresh one and onPrepareDialog starts a
						// new fetch.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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

	private boolean isDifferentFromLastHtml(String url) {
		// Null URLs give false. Example: with lastBadHtml null, any non-null URL gives true.
		boolean result = url != null && !url.equals(lastBadHtml);
		return result;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. For the info
	 * dialog each optional field shows its heading, divider and text only when the value is
	 * non-empty, and otherwise all three are set to GONE.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title falls back to the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is restored in a posted runnable so it runs after the dialog
						// has been laid out; it is only attempted when a description row is shown.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Chooses how to fetch info for the pending track. A live stream whose URI differs
			// from lastBadHtml gets a StreamInfoTask; one that matches skips the network and shows
			// the dialog with empty station info. A non-live asset is read through AssetInfoTask
			// from an opened file descriptor, and any other track through RemoteInfoTask. Each
			// task is kept in currentTask so cancel and onDestroy can stop it.
			if (pendingTrackItem != null) {
				final AudioItem track = pendingTrackItem;
				if (track.type.isLiveStream()) {
					if (isDifferentFromLastHtml(track.uri)) {
						// create a task to read the stream info
						pendingTrackItem = track;
						StreamInfoTask.DownloadListener m7Callback = new TrackDownloadListener(this, track);
						StreamInfoTask streamInfoTask = new StreamInfoTask(m7Callback);
						currentTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
					}
					else {
						showTrackInfo(track, StationInfo.empty(), null);
					}
				}
				else { // the track is not live
					pendingTrackItem = track;

					TrackInfoCallback streamCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(track, StationInfo.empty(), info);
						}
					};

					// check to see if the track is an asset
					if (track.isAsset()) {
						// create a task to read the asset info
						AssetInfoTask assetInfoTask = new AssetInfoTask(streamCallback);
						currentTask = assetInfoTask;
						try {
							// set up to read the pending asset
							String assetPath = track.uri;
							// The asset path gets the playlist folder as a prefix, or the fixed
							// folder when there is no playlist; an empty folder leaves the URI
							// unchanged. Example: folder "F" and URI "a.mp3" give "F/a.mp3".
							String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599835118_b86d25e17f/radio_playlist_35";
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							e.printStackTrace();
							// Clearing the task and the pending item keeps onSaveInstanceState
							// from saving the failed request again. Taking dialog 3 down and the
							// toast are posted to the main thread.
							currentTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										String message = "File not found: " + track.uri;
										removeDialog(3);
										showToast(message);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask streamInfoTask = new RemoteInfoTask(streamCallback);
						currentTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
					}
				}
			}
			else {
				// No track is pending, so the progress dialog is removed and a toast is shown from
				// a posted runnable, which runs after this dialog preparation has returned.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.unable_to_get_stream_info));
						}
					});
				}
			}
		}
	}

	/**
	 * Convenience function to start and show the track info dialog.
	 *
	 * @param track the AudioItem
	 * @param info  a TrackInfo to show
	 */
	void showTrackInfo(final AudioItem track, final StationInfo info, final TrackInfo tags) {
		// The fields are cleared immediately because this can be called from a task callback; the
		// dialog swap is posted to the main thread, where the progress dialog is removed, the
		// fields are filled, the scroll is reset to the top and dialog 2 is shown.
		currentTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(track, info, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Convenience method to set the playlist and service shuffle mode and save it in the preferences.
	 *
	 * @param shuffleMode the desired mode
	 * @param toastText   the text to show in the toast notification. Can be null.
	 */
	private void setPlaybackMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// The mode is written to both the local playlist and the service's playlist, which can be
		// separate objects, and then saved under PLAYLIST_MODE, the key getShuffleMode checks
		// first.
		if (playlist != null) playlist.shuffleMode = shuffleMode;

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) svcPlaylist.shuffleMode = shuffleMode;

		// save playlist's shuffle mode in preferences for the next time the app is opened
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Convenience method to set the repeat mode.
	 *
	 * @param repeatMode the new repeat mode
	 * @param toastText  the text to show in the toast notification. Can be null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// update the service if available
		if (audioService != null) audioService.setRepeatMode(repeatMode);

		// update the current playlist
		if (playlist != null) playlist.repeatMode = repeatMode;

		// save playlist's mode in preferences for the next time the app is opened
		SharedPreferences preferences = getPlayerPreferences();
		// Saved under REPEAT_MODE in the same player preferences file as the shuffle mode.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Fill the details fields.
	 *
	 * @param track the track
	 * @param info  the stream info, may be none
	 */
	private void fillTrackInfo(AudioItem track, StationInfo info, TrackInfo tags) {
		// Without station info the title is the track title alone and the station text is empty.
		// With station info a non-empty song title is appended after two line separators, e.g.
		// "Morning" and "Song A" give "Morning\n\nSong A" where the separator is "\n". The station
		// text lists online/offline status (status != 0 means online), listeners, peak, maximum
		// and bitrate, one per line.
		String lineSeparator = System.getProperty("line.separator");

		// fill the track info fields
		if (info == null || info == StationInfo.empty()) {
			// the track info cannot be retrieved, use the track details we have.
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		else {
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				trackInfoTitle = track.title;
			}

			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		// Missing tags leave artist, album and year empty, which hides their rows in
		// onPrepareDialog.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = track.description;
	}

	/**
	 * Used for both buttons of the rationale dialog. The positive button requests storage
	 * permission using pendingSoundType as the request code, so onRequestPermissionsResult can
	 * tell which sound was asked for; any other button drops the pending request.
	 */
	private DialogInterface.OnClickListener requestPermissionOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Shoutcastradio_1599835118_b86d25e17f.this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingSoundType);
					break;
				default:
					pendingSoundType = -1;
					pendingPosition = -1;
					break;
			}
		}
	};

	/**
	 * Back or an outside tap drops the pending request the same way as the negative button.
	 */
	private DialogInterface.OnCancelListener requestPermissionOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingSoundType = -1;
			pendingPosition = -1;
		}
	};

	private void showPermissionDialog(String message, DialogInterface.OnClickListener requestPermissionOnClickListener, DialogInterface.OnCancelListener requestPermissionOnCancelListener) {
		// The same click listener serves OK and Cancel; it tells them apart by the button constant
		// it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, requestPermissionOnClickListener)
				.setNegativeButton(android.R.string.cancel, requestPermissionOnClickListener)
				.setOnCancelListener(requestPermissionOnCancelListener)
				.create()
				.show();
	}

	private void setRingtoneOrRequestPermission(int soundType, int position) {
		// The request is stored first so it survives the asynchronous permission dialogs. Without
		// storage permission it either shows a rationale dialog or requests the permission
		// directly with the sound type as request code. With the permission it maps the request
		// code to a RingtoneManager type, sets the sound and clears the pending state; an unknown
		// code sets nothing.
		pendingSoundType = soundType;
		pendingPosition = position;
		// check if we have the correct permissions to set the ringtone
		boolean hasWriteExternalStoragePermission = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
		if (!hasWriteExternalStoragePermission) {
			// should we prompt for permission?
			boolean shouldShowPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowPermissionRationale) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, requestPermissionOnClickListener, requestPermissionOnCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		}
		else {
			// we have the permission and can set the sound
			switch (soundType) {
				case REQUEST_RINGTONE:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingSoundType = -1;
			pendingPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type; on a grant the stored pendingPosition picks the
		// track. The pending state is cleared after the switch on every path, including codes
		// passed to the base class.
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingPosition = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expects RingtoneManager.TYPE_ constants, not the REQUEST_ codes, and throws
	 * IllegalArgumentException for anything else, so callers must convert first.
	 */
	private String getSoundTypeName(int soundType) {
		int type;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				type = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		String soundTypeName = getString(type);
		return soundTypeName;
	}

	private void setSystemSound(int position, int soundType) {
		// Checks run in order: external storage mounted, a playlist present, a valid position, not
		// a live stream, and for ringtones a phone radio. Each failure shows a long toast. Only
		// when all pass is SetRingtoneService started with the item, the playlist folder and the
		// sound type; its result comes back as the broadcasts SetRingtoneReceiver listens for.
		if (isExternalStorageMounted()) {
			// get the currently selected item
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void requestWriteSettingsPermission(int soundType, int position) {
		// Keeps the request pending while the user visits the system write-settings screen. The
		// positive button opens ACTION_MANAGE_WRITE_SETTINGS for this package with
		// PERMISSION_REQ_CODE; any other button or a cancel drops the request.
		pendingSoundType = soundType;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
						startActivityForResult(intent, PERMISSION_REQ_CODE);
						break;
					default:
						pendingSoundType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not consulted; canWriteSettings() is checked again instead. When it
		// now passes, the pending request continues through setRingtoneOrRequestPermission, which
		// can still prompt for storage permission.
		switch (requestCode) {
			case PERMISSION_REQ_CODE: {
				if (canWriteSettings()) {
					if (pendingSoundType != -1 && pendingPosition != -1) {
						setRingtoneOrRequestPermission(pendingSoundType, pendingPosition);
					}
				}
				else {
					// they decided not to allow us to write settings, so don't continue
					pendingSoundType = -1;
					pendingPosition = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys mirror the reads in onCreate. The scroll offset is stored only while the info
		// dialog is showing; otherwise onCreate's default of 0 applies.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScroll != null) {
					trackInfoScrollY = trackInfoScroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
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
		// The fetch task is cancelled and the pending track dropped so no callback later shows
		// dialogs for this instance. Unbinding is left to onStop; here the service reference is
		// only cleared.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being retained; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved through the manager service unless a save is already
		// running.
		if (playlistExpandable) {
			// see if we need to save the playlist
			boolean isSaving = Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding and unregistering here pair with the bind and registrations in onStart, so
		// each start/stop cycle binds and registers once.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped; setTrackTitle and the Stopped handler look them up again
		// with findViewById. The refresh spinner is stopped so it does not stay spinning in the
		// menu after return.
		trackTitleView = null;
		seekBar = null;

		disableRefreshAction();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start, so a preference change takes effect on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		// get ready to start and bind to a service
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, so calling onStart
		// again without onStop does not register twice. Registration is with
		// LocalBroadcastManager, so only broadcasts sent inside this app arrive.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Has an effect only when audioService is already set, for example from an earlier
		// connection.
		updatePlaybackUi();
	}

	/**
	 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the activity
	 * is started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager service's answers: a loaded or expanded playlist replaces the local one,
	 * a missing file starts an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		private boolean switchToServicePlaylist() {
			// True when the service has no playlist or holds one with the same identity as the
			// current local one. Callers evaluate it before replacing the local playlist, so it
			// compares against the old one.
			boolean syncPlaylistToService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
			return syncPlaylistToService;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A loaded playlist is adopted with repeat OFF and the saved shuffle mode, synced
				// with the service's current track, shown in the list, and saved again. The blink
				// timer restarts when the service is paused on this playlist.
				boolean syncPlaylistToService = switchToServicePlaylist();
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					if (syncPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is expanded from the resource arrays
				// instead.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, without saving here, since the expand
				// request asks the manager to save after expanding; the refresh spinner is then
				// stopped.
				boolean syncPlaylistToService = switchToServicePlaylist();

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tempPlaylist = Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshPlaylistAdapter();

					if (syncPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				disableRefreshAction();
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define. Only ERROR_EXPANDING stops the spinner; other statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							disableRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void startPlaylistExpand() {
		// The manager receives a starting playlist through its static setter, built with the same
		// folder, modes and id as the resource path in onCreate, and then the resource ids of the
		// track arrays, the JSON file name and the save-after-expanding flag. The application
		// context is used for the intent. The spinner starts here and stops on PLAYLIST_EXPANDED
		// or ERROR_EXPANDING.
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.folder = "Shoutcastradio_1599835118_b86d25e17f/radio_playlist_35";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = getClass().getName();
		Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1599835118_b86d25e17f_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1599835118_b86d25e17f_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1599835118_b86d25e17f_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1599835118_b86d25e17f_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599835118_b86d25e17f_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		enableRefreshAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reflects the playback service's broadcasts in the controls. Nothing is updated unless the
	 * service holds this activity's playlist, so another player's events cannot change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// make sure the playlist is the right one before updating anything
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

				// valueOf throws when the state name is missing or unknown. Preparing shows the
				// service's text and resets time and seek bar; Stopped resets them and shows play;
				// Playing refreshes from the service; Paused shows play and starts blinking. Each
				// branch that stops the blink timer forces the time view visible.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop cleared seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlVisibility(false);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateControlVisibility(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updateControlVisibility(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}

				// Rows are rebound after any state change so their per-track indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as 0, which shows as a reset position.
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track text. A non-empty text that
				// arrives while the service is stopped and the title is not no_track is replaced
				// by an empty title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The error message takes the title slot and also replaces statusText, so it
					// survives rotation.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily because onStop and playTrack drop cached views.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the saved state and the
		// Stopped check always see the latest title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the playlist position set by onCreateItemContextMenu. Each handled
		// group returns true even when it does nothing; unknown groups and an id of -1 go to the
		// base class.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE: {
					// Write-settings permission is checked first; storage permission is handled
					// next inside setRingtoneOrRequestPermission.
					if (canSetRingtone) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneOrRequestPermission(REQUEST_RINGTONE, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_RINGTONE, position);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION_SOUND: {
					if (canSetNotificationSound) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneOrRequestPermission(REQUEST_NOTIFICATION_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM_SOUND: {
					if (canSetAlarmSound) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneOrRequestPermission(REQUEST_ALARM_SOUND, position);
						}
						else {
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE: {
					if (canShare) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem item2share = playlist.getItem(position);
							if (item2share != null) {
								// The share text comes from buildNowPlayingText; an empty result
								// falls back to a listening-to label built from defaultColor.
								String mediaTitleUri = buildNowPlayingText(item2share);
								if (mediaTitleUri.length() == 0) {
									mediaTitleUri = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, mediaTitleUri);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				case MENU_GROUP_TRACK_INFO1: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(position);
						if (track != null) {
							// Showing dialog 3 makes onPrepareDialog start the fetch for this
							// track.
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				}
				case MENU_GROUP_PLAY_TRACK:
				case MENU_GROUP_START_TRACK:
					playTrack(position);

					// analytics values are computed but not used
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE_TRACK: {
					// are we the active playlist?
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case MENU_GROUP_STOP_TRACK: {
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case MENU_GROUP_RESTART_TRACK: {
					// For the current track of the service's playlist, playback is stopped and the
					// stored progress reset to 0. For any other track only the stored progress is
					// reset, and only when the cache service is bound. The list refreshes only
					// when something changed.
					if (audioService != null && playlist != null) {
						boolean isPlaying = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							isPlaying = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							isPlaying = true;
						}

						if (isPlaying) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_TRACK: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(position);
						if (track != null) {
							// Only downloadable, non-live tracks are downloaded: directly through
							// the bound cache service, or with a DOWNLOAD intent with auto-play
							// off when it is not bound.
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(track.uri);
								}
								else {
									Intent startIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
									startIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);

									startService(startIntent);
								}
							}
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Extras do not make PendingIntents distinct, so each one gets its own
							// request code from RequestCodes.next(). Without that, a second
							// download-and-play could get back the first one's intent.
							int autoPlayRequestCode = RequestCodes.next();
							Playlist myPlaylist = playlist;
							String trackTitle = track.title;

							// The play intent carries the track index, player type, playlist id,
							// manager prefix, an optional title, and a nested PendingIntent that
							// loads the saved playlist JSON file. It is wrapped in a PendingIntent
							// and handed to the cache service with the download, directly or
							// through a DOWNLOAD intent with auto-play on.
							Intent autoPlayIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
							if (myPlaylist != null)
								autoPlayIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", myPlaylist.id);
							autoPlayIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
									Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
							}

							String filename = "Shoutcastradio_1599835118_b86d25e17f_playlist.json";
							Intent loadIntent = Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.createLoadIntent(this, filename);
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							autoPlayIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent autoPlayPendingIntent =
									PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);

							// getService can return null, in which case nothing is downloaded and
							// an error toast is shown.
							if (autoPlayPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(track.uri, false, true, autoPlayPendingIntent);
								}
								else {
									Intent startIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
									startIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
									startIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

									startService(startIntent);
								}

								// analytics values are computed but not used
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_FROM_CACHE: {
					if (playlist != null) {
						final AudioItem track = playlist.getItem(position);
						if (track != null) {
							// The file is removed through the bound cache service, or with a
							// DELETE intent when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.removeCachedFile(track.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", track.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case MENU_GROUP_CANCEL: {
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Convenience method to construct the now playing text.
	 *
	 * @param audioItem an AudioItem
	 * @return a String describing the playing track.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from the non-empty parts, appends the URI for
		// remote items, and wraps the result in the listening_to string. Example: title "T",
		// artist "A", no album, year "Y" gives "T (A, Y)". With no title only the URI is used; a
		// null item formats listening_to with an empty string.
		String mediaTitleUri = "";
		if (audioItem != null) {
			String mediaTitle = audioItem.title;

			if (mediaTitle != null && mediaTitle.length() > 0) {
				mediaTitleUri = mediaTitle;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					mediaTitleUri = mediaTitleUri + " (";
					if (haveArtist) {
						mediaTitleUri = mediaTitleUri + artist;
						if (haveAlbum) {
							mediaTitleUri = mediaTitleUri + ", " + album;
						}
						if (haveYear) {
							mediaTitleUri = mediaTitleUri + ", " + year;
						}
					}
					else if (haveAlbum) {
						mediaTitleUri = mediaTitleUri + album;
						if (haveYear) {
							mediaTitleUri = mediaTitleUri + ", " + year;
						}
					}
					else if (haveYear) {
						mediaTitleUri = mediaTitleUri + year;
					}
					mediaTitleUri = mediaTitleUri + ")";
				}
				if (audioItem.isRemote()) {
					String uri = mediaTitleUri;
					if (uri.length() > 0) {
						uri = uri + " ";
					}
					mediaTitleUri = uri + audioItem.uri;
				}
			}
			else {
				String mediaUri = audioItem.uri;
				if (mediaUri != null && mediaUri.length() > 0) {
					mediaTitleUri = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, mediaTitleUri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The constant 2 equals MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar; when
		// sharing is disabled the item is removed.
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				final int ALWAYS = 2;
				share.setShowAsAction(ALWAYS);
				if (share != null) {
					share.setShowAsAction(ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh action is needed. If a spinner was
		// requested before the menu existed, progressRefreshing is set and the spinner starts now
		// that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRefreshing) {
				enableRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave result false also reach the base class; the shuffle items do this,
		// since they never set result.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.refresh:
				// The scroll position is saved first so restoreScrollPosition in
				// refreshPlaylistAdapter returns to it after the expanded playlist arrives.
				saveScrollState();
				startPlaylistExpand();
				result = true;

				// analytics values are computed but not used
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.share:
				String mediaTitleUri = "";
				// Prefers the service's now-playing text when valid, plus the URI of a remote
				// item; otherwise uses the local playlist's current item. An empty result falls
				// back to the listening-to label.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String mediaTitle = audioService.getNowPlayingText();
					// is the track title valid?
					if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
						mediaTitleUri = getString(R.string.listening_to, mediaTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						String uri = mediaTitleUri;
						if (uri.length() > 0) {
							uri = uri + " ";
						}
						mediaTitleUri = uri + audioItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						mediaTitleUri = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (mediaTitleUri.length() == 0) {
					mediaTitleUri = getString(R.string.listening_to, ColorUtils.getLabel(this, defaultColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, mediaTitleUri);
				startActivity(sendIntent);
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * refreshMenuItem exists only between onCreateOptionsMenu and the next menu rebuild.
	 * progressRefreshing records a spinner request made while the item was missing and is saved as
	 * StartProgressWhenActionReady. needRefreshAction decides whether the menu keeps the refresh
	 * item.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRefreshing;
	private boolean needRefreshAction;

	/**
	 * Convenience method to enable the refresh action
	 */
	private void enableRefreshAction() {
		// start the progress indicator, or remember to start it once the menu item exists
		if (refreshMenuItem != null) {
			// Expanding the action view shows the spinner; without a menu item the request is kept
			// in progressRefreshing until onCreateOptionsMenu runs.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRefreshing = false;
		}
		else {
			progressRefreshing = true;
		}
	}

	/**
	 * The flag is cleared whether or not the menu item exists, so a deferred spinner request is
	 * also cancelled.
	 */
	private void disableRefreshAction() {
		// stop the progress indicator
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRefreshing = false;
	}

	private SharedPreferences getPlayerPreferences() {
		// One private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Precedence is the saved preference, then the local playlist's mode, then the service's
		// mode, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveScrollState() {
		// Stores the first fully visible row, or 0 when none is, together with the playlist's
		// playback state and current index, in this activity's own preferences.
		if (layoutManager != null) {
			int anyPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (anyPosition == -1)
				anyPosition = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", anyPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// Scrolls to the saved row, 0 when none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int anyPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(anyPosition);
		}
	}

	/**
	 * Pushes the local playlist to the service, first matching it to what the service plays. If
	 * the service's playlist does not already match ours but has the same identity, the local
	 * current index is set to the service's current item: the service's index is used when it
	 * points at that item, otherwise the item is searched by identity and then by URI. Example:
	 * index 4 holds another item, indexOf finds 2, so 2 becomes current. A playlist with another
	 * identity returns without pushing.
	 */
	private void syncPlaylist(Playlist currentPlaylist) {
		// use the current playlist state to update the service
		if (audioService != null && currentPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {

				// if this is already the service playlist there is nothing to match
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(currentPlaylist)) {
						return;
					}

					// this is our current playlist, set the selected index
					int currentPlaylistIndex = svcPlaylist.getCurrentIndex();
					if (currentPlaylistIndex == -1 ||
							!AudioItem.areSame(currentPlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {
						// get currently selected item
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							currentPlaylistIndex = currentPlaylist.indexOf(selectedItem);
							if (currentPlaylistIndex == -1) {
								currentPlaylistIndex = currentPlaylist.indexOfUri(selectedItem.uri);
							}
						}
						else {
							currentPlaylistIndex = -1;
						}
					}

					if (currentPlaylist.isValidIndex(currentPlaylistIndex)) {
						currentPlaylist.setCurrentIndex(currentPlaylistIndex);
					}
				}

				// The service's playback state is copied so the rows show the right indicator.
				currentPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
		}
	}

	private void refreshPlaylistAdapter() {
		// The adapter is created once and afterwards only given the new playlist, then the saved
		// scroll position is restored.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599835118_b86d25e17f));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// A pending auto-play starts only when the service is stopped, or paused on another
			// playlist, so an already paused session of this playlist is not restarted. The
			// pending request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrack(int position) {
		// The local index is moved first; the item is then read through the adapter, so nothing
		// plays until the adapter exists.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			selectedItem = adapter.getItem(position);
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);

				startService(startIntent);
				// Dropping the cached title view makes updatePlaybackUi, which syncs the title
				// only while that view is null, copy the service's now-playing text again.
				trackTitleView = null;
				// start playing the first selected track
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void updatePlaybackUi() {
		// Acts only when the service holds this playlist. Time reads "0:00" when there is no
		// current track or no position, and progressUpdater is started one second later while
		// playing.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// do we have a text view?
				if (trackTitleView == null) {
					// sync titles
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String displayText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(displayText);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updateControlVisibility(audioService.isPlaying());
		}
	}

	private void updateControlVisibility(boolean isPlaying) {
		// Pause is shown only while playing this activity's playlist, and play otherwise; the stop
		// button is not touched here.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below Android M writing system settings needs no runtime grant, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on a Wi-Fi-only
		// tablet, gives false, which hides the ringtone entry and refuses ringtones in
		// setSystemSound.
		boolean hasPhoneService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhoneService;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so a later refresh or restart returns to it.
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// Play sends the local playlist to the service with its current index, or
					// index 0 without a playlist.
					if (audioService != null) {

						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int position = playlist != null ? playlist.getCurrentIndex() : 0;
						startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
						startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
						startService(startIntent);

						// analytics values are computed but not used
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// Previous and next go through the service when it holds this playlist;
					// otherwise only the local index moves and the rows are rebound.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SHUFFLE and SEQUENTIAL based on the effective mode from
					// getShuffleMode.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle
					// starts from OFF.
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
					break;
			}
		}
	}

	/**
	 * This is called whenever one of the items in the list is tapped.
	 *
	 * @param position the tapped position
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);

			// analytics values are computed but not used
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each item stores the row position as its item id for onContextItemSelected. The info
		// entry needs a non-null item, and the ringtone entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(MENU_GROUP_TRACK_INFO1, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
}
