/*
 * Shows a radio playlist in a RecyclerView and controls playback through AudioService, which it
 * binds to for a direct reference and drives with startService intents. When the track resources
 * mark the list as expandable, Radio248435_PlaylistManager loads or expands the playlist in the
 * background; otherwise the playlist is built at once from resource arrays. The manager reports
 * back through local broadcasts, and PlaylistManagerReceiver turns each result into a new
 * playlist, a service sync and a list refresh. AudioServiceReceiver copies service state into the
 * title, timer, seek bar and play/pause buttons. Item context menus set system sounds after
 * permission checks, share, manage the audio cache and fetch track info into dialogs 2 and 3.
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them.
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

/**
 * Acts as its own listener for the control buttons, for list item clicks and for item context
 * menus: onCreate wires the buttons and refreshList passes this to the adapter for the other two
 * roles.
 */
public class Radio248435 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code of the pending ringtone, notification or alarm sound request.
	 */
	private int permissionRequestCode = -1;

	/**
	 * List position of the item waiting to be set as a ringtone, notification or alarm sound.
	 */
	private int pendingRingtoneType = -1;

	private static boolean sEnabled = true;
	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set by onToolbarSwatchReady and painted as the music controls' background; it stays 0 until
	 * a swatch with a real color arrives.
	 */
	private int toolbarColor;
	/**
	 * -1 means no accent chosen yet; onCreate replaces it with ColorUtils' default, and share text
	 * falls back to its label when no track text can be built.
	 */
	int accentColor = -1;

	/**
	 * The screen's own playlist. It is replaced as a whole by the service's copy when the service
	 * connects, or by the manager's result when a load or expansion finishes, so code that kept
	 * the old instance no longer sees changes made to the new one.
	 */
	private Playlist playlist;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast shared by showToast; reusing it means a quick run of messages replaces the text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
	 * overwrites it together with controlTintColor.
	 */
	private int controlColor = 0xdfffffff;
	private int controlTintColor = 0xdfffffff;

	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect. bindRequested
	 * marks a bind call still in flight, so onStart and playTrack do not bind a second time before
	 * the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Connection to AudioService. On connect it refreshes the controls, then either adopts the
	 * service's playlist or hands over this one, and finally starts any track requested before the
	 * bind completed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef.get() can yield null, so audioService is checked again before every use
			// below.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Drawn before any playlist swap so the controls show what the service is already
			// doing; updatePlaybackUi changes nothing unless the service's playlist is this one.
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// A service holding a non-empty playlist keeps it, and this screen only adopts it when
			// it describes the same list. An empty or missing service playlist is replaced by this
			// one.
			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						// Adopt the service's copy of this playlist
						boolean sync = playlist.isSameAs(svcPlaylist);
						// When both describe the same list, the service's instance replaces ours
						// in the field and in the adapter, so the current index and playback state
						// come from the copy that is actually playing.
						if (sync) {
							playlist = svcPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
							if (pa != null) {
								pa.setPlaylist(svcPlaylist);
							}
						}
					} else {
						// Hand this playlist to the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// refreshList skips auto-play while audioService is null, so a track asked for
					// before the bind completed is started here, under the same stopped or paused
					// check. autoPlayTrack is reset so a later reconnect does not start it again.
					if (autoPlayTrack >= 0) {
						// For example, with autoPlayTrack 2 and the service paused on another
						// playlist, track 2 of this playlist starts; if the service is paused on
						// this playlist, the pause is kept and nothing starts.
						if (audioService.isStopped() ||
								audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						pendingRefresh = false;
					} else if (pendingRefresh) {
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Connection to AudioCacheService. Once connected it points the service at its working cache
	 * file and merges this screen's saved cache records into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio248435_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The cache session is dropped together with the connection.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Obtained in onCreate. onStart and onStop use it to register and unregister the three
	 * receivers below, and each receiver field is null while it is unregistered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheSession cacheSession;
	/**
	 * Background cache check; onStop cancels it and clears the field.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * Feature switches, checked both when an item's context menu is built and again when one of
	 * its entries is picked.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
	 * removed.
	 */
	private boolean showShareAction = true;

	/**
	 * True when the track resources need the playlist manager. It chooses between loading through
	 * the manager and building from resources, and it gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refresh with a connected service starts track 0 if nothing else is
	 * playing; it is cleared once acted on.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while a non-configuration instance is being handed over, and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Blinker
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, so a paused track's
	 * time blinks. stopBlinking ends the cycle and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created along with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; task callbacks use it to reach dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation recorded in onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Remembers a refresh animation asked for before the options menu existed. onCreateOptionsMenu
	 * replays it, and the saved instance state carries it across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh menu item in the menu; when false, the item is removed and refreshMenuItem
	 * stays null.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	/**
	 * Track info dialog state, held in fields and in the saved state so dialog 2 can be rebuilt
	 * after recreation. pendingTrackInfoItem is the item whose info is being fetched, and
	 * trackInfoTask is the fetch in flight.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Uri of the last stream whose status page could not be read; info for that uri is not fetched
	 * again. It is volatile so a write from any thread is seen by the next read on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Index taken from the launching intent's AutoPlayTrack extra, -1 for none; it is reset to -1
	 * after the first attempt to play it.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	/**
	 * Runs once a second while the service plays, reposting itself on the seek bar or, without
	 * one, on the time view. It stops rescheduling as soon as isPlaying is false, so a later
	 * Playing state has to post it again through updatePlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				final int interval = 1000; // ms
				if (seekBar != null) {
					int currentSecs = audioService.getPosition();
					// A position of -1 means none is known, so the label reads 0:00.
					if (currentSecs != -1) {
						seekBar.setProgress(currentSecs);
						setCurrentTime(TimeFormatter.format(currentSecs));
					} else {
						seekBar.setProgress(currentSecs);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, interval);
					}
				} else {
					int currentSecs = audioService.getPosition();
					if (currentSecs != -1) {
						setCurrentTime(TimeFormatter.format(currentSecs));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, interval);
					}
				}
			}
		}
	};
	private TextView trackTitleView;
	private String statusText;

	/**
	 * Looks the view up lazily because the controls come from a ViewStub; the reference is cached,
	 * and a missing view is simply skipped.
	 */
	private void setCurrentTime(String t) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(t);
		}
	}

	private void setTrackTitle(String t) {
		// statusText is stored even when the view is missing, so it is still saved with the
		// instance and compared against no_track by the receiver.
		statusText = t;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(t);
		}
	}

	/**
	 * Marks idx as current in the playlist, hands the playlist to the service and starts the
	 * service's play action for that index. Without a connected service, only the playlist index
	 * changes.
	 */
	private void playTrack(int idx) {
		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}

		// The item is read through the adapter, so an index the adapter cannot resolve ends the
		// call before any service request is made.
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (pa != null) {
			item = pa.getItem(idx);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", idx);
			startService(playerIntent);
			// updatePlaybackUi writes the title only while this reference is null; clearing it
			// here makes the new track's text appear.
			trackTitleView = null;
			// If no connection exists yet, the same play intent is also used to bind, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public final void onItemClick(int pos) {
		// Negative positions are ignored, so no play request is sent for them.
		if (pos < 0) return;

		playTrack(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Asks the playlist manager to expand this playlist from the track resource arrays. The result
	 * comes back as a PLAYLIST_EXPANDED or ERROR broadcast handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio248435_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio248435/radio_playlist_0";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		// The skeleton playlist is passed through a static slot before the service starts, since
		// the intent carries only resource ids and a file name.
		Radio248435_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio248435_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio248435_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio248435_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio248435_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Radio248435_playlist.json");
		// Asks the manager to save after expanding; the PLAYLIST_EXPANDED handler below makes no
		// save request of its own.
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
		// it.
		startRefreshAnimation();
	}

	/**
	 * Each entry carries its action in the group id and the list position in the item id, which
	 * onContextItemSelected decodes. Menu.FIRST is 1, so the groups are 1 ringtone, 2
	 * notification, 3 alarm, 4 share and 6 track info.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position leaves the menu empty, not even giving it a header.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem t = playlist.getItem(position);
		if (t != null) {
			menu.setHeaderTitle(t.title);
			menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone radio.
		if (canSetRingtone && hasTelephony()) {
			menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position. -1 marks an item this screen did not build, and that
		// item goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case Menu.FIRST:
				if (canSetRingtone) {
					// On Android 6 and later, setting a system sound needs the write-settings
					// grant first. The type code (1, 2 or 3) and the position are carried through
					// that grant flow.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case Menu.FIRST + 1:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case Menu.FIRST + 2:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case Menu.FIRST + 3:
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem sharing = playlist.getItem(position);
						if (sharing != null) {
							String text = buildNowPlayingText(sharing);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							int msgId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case Menu.FIRST + 5:
				// Show track info
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						pendingTrackInfoItem = ai;
						// Dialog 3 is the progress dialog, and onPrepareDialog starts the info
						// fetch for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				// Play now, downloading to the cache first
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Only downloadable items that are not live streams reach this point. A
						// fresh request code for each PendingIntent keeps it from matching, and
						// being merged with, an earlier one built from an equal intent.
						int reqId = RequestCodes.next();
						Playlist pl = playlist;
						String title = ai.title;
						Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", pl.id);
						}
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
								Radio248435_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
						}
						// Wraps the manager's load intent for this playlist file as a
						// PendingIntent and places it inside the play intent.
						Intent loadIntent = Radio248435_PlaylistManager.createLoadIntent(
								this, "Radio248435_playlist.json");
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadIntent, 0));
						PendingIntent resultIntent = PendingIntent.getService(this, reqId,
								intent, 0);
						// The finished play intent is given to the cache download, to be sent with
						// autoplay. If no cache service is bound, the same request goes out as a
						// DOWNLOAD intent.
						if (resultIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.uri, false,
										true, resultIntent);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
										ai.uri);
								cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
										resultIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						// Downloads the file without playing it. An unbound cache service gets the
						// request by intent, and a bound one gets it directly.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
									ai.uri);
							cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.downloadFile(ai.uri);
						}
					}
				}
				break;
			case 13:
				// Remove from cache
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen position.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Pause (group 16) and stop (group 17) act only when the service plays this
					// playlist and the chosen row is its current track, so the same entry on
					// another row does nothing.
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Stop playback and cancel the cache request
				if (audioService != null && playlist != null) {
					// The item's cache progress is reset to 0 whenever a cache service is bound,
					// playing or not. Playback stops only for the current track of this playlist,
					// and the list is redrawn only if something changed.
					boolean refreshDisplay = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refreshDisplay = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refreshDisplay = true;
					}

					if (refreshDisplay) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete from cache
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						// Deletion goes by intent when the cache service is not bound, or directly
						// otherwise.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
									ai.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.removeCachedFile(ai.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group returns true, even when its conditions led to no action.
		return true;
	}

	/**
	 * True only when a service is connected and its playlist describes the same list as this
	 * screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Preferences file shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
	 * List scroll uses the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Otherwise the mode comes from the screen's playlist, then from
	 * the service, then defaults to SEQUENTIAL. valueOf throws IllegalArgumentException if the
	 * stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		if (stored != null) shuffle = Playlist.ShuffleMode.valueOf(stored);
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Applies the mode to the service and the screen's playlist, then stores its name under
	 * REPEAT_MODE. commit writes synchronously before the toast shows. Loaded or expanded
	 * playlists are still reset to OFF by PlaylistManagerReceiver.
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
	 * Sets the mode on both the screen's playlist and the service's playlist, which may be the
	 * same object, and persists the name under PLAYLIST_MODE, which currentShuffleMode reads
	 * first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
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
	 * Null or empty text shows nothing.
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
	 * Below API 23 no runtime grant exists for system settings, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListScroll, or to row 0 when none was
	 * saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION, for example from an empty list, is stored as 0. The playlist's playback state
	 * and current index are written to the same file.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing it
	 * asks, first with an explanation when the system suggests one, and returns. If granted it
	 * sets the sound at once and clears the pending request.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Cancel, any other button and dismissal all clear the pending request; only OK
				// goes on to the system permission prompt, using the stored code.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request writing allowed
										ActivityCompat.requestPermissions(Radio248435.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Request writing not allowed
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									default:
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			// The sound is then set from onRequestPermissionsResult, using the stored position.
			return;
		}

		// Codes outside 1 to 3 set nothing but still clear the pending request.
		switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen. The code and position stay stored so
	 * onActivityResult can retry once the grant is given.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Show confirmation dialog for granting WRITE_SETTINGS
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens this package's page in the system write-settings screen;
								// the result returns to onActivityResult under request code 50.
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Request writing not allowed
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Always returns radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248435_activity_title);
	}

	/**
	 * Without a menu item yet, the request is only remembered, and onCreateOptionsMenu starts it
	 * once the item exists.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a later menu creation does not
	 * start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The check is made through a single checker shared by every instance.
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means the swatch has no toolbar color, so the controls keep their background; the accent
	 * is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls =
					(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	/**
	 * -1 takes the primary color of the toolbar theme. Without that theme, the last controlColor
	 * is kept, and at first that is its initial value. The tint is then derived as the theme's
	 * secondary color for controlColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}

		controlTintColor = controlColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
		v = (ImageView)findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Pins or removes share according to showShareAction. The refresh item is kept only when
	 * refreshNeeded, and a deferred refresh animation is started once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Builds share text from the service's now-playing text plus the uri of a remote item.
			// With no service track it uses the playlist's current item, and with neither it uses
			// the accent label.
			case R.id.share:
				String trackInfo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the player service unless a bind is already done or pending, then registers the three
	 * local receivers. The null checks keep a receiver from being registered twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			// The START action and player type 3 go into the bind intent; the connection callback
			// does the rest.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Changes nothing until the service connects, and onServiceConnected repeats it.
		updatePlaybackUi();
	}

	/**
	 * For an expandable playlist, the manager's last status decides: EXPANDED expands again, and
	 * SAVED reloads the file if it is under 24 * 60 * 60 * 1000 = 86,400,000 ms old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio248435_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
	public void onPause() {
		super.onPause();
		// The scroll position is saved here so refreshList can restore it after a reload or
		// recreation.
		saveListScroll();

		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds and unregisters. Receiver fields are nulled so the next onStart
	 * registers them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio248435_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// bindRequested is reset with the binding so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch and stops the blink timer so neither touches the activity after it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Inflates the controls, restores dialog and menu state, reads the auto-play request and then
	 * gets a playlist: through the manager when expandable, from resources otherwise, or not at
	 * all while the manager is already busy, whose broadcast then delivers it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio248435_activity_title);

		// setInflatedId(NO_ID) lets the inflated layout keep its own id, so the controls stay
		// reachable as R.id.music_controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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

		if (accentColor == -1) {
			accentColor = ColorUtils.getDefaultColor(this);
		}

		// Becomes true when a track info dialog was open or being fetched, which stops the load
		// below from accepting an old saved file.
		boolean refresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			refresh = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				refresh = true;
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
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;
		// While the manager is idle, the playlist is requested here; while it is loading or
		// expanding, its result broadcast supplies the playlist.
		if (!Radio248435_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio248435_track_types,
							R.array.Radio248435_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = 0;
				// A normal start accepts a saved file up to 86,400,000 ms old; a restore with
				// track info pending passes 0 instead.
				if (!showingTrackInfo && !refresh) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio248435/radio_playlist_0";
				playlistExpander = playlistExpander.fromResources(this,
						R.array.Radio248435_track_files,
						R.array.Radio248435_track_titles,
						R.array.Radio248435_track_descriptions,
						R.array.Radio248435_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.id = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation it comes
			// from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio248435_track_types,
								R.array.Radio248435_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio248435_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Run after inflation so the theme color reaches the new controls.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the adapter once and afterwards swaps its playlist, then restores the scroll. With a
	 * connected service it starts the auto-play track, or track 0 when a refresh is pending.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio248435));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null) {
			// The requested track plays only if the service is stopped, or is paused on a
			// different playlist; autoPlayTrack is cleared either way, so it is tried once.
			if (autoPlayTrack >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(svcPlaylist);
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no request and no pending refresh nothing else happens, and pendingRefresh
				// is not touched.
				if (!pendingRefresh) {
					return;
				}
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(svcPlaylist);
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Asks the manager to load Radio248435_playlist.json if it is no older than maxAge ms. The
	 * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.action.LOAD",
				null, this, Radio248435_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Radio248435_playlist.json");
		loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist to save goes through the manager's static slot before the SAVE intent starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.action.SAVE",
				null, this, Radio248435_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
				"Radio248435_playlist.json");
		Radio248435_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// If the service already holds the screen's current playlist, no index is moved
				// and only the state is copied. Otherwise the service must hold a list the same as
				// newPlaylist, or the method returns without touching the service.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept only if newPlaylist's item there is the item the
					// service is playing. Otherwise the playing item is looked up in newPlaylist,
					// first as an item and then by its uri. For example, if the service sits at
					// index 3 but its current item moved to index 5 after a reload, indexOf
					// returns 5 and that becomes the current index.
					int desiredTrack = svcPlaylist.getCurrentIndex();
					if (desiredTrack == -1 ||
							!AudioItem.areSame(newPlaylist.getItem(desiredTrack), audioService.getCurrentItem())) {
						AudioItem newItem = audioService.getCurrentItem();
						if (newItem != null) {
							desiredTrack = newPlaylist.indexOf(newItem);
							if (desiredTrack == -1) {
								desiredTrack = newPlaylist.indexOfUri(newItem.uri);
							}
						} else {
							desiredTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(desiredTrack)) {
						newPlaylist.setCurrentIndex(desiredTrack);
					}
				}
				// The new list takes on the service's playback state, so the controls and rows
				// keep showing what is actually happening.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores everything onCreate reads back. The dialog's scroll offset is read from its
	 * ScrollView only while dialog 2 is showing; otherwise the last recorded value is stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm, as in setRingtoneWithPermission.
	 * An empty grantResults, as on a cancelled prompt, sets nothing. The pending request is
	 * cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;

		pendingRingtoneType = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order: mounted external storage, a playlist, an item at position, not a live
	 * stream, and telephony when the type is a ringtone. Each failure shows a toast and returns;
	 * otherwise SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager ones used
	 * here.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Play hands the playlist to the service and starts the current index, or 0 without a
	 * playlist. Pause and stop go straight to the service. Prev and next move the service when it
	 * plays this playlist, and otherwise only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a null
				// playlist counts as OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				break;

			default:
				// Nothing to do
		}
	}

	/**
	 * Title with extras reads, for example, "Title (Artist, Album, Year)", with only the
	 * non-empty parts and commas only between parts. The uri follows after a space when it is
	 * shareable. Without a title only the uri is used. The result is always wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String now_playing = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			now_playing = item.title;
			// For example, title Song with no artist, album A and year 1999 gives Song (A, 1999).
			if (hasArtist || hasAlbum || hasYear) {
				now_playing += " (";
				if (hasArtist) {
					now_playing += artist;
					if (hasAlbum) {
						now_playing += ", " + album;
					}
					if (hasYear) {
						now_playing += ", " + year;
					}
				} else if (hasAlbum) {
					now_playing += album;
					if (hasYear) {
						now_playing += ", " + year;
					}
				} else if (hasYear) {
					now_playing += year;
				}
				now_playing += ")";
			}
			// A remote item's uri follows after a space.
			if (item.isRemote()) {
				if (now_playing.length() > 0) {
					now_playing += " ";
				}
				now_playing += item.uri;
			}
		} else if (item != null &&
				item.uri != null && item.uri.length() > 0) {
			now_playing = item.uri;
		}

		return getString(R.string.listening_to, now_playing);
	}

	/**
	 * Acts only when the service plays this playlist. It writes the title once per cleared title
	 * view, shows the position or 0:00, schedules progressUpdater after 1000 ms while playing and
	 * sets the play/pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentSecs = audioService.getPosition();
					if (currentSecs != -1) {
						setCurrentTime(TimeFormatter.format(currentSecs));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTime("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * A playing state counts only when it belongs to this playlist; then pause is shown and play
	 * hidden, and otherwise the reverse.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Without a known time view the timer keeps running, since nothing could be made visible
	 * again.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, zeroes it and shows 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only for a bound cache service and a non-empty name whose resolved path exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Code 50 returns from the write-settings screen. If the grant is now present and a request is
	 * still pending, it is retried, which may in turn ask for storage permission; otherwise the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
	 * indeterminate progress shown while info loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog makes the next showDialog(3) build a new dialog and run
							// onPrepareDialog again.
							removeDialog(3);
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
	 * For dialog 2, fills each section from the trackInfo fields. For dialog 3, starts the fetch
	 * that fits the pending item: stream status, asset tags or remote tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ?
									getString(R.string.track_has_no_title) : trackInfoTitle;
							titleView.setText(title);
						}
						View artistTrackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistTrackInfoLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// A heading, rule and text are shown only for a non-empty value; the same
						// pattern repeats for album, year, stream status and description.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistTrackInfoHeading != null)
								artistTrackInfoHeading.setVisibility(View.VISIBLE);
							if (artistTrackInfoLine != null)
								artistTrackInfoLine.setVisibility(View.VISIBLE);
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistTrackInfoHeading != null)
								artistTrackInfoHeading.setVisibility(View.GONE);
							if (artistTrackInfoLine != null)
								artistTrackInfoLine.setVisibility(View.GONE);
							if (artistView != null) artistView.setVisibility(View.GONE);
						}
						View albumTrackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumTrackInfoLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumTrackInfoHeading != null)
								albumTrackInfoHeading.setVisibility(View.VISIBLE);
							if (albumTrackInfoLine != null)
								albumTrackInfoLine.setVisibility(View.VISIBLE);
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumTrackInfoHeading != null)
								albumTrackInfoHeading.setVisibility(View.GONE);
							if (albumTrackInfoLine != null)
								albumTrackInfoLine.setVisibility(View.GONE);
							if (albumView != null) albumView.setVisibility(View.GONE);
						}
						View yearTrackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearTrackInfoLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearTrackInfoHeading != null)
								yearTrackInfoHeading.setVisibility(View.VISIBLE);
							if (yearTrackInfoLine != null)
								yearTrackInfoLine.setVisibility(View.VISIBLE);
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearTrackInfoHeading != null)
								yearTrackInfoHeading.setVisibility(View.GONE);
							if (yearTrackInfoLine != null)
								yearTrackInfoLine.setVisibility(View.GONE);
							if (yearView != null) yearView.setVisibility(View.GONE);
						}

						View shoutcastTrackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastTrackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastTrackInfoHeading != null)
								shoutcastTrackInfoHeading.setVisibility(View.VISIBLE);
							if (shoutcastTrackInfoLine != null)
								shoutcastTrackInfoLine.setVisibility(View.VISIBLE);
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastTrackInfoHeading != null)
								shoutcastTrackInfoHeading.setVisibility(View.GONE);
							if (shoutcastTrackInfoLine != null)
								shoutcastTrackInfoLine.setVisibility(View.GONE);
							if (shoutcastView != null)
								shoutcastView.setVisibility(View.GONE);
						}

						View descriptionTrackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionTrackInfoLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionTrackInfoHeading != null)
								descriptionTrackInfoHeading.setVisibility(View.VISIBLE);
							if (descriptionTrackInfoLine != null)
								descriptionTrackInfoLine.setVisibility(View.VISIBLE);
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the dialog lays out the
								// new text, restoring trackInfoScrollY.
								ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (sv != null) {
									final ScrollView scrollView = sv;
									sv.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionTrackInfoHeading != null)
								descriptionTrackInfoHeading.setVisibility(View.GONE);
							if (descriptionTrackInfoLine != null)
								descriptionTrackInfoLine.setVisibility(View.GONE);
							if (descriptionView != null) descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				final AudioItem ai = pendingTrackInfoItem;
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						// Radio station
						boolean tryCache = differsFromLastHtml(ai.uri);
						if (tryCache) {
							pendingTrackInfoItem = ai;
							StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
								public void onStationInfo(StationInfo stationInfo) {
									showTrackInfo(ai, stationInfo, null);
								}
								// A server without a readable status page is not asked again.
								public void onError(String url, int code) {
									if (code == -1 || code == -3) lastBadHtml = url;
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {ai.uri});
						} else {
							showTrackInfo(ai, StationInfo.empty(), null);
						}
					} else {
						pendingTrackInfoItem = ai;
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(ai, null, trackInfo);
							}
						};
						if (ai.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String path = ai.uri;
								// Asset paths are prefixed with the playlist folder, so folder
								// Radio248435/radio_playlist_0 and uri a.mp3 open
								// Radio248435/radio_playlist_0/a.mp3.
								String folder = playlist != null ? playlist.folder : "Radio248435/radio_playlist_0";
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// On a missing asset the dialog still opens, with no tags.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(ai, null, null);
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {ai.uri});
						}
					}
				} else {
					// With no pending item, as after a recreation that lost it, the progress
					// dialog is removed; posting runs this after preparation finishes.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
	 * trackInfo fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem ai, final StationInfo stationInfo, final TrackInfo tags) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					boolean hasMetadata = stationInfo != null && stationInfo != StationInfo.empty();
					String lineSep = System.getProperty("line.separator");
					// With a song title the dialog title reads the item title, a blank line, then
					// the song, for example Station, blank line, Song.
					trackInfoTitle = hasMetadata &&
							stationInfo.getSongTitle().length() > 0 ?
							ai.title + lineSep + lineSep +
									stationInfo.getSongTitle() :
							ai.title;
					if (hasMetadata) {
						// A status of 0 reads as offline and anything else as online; five lines
						// follow for status, listeners, peak, maximum and bitrate.
						int resId = stationInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
						String status = getString(resId);
						String listeners = getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, stationInfo.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, stationInfo.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, stationInfo.bitrate);
						trackInfoShoutcast = status +
								lineSep + listeners +
								lineSep + peakListeners +
								lineSep + maxListeners +
								lineSep + bitrate;
					} else {
						trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those sections are hidden
					// by onPrepareDialog. A file's tags give them.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = ai.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(ai.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri; otherwise true unless the uri equals lastBadHtml, which a null
	 * lastBadHtml never does.
	 */
	private boolean differsFromLastHtml(String html) {
		boolean useCache = false;

		if (html != null) {
			String checkLastHtml = lastBadHtml;
			useCache = !html.equals(checkLastHtml);
		}

		return useCache;
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this
	 * playlist; everything else, including broadcasts before the service connects, is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState. After
				// any state the list is redrawn so rows show the new state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping clears the title unless it already reads no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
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

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying =
						intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Empty text becomes no_track. With the service stopped and a title other than
					// no_track showing, the title is blanked instead.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; TRACK_CHANGED matches no branch and changes
				// nothing.
				String msg = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlist manager results. A load or expansion replaces the screen's playlist, resets
	 * repeat to OFF, applies the current shuffle mode, syncs the service and redraws; a not-loaded
	 * result starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the service follows the
				// new list when it has none or held the same list.
				boolean syncService = false;
				if (audioService != null) {
					syncService = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio248435_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The load result is saved again, together with the modes just applied.
					savePlaylist();

					// syncService can only be true with a connected service, so audioService is
					// non-null here.
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncService = false;
				if (audioService != null) {
					syncService = audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio248435_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stopped even when no playlist came back, so the spinner never outlives the
				// expansion.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread. owner must be set before
	 * execute, since every step reads the activity through it. It returns Boolean true when any
	 * record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio248435 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean refresh = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean samePlaylist =
							owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// Off this playlist, the current item is AudioItem.empty(), so no row counts
					// as the playing track.
					AudioItem currentItem =
							samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackNum = owner.playlist.size();
					// The cancel flag is checked on every item, so a cancel from onStop ends the
					// loop early.
					for (int offset = 0; offset < trackNum && !isCancelled(); offset++) {
						AudioItem item = owner.playlist.getItem(offset);
						if (item == null) {
							continue;
						}

						String fileName = item.uri;
						boolean sameTrack = item.isSameAs(currentItem);
						if (owner.audioCacheService.isInCache(fileName)) {
							CacheItem cd = owner.audioCacheService.getCacheItem(fileName);
							// A pinned entry stays pinned only while caching is on and its file
							// exists. A downloaded, unpinned entry is pinned if its file exists,
							// or else reset to NONE.
							if (cd.pinned) {
								if (!(cacheEnabled && owner.cachedFileExists(cd.fileName))) {
									owner.audioCacheService.setPinned(fileName, false);
									refresh = true;
								}
							} else if (cd.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cachedFileExists(cd.fileName)) {
									owner.audioCacheService.setPinned(fileName, true);
								} else {
									owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
							CacheItem.CacheState cs = cd.state;
							// Queued entries are downloaded only when auto download is on. Playing
							// or streaming marks are set to STOPPED unless the entry is the
							// service's current track on this playlist.
							if (queueEnabled && cs == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !sameTrack)) {
								owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}

						// The current track is marked STREAMING or PLAYING while playing, PAUSED
						// while paused, and left unchanged when stopped.
						if (samePlaylist && sameTrack) {
							if (owner.audioService.isPlaying()) {
								owner.audioCacheService.setStatus(fileName,
										owner.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								refresh = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				} else {
					// Without a service only the pinning and download checks run; no play marks
					// are touched.
					int trackNum = owner.playlist.size();
					for (int offset = 0; offset < trackNum && !isCancelled(); offset++) {
						AudioItem item = owner.playlist.getItem(offset);
						if (item == null) {
							continue;
						}
						String fileName = item.uri;
						if (owner.audioCacheService.isInCache(fileName)) {
							CacheItem cd = owner.audioCacheService.getCacheItem(fileName);
							if (cd.pinned) {
								if (!(cacheEnabled && owner.cachedFileExists(cd.fileName))) {
									owner.audioCacheService.setPinned(fileName, false);
									refresh = true;
								}
							} else if (cd.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cachedFileExists(cd.fileName)) {
									owner.audioCacheService.setPinned(fileName, true);
								} else {
									owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cache = owner.audioCacheService;
			}

			return refresh;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only for a task that was not cancelled, reported a change and still has a list
		 * view.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean r = (Boolean) result;
			if (!isCancelled() && r && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
