/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is either built at once from string-array resources or, when
 * expandable, loaded, expanded and saved by the PlaylistManager service; results come back as
 * local broadcasts that replace the playlist field and hand it to AudioService. State, position
 * and now-playing broadcasts from AudioService update the play/pause buttons, time text and title,
 * and a BlinkTimer flashes the time while paused. Row context menus set a track as ringtone,
 * notification or alarm sound after settings and storage permission steps, share it, fetch track
 * details through async tasks and managed dialogs, or drive the audio cache. The service binding
 * and all three receivers live between onStart and onStop.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev241078.app883936.CacheItem.CacheState;
import com.mivorio.dev241078.app883936.Playlist.AdvanceReason;
import com.mivorio.dev241078.app883936.Playlist.RepeatMode;
import com.mivorio.dev241078.app883936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the play, pause and stop buttons and as item-click and context-menu
 * listener for PlaylistAdapter rows; each row position flows into these callbacks as the playlist
 * index.
 */
public class Shoutcastradio_1599834933_97f5f889af extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599834933_97f5f889af_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker.
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	/**
	 * -1 means unset; onCreate replaces it with ColorUtils.getDefaultColor, and the share paths
	 * pass it to ColorUtils.getLabel when no track text is available.
	 */
	int themeId = -1;
	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored across recreation and compared with the no_track string by the audio receiver.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; almost every caller null-checks it
	 * because broadcasts and clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True once bindService has been requested, so onStart does not bind a second time while a
	 * connection is still pending; onStop resets it only after an actual unbind.
	 */
	private boolean bindPending = false;
	/**
	 * These request codes double as the values stored in pendingPermissionType;
	 * setTrackWithPermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone types 1, 2
	 * and 4.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids; the menu item id carries the row position, so onContextItemSelected
	 * recovers both the action and the playlist index from one MenuItem.
	 */
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_PLAY_AND_SAVE = 11;
	private static final int CONTEXT_DOWNLOAD_TRACK_ONLY = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PLAY_LIVE_STREAM = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET = 18;
	private static final int CONTEXT_DELETE_CACHED_FILE = 19;
	
	/**
	 * -1 in either field means no request is pending; both survive the asynchronous round trip
	 * through the permission dialog or the write-settings screen and are cleared on every exit
	 * path.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	
	private AudioCacheService cacheService;
	/**
	 * Default tint used until applyThemeColors derives one from the toolbar swatch or theme.
	 */
	private int foregroundColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private CacheSyncTask syncTask;
	private boolean serviceBound = false;
	private boolean cacheBound;

	/**
	 * Each flag gates both adding the matching context menu item and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
	 * the item is removed.
	 */
	private boolean shareInOptionsMenu = true;

	private Playlist playlist;
	private CacheSession cacheSession;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track* fields hold what the info dialog shows; they are filled by setTrackInfo or
	 * TrackInfoTaskCallback, rendered by onPrepareDialog and saved in the instance bundle so a
	 * recreated dialog shows the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched; a non-null value saved in the bundle makes onCreate
	 * treat the start as a restore.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from and saved to the bundle; isNewBadHtml compares URIs against it.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track-type and track-file arrays call for the PlaylistManager path; it decides
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the options menu exists and refreshActionNeeded is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records an expand request made before the options menu existed; onCreateOptionsMenu replays
	 * it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private boolean refreshActionNeeded;
	/**
	 * Toggled by the blink runnable on every tick.
	 */
	private boolean timeTextVisible = false;
	
	/**
	 * Returns the listening_to string formatted with a description of the item, so the result
	 * always passes through that resource even when the item is null and the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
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
				// Only the parts present are joined with ", " inside parentheses; for title
				// "Song", no artist, album "LP" and year "1999" the text becomes "Song (LP,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String dynamicText = title + " (";
					if (hasArtist) {
						dynamicText += artist;
						if (hasAlbum) {
							dynamicText += ", " + album;
						}
						if (hasYear) {
							dynamicText += ", " + year;
						}
					} else if (hasAlbum) {
						dynamicText += album;
						if (hasYear) {
							dynamicText += ", " + year;
						}
					} else if (hasYear) {
						dynamicText += year;
					}
					dynamicText += ")";
					title = dynamicText;
				}
				// Remote items also carry their URI, separated by a space, so the shared text
				// points at the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				// Without a title the URI alone is used; an item with neither leaves the inner
				// text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * First stores the request so the asynchronous result handlers know which row and sound type
	 * to apply; if storage writes are already granted it applies the type at once and clears the
	 * pending state.
	 */
	private void setTrackWithPermission(int type, final int pos) {
		pendingPermissionType = type;
		pendingPermissionItem = pos;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the request only goes out after the user
			// confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// showConfirmDialog wires this listener to both OK and Cancel, so the switch on
				// the button decides whether to ask or to drop the pending request.
				DialogInterface.OnClickListener onConfirmed = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Show permission request
							ActivityCompat.requestPermissions(Shoutcastradio_1599834933_97f5f889af.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEUTRAL:
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							// User declined, nothing to do
						}
					}
				};
				
				showConfirmDialog(message, onConfirmed,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
		
				// Pending permission result will be picked up in
				// onRequestPermissionsResult
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Shoutcastradio_1599834933_97f5f889af.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
				
				// Pending permission result will be picked up in
				// onRequestPermissionsResult
			}
		} else {
			// Maps request codes to the ringtone bitmask setAsRingtone expects: 1 to 1 (ringtone),
			// 2 to 2 (notification), 3 to 4 (alarm).
			switch (type) {
			case PERMISSION_REQUEST_RINGTONE:
				setAsRingtone(pos, 1);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setAsRingtone(pos, 2);
				break;
			case PERMISSION_REQUEST_ALARM:
				setAsRingtone(pos, 4);
				break;
			}
			
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}
	
	private void loadPlaylist(long maxAgeMiillisec) {
		// Asks PlaylistManager to load the saved JSON playlist if it is no older than the given
		// age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1599834933_97f5f889af_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834933_97f5f889af_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMiillisec);
		startService(intent);
	}
	
	/**
	 * True while the track info dialog is up; saved so the dialog is restored after recreation and
	 * cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	
	void showTrackInfo(final AudioItem item, final StationInfo info) {
		// Clearing the task and pending item first keeps the progress dialog's cancel handler and
		// onSaveInstanceState from acting on a finished fetch.
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			// Posted to the main-thread handler because task callbacks may call this from another
			// thread; the progress dialog is removed before the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	private void setPlaylistMode(ShuffleMode mode, String toast) {
		// Updates the activity's playlist and the service's copy, which can be separate objects,
		// then persists the mode under PLAYLIST_MODE so getPlaylistMode returns it on later loads.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// A null or empty message means the change is silent, as when it comes from the options
		// menu.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	private void setRepeatMode(RepeatMode mode, String toast) {
		// Same pattern as setPlaylistMode: service, local playlist, then the REPEAT_MODE
		// preference.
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
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setTrackInfo(AudioItem item, StationInfo info) {
		String shoutcastText;
		// Station info is used only when it is present and not the StationInfo.empty() instance,
		// compared by reference.
		if (info != null && info != StationInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// A song title is appended after a blank line; for item title "Radio X" and song
			// "Tune" the dialog title becomes "Radio X", two separators, then "Tune".
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + separator + separator + info.getSongTitle() :
					item.title;
			// Builds five lines from the station fields: online or offline from status, current
			// and unique listeners, peak, maximum and bitrate.
			shoutcastText =
					getString(info.status != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners,
							info.peakListeners) + separator +
					getString(R.string.metadata_max_listeners,
							info.maxListeners) + separator +
					getString(R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream details carry no artist, album or year, so these are blanked to hide those dialog
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
			DialogInterface.OnCancelListener onCancel) {
		// The same click listener handles OK and Cancel; back or outside taps reach only onCancel,
		// so callers clear their pending state in both places.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onConfirm)
			.setNegativeButton(android.R.string.cancel, onConfirm)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when this activity's playlist is the one the service is using, so
		// another screen's playback leaves the play button showing.
		playing = playing && playlistActive();
		// Button references are looked up lazily because the control layout is inflated from a
		// ViewStub in onCreate.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Exactly one of play and pause is visible after each call, assuming both exist.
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

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the file at the path the cache service gives for that name. CacheSyncTask calls this
		// from its background thread.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	private boolean isNewBadHtml(String appHtml) {
		// Reads the volatile field once so the comparison uses a single value; a null lastBadHtml
		// makes any non-null URI count as new, and a null URI is never new.
		String lastHtml = lastBadHtml;
		if (appHtml != null && !appHtml.equals(lastHtml)) {
			return true;
		}
		
		return false;
	}
	
	private void requestWriteSettingsPermission(final int type, final int pos) {
		// Records the pending request, then asks the user to open the system write-settings
		// screen; its result returns through onActivityResult with
		// PERMISSION_REQUEST_WRITE_SETTINGS, which continues with setTrackWithPermission.
		pendingPermissionType = type;
		pendingPermissionItem = pos;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI scopes the settings screen to this application.
					intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEUTRAL:
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			}
		};
		
		showConfirmDialog(message, onConfirm,
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist list) {
		// Without a bound service or a list there is nothing to hand over.
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The check uses the playlist field, which the shown callers have already set to
				// list; when the service holds another list that is not the same as list either,
				// this returns without replacing the service's playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(list)) {
						return;
					}
					// Keeps the service's current index only if it points at the service's current
					// item in the new list; otherwise the item is searched by identity, then by
					// URI, and -1 results when neither matches.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index outside the new list leaves its current index as it was.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// Copies the live playback state so rows and saved state reflect what the service
				// is doing.
				list.playbackState = audioService.getState();
			}
			// Also reached when the service had no playlist, in which case the list is handed over
			// unchanged; player type 3 matches every other hand-over in this class.
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast instance is reused so a fast series of mode changes replaces the text
			// instead of queueing messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void applyThemeColors(int swatchColor) {
		// -1 means no swatch; the primary color of the toolbar theme is then used, and if that
		// theme attribute is absent the previous foregroundColor, initially 0xdfffffff, stays.
		if (swatchColor != -1) {
			foregroundColor = swatchColor;
		} else {
			int swatchThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (swatchThemeId != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchThemeId));
				foregroundColor = swatchColor;
			}
		}
		// The accent starts as the foreground color and is replaced by the toolbar theme's
		// secondary color when that theme exists.
		accentColor = foregroundColor;
		int swatchThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (swatchThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, swatchThemeId), foregroundColor);
		}
		// The play, pause and stop icons get an SRC_IN filter, so only their shape is kept and
		// filled with the foreground color; the title and time texts get the same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(foregroundColor);
		}
		
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(foregroundColor);
		}
		
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setAsRingtone(int whichItem, int type) {
		// type is a bitmask value: 1 ringtone, 2 notification, 4 alarm, matching
		// getRingtoneTypeName; the checks run in order storage mounted, playlist present, valid
		// index, not a live stream, then ringtone only on phones, and each failure shows its own
		// toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(whichItem)) {
					item = playlist.getItem(whichItem);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on any device; a ringtone
						// needs a phone radio as reported by isCellularPhone.
						if (isCellularPhone() || type != 1) {
							// SetRingtoneService receives the item, the playlist folder and the
							// type; its outcome is broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTimeText(String time) {
		// The view is looked up lazily and forgotten in onStop, so the first call after a restart
		// finds it again.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void playTrackAt(int pos) {
		// The local current index moves first so the rows and the service agree on which track is
		// current.
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		
		// recyclerView is assumed set by onCreate; the item comes from the adapter rather than the
		// playlist, and nothing is started when the adapter has no item at that position or the
		// service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// The play intent names the track by index; the service reads it from TRACK_INDEX.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", pos);
			startService(intent);
			// Clearing the title view reference makes refreshPlaybackUi fetch the service's
			// now-playing text, since it only sets the title while this reference is null.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind and the UI refresh happens in
			// onServiceConnected; otherwise it refreshes now.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	private void setTrackTitle(String text) {
		// Stored before touching the view so the text survives in the saved state even when the
		// view is not yet available.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, so callers
		// must keep to the bitmask values.
		switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}
	
	private static String getAnalyticsEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}	
	
	
	private void expandPlaylist() {
		// Asks PlaylistManager to rebuild the playlist from the resource arrays and save it
		// afterwards; completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast at
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Shoutcastradio_1599834933_97f5f889af_PlaylistManager.class);

		// Builds a playlist with the folder, source, saved shuffle mode, repeat OFF and this class
		// name as id, with no tracks set on the builder here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Shoutcastradio_1599834933_97f5f889af/radio_playlist_33";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist playlist = expander.build();
		
		// Handed over through PlaylistManager's static current playlist before the service is
		// started, so the expansion starts from this configuration.
		Shoutcastradio_1599834933_97f5f889af_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599834933_97f5f889af_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599834933_97f5f889af_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599834933_97f5f889af_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599834933_97f5f889af_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834933_97f5f889af_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		// Shows the refresh progress, or queues it if the menu does not exist yet.
		expandRefreshAction();
	}

	private void setupPlaylistAdapter() {
		// Nothing to attach before onCreate has found the RecyclerView.
		if (recyclerView == null) return;

		// The adapter is created once; later playlists are swapped into it so row views are
		// reused.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1599834933_97f5f889af);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls back to the row saved by saveScrollState each time the playlist is attached.
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			// An explicit autoplay track from the launch intent wins; it plays only when the
			// service is stopped, or paused on some other playlist, so current playback of this
			// list is not restarted.
			if (autoPlayTrack >= 0) {
				boolean mine = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !mine)) {
					playTrackAt(autoPlayTrack);
				}
				// Both flags are cleared after the attempt so autoplay happens at most once per
				// launch.
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (!autoPlayPending) {
				// Without an autoplay request there is nothing more to do.
				return;
			} else {
				// autoPlayPending starts from the first track under the same
				// stopped-or-paused-elsewhere rule.
				boolean mine = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !mine)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * SharedPreferences file for shuffle and repeat modes, separate from the per-activity
	 * preferences that hold scroll and playback state.
	 */
	private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.mivorio.dev241078.app883936.AudioActivity";
	/**
	 * Request code for the write-settings screen, distinct from the storage permission codes 1 to
	 * 3.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, MODE_PRIVATE);
	}
	
	private ShuffleMode getPlaylistMode() {
		// The persisted name wins; ShuffleMode.valueOf throws on a name that is not a constant.
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		// Without a saved value the mode comes from the playlist, then the service, and finally
		// SEQUENTIAL.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	private void restoreScrollPosition() {
		// Uses getPreferences, private to this activity; with no saved index the list scrolls to
		// row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollState() {
		if (layoutManager == null) return;
		
		// The first fully visible row is saved; NO_POSITION, for example with an empty list,
		// becomes 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				// Playback state name and current index are saved next to the scroll index when a
				// playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void stopBlinking() {
		// The time view is forced visible because the timer may stop while the blink has it
		// hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean playlistActive() {
		boolean active = false;
		
		// True only when both exist and the service's playlist is the same as this one per
		// isSameAs.
		if (audioService != null && playlist != null) {
			active = playlist.isSameAs(audioService.getPlaylist());
		}
		
		return active;
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 the permission is granted at install, so writing is assumed allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}

	private void resetProgress() {
		if (seekBar == null) {
			// Resets the seek bar, found lazily, and the time text to the start.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; otherwise any phone type other than
		// none counts.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void expandRefreshAction() {
		// Expands the refresh item into its progress view when the menu exists; otherwise
		// remembers the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any queued request so a later menu creation does not show progress again.
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void refreshPlaybackUi() {
		// Does nothing unless the service is bound and playing this activity's playlist.
		if (audioService != null && playlistActive()) {			
			if (audioService.hasCurrentTrack()) {
				// Only sets the title when the view reference was cleared, by playTrackAt or
				// onStop, so broadcast-set titles are not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int pos = audioService.getPosition();
				// A position of -1 means none is known and shows 0:00.
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				
				// Starts the once-per-second progress loop; progressUpdater keeps reposting itself
				// while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
	
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void savePlaylist() {
		// Hands the current playlist to PlaylistManager through its static setter and asks it to
		// write the JSON file; completion arrives as PLAYLIST_SAVED.
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1599834933_97f5f889af_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834933_97f5f889af_playlist.json");
		Shoutcastradio_1599834933_97f5f889af_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int result, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_SETTINGS:
			// After the write-settings screen, a granted setting continues with the storage
			// permission step for the remembered row; a refusal drops the request.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					setTrackWithPermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Ignores null views.
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this activity's playlist to the service, taking over from any
				// other list, and starts at the current index or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, previous and next are sent to it; otherwise
			// only the local current index moves and the rows are redrawn.
			if (playlistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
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
		} else if (id == R.id.next) {
			if (playlistActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE using the mode getPlaylistMode resolves, with
			// a toast each way.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the cycle
			// starts from OFF.
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onItemClick(int pos) {
		// Negative positions come from rows not bound to an item and are ignored.
		if (pos < 0) {
			return;
		}
		
		playTrackAt(pos);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// The menu is built only for valid rows; every item uses the position as its item id so
		// onContextItemSelected can read it back.
		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}
		
		AudioItem item = playlist.getItem(pos);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_TRACK_INFO, pos, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on phones, matching the check in setAsRingtone.
		if (ringtoneMenuEnabled && isCellularPhone()) {
			menu.add(CONTEXT_RINGTONE, pos, 0,
					R.string.audio_context_menu_ringtone);
		}
		
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_NOTIFICATION_SOUND, pos, 0,
					R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_ALARM_SOUND, pos, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareMenuEnabled) {
			menu.add(CONTEXT_SHARE, pos, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 comes from menus not built by onCreateItemContextMenu and goes to the
		// superclass.
		int pos = menuItem.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(menuItem);
		}
		
		int group = menuItem.getGroupId();
		switch (group) {
		case CONTEXT_RINGTONE:
			if (!ringtoneMenuEnabled) {
				break;
			}
			// Each sound type needs the write-settings permission first, then storage access
			// through setTrackWithPermission.
			if (canWriteSettings()) {
				setTrackWithPermission(PERMISSION_REQUEST_RINGTONE, pos);
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, pos);
			}
			break;
		case CONTEXT_NOTIFICATION_SOUND:
			if (!notificationMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setTrackWithPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, pos);
			}
			break;
		case CONTEXT_ALARM_SOUND:
			if (!alarmMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				setTrackWithPermission(PERMISSION_REQUEST_ALARM, pos);
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, pos);
			}
			break;
		case CONTEXT_SHARE:
			if (!shareMenuEnabled) {
				break;
			}
			// Share text comes from buildNowPlayingText for the selected row, falling back to the
			// theme label when it is empty.
			Intent sendIntent = null;
			Playlist currentList = playlist;
			if (currentList != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					String playerTypeString = buildNowPlayingText(item);
					if (playerTypeString.length() == 0) {
						playerTypeString = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
					}
					sendIntent = new Intent(Intent.ACTION_SEND); 
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, playerTypeString);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			if (sendIntent != null) {
				startActivity(sendIntent);
			}
			break;
		case CONTEXT_TRACK_INFO:
			// Only stores the item and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog for that dialog.
			AudioItem playableItem = playlist != null ? playlist.getItem(pos) : null;
			if (playableItem != null) {
				pendingItem = playableItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			break;
		case CONTEXT_PLAY_AND_SAVE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				// Play-and-save applies only to downloadable, non-live items.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// RequestCodes.next gives each PendingIntent its own request code so one
					// created here does not replace another one with matching intents.
					int playActionId = RequestCodes.next();
					Playlist list = playlist;
					String title = item.title;
					// The play intent carries the index, player type 3, playlist id, manager
					// prefix and optional title so the service can start the right track once the
					// download finishes.
					Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", pos);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					if (list != null) {
						playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", list.id);
					}
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1599834933_97f5f889af_PlaylistManager.getPrefix());
					
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
					}
					
					// A second PendingIntent lets the service reload the saved playlist file.
					Intent loadIntent = Shoutcastradio_1599834933_97f5f889af_PlaylistManager
						.createLoadIntent(this, "Shoutcastradio_1599834933_97f5f889af_playlist.json");
					
					PendingIntent pendingLoadIntent = PendingIntent.getService(this,
							RequestCodes.next(), loadIntent, 0);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
							pendingLoadIntent);
					PendingIntent pendingIntent = PendingIntent.getService(this,
							playActionId, playIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise the download goes
						// through a DOWNLOAD intent with autoplay set and the same play
						// PendingIntent.
						if (cacheService != null) {
							cacheService.download(item.uri, false,
									true, pendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case CONTEXT_DOWNLOAD_TRACK_ONLY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				// Download-only uses the same eligibility rule as play-and-save but asks for no
				// autoplay.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
						startService(intent);									
					} else {
						cacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		case CONTEXT_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}	
			}
			break;
		case CONTEXT_PLAY:
		case CONTEXT_PLAY_LIVE_STREAM:
			playTrackAt(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_PAUSE:
			 {
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service is using.
				boolean thisItemPlaying = audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos);
				if (thisItemPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			 }
			break;
		case CONTEXT_STOP:
			 {
				boolean thisItemPlaying = audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos);
				if (thisItemPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			 }
			break;
		case CONTEXT_RESET:
			if (audioService != null && playlist != null) {
				// Reset stops playback only for the row now playing; for any row it clears saved
				// progress to 0 when the cache service is bound and redraws the rows.
				boolean thisItemPlaying = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(pos);
				if (thisItemPlaying) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
					}
					 
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(pos), 0);					 
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_DELETE_CACHED_FILE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						cacheService.removeCachedFile(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		
		// Every handled group, including ones that did nothing, consumes the event.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Acquired before anything can register receivers in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1599834933_97f5f889af_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the radio control bar into the stub; with NO_ID the inflated root keeps the
			// id from its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are found after inflation and all route clicks to onClick.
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

		// The layout must contain the recycler view; it is dereferenced without a check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeId == -1) {
			themeId = ColorUtils.getDefaultColor(this);
		}
		
		boolean restoring = false;
		// A restored bundle counts as restoring when the info dialog was showing or a fetch was
		// pending.
		if (savedInstanceState != null) {
			restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoring;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoring = true;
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
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Autoplay extras are read only on a fresh start, so a configuration change does not
		// replay the launch request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When PlaylistManager is idle, an expandable playlist is loaded, otherwise one is built
		// at once from the resource arrays; when it is busy, the broadcast that ends the current
		// job supplies the playlist.
		if (!Shoutcastradio_1599834933_97f5f889af_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1599834933_97f5f889af_track_types,
					R.array.Shoutcastradio_1599834933_97f5f889af_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Passes a one-day maximum age on a normal start and 0 when restoring dialog
				// state.
				loadPlaylist(!showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Shoutcastradio_1599834933_97f5f889af/radio_playlist_33";

				// Builds the playlist from the files, titles, descriptions and types arrays with
				// the saved shuffle mode and repeat OFF, then attaches it directly.
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Shoutcastradio_1599834933_97f5f889af_track_files,
						R.array.Shoutcastradio_1599834933_97f5f889af_track_titles,
						R.array.Shoutcastradio_1599834933_97f5f889af_track_descriptions,
						R.array.Shoutcastradio_1599834933_97f5f889af_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				
				setupPlaylistAdapter();
			}
		} else {
			// While PlaylistManager is busy, the refresh flags are computed only on a fresh start;
			// a restore keeps the values from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1599834933_97f5f889af_track_types,
						R.array.Shoutcastradio_1599834933_97f5f889af_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// An expansion already in progress gets its refresh progress shown again.
			if (Shoutcastradio_1599834933_97f5f889af_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		
		// Applies the theme-based tint until onToolbarSwatchReady supplies a swatch color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The info view is created once with the dialog and reused; onPrepareDialog fills it
			// each time it is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			
			builder.setView(trackInfoView);
			
			// OK and cancel both clear showingTrackInfo so a dismissed dialog is not restored
			// after recreation.
			builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch, clears the pending item
			// and removes the dialog so the next request builds a fresh one.
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {						
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// When enabled, share is pinned to the toolbar with an icon; otherwise it is removed.
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareInOptionsMenu) {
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
		// The refresh item is kept only when a refreshable playlist is in use, and a queued expand
		// request is replayed now that the item exists.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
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
		
		// Loads the content ad again into the same layout once the delayed load is signalled.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running fetch and drops references before the activity goes away; the blink
		// timer is stopped so it no longer posts.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		// No current-track search is done here; the item only shows a toast.
		case R.id.goto_current_track:
			handled = true;
			
			Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			handled = true;

			// The scroll row is saved before expanding so the rebuilt list reopens at the same
			// place.
			saveScrollState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			// Shuffle items report unhandled so the superclass also sees them, and repeat items
			// report handled only with a playlist.
			handled = false;
			
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			handled = false;
			
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share:
			String currentTrackText = "";
			// Prefers the service's now-playing text unless it is the no_track string, appending
			// the URI for remote items; otherwise it describes the playlist's current item; an
			// empty result falls back to the theme label.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					currentTrackText = getString(R.string.listening_to, title);
				}
				
				AudioItem playableItem = audioService.getCurrentItem();
				if (playableItem != null && playableItem.isRemote()) {
					if (currentTrackText.length() > 0) {
						currentTrackText += " ";
					}
					
					currentTrackText += playableItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				currentTrackText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (currentTrackText.length() == 0) {
				currentTrackText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeId));
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND); 
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
			startActivity(sendIntent);
			
			handled = true;
			break;
		case R.id.stop:
			handled = true;
			
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Scroll and playback state are saved every time the activity leaves the foreground.
		saveScrollState();
		
		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each of the five sections is shown only when its text is non-empty; heading, divider
			// and text are toggled together.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					// An empty title shows the track_has_no_title string.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						text = getString(R.string.track_has_no_title);
					} else {
						text = trackInfoTitle;
					}
					
					textView.setText(text);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted because the view has no laid-out content yet; it
						// restores the saved Y offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch starts here, when the progress dialog is prepared, so a restored dialog
			// with a saved pendingItem fetches again.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use StreamInfoTask when isNewBadHtml reports the URI as new;
				// otherwise the dialog opens with StationInfo.empty(), showing title and
				// description only.
				if (item.type.isLiveStream()) {				
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadListener callback = new Shoutcastradio_1599834933_97f5f889af$15(this, item);
						StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{ item.uri });
					} else {
						showTrackInfo(item, StationInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTaskCallback callback = new TrackInfoTaskCallback(item);
					// Asset tracks are opened as a descriptor under the playlist folder, or the
					// default folder when no playlist exists, and read by AssetInfoTask; other
					// tracks go to RemoteInfoTask with the URI.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599834933_97f5f889af/radio_playlist_33";
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{ afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask uriTask = new RemoteInfoTask(callback);
						trackInfoTask = uriTask;
						uriTask.execute(new String[]{ item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item the info dialog opens with whatever track fields are
				// already set, such as those restored from the bundle.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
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
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes are the permission types; a grant applies the matching sound type to the
		// remembered row.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, 1);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, 2);
			}
			break;
		case PERMISSION_REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Pending state is cleared for every request code, granted or not.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable playlists, returning to the activity refreshes ads and reruns whichever
		// step PlaylistManager last completed: expand again after an expansion, reload after a
		// save.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Shoutcastradio_1599834933_97f5f889af_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The pending item is stored so onCreate can treat the restart as a restore and
		// onPrepareDialog can refetch.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View textView = trackInfoView.findViewById(R.id.scrollview);
			if (textView != null) {
				trackInfoScrollY = textView.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The player type preference is reread on each start.
		streamMode = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START action and player type 3; onServiceConnected finishes the setup.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and unregistered in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Does nothing until the service is bound; onServiceConnected calls it again.
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Saves the expandable playlist unless PlaylistManager is already saving or expanding.
		if (playlistExpandable && !Shoutcastradio_1599834933_97f5f889af_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinds only after a completed connection; a pending bind leaves bindPending set so
		// onStart will not request another.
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
		
		// Cached views are dropped so the next start looks them up again and refreshPlaybackUi
		// resets the title.
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int primaryDark) {
		// -1 means no swatch color; otherwise it becomes the control bar background.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		// The dark primary color, not the swatch, becomes the icon and text tint.
		applyThemeColors(primaryDark);
	}
	
	@Override
	protected void onUserLeaveHint() { }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Each tick flips the time view between visible and invisible; the first tick after a start
	 * hides it because timeTextVisible starts false.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});
	
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * -1 means no autoplay; onCreate sets it from the AutoPlayTrack extra on a fresh start.
	 */
	private int autoPlayTrack = -1;
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance is taken from the binder's serviceRef.
			audioService = (AudioService)(((ServiceBinder)service).serviceRef.get());
			serviceBound = true;
			
			refreshPlaybackUi();
			// A paused service on this playlist starts the time text blinking.
			if (audioService != null && playlistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service without tracks receives this activity's playlist; one already playing
				// an equal list is adopted so both share the same object.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				
				// Autoplay is retried here because setupPlaylistAdapter skips it while the service
				// is not bound; the flags are cleared so it runs once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService is kept; only the bound flag is cleared.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is told its current file, then merges this activity's own cache
			// file into it.
			cacheService = (AudioCacheService) (((ServiceBinder)service).serviceRef.get());
			cacheBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Shoutcastradio_1599834933_97f5f889af_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnection drops the cache session along with the bound flag.
			cacheSession = null;
		}
	};

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service's position once a second while playing; -1 resets the display to
			// 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Reposts on the seek bar when it exists, otherwise on the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Receives results for non-stream tracks; a null result falls back to showTrackInfo with no
	 * station info.
	 */
	private class TrackInfoTaskCallback implements TrackInfoCallback {
		final AudioItem requestItem;
		
		TrackInfoTaskCallback(AudioItem item) {
			requestItem = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			if (info == null) {
				onTrackInfoError(null);
				return;
			}
			// Cleared before posting so a late cancel of the progress dialog does nothing.
			trackInfoTask = null;
			pendingItem = null;
			
			if (handler != null) {
				// Runs on the UI thread: the progress dialog is removed and the info dialog shows
				// the item title and description with the fetched artist, album and year.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = requestItem.title;
						trackInfoShoutcast = "";
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoDescription = requestItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}
		
		private void onTrackInfoError(final String error) {
			showTrackInfo(requestItem, null);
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both replace the playlist with PlaylistManager's current one,
			// reset repeat to OFF and reapply the saved shuffle mode.
			boolean playlistLoaded = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean updateService = true;
			if (playlistLoaded) {
				// The service is updated only when bound and holding no playlist or one equal to
				// the current field; this also keeps a null service from being used below.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Shoutcastradio_1599834933_97f5f889af_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncs the service, attaches the list to the adapter and saves it; a load
					// also refreshes the controls and resumes blinking if playback is paused.
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && playlistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A missing or too old saved playlist falls back to expanding it from resources.
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Shoutcastradio_1599834933_97f5f889af_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion ends the refresh progress whether or not a playlist came back.
				collapseRefreshAction();
				return;
			}
			// The condition holds only for ERROR; an ERROR_EXPANDING status ends the refresh
			// progress.
			if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusExtra = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about other playlists are ignored.
			if (!playlistActive()) {
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows pause and the service's now-playing title and resets
					// progress; Stopped resets progress and blanks the title unless it is
					// no_track; Playing refreshes the controls; Paused shows play and blinks.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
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
						refreshPlaybackUi();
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
				// Rows are redrawn after every state change so their play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates the seek bar when present and always the time text; a missing position
				// extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// A new title is blanked while stopped unless no_track is showing; an empty one
				// becomes no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			// Only ERROR passes this test; its message, when present, replaces the title.
			if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground and onPostExecute dereference it without
		 * a check.
		 */
		Shoutcastradio_1599834933_97f5f889af activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			// Rows are redrawn only when the background pass changed something and the task was
			// not cancelled.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsUpdate = false;
			// Reconciles every row's cache entry with the files on disk and the service's
			// playback; without a cache service nothing changes.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoCachingEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another playlist is active, the playing item is AudioItem.empty(),
					// compared below with each row.
					boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					// The loop checks isCancelled on each row so onStop can stop it early.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean itemNowPlaying = listItem.isSameAs(playingItem);
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// Pinned entries lose their pin when caching is off or the file is
								// gone; downloaded unpinned entries are pinned when the file
								// exists, else reset to NONE.
								if (cacheItem.pinned) {
									if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setPinned(uri, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheState.NONE);
									}
									needsUpdate = true;
								}
								
								// Read from the cacheItem fetched at the top of this iteration; a
								// queued entry starts downloading when auto-download is on and the
								// item is eligible.
								CacheState state = cacheItem.state;
								if (autoCachingEnabled && state == CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(listItem.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
										&& (!isPlaylistActive || !itemNowPlaying)) {
									activity.cacheService.setStatus(uri, CacheState.STOPPED);
									needsUpdate = true;
								}
							}
							// The current row gets STREAMING, PLAYING or PAUSED from the service.
							if (isPlaylistActive && itemNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
								} else {
									// Neither playing nor paused: the row keeps its status and no
									// redraw is flagged.
									continue;
								}
								
								needsUpdate = true;
							}
						}
					}
				} else {
					// Without the audio service only the pin and downloaded-file checks run.
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String uri = listItem.uri;
							if (activity.cacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService acs = activity.cacheService;
			}
			
			// Unboxed in onPostExecute to decide on a redraw.
			return needsUpdate;
		}
	}
}
