/*
 * Runs a radio playlist screen: it obtains a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next requests to a bound AudioService
 * as service intents. The playlist is built at once from string-array resources, or, when those
 * resources are expandable, comes from a PlaylistManager service that loads a saved JSON file or
 * expands the resources and answers through local broadcasts. Playback changes reach the controls
 * through AudioServiceReceiver broadcasts and a once-per-second progress runnable, and only while
 * the service holds this same playlist. Context-menu actions set a track as a ringtone,
 * notification or alarm sound after write-settings and storage permission steps, share a track,
 * fetch track info into a dialog, or drive the audio cache. The bind and three local receivers are
 * set up in onStart and torn down in onStop, so every method that touches the service must allow
 * audioService to be null.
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

public class Shoutcastradio_1599835664_884d0c0956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSession cacheSession;

	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Last text given to setTrackTitle. It is saved under the StatusText state key so a recreated
	 * screen shows the same title, and broadcasts compare it with the no-track string to decide
	 * whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * True when the track resources allow expansion through PlaylistManager. In that case the list
	 * is loaded or expanded by that service, saved in onStop, refreshed in onRestart, and the
	 * refresh menu item is kept.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, track 0 is played once both the service and the playlist are available; it is
	 * cleared after the first attempt in onServiceConnected or updatePlaylistView.
	 */
	private boolean autoPlayFirst;
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	int themeColor = -1;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private boolean configChanging;
	/**
	 * Set when startProgressAnimation runs before onCreateOptionsMenu has found the refresh item;
	 * that method replays the animation once the item exists. It is saved with instance state so
	 * the request survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; when false, the item is removed and
	 * refreshMenuItem is nulled, so startProgressAnimation can only record its request.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as-sound
	 * action that is waiting for a permission answer; -1 in both means nothing is pending. Both
	 * are stored before any dialog or permission request starts and are reset on every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
	 * means none. It is consumed once, in onServiceConnected or updatePlaylistView, whichever runs
	 * first with both a service and a playlist.
	 */
	private int autoPlayTrack = -1;
	private int swatchColor;

	/**
	 * Color used as SRC_IN tint for the play, pause and stop icons and as text color for the title
	 * and time; applyToolbarColor replaces it with a swatch or theme color.
	 */
	private int controlColor = 0xdfffffff;
	private int controlTintColor = 0xdfffffff;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the connection drops.
	 * bindRequested stops onStart from issuing a second bind while one is pending, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * One reused toast so quick successive messages replace each other instead of queueing;
	 * showToast creates it on first use.
	 */
	private Toast toast = null;

	/**
	 * Feature switches checked both when building the track context menu and when handling a
	 * selection. All four start true; the ringtone entry additionally needs a cellular radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	private boolean blinkVisible = false;

	/**
	 * BlinkTimer runs this to flash the time text while playback is paused; blinkVisible holds the
	 * visibility for the next tick. Every place that stops the timer also forces the text visible
	 * so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so task callbacks post dialog and toast work through it.
	 */
	private final Handler handler = new Handler();

	private View trackInfoView;
	/**
	 * Scroll offset of the track-info ScrollView; onSaveInstanceState reads it from the view and
	 * onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track-info dialog. onPrepareDialog hides every section whose string is null or
	 * empty, and all of them are saved with instance state so a recreated dialog shows the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is due or running. It is saved as a
	 * Parcelable so a recreated activity still knows about the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * URL of the last live stream whose status page could not be read; isNewLastBadHtml refuses
	 * that URL so it is not fetched again. It is volatile so a write from the stream task listener
	 * is seen on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Reads the service position once and posts itself again after 1000 ms only while the service
	 * reports playing, so polling ends by itself after pause or stop. A position of -1 shows 0:00,
	 * and the seek bar is also given -1. With no seek bar it reposts through currentTimeView,
	 * which setCurrentTimeText has just looked up.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private int lastRotation = -1;

	/**
	 * Folder given to playlists built from resources or expanded; setAsSound sends the playlist
	 * folder to the ringtone service, and asset track info opens files under it.
	 */
	private static final String PLAYLIST_RESOURCE = "Shoutcastradio_1599835664_884d0c0956/radio_playlist_41";

	/**
	 * Builds the text for sharing a track: the title followed by whichever of album, artist and
	 * year are non-empty, comma-separated in parentheses, then the URI for remote items. Example:
	 * title Song, no album, artist Band and year 1999 give Song (Band, 1999). With no title, the
	 * URI alone is used, and a null item fills the resource format with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean albumStatus = (album != null && album.length() > 0);
				boolean artistStatus = (artist != null && artist.length() > 0);
				boolean yearStatus = (year != null && year.length() > 0);

				if (albumStatus || artistStatus || yearStatus) {
					text = title + " (";
					if (albumStatus) {
						text += album;
						if (artistStatus) {
							text += ", " + artist;
						}
						if (yearStatus) {
							text += ", " + year;
						}
					}
					else if (artistStatus) {
						text += artist;
						if (yearStatus) {
							text += ", " + year;
						}
					}
					else {
						if (yearStatus) {
							text += year;
						}
					}
					text += ")";
				}
				else {
					// no album, artist or year tags; just use item.title
					text = title;
				}
				if (item.isRemote()) {
					// remote item: append URL
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				// no item.title tag: use item.url
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a set-as-sound request once WRITE_EXTERNAL_STORAGE is held. With the permission it
	 * calls setAsSound straight away, mapping codes 1, 2 and 3 to ringtone, notification and
	 * alarm. Without it, it asks the system, first showing an explanation dialog when the platform
	 * says a rationale is due. The pending fields are stored first because the answer arrives
	 * later in onRequestPermissionsResult, which needs the item index.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// permission has not been granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showOkCancelDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any button other than OK falls through to the negative branch, so the
						// pending request is dropped.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1599835664_884d0c0956.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							default:
								// no break
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// permission is granted
			switch (requestCode) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis as
	 * the allowed age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.action.LOAD", null,
				this, Shoutcastradio_1599835664_884d0c0956_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835664_884d0c0956_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Background pass that reconciles cache entries with the playlist. Pinned entries whose file
	 * is gone are unpinned, downloaded unpinned entries are pinned if their file exists and reset
	 * to NONE otherwise, queued downloadable non-live items are downloaded when auto-download is
	 * on, and the current track's state is copied from the audio service. It returns whether
	 * anything changed so onPostExecute redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Owning activity; it must be assigned before execute, since doInBackground reads all of
		 * its state through this field.
		 */
		Shoutcastradio_1599835664_884d0c0956 activity;

		@Override
		final protected Boolean doInBackground(Void[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean syncQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, current becomes AudioItem.empty(); the
					// playing-state branches below also test isCurrentPlaylist, so no entry of
					// this list is marked current then.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					AudioItem current = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int size = activity.playlist.size();
					// isCancelled is checked on each iteration so the cancel in onStop ends the
					// pass early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean isCurrentTrack = item.isSameAs(current);

							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									// A pinned entry stays pinned only while caching is enabled
									// and its file exists at the path the cache service reports.
									boolean isCached = (storageAvailable && activity.isCachedFile(cacheItem.fileName));
									if (!isCached) {
										// Storage is not available or cache item file is missing. Unpin this item.
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								}
								else {
									// not pinned. Is it downloaded?
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = (storageAvailable && activity.isCachedFile(cacheItem.fileName));
										if (isCached) {
											// Yes: pin it
											activity.cacheService.setPinned(url, true);
										}
										else {
											// No: delete it
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Only queued entries are downloaded here, only with auto-download
								// enabled, and never for live streams.
								if (syncQueue && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											activity.cacheService.downloadFile(item.uri);
										}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any entry other than the
									// service's current track of this list is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// If this is the current playlist and the current track is playing or paused,
							// update the corresponding entry's cache status.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState state;
								// Playing maps to STREAMING or PLAYING depending on isStreaming,
								// and paused maps to PAUSED. A stopped service hits continue,
								// which skips the write and leaves changed as it was.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								activity.cacheService.setStatus(url, state);
								changed = true;
							}
						}
					}
				}
				else {
					// not connected with an audio service: only check pinned and downloaded entries
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									boolean isCached = (storageAvailable && activity.isCachedFile(cacheItem.fileName));
									if (!isCached) {
										// Storage is not available or cache item file is missing. Unpin this item.
										activity.cacheService.setPinned(url, false);
										changed = true;
									}
								}
								else {
									// not pinned. Is it downloaded?
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = (storageAvailable && activity.isCachedFile(cacheItem.fileName));
										if (isCached) {
											// Yes: pin it
											activity.cacheService.setPinned(url, true);
										}
										else {
											// No: delete it
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				// There is a playlist but no cache service
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		final protected void onCancelled() {
		}

		@Override
		final protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list alone; otherwise one notifyDataSetChanged covers
			// every change made in the pass.
			if (!isCancelled()) {
				if (changed) {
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

	/**
	 * Fills the track-info fields and swaps the progress dialog for the info dialog. The work is
	 * posted to handler so it runs on the main thread even when called from a task callback. With
	 * real station info, the title gains the current song and the station section lists status,
	 * listeners, peak, maximum and bitrate. With null or the StationInfo.empty() instance
	 * (compared by identity), only the item title and description show. Artist, album and year are
	 * cleared here, so those sections are hidden.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info) {

		// Clearing these marks the fetch as finished, so a later state save no longer records a
		// pending fetch and cancelling has nothing to stop.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DialogType.GETTING_TRACK_INFO);

					String shoutcast;

					if (info != null && info != StationInfo.empty()) {
						String endl = System.getProperty("line.separator");
						// Example: item title Radio One and song title Tune give Radio One, a
						// blank line, then Tune; an empty song title leaves the item title alone.
						trackInfoTitle = (info.getSongTitle().length() > 0 ? (item.title + endl + endl + info.getSongTitle()) : item.title);
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly filled dialog starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DialogType.TRACK_INFO);

					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static class DialogType {
		static final int TRACK_INFO = 2;
		static final int GETTING_TRACK_INFO = 3;
	}

	/**
	 * Writes the mode into both this list and the service's list, which can be separate objects,
	 * then stores its name under PREFS_PLAYLIST_MODE so getShuffleMode returns it on later starts.
	 * A null or empty toastText shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Goes through the service's setRepeatMode, updates this list's field, and stores the mode
	 * name under PREFS_REPEAT_MODE; a null or empty toastText shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener receives both buttons, so it must switch on which. The cancel
	 * listener covers the dialog being closed by back or an outside touch without any button.
	 */
	private void showOkCancelDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows pause and hides play only when playback is on and the service holds this list; for any
	 * other list play stays visible so the user can start this one. Exactly one of the two buttons
	 * is visible after each call.
	 */
	private void updatePlayButtons(boolean isPlaying) {

		boolean isPlayingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from the last one whose status page failed, so a stream
	 * that returned an unreadable page is not fetched again until another stream fails.
	 */
	private boolean isNewLastBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * True only when a cache service is bound, the name is non-empty, and a file exists at the
	 * path the service builds for that name.
	 */
	private boolean isCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the user to grant this app write-settings access. OK opens the system screen for this
	 * package with REQUEST_WRITE_SETTINGS, and onActivityResult then rechecks and continues with
	 * the storage check using the stored code and index. Any other outcome clears the pending
	 * request.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showOkCancelDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						// no break
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown
	 * again.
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
	 * Sets controlColor from the argument or, when it is -1, from the toolbar theme's primary
	 * color; with no toolbar theme the previous controlColor stays. controlTintColor takes the
	 * theme's secondary color, with controlColor passed as fallback. The color is then applied as
	 * an SRC_IN tint, which keeps each icon's shape and replaces its color, and as text color for
	 * title and time.
	 */
	private void applyToolbarColor(int controlColor) {
		if (controlColor == -1) {
			// no accent color; take it from the toolbar theme if there is one
			final int attribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attribute != 0) {
				controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribute));
				this.controlColor = controlColor;
			}
		}
		else {
			this.controlColor = controlColor;
		}

		controlTintColor = this.controlColor;

		final int attribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attribute != 0) {
			controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attribute), this.controlColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the item to SetRingtoneService after a chain of checks, each of which ends with a long
	 * toast on failure: external storage must be mounted, a playlist and a valid index must exist,
	 * live streams are refused, and the ringtone type needs a cellular radio. The intent carries
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(soundType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up on first use and caches it; nothing happens if the layout has no such
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes the track current in this list, then asks the service to play it by index. Without an
	 * adapter item or a service object nothing is sent, although the list index has already moved.
	 * The service receives this playlist before the start intent so the index refers to this list.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

		if (item != null && audioService != null) {
			// Start or continue audio service and update audio UI
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);		// tell audio service what track to start at
			startService(intent);

			// Look up the track title view again on the next update
			trackTitleView = null;

			// trackTitleView was cleared above, so updateNowPlayingUi writes the new track's
			// title. When the connection is missing, the same intent is used to bind, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can still be saved and
	 * restored.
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

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers must pass one of the three types.
	 */
	private String typeLabel(int soundType) {
		final int resid;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resid);
	}

	/**
	 * Returns radio_event, the lower-cased word from getActivityTypeForAnalytics followed by
	 * _event.
	 */
	private static String analyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the string-array resources through the PlaylistManager service. A
	 * Playlist carrying the folder, modes and this class name as id is published with
	 * setCurrentPlaylist before the intent goes out. The intent names the four resource arrays and
	 * asks for the result to be saved to the playlist JSON file. The progress animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Shoutcastradio_1599835664_884d0c0956_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = PLAYLIST_RESOURCE;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist playlistToExpand = builder.build();
		Shoutcastradio_1599835664_884d0c0956_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599835664_884d0c0956_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599835664_884d0c0956_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599835664_884d0c0956_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599835664_884d0c0956_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835664_884d0c0956_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startProgressAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position. With a service present, a pending auto-play runs here only when
	 * the service is stopped or is paused on another list, so playback already running is not
	 * taken over; the flags are cleared either way.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1599835664_884d0c0956));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Named preferences file opened with mode 0, the private mode; any screen opening the same
	 * name reads the same shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
	}

	/**
	 * A saved preference wins; without one, this list's mode is used, then the service's, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
	 * constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString(PREFS_PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			mode = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
		}
		return mode;
	}

	/**
	 * getPreferences(0) is this activity's own private preferences file, separate from getPrefs;
	 * with nothing saved the list scrolls to index 0.
	 */
	private void restoreScroll() {
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as for
	 * an empty list, and that is stored as 0. The playback state name and current index are stored
	 * in the same commit.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(0);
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

	/**
	 * True whenever the service holds a list equal to this one, whether it is playing, paused or
	 * stopped; callers combine it with isPlaying where actual playback matters.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService == null ? false : playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check for write-settings access, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Shoutcastradio_1599835664_884d0c0956.this);
		}
		else {
			return true;
		}
	}

	/**
	 * PHONE_TYPE_NONE marks a device without a phone radio; there the ringtone menu entry is
	 * hidden and setAsSound refuses the ringtone type.
	 */
	private boolean hasCellularRadio() {
		boolean answer;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// if there is no tm for some reason, assume we have a radio
		answer = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return answer;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Expanding the refresh item's action view shows the progress animation. Before
	 * onCreateOptionsMenu has found the item, the request is only recorded in
	 * startProgressWhenReady and replayed there.
	 */
	private void startProgressAnimation() {
		boolean willStart = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			willStart = true;
		}
		startProgressWhenReady = willStart;
	}

	/**
	 * Collapses the refresh action view and drops any recorded request, so a later menu creation
	 * does not restart the animation.
	 */
	private void stopProgressAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Hand the given playlist to the audio service, keeping the service's current track if it plays the same list
	private void syncWithAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// If the service already holds a list equal to this.playlist, only the playback
				// state is copied over. If it holds a list that is not the same as newPlaylist,
				// the method returns without touching the service. Otherwise the current track
				// carries over. The service's index is kept while it points, in newPlaylist, at the
				// service's current item. Failing that, the item is looked up in newPlaylist, first
				// by item and then by URL, and an index that is invalid there is ignored.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service is at index 4 on item X while newPlaylist has X at
					// index 2. getItem(4) is not X, indexOf finds 2, and newPlaylist's current
					// index becomes 2.
					int currentTrack = audioPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Every path that reaches here copies the service's playback state into the new
				// list before it replaces the service's list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * On connect, takes the service from the binder's reference, refreshes the controls, and
	 * restarts the blink when this list is paused. It then reconciles lists: an empty service
	 * receives this list, while an equal one replaces this list so both sides share one object and
	 * the adapter shows it. A pending auto-play then runs regardless of the service state, unlike
	 * in updatePlaylistView.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the audio service, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist)) {
					// From here on both references point to the service's object, so index and
					// state changes made by the service show in this list without copying.
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else {
					if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value, and playTrack binds
			// again when it sees serviceBound false.
			serviceBound = false;
		}
	};
	/**
	 * Points the cache service at audio_cache.dat first and then passes this screen's own cache
	 * file to loadAndMerge, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the cache service, cast the IBinder and get the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Shoutcastradio_1599835664_884d0c0956_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Applies playback broadcasts to the controls and ignores all of them while the service holds
	 * another list. STATE_CHANGED sets buttons, blink, time and title for each state and then
	 * redraws the list so the current-track marker follows. POSITION_CHANGED moves the seek bar
	 * and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

				// valueOf throws on an unknown name and on a missing STATE extra, so every
				// STATE_CHANGED sender must include a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Stopped:
						// Update seekbar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						// Update buttons
						updatePlayButtons(false);

						// Turn off blink timer
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// If track title is not main status text, clear it
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						// Update buttons
						updatePlayButtons(false);

						// Start blink timer
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Playing:
						updateNowPlayingUi();

						// Update buttons
						updatePlayButtons(true);

						// Stop blink timer
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							// Update current track name
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update buttons
						updatePlayButtons(true);

						// Stop blink timer
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Update current time
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}

				// Update current track indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seekbar position and time display
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. While the service is stopped, a non-empty
				// text is replaced with an empty title whenever the current title is anything but
				// the no-track string.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}

				// Update current track indicator
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing for now
			}
			else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
				// nothing for now
			}
		}
	}

	/**
	 * Reacts to PlaylistManager results. LOADED and EXPANDED both take the manager's current
	 * playlist, reset repeat to OFF and shuffle to the saved mode, sync it into the service and
	 * redraw. LOADED also saves the list and refreshes playback controls, while EXPANDED ends the
	 * progress animation. NOT_LOADED falls back to expanding from resources, and an
	 * ERROR_EXPANDING status stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: false with no service, true when the
				// service holds no list or one equal to the old list. When true, the new list is
				// pushed to the service even if syncWithAudioService returned early.
				boolean wasPlayingThisPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					wasPlayingThisPlaylist = false;
				}

				final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1599835664_884d0c0956_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncWithAudioService(playlist);
					updatePlaylistView();

					savePlaylist();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Try to expand original source
				expandPlaylist();
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					wasPlayingThisPlaylist = false;
				}

				final Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1599835664_884d0c0956_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					syncWithAudioService(playlist);
					updatePlaylistView();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopProgressAnimation();
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing for now
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (message != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant;
					// statuses other than ERROR_EXPANDING are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						default:
							break;
						case ERROR_EXPANDING:
							stopProgressAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Publishes this playlist as the manager's current list before starting SAVE, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		// Update current playlist in PlaylistManager and persist it
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.action.SAVE", null, this,
				Shoutcastradio_1599835664_884d0c0956_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835664_884d0c0956_playlist.json");
		Shoutcastradio_1599835664_884d0c0956_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// **** PlaylistAdapter.ItemClickListener methods

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	// **** PlaylistAdapter.ContextMenuListener methods

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the list position and its group id is the action, which
		// onContextItemSelected decodes. Track info is offered only for a non-null item, and the
		// ringtone entry also needs a cellular radio.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// **** ContextMenuActivity methods

	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Cache action groups, handled by onContextItemSelected alongside the groups added by
	 * onCreateItemContextMenu.
	 */
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_BACKGROUND = 12;
	private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_CACHE_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_CACHE_CLEAR_QUEUE = 18;
	private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Decodes a selection made in the track menu: the item id is the position and the group id is
	 * the action. Sound actions go through write-settings and then storage permission. Cache
	 * actions call the bound cache service when there is one and otherwise send the same request
	 * to AudioCacheService as an intent. Every handled group returns true; id -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menu item ids are the positions of entries in the list
		// group ids specify the menu item action
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		final int actionId = item.getGroupId();
		switch (actionId) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				// Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, position);
					}
					else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, position);
					}
					else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, position);
					}
					else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				// Share link to this track
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// An empty share text falls back to the listening-to string filled
							// with the theme color's label.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				// Show Media metadata
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// showDialog leads to onPrepareDialog, which starts the fetch for
						// trackInfoItem.
						showDialog(DialogType.GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_PLAY:
			case CONTEXT_MENU_GROUP_CACHE_PLAY_NEXT:
				playTrack(position);
				analyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_CACHE_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop are sent only when the chosen row is the service's current
					// track in this same list; otherwise nothing happens.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_CLEAR_QUEUE:
				if (audioService != null && playlist != null) {
					boolean needsUpdate = false;
					// For the current track of the service's list, playback stops first. The
					// item's cache progress is reset to 0 whenever a cache service is bound, and
					// the list is redrawn if either step ran.
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						needsUpdate = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
				// Download and start playback once the download is done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							// The play intent carries the track index, playlist id, manager action
							// prefix, the title when non-empty, and a PendingIntent for the
							// playlist load action. It is wrapped in its own PendingIntent with a
							// separate request code and handed to the download as the autoplay
							// action.
							final int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String fileId = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
									Shoutcastradio_1599835664_884d0c0956_PlaylistManager.getActionPrefix());
							if (fileId != null && !fileId.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", fileId);
							}
							Intent loadIntent = Shoutcastradio_1599835664_884d0c0956_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599835664_884d0c0956_playlist.json");
							playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else {
									intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								analyticsEvent();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_BACKGROUND:
				// Download in background
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.removeCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	// *** ThemedActionBarActivity methods

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1599835664_884d0c0956_activity_title);
	}

	// *** MivorioActivity methods

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// *** Activity methods

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons, and restores track-info and
	 * menu state. It then obtains the playlist: when PlaylistManager is idle, an expandable list
	 * is loaded from the saved file and a plain one is built from resources at once. When the
	 * manager is busy, its result broadcast delivers the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1599835664_884d0c0956_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep its own id instead of taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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

		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}

		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as showing track info; here that only makes the playlist load
			// below use a max age of 0.
			if (trackInfoItem != null) {
				wasShowingTrackInfo = true;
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
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreation after a rotation does not start
		// the chosen track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Shoutcastradio_1599835664_884d0c0956_PlaylistManager.isLoadingOrExpanding(this)) {
			// not loading/expanding

			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599835664_884d0c0956_track_types, R.array.Shoutcastradio_1599835664_884d0c0956_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 hours; it drops to 0 when track info was showing.
				long maxCacheAge = 86400000L;
				if (wasShowingTrackInfo || showingTrackInfo) {
					maxCacheAge = 0L;
				}
				startPlaylistLoad(maxCacheAge);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = PLAYLIST_RESOURCE;
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1599835664_884d0c0956_track_files,
						R.array.Shoutcastradio_1599835664_884d0c0956_track_titles,
						R.array.Shoutcastradio_1599835664_884d0c0956_track_descriptions,
						R.array.Shoutcastradio_1599835664_884d0c0956_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updatePlaylistView();
			}
		}
		else {
			// loading or expanding is in progress

			if (savedInstanceState == null) {
				// After recreation these flags come from the saved bundle, so they are computed
				// only on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599835664_884d0c0956_track_types, R.array.Shoutcastradio_1599835664_884d0c0956_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Shoutcastradio_1599835664_884d0c0956_PlaylistManager.isExpanding(this)) {
				startProgressAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarColor take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * An accent of -1 means no swatch, so the controls background stays as it is. The status-bar
	 * color always goes to applyToolbarColor, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int statusBarColor) {
		if (accentColor != -1) {
			this.swatchColor = accentColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saving the scroll position on every pause lets restoreScroll return to it when the list is
	 * next shown.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollState();

		configChanging = false;
	}

	/**
	 * On returning from the stopped state, an expandable list is refreshed according to the
	 * manager's status: EXPANDED expands from resources again, and SAVED reloads the file with the
	 * one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1599835664_884d0c0956_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Binds to AudioService with BIND_AUTO_CREATE unless a bind is done or pending, registers each
	 * of the three local receivers that is not already registered, and refreshes the playback
	 * controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get PlayerType preference
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// aren't connected to audioService yet
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new android.content.IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Set up progress display
		updateNowPlayingUi();
	}

	/**
	 * Managed dialogs are built once per id and reused, so their content is filled in
	 * onPrepareDialog. Cancelling the progress dialog while a fetch runs cancels the task and
	 * removes the dialog so it is built anew next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DialogType.TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DialogType.GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(DialogType.GETTING_TRACK_INFO);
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

	/**
	 * For TRACK_INFO, each section's heading, divider and text show only when its string is
	 * non-empty, and the title falls back to a no-title string. The description scroll is restored
	 * in a post so it runs after layout, when the content has a height to scroll.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DialogType.TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {

					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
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
					}
					else {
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

					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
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
					}
					else {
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

					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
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
					}
					else {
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

					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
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
					}
					else {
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

					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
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
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
				break;
			// The fetch starts every time this dialog is prepared. Live items go to StreamInfoTask
			// only when isNewLastBadHtml accepts the URL; otherwise the dialog opens with empty
			// station info. Asset items are read through an asset file descriptor, and all others
			// through RemoteInfoTask. With no item, only an error toast is posted.
			case DialogType.GETTING_TRACK_INFO:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewLastBadHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
								@Override
								public void onStationInfo(StationInfo info) {
									// A failed lookup was reported to onError, which took the dialog down.
									if (info != null) {
										showTrackInfo(item, info);
									}
								}

								// An unreadable status page is remembered; other failures are not.
								@Override
								public void onError(String url, int code) {
									if (code == -1 || code == -3) {
										onStreamInfoBadHtml(item, url);
									} else {
										onStreamInfoTaskError(item, null, null);
									}
								}

								// Clears the fetch and, on the main thread, closes the progress
								// dialog with an error toast. lastBadHtml is left unchanged, so
								// the same stream can be tried again.
								private void onStreamInfoTaskError(AudioItem audioItem, StationInfo info, Exception e) {
									trackInfoTask = null;
									trackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(DialogType.GETTING_TRACK_INFO);
												Toast.makeText(Shoutcastradio_1599835664_884d0c0956.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
									if (e != null) {
										e.printStackTrace();
									}
								}

								// Stores the failing URL in lastBadHtml so isNewLastBadHtml
								// refuses it, then closes the progress dialog with a specific
								// toast.
								private void onStreamInfoBadHtml(AudioItem audioItem, String html) {
									trackInfoTask = null;
									trackInfoItem = null;
									lastBadHtml = html;
									if (handler != null) {
										handler.post(new Runnable() {
											public void run() {
												removeDialog(DialogType.GETTING_TRACK_INFO);
												Toast.makeText(Shoutcastradio_1599835664_884d0c0956.this, R.string.error_bad_html_returned_by_shoutcast, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StationInfo.empty());
						return;
					}
					trackInfoItem = item;
					TrackInfoCallback listener = new Shoutcastradio_1599835664_884d0c0956$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							// Example: folder music and file t.mp3 give music/t.mp3; a null or
							// empty folder uses the file name alone. playlist must be non-null
							// here because its folder is read.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException for a missing asset and for one stored
							// compressed; the catch below closes the dialog with an error toast.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DialogType.GETTING_TRACK_INFO);
										Toast.makeText(Shoutcastradio_1599835664_884d0c0956.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DialogType.GETTING_TRACK_INFO);
							Toast.makeText(Shoutcastradio_1599835664_884d0c0956.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, and unregisters the receivers. It nulls trackTitleView and seekBar so
	 * they are looked up again after the next start. Stopping the progress animation leaves the
	 * refresh item collapsed.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Shoutcastradio_1599835664_884d0c0956_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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

		trackTitleView = null;
		seekBar = null;

		// Make certain UI is left in correct state if progress animation stops.
		stopProgressAnimation();
	}

	/**
	 * Cancels a running info fetch and stops the blink before the superclass runs, and drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The scroll offset is read from the live view and saved only while the info dialog is
	 * showing; otherwise no offset is saved, and a restored dialog starts at 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View rootView = trackInfoView.findViewById(R.id.scrollview);
			if (rootView != null) {
				trackInfoScrollY = rootView.getScrollY();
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

	/**
	 * Share is pinned to the bar with an icon or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a progress request made before the menu existed is replayed
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgressAnimation();
			}
		}
		else {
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
	 * Share text comes from the service's now-playing text plus the URI of a remote current item,
	 * then from this list's current item, then from the color label. Repeat items count as handled
	 * only with a playlist. Shuffle items apply their mode but leave handled false, so the
	 * superclass result is returned for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String temp = audioService.getNowPlayingText();
					boolean hasNowPlaying = (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)));
					if (hasNowPlaying) {
						text = getString(R.string.listening_to, temp);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;

			// Saving the scroll first lets restoreScroll put the list back where it was once the
			// expanded list arrives.
			case R.id.refresh:
				saveScrollState();
				expandPlaylist();
				analyticsEvent();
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

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play hands this list to the service and starts it at the list's current index. Previous and
	 * next go to the service only when it holds this list; otherwise they move this list's index
	 * locally and redraw without playing. The shuffle indicator toggles the saved mode, and the
	 * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Start service with response to standard start action
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the start index is 0; a list with no current track passes
					// its index as returned, which can be -1.
					int startingTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", startingTrackIndex);
					intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					// Start service with response to standard previous action
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					// Start service with response to standard next action
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newShuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				String text = (newShuffleMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
				setShuffleMode(newShuffleMode, text);
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (newRepeatMode) {
					case OFF:
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newRepeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Codes 1 to 3 are the ones checkStoragePermissionAndSet passed to requestPermissions; on a
	 * grant the stored index is used. The pending fields are cleared on every path, including
	 * codes this screen did not issue.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * resultCode is not used: access is checked again with canWriteSettings, and on a grant a
	 * stored request continues to the storage permission check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// permission was granted, redo pending request
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						checkStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				// no-op
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// *** END Activity methods

	private void updateNowPlayingUi() {
		// Refreshes title, time and buttons only when the service holds this list. The title is
		// written only while trackTitleView is null, which playTrack and onStop arrange. The
		// progress runnable is started while playing, and the time shows 0:00 when there is no
		// current track.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					}
				}
				else {
					setCurrentTimeText("0:00");
				}

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}
}
