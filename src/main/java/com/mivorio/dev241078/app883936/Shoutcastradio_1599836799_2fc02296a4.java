/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, plays them through a bound
 * AudioService, and updates the play, pause, title and time controls from the service's local
 * broadcasts. The playlist is built from resource arrays at once or, when expandable, by a
 * PlaylistManager service. That service's load and expand results arrive as broadcasts, replace
 * the playlist field and are handed to the audio service. Context menu actions open track info
 * dialogs filled by background tasks, set a track as a ringtone after permission checks, share
 * text and manage cached downloads. onStart binds and registers receivers; onStop saves, unbinds
 * and unregisters them.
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

/**
 * The activity is its own click listener for the playback buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, so every user action on the list or the controls
 * is routed through the methods below.
 */
public class Shoutcastradio_1599836799_2fc02296a4 extends MivorioActivity
		implements 
				View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for the managed showDialog/removeDialog API. The progress dialog is shown first,
	 * and its onPrepareDialog starts the lookup task whose result later opens the track info
	 * dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * The three permission codes double as ringtone kinds. checkStoragePermission passes the kind
	 * as the request code, and onRequestPermissionsResult maps it back to a RingtoneManager type.
	 * The context menu groups 1 to 3 use the same values.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult picks the pending
	 * ringtone request back up when this code returns.
	 */
	static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * File name given to the cache service as its current file once that service connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static boolean initialFlag = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the parent screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Filled in by audioConnection when the binding completes and cleared only in onDestroy. It
	 * may still be null while the first bind is pending, which is why most callers test it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean audioCacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	// Track info dialog state
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against an item's URI in differsFromLastBad and carried across recreation under the
	 * "LastBad7Html" key. It is volatile, so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service are present. It is
	 * cleared after that attempt and cleared again at the start of onCreate.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when the system asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it. needRefreshAction decides whether the refresh item is kept in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is on screen; saved in the instance state so a recreated
	 * activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSession cacheSession;

	// Controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 marks "not resolved yet"; onCreate replaces it with ColorUtils.getDefaultColor.
	 */
	int appThemeId = -1;
	/**
	 * The pair holds the ringtone kind and track index across permission dialogs and the settings
	 * screen. -1 in either means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true only between a connection callback and unbind. bindPending stops
	 * onStart and playTrack from issuing a second bindService while the first is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean marqueeVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is used
	 * once: by onServiceConnected or refreshList, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for the playback service. On connect it decides whose playlist wins, then starts
	 * an auto-play track or the pending first track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder, whose serviceRef holds the
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isProgressUiEnabled();
			updatePlaybackUi();
			// Restarts the time-label blink when the service is paused on this screen's list,
			// because the blink state is not kept across binds.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty list that matches this one, the activity
			// adopts the service's instance so both share its current index and playback state. If
			// the service has no list, this screen's list is pushed. A non-empty list that does
			// not match is left in place.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// An auto-play request wins over pendingRefresh. The early return skips the
				// track-0 start, and pendingRefresh is cleared anyway, so only one track is
				// started.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
					return;
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service. On connect it sets the current cache file and merges this
	 * screen's own cache file "…_cache.dat" into it.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheServiceBound = true;
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.loadAndMerge("Shoutcastradio_1599836799_2fc02296a4_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheServiceBound = false;
			// The cache service is gone, so cacheSession is dropped with it.
			cacheSession = null;
			isCacheSyncEnabled();
		}
	};

	// Toggles the elapsed time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the label. marqueeVisible holds the state to apply next: starting from
		// false, the first tick hides the label, the second shows it, and so on until stopBlinking
		// forces it visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(marqueeVisible ? View.VISIBLE : View.INVISIBLE);
				marqueeVisible = !marqueeVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It re-posts itself only while isPlaying is true,
	 * so the loop ends on its own after a pause or stop, and updatePlaybackUi or a Playing
	 * broadcast restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00
					// instead of a formatted time.
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time label is updated, and the next tick is posted
				// on that label instead.
				isProgressUiEnabled();
				int newPosition = audioService.getPosition();
				if (newPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share sentence for one item from the listening_to format string. A null item or
	 * one with neither title nor URI gives that string with empty text.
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
				// Details go in parentheses in the order artist, album, year, comma-separated. For
				// example artist A and year 1999 give "Song (A, 1999)", album B alone gives "Song
				// (B)", and year alone gives "Song (1999)".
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
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// With no title the URI alone is shared; with neither, text stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request first so the dialog and permission callbacks can find it, then either
	 * asks for storage permission or, when already granted (0 is PERMISSION_GRANTED), sets the
	 * sound at once and clears the pending pair.
	 */
	private void checkStoragePermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the platform says a rationale is due, a confirm dialog comes first. OK requests
			// the permission with the stored kind as the request code; Cancel, back or any other
			// button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Shoutcastradio_1599836799_2fc02296a4.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRingtoneType);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// Maps the permission code to a RingtoneManager type. An unknown code sets nothing but
		// still clears the pending pair below.
		switch (type) {
		case REQUEST_PERMISSION_RINGTONE:
			setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_PERMISSION_NOTIFICATION:
			setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_PERMISSION_ALARM:
			setMediaAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist JSON. The outcome comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver, and NOT_LOADED falls
	 * back to expandPlaylist. The given max age is passed on as an extra; onCreate passes 0 when a
	 * track info dialog is being restored.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599836799_2fc02296a4_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Entry point for a finished lookup. Task fields are cleared at once so a later cancel of the
	 * progress dialog does nothing. The dialog swap is posted to the handler, which was created
	 * with the activity and runs on its thread, so callers on other threads can use this.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the shuffle mode into the activity's list and the service's list separately, because
	 * the two may be different objects, then stores the enum name under PLAYLIST_MODE, where
	 * getPlaylistMode reads it back. A toast appears only for non-empty text; menu paths pass
	 * null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat. The service is told through its setter, and the
	 * name is stored under REPEAT_MODE. The list-loaded handlers take repeat from getRepeatMode,
	 * which returns OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Fills the track info fields for a stream. With real station info, not the
	 * StationInfo.empty() instance (compared by reference), the song title goes below the item
	 * title after a blank line, e.g. "Station A", blank line, "Song X", and a five-line status
	 * block is built. Artist, album and year are blanked so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StationInfo info) {
		String shoutcast;
		if (info != null && info != StationInfo.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(eol)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(eol)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(eol)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The same listener gets both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside touches.
	 */
	void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause, if both views exist. Pause appears only when the
	 * service is playing and its list is this screen's list, so playback of another screen's list
	 * shows play here. The views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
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
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isStateLoggingEnabled() {
		return false;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path the service
	 * builds for it exists on disk. CacheSyncTask calls this from its background thread.
	 */
	boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null value; while lastBadHtml is null, any non-null value counts as different.
	 * It is called with item URIs: a live stream whose URI equals lastBadHtml skips the network
	 * lookup in onPrepareDialog.
	 */
	public boolean differsFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Keeps the ringtone request and asks the user to open the system write-settings screen for
	 * this package. The result returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which
	 * re-enters checkStoragePermission with the stored pair; Cancel or back drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
					startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
					return;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded list to the service and, where possible, carries over the service's
	 * current track position and playback state, so a reload does not jump away from the playing
	 * track.
	 */
	private void updateSelectedIndex(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service list matches the activity's list, no index is carried over.
				// When it matches neither that nor the new list, the method returns without giving
				// the new list to the service.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only while it points, in the new list, at the
					// item the service is playing. Otherwise the item is looked up by equality,
					// then by URI, and -1 means not found.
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
					// An index that fails the check, such as -1 when the playing item is no longer
					// in the list, leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied whenever the service has a list, even when the index step
				// was skipped; a service with no list still receives the new list below.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast instance is created on first use and reused, so a later message replaces the text
	 * of that toast. Null or empty messages show nothing.
	 */
	public void showToast(String message) {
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

	private static boolean isProgressUiEnabled() {
		return true;
	}

	/**
	 * A color of -1 means "take the primary color from the toolbar theme". If that theme attribute
	 * is absent, primaryColor keeps its previous value. The secondary color is derived from the
	 * primary one, and the play, pause, stop, title and time views are tinted with primaryColor.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order, each failure showing a long toast: storage mounted, playlist
	 * present, index valid, not a live stream, and for the ringtone type alone a phone-capable
	 * device. The actual work is handed to SetRingtoneService with the item, the playlist folder
	 * and the type.
	 */
	private void setMediaAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the time label lazily, so it works before and after onStop drops cached views; a
	 * missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean isNowPlayingLoggingEnabled() {
		return true;
	}

	/**
	 * The index is set on the local list first, but playback starts only when the adapter has an
	 * item there and the service is known. Clearing trackTitleView makes the next updatePlaybackUi
	 * re-read the now-playing text.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// After onStop the service object is still held but unbound, so the same intent is
			// used to bind again. The UI is then refreshed by onServiceConnected instead of here.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Keeps the text in statusText as well, since that field is saved with the instance state and
	 * compared against the no_track string by the broadcast receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives the label for the three RingtoneManager types used here. Any other value throws
	 * IllegalArgumentException, for example "Invalid type: 8".
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. An empty list
	 * with this screen's folder, stored shuffle mode, repeat OFF and the class name as id is
	 * published as the manager's current list before the EXPAND intent starts. The spinner runs
	 * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Shoutcastradio_1599836799_2fc02296a4/radio_playlist_48";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1599836799_2fc02296a4_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1599836799_2fc02296a4_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1599836799_2fc02296a4_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1599836799_2fc02296a4_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599836799_2fc02296a4_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current list, then scrolls to the
	 * saved row. It is a no-op before onCreate has found the RecyclerView.
	 */
	protected void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1599836799_2fc02296a4));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Without both a list and a service, autoPlayTrack and pendingRefresh are left for
		// onServiceConnected. With both, a track starts only if the service is stopped, or paused
		// on another list. For example, autoPlayTrack 2 while the service plays another list
		// starts nothing, but the request is still consumed.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean nowPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !nowPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingRefresh) {
					return;
				}
				boolean nowPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !nowPlaying) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * App-wide preference file shared by audio screens for shuffle and repeat; mode 0 is
	 * MODE_PRIVATE. The list scroll position lives in the per-activity file from getPreferences
	 * instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
	}

	/**
	 * The stored name is parsed with valueOf, which throws for a name that is not a ShuffleMode
	 * constant. Without a stored value the order is: this list's mode, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode currentShuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (currentShuffle == null) {
			if (playlist != null) {
				currentShuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				currentShuffle = audioService.getShuffleMode();
			} else {
				currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentShuffle;
	}

	/**
	 * Scrolls to the row saved by saveListState, defaulting to the top.
	 */
	protected void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1). The playlist's
	 * playback state name and current index are saved too, but only when there is a playlist.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * Forces the label visible after stopping, so a pause that ends mid-blink never leaves the
	 * time hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a separate user grant; earlier releases always
	 * allow it.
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
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's progress view when the item exists. Otherwise the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void startRefreshing() {
		boolean waitForMenu;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waitForMenu = false;
		} else {
			waitForMenu = true;
		}
		startProgressWhenReady = waitForMenu;
	}

	/**
	 * Also cancels any remembered request, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Acts only when the service is playing this screen's list. The title is re-read only when
	 * trackTitleView was cleared by playTrack or onStop. While playing, the once-a-second progress
	 * loop is started.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is published through the manager's static setter before the SAVE intent starts, so
	 * the service saves this instance. A PLAYLIST_SAVED broadcast follows, which the receiver
	 * takes no action on.
	 */
	protected void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1599836799_2fc02296a4_playlist.json");
		Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as an adapter position no longer in the list, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group encodes the action and the item id carries the track index, which
	 * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
	 * ringtone entry only on phone-capable devices.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599836799_2fc02296a4_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled. If the grant was given and a request is
		// still pending, it continues to the storage check; otherwise the request is dropped.
		// super is always called.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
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
	public void onClick(View view) {
		// Play pushes this list to the service and plays its current index, or 0 with no list.
		// Pause and stop are forwarded as service intents.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service only when it is playing this list. Otherwise only
			// the local current index moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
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
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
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
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// getPlaylistMode reports.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no list the cycle
			// starts from OFF, so the first press selects ONE_TRACK.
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
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items with no id are not ours; every handled group uses the track index as the item id.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only records the item and shows the progress dialog; its onPrepareDialog starts
		// the actual lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					gettingTrackInfoItem = selected;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Groups 1 to 3 share one flow: first the write-settings grant, then storage
				// permission, then setMediaAsRingtone with the matching type.
				if (canWriteSettings()) {
					checkStoragePermission(REQUEST_PERMISSION_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(REQUEST_PERMISSION_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String text = getShareText(selected);
						// When the built text is empty, the share falls back to the listening_to
						// string filled with ColorUtils.getLabel for appThemeId.
						String shareText = text.length() == 0
								? getString(R.string.listening_to, ColorUtils.getLabel(this, appThemeId)) : text;
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
		case 11:
			// Download the track and play it once cached
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
					// Download-then-play. Two fresh request codes keep the play and load
					// PendingIntents distinct from others with equal intents, which the platform
					// would otherwise reuse. The play intent carries the track index, player type,
					// playlist id, manager prefix, optional title and a PendingIntent to reload
					// the playlist.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.prefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
					}
					Intent loadIntent = Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.buildLoadIntent(this,
							"Shoutcastradio_1599836799_2fc02296a4_playlist.json");
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						// A bound cache service downloads directly. Otherwise the same request
						// goes as a DOWNLOAD intent with AUTOPLAY set and the play PendingIntent
						// attached.
						if (audioCacheService != null) {
							audioCacheService.download(selected.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", service);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				// Group 12 downloads without playing. Live streams and items that are not
				// downloadable are skipped silently.
				if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
						startService(downloadIntent);
						break;
					}
					audioCacheService.downloadFile(selected.uri);
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service; without one the choice does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					audioCacheService.cancelDownload(selected.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop from the menu apply only when the chosen row is the current track of
			// the list the service is playing.
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Resets the saved position of the chosen track to 0. If it is the track now playing,
			// playback is stopped first. The rows are redrawn only when something was actually
			// changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
		case 19:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					// Without a bound cache service the delete goes to the service as a DELETE
					// intent.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
						break;
					}
					audioCacheService.deleteFile(selected.uri);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the control stub is inflated and the buttons are wired before state is
	 * restored. The playlist source is then picked from whether the manager service is already
	 * busy with this screen's list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1599836799_2fc02296a4_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 keeps the id that the control layout's root already has.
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
		if (appThemeId == -1) {
			appThemeId = ColorUtils.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		// Restores the track info dialog's text and scroll, the status title and the menu flags. A
		// pending lookup item also counts as restoring track info.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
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
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable list is loaded from its saved file with a max
		// age of 86,400,000 ms (24 hours). A non-expandable list is built from the resource arrays
		// at once and shown without a service round trip.
		if (!Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599836799_2fc02296a4_track_types,
					R.array.Shoutcastradio_1599836799_2fc02296a4_track_files);
			if (playlistExpandable) {
				// Expandable lists keep the refresh menu item.
				needRefreshAction = true;
				// a restored track info dialog forces a fresh load
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Shoutcastradio_1599836799_2fc02296a4/radio_playlist_48";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Shoutcastradio_1599836799_2fc02296a4_track_files,
						R.array.Shoutcastradio_1599836799_2fc02296a4_track_titles,
						R.array.Shoutcastradio_1599836799_2fc02296a4_track_descriptions,
						R.array.Shoutcastradio_1599836799_2fc02296a4_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// When the manager is already busy, the flags are recomputed only on a fresh
				// start, since a restore already read them from the bundle. The spinner is shown
				// while an expand is running.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1599836799_2fc02296a4_track_types,
						R.array.Shoutcastradio_1599836799_2fc02296a4_track_files);
			}
			if (Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyControlColors to take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset. OK and cancel both just clear
			// showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_INFO: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup and forgets the item. If no
			// task is stored, the dialog is only dismissed by the platform.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// existed is started here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the lookup thread. The blink timer is stopped and the service
		// reference dropped before super runs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Refresh saves the scroll position first, then re-expands the list from resources. Repeat
		// choices count as handled only when a list exists.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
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
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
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
					? getString(R.string.listening_to, ColorUtils.getLabel(this, appThemeId)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		// Shuffle items apply the mode and still report unhandled, so super.onOptionsItemSelected
		// receives them too.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
		// The scroll row is saved on every pause, so restoreListPosition finds it after a rebuild
		// or a refresh.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, station info, description) shows its heading, divider
		// and text only when its string is non-empty, otherwise all three are GONE. The title
		// falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The saved scroll offset is applied in a posted runnable, after the
							// description text has been laid out.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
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
		} else if (id == DIALOG_GETTING_INFO) {
			// Picks the lookup by item kind: live streams use StreamInfoTask, assets use
			// AssetInfoTask and other items use RemoteInfoTask. Whichever runs is kept in
			// trackInfoTask so cancel and onDestroy can stop it.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network and shows the
					// dialog with empty station info.
					if (differsFromLastBad(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoResolveListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StationInfo.empty());
					return;
				}
				gettingTrackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO);
						// The fetched title wins when non-empty, otherwise the playlist title is
						// used. A null result blanks album, artist and year, which hides those
						// sections.
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0
								? info.title : item.title;
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599836799_2fc02296a4/radio_playlist_48";
						// Asset path is folder plus "/" plus file name, e.g. folder "F" and uri
						// "a.mp3" give "F/a.mp3"; a null or empty folder leaves just "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_INFO);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to look up, as after a restore with nothing pending, the progress
			// dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result counts as granted only when the first entry is 0 (PERMISSION_GRANTED). An empty
		// array, from an interrupted request, is treated as denial. The pending pair is cleared
		// for every code, including ones passed to super.
		switch (requestCode) {
		case REQUEST_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setMediaAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are checked on return. An EXPANDED status reruns the expansion; a
		// SAVED status reloads the file with the 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Flags that a configuration change is rebuilding the activity; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept but not written.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent unless a bind is done or in progress; playback itself is
		// started later by playTrack or the play button. Each receiver is registered once, since
		// onStop nulls the fields after unregistering.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Refreshes controls at once when a connection survived, because onServiceConnected does
		// not run again for it.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved when the screen stops, unless the manager is already saving
		// or expanding it.
		if (playlistExpandable && !Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only when bound avoids the exception unbindService throws for an unknown
		// connection. bindPending is reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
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
		// Dropping these views makes the next updatePlaybackUi re-read the title and the next
		// lookup find the views again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the control bar as it is. The text color goes to
		// applyControlColors, where -1 again means "use the theme".
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the field is replaced: true when there is a service whose list
				// is null or matches the list being replaced. For example, a service playing
				// another screen's list gives false, so the new list is not pushed to it.
				boolean nowPlaying = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getPlaylistMode();
				Playlist newPlaylist = Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list gets repeat from getRepeatMode (OFF) and the stored shuffle
					// mode. It then takes the playing position from the service, is shown, and is
					// saved back through the manager.
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					updateSelectedIndex(playlist);
					refreshList();
					savePlaylist();
					if (nowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isStateLoggingEnabled();
					isProgressUiEnabled();
					updatePlaybackUi();
					// The blink is restarted here because the time label may now belong to a
					// paused track of the new list.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheSyncEnabled();
				}
				return;
			}
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			// Same as the loaded case except that nothing is saved here, since expandPlaylist
			// already asks for a save; the refresh spinner is stopped.
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean nowPlaying = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getPlaylistMode();
				Playlist newPlaylist = Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;
					updateSelectedIndex(playlist);
					refreshList();
					if (nowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheSyncEnabled();
				}
				stopRefreshing();
				return;
			}
			// Reached only for the ERROR action. The STATUS name is parsed with valueOf, and only
			// ERROR_EXPANDING has an effect: it stops the spinner.
			if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshing();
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
			isCacheSyncEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's list, so another
			// screen's playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// Preparing already shows pause and resets the time to 0:00 before sound starts.
				// Stopped clears the title, but never replaces the no_track text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isStateLoggingEnabled();
					isProgressUiEnabled();
					// Playing goes through updatePlaybackUi, which restarts the once-a-second
					// progress loop; Paused shows play and starts blinking.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change, for each state the switch covers or
				// not.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				// The new position goes to the seek bar when one is cached, and the label always
				// shows it formatted.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				isProgressUiEnabled();
				int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingLoggingEnabled();
				String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// keep the cleared title while the service is stopped
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					// A missing or empty now-playing text shows the no_track string instead.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// The condition holds only for the ERROR action; the message, when present, replaces
			// the title.
			if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground and onPostExecute read every field through this reference, so it must be
		 * set before execute is called.
		 */
		Shoutcastradio_1599836799_2fc02296a4 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With a bound cache service, each playlist URI in the cache is reconciled: pins
			// follow file presence, queued items are downloaded when auto-download is on, and
			// stale playing markers are stopped. The track playing now is marked. Without an audio
			// service only the pin and downloaded rules run. It returns whether anything changed.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean nowPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item; the marking below also requires nowPlaying.
					AudioItem currentItem = nowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int length = activity.playlist.size();
					changed = false;
					for (int ii = 0; ii < length && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pin is kept only while caching is enabled and the file exists.
								// An unpinned DOWNLOADED entry is pinned when its file is present,
								// or reset to NONE when not. For example, a deleted file with
								// caching on turns DOWNLOADED into NONE.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Uses the state in the CacheItem read above, so a setStatus call
								// just made for this URI is not reflected in it.
								CacheItem.CacheState state = cacheItem.state;
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!nowPlaying || !sameItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The item now playing is marked STREAMING or PLAYING from the
							// service, or PAUSED when paused. A stopped service leaves its marker
							// as it was.
							if (nowPlaying && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int length = activity.playlist.size();
					changed = false;
					for (int ii = 0; ii < length && !isCancelled(); ii++) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									// A valid pin is skipped with continue, so it is not counted
									// as a change.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									// Entries neither pinned nor DOWNLOADED are skipped in this
									// branch.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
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
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when the task ran to the end and reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
