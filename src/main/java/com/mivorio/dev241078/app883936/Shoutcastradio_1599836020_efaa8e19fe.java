/*
 * Runs the screen for a radio station playlist: a RecyclerView list of tracks, play/pause/stop
 * controls, a running elapsed time, and a track-info dialog. Playback is delegated to a bound
 * AudioService. The activity and the service share the `playlist` object whenever
 * `isPlaylistActive` holds, and most UI updates are gated on that check. The playlist comes from a
 * playlist manager service. It is either loaded from a JSON file or expanded from resource arrays,
 * and it comes back through local broadcasts that PlaylistManagerReceiver applies. Context-menu
 * actions cover track info, sharing, cache downloads, and setting a track as ringtone,
 * notification or alarm sound after a permission round trip. Lifecycle order matters: onCreate
 * builds or requests the playlist, onStart binds the service and registers receivers, and onStop
 * saves the playlist, unbinds and unregisters.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the adapter created in updatePlaylistAdapter calls back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Shoutcastradio_1599836020_efaa8e19fe extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in playbackConnection.onServiceConnected and cleared in onDestroy; every use is
	 * null-checked because the service may not be connected yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cacheConnection connect and disconnect callbacks.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of track-info dialog 2. They are filled by setTrackInfo or the tag callback, saved
	 * in onSaveInstanceState and restored in onCreate, so the dialog can be redrawn after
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
	 * Item whose info is being fetched while progress dialog 3 is up. Non-null marks a fetch in
	 * progress; it is saved under "GettingTrackInfo" so onPrepareDialog can restart the fetch
	 * after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a value written on another thread is seen by isFetchable, which refuses
	 * to fetch a uri equal to it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Forced to false in onCreate and consumed once, by the service connection or
	 * updatePlaylistAdapter, whichever runs first.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * then starts the progress. Both flags survive recreation through the instance state.
	 */
	private boolean startProgressWhenActionReady;
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK and cancel
	 * listeners and decides whether onPrepareDialog fills the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means "not chosen yet"; onCreate replaces it with ColorUtils' default. The share fallback
	 * text uses it for its label.
	 */
	int accentColor = -1;
	/**
	 * Pending sound request that must survive the permission dialog and the system settings round
	 * trip; -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Overwritten by applyControlColor as soon as onCreate runs.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindPending stops onStart from issuing a second bind while one is outstanding; onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Capability switches, all true here. They decide which context-menu entries appear and
	 * whether the selected action runs.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Next visibility for the blinking time view; it flips on every blink tick.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread. Fetch callbacks use it to move
	 * dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * read only on a fresh start and reset after one use.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Adopts the bound AudioService and reconciles the two playlists. If the service already holds
	 * an equivalent playlist the activity switches to the service's instance; otherwise the
	 * activity hands its own over. Pending autoplay is then started.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; the null checks below guard the case
			// where it yields null.
			Shoutcastradio_1599836020_efaa8e19fe.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Shoutcastradio_1599836020_efaa8e19fe.this.serviceBound = true;
			Shoutcastradio_1599836020_efaa8e19fe.hasTimeDisplay();
			// Refreshes the controls before any playlist work, using whatever playlist the service
			// already holds.
			Shoutcastradio_1599836020_efaa8e19fe.this.updatePlaybackUi();
			// Reattaching to a paused track of this playlist resumes the blinking elapsed time
			// that signals "paused".
			if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService != null && Shoutcastradio_1599836020_efaa8e19fe.this.isPlaylistActive()
					&& Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Shoutcastradio_1599836020_efaa8e19fe.this.startBlinking();
			}
			if (Shoutcastradio_1599836020_efaa8e19fe.this.playlist != null && Shoutcastradio_1599836020_efaa8e19fe.this.audioService != null) {
				Playlist playlist = Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// When the service's playlist is equivalent, the activity adopts the service's
					// instance so both share one current index and state, and the adapter is
					// pointed at that instance.
					if (Shoutcastradio_1599836020_efaa8e19fe.this.playlist.isSameAs(playlist)) {
						Shoutcastradio_1599836020_efaa8e19fe.this.playlist = playlist;
						Shoutcastradio_1599836020_efaa8e19fe.this.audioService.playerType = 3;
						Shoutcastradio_1599836020_efaa8e19fe.this.audioService.setAutoStart(Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled());
						Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1599836020_efaa8e19fe.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the service's.
					Shoutcastradio_1599836020_efaa8e19fe.this.audioService.setPlaylist(Shoutcastradio_1599836020_efaa8e19fe.this.playlist);
					Shoutcastradio_1599836020_efaa8e19fe.this.audioService.playerType = 3;
					Shoutcastradio_1599836020_efaa8e19fe.this.audioService.setAutoStart(Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled());
				}
				Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
				// An explicit autoplay index wins over autoPlayFirst. Both are cleared so the
				// track starts only once, even if updatePlaylistAdapter runs later.
				if (Shoutcastradio_1599836020_efaa8e19fe.this.autoPlayTrackIndex >= 0) {
					Shoutcastradio_1599836020_efaa8e19fe.this.playTrack(Shoutcastradio_1599836020_efaa8e19fe.this.autoPlayTrackIndex);
					Shoutcastradio_1599836020_efaa8e19fe.this.autoPlayTrackIndex = -1;
					Shoutcastradio_1599836020_efaa8e19fe.this.autoPlayFirst = false;
					return;
				}
				if (Shoutcastradio_1599836020_efaa8e19fe.this.autoPlayFirst) {
					Shoutcastradio_1599836020_efaa8e19fe.this.playTrack(0);
					Shoutcastradio_1599836020_efaa8e19fe.this.autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			Shoutcastradio_1599836020_efaa8e19fe.this.serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it selects the cache file and merges this
	 * screen's saved cache data into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			Shoutcastradio_1599836020_efaa8e19fe.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Shoutcastradio_1599836020_efaa8e19fe.this.cacheBound = true;
			Shoutcastradio_1599836020_efaa8e19fe.this.cacheService.setCurrentFile("audio_cache.dat");
			Shoutcastradio_1599836020_efaa8e19fe.this.cacheService.loadAndMerge("Shoutcastradio_1599836020_efaa8e19fe_cache.dat");
			Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Shoutcastradio_1599836020_efaa8e19fe.this.cacheBound = false;
			// Disconnect also drops the cache session tied to the lost service.
			Shoutcastradio_1599836020_efaa8e19fe.this.cacheSession = null;
			Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
		}
	};
	// Blinks the elapsed time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between View.VISIBLE (0) and View.INVISIBLE (4, which
			// keeps its layout space), so the text blinks without shifting the controls.
			if (Shoutcastradio_1599836020_efaa8e19fe.this.timeCurrentView != null) {
				TextView view = Shoutcastradio_1599836020_efaa8e19fe.this.timeCurrentView;
				int visibility = Shoutcastradio_1599836020_efaa8e19fe.this.titleVisible ? 0 : 4;
				view.setVisibility(visibility);
				Shoutcastradio_1599836020_efaa8e19fe.this.titleVisible = !Shoutcastradio_1599836020_efaa8e19fe.this.titleVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second and reposts itself only while playing, so the loop
	 * ends on pause or stop and is restarted by updatePlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService != null) {
				if (Shoutcastradio_1599836020_efaa8e19fe.this.seekBar != null) {
					int position = Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPosition();
					// -1 from getPosition means no position is known, and the time text falls back
					// to "0:00".
					if (position != -1) {
						Shoutcastradio_1599836020_efaa8e19fe.this.seekBar.setProgress(position);
						Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText(Shoutcastradio_1599836020_efaa8e19fe.formatTime(position));
					} else {
						Shoutcastradio_1599836020_efaa8e19fe.this.seekBar.setProgress(position);
						Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText("0:00");
					}
					if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService.isPlaying()) {
						// The next tick is posted through the seek bar's own message queue.
						Shoutcastradio_1599836020_efaa8e19fe.this.seekBar.postDelayed(Shoutcastradio_1599836020_efaa8e19fe.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the next tick is posted on
				// the time view instead.
				Shoutcastradio_1599836020_efaa8e19fe.hasTimeDisplay();
				int position = Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPosition();
				if (position != -1) {
					Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText(Shoutcastradio_1599836020_efaa8e19fe.formatTime(position));
				} else {
					Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText("0:00");
				}
				if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService.isPlaying()) {
					Shoutcastradio_1599836020_efaa8e19fe.this.timeCurrentView.postDelayed(Shoutcastradio_1599836020_efaa8e19fe.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text from the title, optional details in parentheses, and the uri
	 * for remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)". Album "B" and year "1999" without an artist give "Song (B, 1999)". With no title the
	 * uri alone is used.
	 */
	private String getShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail is non-empty, so a bare
				// title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items append their uri after a space. Example: "Song (A)" becomes "Song
				// (A) " followed by the uri.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string, even when text stays
		// empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request before any asynchronous step so the permission result handlers know which
	 * item and sound type to apply. 0 from checkSelfPermission is PERMISSION_GRANTED. When access
	 * is missing, the code shows a rationale dialog or asks directly, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -2 is the negative button and -1 the positive one; only the positive
						// button continues to the system permission request.
						switch (which) {
							case -2:
								Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode = -1;
								Shoutcastradio_1599836020_efaa8e19fe.this.permissionItemIndex = -1;
								return;
							case -1:
								// Reuses the stored request code, which onRequestPermissionsResult
								// maps back to a sound type.
								ActivityCompat.requestPermissions(Shoutcastradio_1599836020_efaa8e19fe.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode);
								return;
							default:
								Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode = -1;
								Shoutcastradio_1599836020_efaa8e19fe.this.permissionItemIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode = -1;
						Shoutcastradio_1599836020_efaa8e19fe.this.permissionItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names
		// ringtone, notification sound and alarm sound.
		switch (requestCode) {
			case 1:
				setSound(index, 1);
				break;
			case 2:
				setSound(index, 2);
				break;
			case 3:
				setSound(index, 4);
				break;
			default:
				break;
		}
		// The request is finished, so the pending markers are reset to -1.
		this.permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum
	 * age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599836020_efaa8e19fe_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the fetch markers at once and posts the dialog work to the main thread, so it may be
	 * called from a fetch callback on any thread. The progress dialog is removed before dialog 2
	 * is shown, and the scroll is reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Shoutcastradio_1599836020_efaa8e19fe.this.removeDialog(3);
					Shoutcastradio_1599836020_efaa8e19fe.this.setTrackInfo(item, info);
					Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoScrollY = 0;
					Shoutcastradio_1599836020_efaa8e19fe.this.showingTrackInfo = true;
					Shoutcastradio_1599836020_efaa8e19fe.this.showDialog(2);
					Shoutcastradio_1599836020_efaa8e19fe.this.isFetchable(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which can be
	 * different objects. The mode name is stored under "PLAYLIST_MODE", where getShuffleMode looks
	 * first. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
		SharedPreferences preferences = getAudioPreferences();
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

	/**
	 * Applies the mode through the service and to the activity's playlist, then stores its name
	 * under "REPEAT_MODE"; a toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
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

	/**
	 * Prepares the dialog fields for a live stream. With station info, the song title goes under
	 * the item title after a blank line. Example: "Jazz Radio" plus song "Tune" gives "Jazz
	 * Radio", an empty line, then "Tune". The station block lists online status, current/unique
	 * listeners, peak, maximum and bitrate, one per line.
	 */
	private void setTrackInfo(AudioItem item, StationInfo info) {
		String shoutcastText;
		// A reference comparison: only the shared StationInfo.empty() instance counts as "no
		// station info".
		if (info != null && info != StationInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons and tells them apart by the `which` code; the cancel
	 * listener covers back presses and outside touches.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only while playing a playlist that the
	 * service shares with this activity. The buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean hasArtwork() {
		return false;
	}

	/**
	 * False when the cache service is not connected or the path is empty; otherwise the cache
	 * service maps the name to a path and the file's existence decides.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * A null url is never fetchable, and a url equal to lastBadHtml is skipped.
	 */
	private boolean isFetchable(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Stores the pending request, then explains the need for the write-settings permission. The
	 * positive button opens the system screen for this package with request code 50, and
	 * onActivityResult resumes the request if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.permissionRequestCode = requestCode;
		this.permissionItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode = -1;
						Shoutcastradio_1599836020_efaa8e19fe.this.permissionItemIndex = -1;
						return;
					case -1:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
							Shoutcastradio_1599836020_efaa8e19fe.this.startActivityForResult(intent, 50);
							return;
						}
					default:
						Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode = -1;
						Shoutcastradio_1599836020_efaa8e19fe.this.permissionItemIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Shoutcastradio_1599836020_efaa8e19fe.this.permissionRequestCode = -1;
				Shoutcastradio_1599836020_efaa8e19fe.this.permissionItemIndex = -1;
			}
		});
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds no playlist, the new one is handed over directly. If it holds an
		// unrelated playlist (isSameAs false), the method returns without touching the service. If
		// it already holds this exact object, the index work is skipped.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (currentPlaylist != newPlaylist) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The old index is trusted only while it points, in the new playlist, at the
					// item the service is playing. Otherwise the playing item is looked up in the
					// new playlist, first as an equal item and then by uri alone. For example, if
					// the old index no longer matches and the playing item sits at position 4 of
					// the new list, position 4 becomes current.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid for the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the list shows the right state for the
				// current row.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the visible one instead of queueing behind
	 * it; 0 is the short duration.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	/**
	 * -1 means "derive from the toolbar theme". If no theme is set, primaryColor keeps its
	 * previous value. The secondary color is derived from the theme and the primary color. Play,
	 * pause and stop are tinted with SRC_IN, and the title and time texts are recoloured. onCreate
	 * calls this with -1 and onToolbarSwatchReady with the swatch text color.
	 */
	private void applyControlColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a telephony-capable device for ringtones. Each failure shows its own long toast. On success
	 * SetRingtoneService gets the item, folder and type, and reports back through the RINGTONE_SET
	 * and ERROR broadcasts.
	 */
	private void setSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1)
								.show();
						return;
					}
					// Type 1 (ringtone) is refused on devices without a phone radio; notification
					// and alarm sounds are still allowed.
					if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1)
						.show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private static boolean hasNowPlayingText() {
		return true;
	}

	/**
	 * Sets the current index first so the service receives the playlist already pointing at the
	 * track. Nothing is sent unless the adapter has an item at that index and the service exists.
	 * Clearing trackTitleView makes the next updatePlaybackUi refresh the now-playing text.
	 * Without a binding, a bind with flag 1 (BIND_AUTO_CREATE) is started, and onServiceConnected
	 * updates the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, 1);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * The text is kept in statusText as well, so it survives recreation and can be compared with
	 * the no_track string.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps sound types 1, 2 and 4 to display names; any other value throws, so request code 3 must
	 * already be translated to type 4.
	 */
	private String getSoundTypeName(int type) {
		int nameRes;
		if (type != 4) {
			switch (type) {
				case 1:
					nameRes = R.string.ringtone;
					break;
				case 2:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty base playlist (folder, automatic source, saved shuffle mode, repeat OFF,
	 * class name as id) and places it in the manager's loaded slot. The EXPAND request then asks
	 * the manager to fill it from the four resource arrays and save it. The progress started here
	 * is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Shoutcastradio_1599836020_efaa8e19fe/radio_playlist_43";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The same id is used when onCreate builds the playlist directly.
		builder.id = getClass().getName();
		Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1599836020_efaa8e19fe_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1599836020_efaa8e19fe_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1599836020_efaa8e19fe_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1599836020_efaa8e19fe_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599836020_efaa8e19fe_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap in the current playlist. The list then scrolls back to the saved position. Pending
	 * autoplay is attempted once the service exists.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1599836020_efaa8e19fe));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Read as stopped || (paused && !samePlaylist). A service paused on this same
				// playlist is left alone, so a paused track is not restarted. The pending index is
				// consumed whether or not it played.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A fixed-name, private (mode 0) preference file, so the shuffle and repeat choices are shared
	 * by every screen that opens the same name.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
	}

	/**
	 * Lookup order: saved preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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

	/**
	 * Uses this activity's own preference file; without a saved value the list scrolls to position
	 * 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Records the first fully visible row (-1, meaning none fully visible, is stored as 0) plus
	 * the playlist's state and current index, all in one synchronous commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Forces the time view visible after stopping, because the blinker may have left it invisible.
	 */
	private void stopBlinking() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when both exist and the service's playlist is equivalent to this activity's;
	 * playback broadcasts and controls are ignored otherwise.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; older releases need no runtime grant, so the
	 * answer is true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as telephony, and only phone type 0 (PHONE_TYPE_NONE)
	 * returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * "mounted" is the MEDIA_MOUNTED state of primary external storage.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress. Before the menu exists it only sets
	 * startProgressWhenActionReady, which onCreateOptionsMenu honours later.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}

	/**
	 * Collapses the action view and cancels any deferred start.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Does nothing unless this playlist is the service's. The now-playing text is set only while
	 * the title view is not cached, which is true after playTrack or onStop clears it. The
	 * once-a-second updater starts only while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The current playlist is put in the manager's loaded slot before the SAVE request, which
	 * itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599836020_efaa8e19fe_playlist.json");
		Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView's -1 "no position", are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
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
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599836020_efaa8e19fe_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					setSoundWithPermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts the current index (0 without a
	 * playlist); pause and stop send the service's actions. Previous and next go through the
	 * service when the playlist is active; otherwise they move the local index and redraw the
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the
					// effective mode from getShuffleMode.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
					// Example: from ONE_TRACK a tap sets ALL_TRACKS and shows repeating_all_songs.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the playlist position and the group picks the action. Sound groups 1 to 3
	 * first need write-settings access (else it is requested) and then the storage step. Group 4
	 * shares, 11 downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16
	 * and 17 pause or stop the current track, 18 resets progress, 19 deletes the cached file, and
	 * 6 opens track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						if (canSetRingtone) {
							if (canWriteSettings()) {
								setSoundWithPermission(1, itemId);
								break;
							}
							requestWriteSettingsPermission(1, itemId);
						}
						break;
					case 2:
						if (canSetNotificationSound) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, itemId);
								break;
							}
							requestWriteSettingsPermission(2, itemId);
						}
						break;
					case 3:
						if (canSetAlarmSound) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, itemId);
								break;
							}
							requestWriteSettingsPermission(3, itemId);
						}
						break;
					case 4:
						if (canShare) {
							Intent intent = null;
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String text = getShareText(audioItem);
									// The returned text always holds at least the listening_to
									// wrapper; an empty result falls back to a label derived from
									// the accent color.
									String shareText = text.length() == 0
											? getString(R.string.listening_to, ColorUtils.getLabel(this, this.accentColor)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, 1).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							// Live streams and items that are not downloadable are skipped
							// silently.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// The play and load PendingIntents get separate request codes from
								// RequestCodes.next(), so they stay distinct PendingIntents
								// instead of matching and reusing one another.
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								// The intent to run after the download completes: the service's
								// PLAY action with the position, player type, playlist id, the
								// manager's key prefix, an optional title, and a PendingIntent for
								// the manager's load of the playlist file.
								Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
										Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.getKeyPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
								}
								Intent loadIntent = Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.newLoadIntent(this,
										"Shoutcastradio_1599836020_efaa8e19fe_playlist.json");
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (autoplayIntent != null) {
									// A bound cache service downloads directly; otherwise a
									// DOWNLOAD intent carrying the same uri and autoplay intent
									// starts AudioCacheService.
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, autoplayIntent);
									} else {
										Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
							}
						}
						break;
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Download without autoplay, through the bound cache service when
								// available or a DOWNLOAD intent otherwise.
								if (cacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
									startService(downloadIntent);
									break;
								}
								cacheService.downloadFile(audioItem.uri);
							}
						}
						break;
					case 13:
						if (this.playlist != null && cacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause and stop act only when the selected row is the current track of
						// the playlist the service is playing.
						if (audioService != null && this.playlist != null
								&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
						break;
					case 17:
						if (audioService != null && this.playlist != null
								&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
						break;
					case 18:
						if (audioService != null && this.playlist != null) {
							boolean changed = false;
							// For the current track, playback stops and the cached progress resets
							// to 0. For any other track only the progress resets, and that needs
							// the cache service. The list is redrawn only if something changed.
							if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (cacheService != null) {
									cacheService.setProgress(this.playlist.getUri(itemId), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setProgress(this.playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								// Without a bound cache service, deletion is requested by intent;
								// otherwise the service removes the file directly.
								if (cacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
									break;
								}
								cacheService.removeCachedFile(audioItem.uri);
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			} else if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			// Every recognised group reports the item as handled, even when its checks stopped it
			// from acting.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order: inflate the controls stub and wire the buttons, set up the list, restore saved dialog
	 * and refresh state, read the autoplay extra on a fresh start, then obtain a playlist. An
	 * expandable playlist is requested from the manager; a fixed one is built from resources at
	 * once. If the manager is already busy, only the progress indicator is restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1599836020_efaa8e19fe_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ColorUtils.getDefaultColor(this);
		}
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true when the dialog was showing or a fetch was pending;
			// the load below then uses a maximum age of 0.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setStatusText(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh start, so recreation after rotation does not start the track
			// again.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599836020_efaa8e19fe_track_types,
					R.array.Shoutcastradio_1599836020_efaa8e19fe_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes 86400000 ms (24 hours) normally, and 0 when track info was showing or
				// being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Shoutcastradio_1599836020_efaa8e19fe/radio_playlist_43";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Shoutcastradio_1599836020_efaa8e19fe_track_files,
						R.array.Shoutcastradio_1599836020_efaa8e19fe_track_titles,
						R.array.Shoutcastradio_1599836020_efaa8e19fe_track_descriptions,
						R.array.Shoutcastradio_1599836020_efaa8e19fe_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start with the manager busy, expandability is computed so the refresh
				// action can appear; after recreation the saved flags are kept instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1599836020_efaa8e19fe_track_types,
						R.array.Shoutcastradio_1599836020_efaa8e19fe_track_files);
			}
			// A running expansion shows refresh progress; a plain load in progress does not.
			if (Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			// The display rotation at creation time is kept in displayRotation.
			displayRotation = defaultDisplay.getRotation();
		}
		applyControlColor(-1);
	}

	/**
	 * Managed dialogs: each id is created once here and then refreshed in onPrepareDialog on every
	 * show. Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
	 * indeterminate "getting track info" progress.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Shoutcastradio_1599836020_efaa8e19fe.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Shoutcastradio_1599836020_efaa8e19fe.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog cancels the fetch and removes dialog
							// 3. The next showDialog(3) then builds a fresh dialog, and
							// onPrepareDialog starts a new fetch.
							if (Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoTask != null) {
								Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoTask.cancel(true);
								Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoTask = null;
								Shoutcastradio_1599836020_efaa8e19fe.this.pendingItem = null;
								Shoutcastradio_1599836020_efaa8e19fe.this.removeDialog(3);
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

	/**
	 * 2 is SHOW_AS_ACTION_ALWAYS for the share action. The refresh item is kept only when
	 * needRefreshAction is set, and any progress deferred by showRefreshProgress is started once
	 * it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch and stops the blinker before dropping the service reference, so no
	 * callback touches a destroyed screen.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before the expansion replaces the playlist. The repeat
	 * options need a playlist. Share prefers the service's now-playing text, unless it is the
	 * no_track text, and adds the uri of a remote item. Without a current track, share uses the
	 * playlist's current item, then the accent-color label. The shuffle options return
	 * not-handled, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				{
					String text = "";
					if (audioService != null && audioService.hasCurrentTrack()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (text.length() > 0) {
								text = text + " ";
							}
							text = text + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = getShareText(playlist.getCurrentItem());
					}
					String shareText = text.length() == 0
							? getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor)) : text;
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", shareText);
					startActivity(intent);
					handled = true;
					break;
				}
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
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets restoreListPosition return to the same row after a reload or restart.
		saveListState();
		// Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
		// during a retained configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (title, artist, album, year, station, description) shows its heading,
		// divider and text only for a non-empty value and hides all three otherwise. The title
		// falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is restored in a posted Runnable so it runs after the new
						// text is laid out; trackInfoScrollY is 0 for a new dialog and the saved
						// value after recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			// Picks the fetch for the pending item. Live streams use StreamInfoTask, unless the
			// uri equals lastBadHtml, which gives empty station info. Assets use AssetInfoTask on
			// an asset file descriptor, and everything else uses RemoteInfoTask by uri.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isFetchable(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StationInfo.empty());
					return;
				}
				this.pendingItem = item;
				// The tag callback may run off the main thread, so it clears the markers and posts
				// the dialog update. An empty or missing tag title falls back to the item title,
				// and the station section is blanked for files.
				TrackInfoCallback tagListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo tags) {
						Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoTask = null;
						Shoutcastradio_1599836020_efaa8e19fe.this.pendingItem = null;
						if (Shoutcastradio_1599836020_efaa8e19fe.this.handler != null) {
							Shoutcastradio_1599836020_efaa8e19fe.this.handler.post(new Runnable() {
								@Override
								public void run() {
									Shoutcastradio_1599836020_efaa8e19fe.this.removeDialog(3);
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoAlbum = tags != null ? tags.album : null;
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoArtist = tags != null ? tags.artist : null;
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoYear = tags != null ? tags.year : null;
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoShoutcast = "";
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoDescription = item.description;
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoScrollY = 0;
									Shoutcastradio_1599836020_efaa8e19fe.this.showingTrackInfo = true;
									Shoutcastradio_1599836020_efaa8e19fe.this.showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Assets live under the playlist folder. Example: folder "f" and uri
						// "a.mp3" open "f/a.mp3"; a null or empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Shoutcastradio_1599836020_efaa8e19fe.this.removeDialog(3);
									Shoutcastradio_1599836020_efaa8e19fe.this.setTrackInfo(item, null);
									Shoutcastradio_1599836020_efaa8e19fe.this.trackInfoScrollY = 0;
									Shoutcastradio_1599836020_efaa8e19fe.this.showingTrackInfo = true;
									Shoutcastradio_1599836020_efaa8e19fe.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item (for example a cancelled fetch) just removes the progress dialog on
			// the next main-thread turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Shoutcastradio_1599836020_efaa8e19fe.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to sound types 1, 2 and 4. 0 is PERMISSION_GRANTED. An empty
	 * result array, which arrives when the request was interrupted, does nothing. The pending
	 * markers are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(this.permissionItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(this.permissionItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setSound(this.permissionItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		this.permissionItemIndex = -1;
	}

	/**
	 * On return to the screen an expandable playlist is refreshed: an EXPANDED status expands
	 * again, and a SAVED status reloads the file with a 24-hour (86400000 ms) maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the pending item lets onCreate see a fetch in progress after recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and player type extra unless a bind is bound or pending. Each
	 * receiver is registered only if it is null, so with onStop's unregistering every start/stop
	 * pair registers it once. The final updatePlaybackUi reflects any changes made while the
	 * screen was hidden.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, 1);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only when bound; bindPending is cleared too so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next updatePlaybackUi refreshes the now-playing text and
		// the seek bar is looked up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color came with the swatch; the controls keep their color but the
		// text color is still applied.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * current repeat and shuffle modes, then sync it with the service and the adapter. NOT_LOADED
	 * falls back to expanding from resources. An ERROR with status ERROR_EXPANDING hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (loaded) {
				// Decided before the playlist is replaced. Read as no service || (service has a
				// playlist && it is not equivalent to the old one); in that case the service is
				// not handed the new playlist.
				if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService == null
						|| Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPlaylist() != null
						&& !Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPlaylist()
						.isSameAs(Shoutcastradio_1599836020_efaa8e19fe.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Shoutcastradio_1599836020_efaa8e19fe.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599836020_efaa8e19fe.this.getShuffleMode();
				Playlist playlist = Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Shoutcastradio_1599836020_efaa8e19fe.this.playlist = playlist;
					Shoutcastradio_1599836020_efaa8e19fe.this.playlist.repeatMode = repeatMode;
					Shoutcastradio_1599836020_efaa8e19fe.this.playlist.shuffleMode = shuffleMode;
					Shoutcastradio_1599836020_efaa8e19fe.this.syncServicePlaylist(Shoutcastradio_1599836020_efaa8e19fe.this.playlist);
					Shoutcastradio_1599836020_efaa8e19fe.this.updatePlaylistAdapter();
					// Only a loaded playlist is saved again here; expansion already asked the
					// manager to save.
					Shoutcastradio_1599836020_efaa8e19fe.this.savePlaylist();
					if (updateService) {
						// updateService true implies the service was non-null when checked above.
						Shoutcastradio_1599836020_efaa8e19fe.this.audioService.setPlaylist(Shoutcastradio_1599836020_efaa8e19fe.this.playlist);
						Shoutcastradio_1599836020_efaa8e19fe.this.audioService.playerType = 3;
					}
					Shoutcastradio_1599836020_efaa8e19fe.hasArtwork();
					Shoutcastradio_1599836020_efaa8e19fe.hasTimeDisplay();
					Shoutcastradio_1599836020_efaa8e19fe.this.updatePlaybackUi();
					if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService != null
							&& Shoutcastradio_1599836020_efaa8e19fe.this.isPlaylistActive()
							&& Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Shoutcastradio_1599836020_efaa8e19fe.this.startBlinking();
					}
					Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
				}
				return;
			}
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Shoutcastradio_1599836020_efaa8e19fe.this.expandPlaylist();
				return;
			}
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService == null
						|| Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPlaylist() != null
						&& !Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getPlaylist()
						.isSameAs(Shoutcastradio_1599836020_efaa8e19fe.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Shoutcastradio_1599836020_efaa8e19fe.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Shoutcastradio_1599836020_efaa8e19fe.this.getShuffleMode();
				Playlist playlist = Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					Shoutcastradio_1599836020_efaa8e19fe.this.playlist = playlist;
					Shoutcastradio_1599836020_efaa8e19fe.this.playlist.repeatMode = repeatMode;
					Shoutcastradio_1599836020_efaa8e19fe.this.playlist.shuffleMode = shuffleMode;
					Shoutcastradio_1599836020_efaa8e19fe.this.syncServicePlaylist(Shoutcastradio_1599836020_efaa8e19fe.this.playlist);
					Shoutcastradio_1599836020_efaa8e19fe.this.updatePlaylistAdapter();
					if (updateService) {
						Shoutcastradio_1599836020_efaa8e19fe.this.audioService.setPlaylist(Shoutcastradio_1599836020_efaa8e19fe.this.playlist);
						Shoutcastradio_1599836020_efaa8e19fe.this.audioService.playerType = 3;
					}
					Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
				}
				Shoutcastradio_1599836020_efaa8e19fe.this.hideRefreshProgress();
				return;
			}
			// The condition is true only for the ERROR action.
			if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the STATUS extra does not name a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Shoutcastradio_1599836020_efaa8e19fe.this.hideRefreshProgress();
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
			Shoutcastradio_1599836020_efaa8e19fe.isCachingEnabled();
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 * STATE_CHANGED updates the buttons, blinking, progress and status text, then redraws the
	 * list. POSITION_CHANGED moves the time display, NOW_PLAYING_TEXT_CHANGED sets the title line,
	 * and ERROR shows the message there.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Shoutcastradio_1599836020_efaa8e19fe.this.isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the pause button early and resets progress to 0 before the
					// track plays.
					case Preparing:
						if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService != null) {
							Shoutcastradio_1599836020_efaa8e19fe.this.setStatusText(Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getNowPlayingText());
						}
						Shoutcastradio_1599836020_efaa8e19fe.this.updatePlayPauseButtons(true);
						Shoutcastradio_1599836020_efaa8e19fe.this.stopBlinking();
						if (Shoutcastradio_1599836020_efaa8e19fe.this.seekBar != null) {
							Shoutcastradio_1599836020_efaa8e19fe.this.seekBar.setProgress(0);
						}
						Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText("0:00");
						break;
					case Stopped:
						Shoutcastradio_1599836020_efaa8e19fe.this.resetProgress();
						Shoutcastradio_1599836020_efaa8e19fe.this.updatePlayPauseButtons(false);
						Shoutcastradio_1599836020_efaa8e19fe.this.stopBlinking();
						// On stop a real status text is blanked, while the no_track text is kept.
						if (Shoutcastradio_1599836020_efaa8e19fe.this.statusText != null
								&& !Shoutcastradio_1599836020_efaa8e19fe.this.statusText.equals(Shoutcastradio_1599836020_efaa8e19fe.this.getString(R.string.no_track))) {
							Shoutcastradio_1599836020_efaa8e19fe.this.setStatusText("");
						}
						break;
					case Playing:
						Shoutcastradio_1599836020_efaa8e19fe.hasArtwork();
						Shoutcastradio_1599836020_efaa8e19fe.hasTimeDisplay();
						Shoutcastradio_1599836020_efaa8e19fe.this.updatePlaybackUi();
						Shoutcastradio_1599836020_efaa8e19fe.this.updatePlayPauseButtons(true);
						Shoutcastradio_1599836020_efaa8e19fe.this.stopBlinking();
						break;
					// Paused shows play and starts blinking the elapsed time.
					case Paused:
						Shoutcastradio_1599836020_efaa8e19fe.this.updatePlayPauseButtons(false);
						Shoutcastradio_1599836020_efaa8e19fe.this.startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Shoutcastradio_1599836020_efaa8e19fe.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				if (Shoutcastradio_1599836020_efaa8e19fe.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					Shoutcastradio_1599836020_efaa8e19fe.this.seekBar.setProgress(position);
					Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText(Shoutcastradio_1599836020_efaa8e19fe.formatTime(position));
					return;
				}
				Shoutcastradio_1599836020_efaa8e19fe.hasTimeDisplay();
				int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
				Shoutcastradio_1599836020_efaa8e19fe.this.setTimeText(Shoutcastradio_1599836020_efaa8e19fe.formatTime(position));
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Shoutcastradio_1599836020_efaa8e19fe.hasNowPlayingText();
				String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a new text is blanked if the
				// current status is a real title rather than no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Shoutcastradio_1599836020_efaa8e19fe.this.audioService != null
							&& Shoutcastradio_1599836020_efaa8e19fe.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Shoutcastradio_1599836020_efaa8e19fe.this.statusText != null
							&& !Shoutcastradio_1599836020_efaa8e19fe.this.statusText.equals(Shoutcastradio_1599836020_efaa8e19fe.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Shoutcastradio_1599836020_efaa8e19fe.this.getString(R.string.no_track);
				}
				Shoutcastradio_1599836020_efaa8e19fe.this.setStatusText(nowPlaying);
				return;
			}
			// The condition is true only for the ERROR action; TRACK_CHANGED is not acted on here.
			if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Shoutcastradio_1599836020_efaa8e19fe.this.setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask {
		Shoutcastradio_1599836020_efaa8e19fe activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a cache service the result stays false and the list is not
			// redrawn.
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item is matched in
					// place of its current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so onStop's cancel ends the pass
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries for downloadable, non-live
								// items start downloading.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING from the service, or
							// PAUSED; neither playing nor paused leaves its entry as it is.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the pin and downloaded-file checks run;
					// playback states are left untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn on the main thread only when the pass changed something and was
			// not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
