/*
 * Shows a fixed radio playlist built from resource arrays and drives a bound AudioService to play,
 * pause and stop its tracks, with per-track context actions for ringtones, sharing, track info and
 * cache downloads. onStart binds the service and registers three local receivers, and onStop
 * undoes both, so service callbacks and broadcasts reach this screen only between those two calls.
 * Service broadcasts update the title, time text, seek bar and play/pause buttons.
 * isCurrentPlaylistActive gates most of that work, so playback of another screen's playlist leaves
 * these controls alone. When the playlist is expandable, Radio248470_PlaylistManager loads or
 * expands it in a service and reports back by broadcast. The receiver then swaps the playlist
 * field and pushes the new list to the audio service.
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

public class Radio248470 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Dialog ids for the managed-dialog calls: LOADING_INFO shows a spinner and starts the info
	 * fetch in onPrepareDialog, and TRACK_INFO shows the fetched result once showTrackInfo has
	 * filled the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request that was waiting on that permission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean defaultEnabled = true;

	private Playlist playlist;
	/**
	 * Starts at -1 and is replaced in onCreate by ColorUtils.getDefaultColor. It is later passed
	 * to ColorUtils.getLabel to build the fallback share text.
	 */
	int stationId = -1;
	/**
	 * This field and pendingTrackIndex carry a ringtone request (type 1, 2 or 3 and a track index)
	 * across permission dialogs and results; -1 in either means nothing is pending. Every
	 * completion or cancellation path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast statusToast = null;
	/**
	 * Keeps this initial value if applyToolbarColor receives -1 and the theme has no toolbar_theme
	 * attribute, because primaryColor is then never assigned.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	/**
	 * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
	 * serviceBindRequested stops onStart from calling bindService a second time while a bind is
	 * already outstanding.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;

	/**
	 * Set and cleared only by cacheServiceConnection's callbacks.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean shareActionEnabled = true;

	/**
	 * Flipped on each blink tick. The value read before the flip decides whether the time view is
	 * shown or hidden on that tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor while the activity is being constructed, so posted
	 * runnables run on the main thread. showTrackInfo and onPrepareDialog post dialog work through
	 * it.
	 */
	private final Handler uiHandler = new Handler();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop. The task reads this activity's fields from its background
	 * thread.
	 */
	private CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item once it is created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The trackInfo fields are written by showTrackInfo and read by onPrepareDialog. They are
	 * saved and restored through the instance state, so the info dialog can be rebuilt after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewBadHtml: a live stream whose address equals this value skips the network
	 * fetch and shows empty station info instead.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;

	private CacheSession cacheSession;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. onCreate sets
	 * it false, and each consumer clears it after use.
	 */
	private boolean playFirstPending;
	/**
	 * Track index taken from the AutoPlayTrack intent extra on a fresh start; -1 means none. It is
	 * cleared after one use, so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Null until the menu is created, and also null when the refresh item was removed.
	 * showRefreshAction and hideRefreshAction skip the menu work while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a fetch in progress marks
	 * track info as pending after recreation.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * On connect this takes the service from the binder, refreshes the controls, and reconciles
	 * playlists. If the service already holds a non-empty playlist that isSameAs ours, this screen
	 * adopts the service's instance, so its current index and state are shared. If the service
	 * holds no playlist or an empty one, it receives ours. A pending autoplay then runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = ((AudioService) binder.serviceRef.get());

			serviceConnected = true;

			// Runs before the playlists are reconciled. It does nothing unless the service's
			// playlist is already the same as ours.
			updatePlaybackState();

			// Blink the time display if playback of this playlist is paused
			if (audioService != null) {
				// A paused session of this playlist is shown by blinking the time text, as the
				// Paused broadcast does.
				if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Replace this playlist with the one that the service uses
						playlist = servicePlaylist;
						// The paths in this class that hand a playlist to the service also set
						// playerType to 3 and turn auto-start off. onStart sends the same 3 as the
						// PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// Update the playlist adapter with the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Update our playlist on the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// An explicit autoplay index wins over playFirstPending. Both flags are cleared,
				// so only one play request is sent.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceConnected = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Same binder pattern as the audio connection: the service object comes from
			// serviceRef.get().
			audioCacheService = ((AudioCacheService) binder.serviceRef.get());

			cacheBound = true;

			// The working file is set before loadAndMerge is called with this screen's own cache
			// file, so the merge runs against the file just selected.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio248470_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache session is dropped together with the binding.
			cacheSession = null;
		}

	};

	/**
	 * Each tick toggles the current-time view. Callers start it on Paused and stop it on
	 * Preparing, Stopped and Playing, then set the view visible again so it never stays hidden.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				// For example, with blinkVisible false the first tick hides the view and sets the
				// flag to true, and the next tick shows it again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}

	});

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the five actions registered in onStart: STATE_CHANGED, POSITION_CHANGED,
			// NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
			String intentAction = intent.getAction();

			// If the current playlist isn't playing, return here
			if (!isCurrentPlaylistActive()) {
				// Every broadcast is ignored while the service plays a different playlist, so that
				// playback never changes this screen's title, time or buttons.
				return;
			}

			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				// The player type extra is read and its value discarded.
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf throws for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							// Preparing: the title comes from the service's now-playing text, the
							// buttons show pause, blinking stops and the position resets to 0:00.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// Stop blinking the time display
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Set seek bar and current position time to zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					case Stopped:
						if (seekBar == null) {
							// onStop nulls seekBar, so it is looked up again here.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						// Set seek bar and current position time to zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Stop blinking the time display
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked unless it already shows the no_track string, so a
						// "no track" message survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing: updatePlaybackState also schedules positionUpdater, which keeps
						// the time text moving once per second.
						updatePlaybackState();

						updatePlayPauseButtons(true);

						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:
						// Paused: the play button returns and the time text starts blinking.
						updatePlayPauseButtons(false);

						if (blinkHandler != null) {
							blinkHandler.start();
						}

						break;

					default:
						break;
				}

				// Update list to correctly show current position
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					// The position is shown on the seek bar when one is held, and always as
					// formatted time text through TimeFormatter.format.
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");

				// Empty or null text becomes the no_track string. Non-empty text that arrives
				// while the service is stopped is blanked, unless the title already shows
				// no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(intentAction)) {

			} else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the title text; a null message leaves the title unchanged.
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Receives nothing in this class, and its onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both SetRingtoneService actions are matched, and neither branch takes any action.
			String intentAction = intent.getAction();

			if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

			} else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(intentAction)) {

			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to the playlist manager's results. LOADED and EXPANDED swap in the playlist
			// the manager has stored; NOT_LOADED starts an expansion; ERROR may hide the refresh
			// spinner.
			String intentAction = intent.getAction();

			if ("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before the playlist field is replaced, because the comparison must use
				// the old list. It is true when the service has no playlist or holds one that
				// isSameAs ours.
				boolean isServingCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always gets repeat OFF and the saved shuffle mode, whatever
				// the stored copy contained.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes playlists through its static current-playlist slot.
				// expandPlaylist and savePlaylist fill that slot, and it is read here.
				Playlist savedPlaylist = Radio248470_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyPlaylist runs before refreshPlaylistView. It carries the service's
					// current track into the new list, so the rebuilt rows already show the right
					// track.
					applyPlaylist(playlist);
					refreshPlaylistView();

					// Save playlist back out
					savePlaylist();
					if (isServingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// The controls are refreshed, and the time text blinks again if this playlist
					// is paused in the service.
					updatePlaybackState();
					// Check to see if we need to blink the timer
					if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Go ahead and expand this one
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same swap as PLAYLIST_LOADED, but without the save: expandPlaylist asked the
				// manager to save after expanding.
				boolean isServingCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Radio248470_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					if (isServingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

			} else if ("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// otherwise. Only ERROR_EXPANDING changes the UI, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	/**
	 * Reconciles this playlist's cache entries with the files on disk and with current playback.
	 * The activity field must be set before execute, since every step reads through it.
	 * doInBackground returns true when any entry changed, and onPostExecute then redraws the list.
	 * Because fileExists requires isCacheEnabled, turning caching off unpins every pinned entry
	 * and resets every DOWNLOADED entry to NONE.
	 */
	final class CacheSyncTask extends AsyncTask<String, String, Boolean> {
		Radio248470 activity;

		@Override
		protected Boolean doInBackground(String... list) {
			boolean needRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isAutoCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isQueuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// isCurrentTrack is only used together with isPlayingPlaylist, so the empty
					// placeholder's match result never changes what happens.
					AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int tracks = activity.playlist.size();
					for (int i = 0; i < tracks; i++) {
						// Cancellation is checked before each item. A cancelled run returns
						// whatever it has changed so far.
						if (isCancelled()) {
							return needRefresh;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							boolean inCache = activity.audioCacheService.isInCache(url);

							// If cache entry exists, does the file exist?
							if (inCache) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A pinned entry whose file is missing, or whose file name is null
								// or empty, is unpinned.
								if (cacheItem.pinned) {
									// Fix pinned status
									boolean fileExists = isAutoCacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setPinned(url, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Fix downloaded status
									boolean fileExists = isAutoCacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only when auto download is on, and
								// never for live streams or items that are not downloadable.
								if (isQueuedDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									// Start download, but ignore live streams
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// If this is the current track and it's playing / paused / stream, make
							// sure it gets labeled as such
							if (isPlayingPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									// If neither playing nor paused, just ignore
									continue;
								}
								activity.audioCacheService.setStatus(url, state);
								needRefresh = true;
							}
						}
					}
				} else {
					// Without an audio service only the disk checks run; queued downloads and
					// playback labels are left alone.
					int tracks = activity.playlist.size();
					for (int i = 0; i < tracks; i++) {
						if (isCancelled()) {
							return needRefresh;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean inCache = activity.audioCacheService.isInCache(url);

							// If cache entry exists, does the file exist?
							if (inCache) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									// Fix pinned status
									boolean fileExists = isAutoCacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setPinned(url, false);
										needRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Fix downloaded status
									boolean fileExists = isAutoCacheEnabled && activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return needRefresh;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task never touches the list. A finished one redraws it only when
			// something changed.
			if (!isCancelled()) {
				boolean modified = result;
				if (modified && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass call comes first and sets the content view through setContentView().
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio248470_activity_title);

		// Inflates radio_controls into the stub. NO_ID lets the inflated view keep the id from its
		// own layout rather than taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and routed to onClick.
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

		// The audio_main layout must contain R.id.recycler, because the next calls dereference the
		// view without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = ColorUtils.getDefaultColor(this);
		}

		// Set when track info was showing or still loading before the restart
		boolean trackInfoPending;
		// The bundle keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// An item whose info was still being fetched also counts as pending, which forces the
			// maxAge below to 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Track to play automatically, if any
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity, for
		// example on rotation, does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// If the manager is already loading, only the flags are rebuilt and the spinner is shown
		// while it expands. Its broadcast delivers the playlist later.
		boolean hasState = Radio248470_PlaylistManager.isLoading(this);
		if (!hasState) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248470_track_types, R.array.Radio248470_track_files);
			if (playlistExpandable) {
				// If this playlist must be expanded, show progress spinner
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. Track info that is showing or
				// pending sets it to 0. The value goes to the manager as MAX_AGE_MILLISECS.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built right here from the four resource arrays,
				// with the same folder, source, repeat mode and class-name id that expandPlaylist
				// uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio248470/radio_playlist_23";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio248470_track_files, R.array.Radio248470_track_titles, R.array.Radio248470_track_descriptions, R.array.Radio248470_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio248470_track_types, R.array.Radio248470_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio248470_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Allow volume to be controlled with hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set the primary and accent colors
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The preference is read on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBindRequested) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind twice.
			serviceBindRequested = true;

			// Bind to the audio service so the current playback state can be shown
			final Intent i = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);

			// BIND_AUTO_CREATE creates the service if it is not already running. The START action
			// and PLAYER_TYPE 3 travel with the bind intent.
			i.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Make sure we have a receiver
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Make sure we're representing current playback state
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The expanded playlist is saved only if the manager is not saving or expanding already.
		if (playlistExpandable) {
			boolean hasSave = Radio248470_PlaylistManager.isSavingOrExpanding(this);
			if (!hasSave) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			// Cancelling in onStop stops the background loop at its next isCancelled check.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceConnected) {
			// Unbinding happens only after a connection has arrived. Both flags are then reset, so
			// the next onStart binds again.
			unbindService(audioServiceConnection);

			serviceConnected = false;
			serviceBindRequested = false;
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

		// A null trackTitleView makes updatePlaybackState re-read the title from the service.
		// seekBar is looked up again on the next Stopped broadcast.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is stored on every pause and read back by restoreListPosition when the
		// adapter is set.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed on restart: an EXPANDED status expands it
		// again, and a SAVED status reloads it with the one-day limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio248470_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// An item whose info fetch is still running is saved, so onCreate treats track info as
		// pending.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog and its view exist. Otherwise the
		// last stored trackInfoScrollY is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// trackInfoView is kept, because onPrepareDialog fills it and onSaveInstanceState
				// reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Both OK and cancel clear showingTrackInfo, so a recreated
								// activity does not reopen the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_LOADING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops the fetch and forgets the item.
						// removeDialog discards the dialog, so the next showDialog builds a new
						// one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_LOADING_INFO);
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

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider line and text are shown together when the value
				// is non-empty and hidden together with GONE when it is empty or null.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							// A missing or empty title falls back to the track_has_no_title
							// string.
							titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHead = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
							if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHead != null) artistHead.setVisibility(View.GONE);
							if (artistLine != null) artistLine.setVisibility(View.GONE);
							if (artistView != null) artistView.setVisibility(View.GONE);
						}

						View albumHead = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
							if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHead != null) albumHead.setVisibility(View.GONE);
							if (albumLine != null) albumLine.setVisibility(View.GONE);
							if (albumView != null) albumView.setVisibility(View.GONE);
						}

						View yearHead = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
							if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHead != null) yearHead.setVisibility(View.GONE);
							if (yearLine != null) yearLine.setVisibility(View.GONE);
							if (yearView != null) yearView.setVisibility(View.GONE);
						}

						View shoutCastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutCastHead != null) shoutCastHead.setVisibility(View.VISIBLE);
							if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
							if (shoutCastView != null)  {
								shoutCastView.setText(trackInfoShoutcast);
								shoutCastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutCastHead != null) shoutCastHead.setVisibility(View.GONE);
							if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
							if (shoutCastView != null) shoutCastView.setVisibility(View.GONE);
						}

						View descHead = trackInfoView.findViewById(R.id.description_heading);
						View descLine = trackInfoView.findViewById(R.id.description_line);
						TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descHead != null) descHead.setVisibility(View.VISIBLE);
							if (descLine != null) descLine.setVisibility(View.VISIBLE);
							if (descView != null) {

								descView.setText(trackInfoDescription);
								descView.setVisibility(View.VISIBLE);

								// Restore the saved scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so that it runs after layout, when the
									// scroll view has its content height and can reach
									// trackInfoScrollY.
									scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}

									});
								}
							}
						} else {
							if (descHead != null) descHead.setVisibility(View.GONE);
							if (descLine != null) descLine.setVisibility(View.GONE);
							if (descView != null) descView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_LOADING_INFO:
				// Fetching starts here rather than in showDialog, so reshowing the loading dialog
				// after recreation restarts the fetch for trackInfoItem.
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams are fetched only when their address differs from
						// lastBadHtml; a matching or null address shows empty station info at
						// once.
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							Radio248470$15 callback = new Radio248470$15(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						} else {
							// Skip reloading info from servers that don't provide the right format
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						trackInfoItem = item;
						Radio248470$16 callback = new Radio248470$16(this, item);

						// Read track info from the assets folder or from the track's address
						if (item.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(callback);
							trackInfoTask = infoTask;
							String filePath = item.uri;
							try {
								// The asset path is the playlist folder, or the default folder
								// when there is no playlist, joined to the item's path. For
								// example, folder "Radio248470/radio_playlist_23" and item "a.mp3"
								// give "Radio248470/radio_playlist_23/a.mp3".
								String folder = playlist != null ? playlist.folder : "Radio248470/radio_playlist_23";
								if (folder != null && !"".equals(folder)) {
									filePath = folder + "/" + item.uri;
								}

								AssetFileDescriptor afd = getAssets().openFd(filePath);
								infoTask.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException e) {
								e.printStackTrace();

								// When the asset cannot be opened, the fetch state is cleared
								// before the follow-up runnable is posted to the UI handler.
								trackInfoTask = null;
								trackInfoItem = null;

								final AudioItem thisItem = item;
								if (uiHandler != null) {
									uiHandler.post(new Radio248470$17(this, thisItem));
								}
							}
						} else {
							RemoteInfoTask infoTask = new RemoteInfoTask(callback);
							trackInfoTask = infoTask;
							infoTask.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no item to fetch, a runnable is posted instead of starting any task.
					if (uiHandler != null) {
						uiHandler.post(new Radio248470$18(this));
					}
				}
				break;
		}
	}

	void showTrackInfo(final AudioItem item, final StationInfo info) {
		// The fetch state is cleared first, so onSaveInstanceState no longer saves the item as
		// still loading.
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// The spinner is removed before the info dialog is shown.
					removeDialog(DIALOG_LOADING_INFO);

					String shoutcast;
					// StationInfo.empty() is compared by identity. For example, title "Jazz FM"
					// with song "Blue" becomes "Jazz FM", a blank line, then "Blue".
					if (info != null && info != StationInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += newLine + newLine + info.getSongTitle();
						}
						// The station block has five lines separated by the platform line
						// separator: online or offline (status != 0 means online), current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcast =   getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						shoutcast = "";
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					// Station info supplies no artist, album or year, so those sections are
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only when it is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}

			});
		}
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled, so its callback does not run against a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		// Stops the blink timer on the way out.
		if (blinkHandler != null) {
			blinkHandler.stop();
		}

		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248470_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	private static ParentChecker activityHelper = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int accentRgb) {
		// -1 means no swatch color. The play bar background is then left unchanged, but the
		// controls are still tinted.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			// Set play bar background
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(accentRgb);
	}

	private void applyToolbarColor(int accentRgb) {
		// When accentRgb is -1, the primary color comes from the toolbar theme if there is one;
		// otherwise the given color is used. The accent is then taken from the theme's secondary
		// color, based on that primary.
		int rgb = accentRgb;
		if (rgb == -1) {
			// If no color was given, check to see if the theme has one
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				rgb = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				primaryColor = rgb;
			}
		} else {
			primaryColor = rgb;
		}
		accentColor = primaryColor;

		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
		}

		// The play, pause and stop icons and the title and time texts all take the primary color.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is on, the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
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
		boolean consumed;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh saves the scroll position and then expands the playlist again, which
				// shows the spinner.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				consumed = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			case R.id.share:
				Intent intent;
				String nowPlayingText = "";
				// Share text comes from the service's now-playing text wrapped in listening_to,
				// followed by the address for remote items. Without a current service track it
				// comes from this playlist's current item, and otherwise from the station label.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackText = audioService.getNowPlayingText();

					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						nowPlayingText = formatNowPlayingText(item2);
					}
				}

				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

				startActivity(intent);

				consumed = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items return false, so the superclass also receives them after the
				// mode is stored.
				consumed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				} else {
					consumed = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a start command carrying the service's own stop action.
					Intent i = new Intent(audioService.getStopAction(), null, Radio248470.this, audioService.getClass());
					startService(i);
				}
				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}

		// Anything not consumed here falls through to the superclass.
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context menu entry carries the track index as its item id and the action as its
		// group id, matching the menu.add calls in onCreateItemContextMenu. An item id of -1 is
		// passed to the superclass untouched.
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Ringtone, notification and alarm sounds all need system-settings write
						// access first. Without it the user is asked, and the request resumes in
						// onActivityResult.
						if (canWriteSettings()) {
							requestAndSetRingtone(1, trackIndex);
						} else {
							requestWriteSettingsAndSet(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestAndSetRingtone(2, trackIndex);
						} else {
							requestWriteSettingsAndSet(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestAndSetRingtone(3, trackIndex);
						} else {
							requestWriteSettingsAndSet(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						// Share builds the same text as formatNowPlayingText for the chosen track,
						// or the station label when that text is empty.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String nowPlayingText = formatNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

				case 6: // Track info
					// Info is fetched when the loading dialog is prepared, so only the item is
					// recorded here.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							trackInfoItem = item2;
							this.showDialog(DIALOG_LOADING_INFO);
						}
					}
					break;

				case 11: // Play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable()) {
							boolean live = item2.type.isLiveStream();
							if (!live) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next. PendingIntents that differ only in extras
								// would otherwise be treated as the same and share their extras.
								int requestCode = RequestCodes.next();
								Playlist tPlaylist = playlist;
								String trackTitle = item2.title;
								Intent intent2 = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);

								intent2.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
								intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

								if (tPlaylist != null) {
									intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", tPlaylist.id);
								}
								intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248470_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									intent2.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
								}

								// The service also receives a PendingIntent that reloads this
								// playlist from its JSON file through the manager.
								Intent plmIntent = Radio248470_PlaylistManager.createLoadIntent(this, "Radio248470_playlist.json");
								PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), plmIntent, 0);
								intent2.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", loadIntent);

								PendingIntent pi = PendingIntent.getService(this, requestCode, intent2, 0);
								if (pi != null) {
									// Download the track, then play it through the pending intent
									if (audioCacheService != null) {
										audioCacheService.download(item2.uri, false, true, pi);
									} else {
										Intent intent3 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent3.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
										intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
										intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pi);

										startService(intent3);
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

				case 12: // Download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null && item2.isDownloadable()) {
							if (!item2.type.isLiveStream()) {
								// An unbound cache service is reached with a start command, and a
								// bound one by a direct call.
								if (audioCacheService == null) {
									Intent intent2 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
									intent2.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);

									startService(intent2);
								} else {
									audioCacheService.downloadFile(item2.uri);
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}
					break;

				case 14:
				case 15: // Play
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();

					break;

				case 16: // Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the service's current
						// track of this playlist.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;

				case 18: // Reset position
					boolean modified = false;
					if (audioService != null && playlist != null) {
						// When the row is the current track, playback stops first and then its
						// saved progress is reset to 0. For any other row only the progress is
						// reset. The list is redrawn only when something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							modified = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								modified = true;
							}
						}
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19: // Delete
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							if (audioCacheService == null) {
								// Deletion goes through a DELETE start command when the cache
								// service is not bound.
								intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item2.uri);
								startService(intent);
							} else {
								audioCacheService.removeCachedFile(item2.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsAndSet(final int ringtoneType, int trackIndex) {
		// The request is remembered so that onActivityResult can resume it after the settings
		// screen returns.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;
						// Send user to the permission settings page
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this app's package. The result returns
						// with REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;

						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	private void requestAndSetRingtone(final int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// The storage permission is requested with the ringtone type (1, 2 or 3) as its request
		// code, which onRequestPermissionsResult maps back to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showPermissionRationale) {
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending field at click time, which still holds this
								// request's type.
								ActivityCompat.requestPermissions(Radio248470.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// If we already have the storage permission, go ahead and set the relevant
			// ringtone
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;

		// Settings.System.canWrite exists from API 23 on. Earlier versions grant the access at
		// install time, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type. A grant sets the pending track, and the pending
		// request is cleared on every path, including the superclass case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		// An unknown or invalid index adds no menu entries.
		if (playlist == null || !playlist.isValidIndex(itemId)) {
			return;
		}

		// Each entry uses the action as its group id and the track index as its item id, which
		// onContextItemSelected decodes.
		AudioItem item = playlist.getItem(itemId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with telephony.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(final int itemId) {
		// Negative indexes are ignored.
		if (itemId < 0) {
			return;
		}

		playTrack(itemId);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private String formatNowPlayingText(AudioItem item) {
		String trackText = "";

		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasTitle = title != null && title.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			// With a title, the artist, album and year that exist follow it in parentheses. For
			// example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote
			// items then get a space and their address.
			if (hasTitle) {
				if (hasArtist || hasAlbum || hasYear) {
					trackText = title + " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum) {
							trackText += ", " + album;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackText += album;
							if (hasYear) {
								trackText += ", " + year;
							}
						} else if (hasYear) {
							trackText += year;
						}
					}
					trackText += ")";
				} else {
					trackText = title;
				}
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				// Without a title the address is used, or an empty string if there is none. The
				// result is always wrapped in the listening_to string.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackText = item.uri;
				} else {
					trackText = "";
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, to the playlist and to the REPEAT_MODE preference. commit
		// writes the preference synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Both this screen's playlist and the service's playlist object are updated, so the change
		// holds even when they are separate instances.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so quick repeated toggles replace its text instead of stacking
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void setAsRingtone(final int itemId, final int ringtoneType) {
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and telephony present (required for the ringtone type only). Each failure
		// shows its own toast.
		boolean mounted = isExternalStorageMounted();
		if (mounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean telephony = hasTelephony();
						if (telephony || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Only the three RingtoneManager types are accepted, and any other value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;

				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE
		// means none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Expansion runs in the manager service. Its result arrives as PLAYLIST_EXPANDED, or as
		// ERROR with ERROR_EXPANDING.
		Intent plmIntent = new Intent("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248470_PlaylistManager.class);

		// Hand a template playlist to the playlist manager, which expands and saves it
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio248470/radio_playlist_23";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The template must sit in the manager's static slot before the service starts, because
		// the manager works from that slot.
		Radio248470_PlaylistManager.setCurrentPlaylist(expander.build());
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248470_track_files);
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248470_track_titles);
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248470_track_descriptions);
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248470_track_types);
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248470_playlist.json");
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save again.
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plmIntent);

		showRefreshAction();
	}

	private void loadPlaylist(long maxAge) {
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent plmIntent = new Intent("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.action.LOAD", null, this, Radio248470_PlaylistManager.class);

		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248470_playlist.json");
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(plmIntent);
	}

	private void savePlaylist() {
		Intent plmIntent = new Intent("com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.action.SAVE", null, this, Radio248470_PlaylistManager.class);
		plmIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248470_playlist.json");
		// The playlist is placed in the static slot before the SAVE command starts, so the manager
		// saves this list.
		Radio248470_PlaylistManager.setCurrentPlaylist(playlist);
		startService(plmIntent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use; later calls give the existing adapter the new
		// playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248470));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// A pending autoplay runs only when the service is stopped, or paused on another playlist,
		// so a paused track of this playlist is not restarted. Once the service and playlist
		// exist, the pending index and playFirstPending are cleared whether or not anything
		// played.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!playFirstPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved PLAYLIST_MODE preference wins and must name a ShuffleMode constant, because
		// valueOf throws otherwise. Without it the mode comes from the playlist, then the service,
		// then SEQUENTIAL.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private SharedPreferences getPlayerPreferences() {
		// Repeat and shuffle modes live in this named preference file, while the list position
		// uses the activity's own getPreferences file.
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			// Defaults to row 0 when no position was saved.
			int savedTop = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedTop);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as row 0.
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyPlaylist(Playlist playlist2) {
		// The callers in this class have already set the playlist field to playlist2, so both
		// arguments of matches and isSameAs refer to the new list. When the service holds an
		// unrelated playlist, the method returns without changing the service.
		if (audioService != null && playlist2 != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(playlist2)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at the item it is playing in the new
					// playlist, the item is looked up there, first by item and then by address.
					if (trackIndex == -1 || !AudioItem.areSame(playlist2.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = playlist2.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = playlist2.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// A lookup that found nothing (-1) leaves the new playlist's own current
					// index.
					if (playlist2.isValidIndex(trackIndex)) {
						playlist2.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				playlist2.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist2);
			audioService.playerType = 3;
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The playlist's index is moved even when the track cannot be played.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before refreshPlaylistView has set
		// one.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent i = new Intent(audioService.getPlayAction(), null, Radio248470.this, audioService.getClass());
				i.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
				startService(i);

				// Let the title be refreshed from the service
				trackTitleView = null;

				// If the service is not bound yet, the same PLAY intent is used to bind, and
				// onServiceConnected refreshes the controls when the connection arrives.
				if (!serviceConnected) {
					serviceBindRequested = true;

					bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily, so this works before and after onStop clears view fields.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlaybackState() {
		// Nothing happens unless the service plays this playlist. Without a current track the time
		// shows 0:00.
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				// The title is refreshed only when the title view has been cleared, which marks it
				// as stale.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// While playing, positionUpdater is scheduled after 1000 ms and keeps
						// rescheduling itself.
						currentTimeView.postDelayed(positionUpdater, 1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the saved state still holds the
		// title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this screen's playlist. For example, playing another
		// playlist passes true but still shows play.
		final boolean viewPlaying = isPlaying && isCurrentPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (viewPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (viewPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each run shows the service's position on the seek bar and in the time text. It reschedules
	 * itself one second later while the service is playing, so the loop ends once playback stops
	 * or the service reference is gone.
	 */
	private Runnable positionUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// If there isn't a player, then set to zero.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				// Reschedule more work
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					// If there isn't a player, then set to zero.
					setCurrentTimeText("0:00");
				}

				// Reschedule more work
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			}
		}

	};

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent i;
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play pushes this screen's playlist and starts its current index, or 0
						// without a playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						i.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);

						i.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
						startService(i);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case R.id.prev:
					// With this playlist in the service, previous and next go to the service.
					// Otherwise only the local cursor moves and the list is redrawn.
					if (isCurrentPlaylistActive()) {
						i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(i);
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
					if (isCurrentPlaylistActive()) {
						i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(i);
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
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state in a
					// toast.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Without a playlist the cycle starts from OFF.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

					// The switch starts from the playlist's current mode.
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

	private boolean isCurrentPlaylistActive() {
		// True only when a service is bound, a playlist exists, and the service's playlist
		// isSameAs this one.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {

			case REQUEST_WRITE_SETTINGS:
				// When write access was granted, the pending request resumes, which may still ask
				// for the storage permission. Otherwise the pending request is dropped.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
		}
		// The superclass receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showRefreshAction() {
		boolean pendingStart;

		// Expands the refresh item's action view when the menu exists. Otherwise
		// startProgressWhenReady defers that to onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);

			pendingStart = false;
		} else {
			pendingStart = true;
		}

		startProgressWhenReady = pendingStart;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing the flag also stops a deferred spinner from starting later.
		startProgressWhenReady = false;
	}

	private boolean isNewBadHtml(String uri) {
		// A null address counts as not new, so a live stream without an address shows empty
		// station info.
		return uri != null && !uri.equals(lastBadHtml);
	}

}
