/*
 * Shows a radio playlist in a RecyclerView and keeps its play, pause and stop controls, title line
 * and elapsed-time display in step with a bound AudioService, which reports changes through local
 * broadcasts. The playlist itself is loaded from a JSON file or expanded from resource arrays by a
 * playlist-manager service. That service answers by broadcast, and the receiver then adopts the
 * result and passes it to the audio service. The fields playlist, audioService and cacheService
 * are filled in asynchronously by service connections and receivers, so most methods check them
 * for null before use. onCreate builds the views and starts loading, onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds, unregisters and drops cached
 * view references. Track context menus can set system sounds (after write-settings and storage
 * permission), share text, show track info through dialogs 3 and 2, and manage the audio cache.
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
 * Acts as the click listener for the play, pause and stop buttons. refreshPlaylistView also passes
 * it three times to PlaylistAdapter, as the item-click listener and the context-menu listener.
 */
public class Radio248453 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Runs in the background to bring each playlist entry's cache record in line with the cache
	 * settings, the files on disk and the audio service's playback. It returns a Boolean telling
	 * whether any record changed, and onPostExecute redraws the list only in that case. Every
	 * field is read through activity, so that field must be assigned before execute().
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio248453 activity;

		@Override
		protected final Object doInBackground(Object[] infos) {
			Playlist currentPlaylist = activity.playlist;
			boolean isModified = false;
			// Nothing is checked unless both a playlist and a bound cache service exist; otherwise
			// the task returns false.
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean isEnabled = CacheSettings.isCacheEnabled();
				boolean isAuto = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is playing some other playlist, currentItem becomes
					// AudioItem.empty(), so isCurrent stays false for every row and no row is
					// marked as playing.
					boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isSame) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop stops early on cancel, which onStop requests through cancel(true).
					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A pinned entry loses its pin once caching is turned off or its
								// cached file is no longer on disk.
								if (cacheItem.pinned) {
									if (!isEnabled
											|| !Radio248453.isFileCachedFor(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(url, false);
										isModified = true;
									}
								} else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
									if (isEnabled
											&& Radio248453.isFileCachedFor(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									isModified = true;
								}
								// The status comes from the cacheItem object fetched before the
								// updates above.
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued entries start downloading, except
								// items that are not downloadable and live streams.
								if (isAuto && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if (!isSame || !isCurrent) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										isModified = true;
									}
								}
							}
							// The current item's state is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. Any other service state
							// leaves the record unchanged.
							if (isSame && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									isModified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									isModified = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.pinned) {
									if (isEnabled && Radio248453.isFileCachedFor(activity, cacheItem.fileName)) {
										continue;
									} else {
										activity.cacheService.setPinned(url, false);
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isEnabled && Radio248453.isFileCachedFor(activity, cacheItem.fileName)) {
										activity.cacheService.setPinned(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else
									continue;
								isModified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return isModified;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object infos) {
			// The Boolean comes from doInBackground. A cancelled run never redraws the list, even
			// if it changed records before it stopped.
			Boolean isModified = (Boolean) infos;
			if (!isCancelled() && isModified) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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
	 * Turns playback broadcasts from AudioService into UI updates. Every broadcast is ignored
	 * unless the service is playing this activity's playlist, so a different station's events
	 * never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState constant
				// name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
					// Preparing shows the pause button, restarts the blinking time display and
					// resets progress to 0:00 while the stream connects.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// Stopped resets progress and time, shows the play button and clears the
					// title. A title that already reads no_track is kept.
					case Stopped:
						// In case progress bar was not found first time around
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayControls(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTitleText("");
						}
						break;

					// updatePlaybackUi also schedules progressUpdater, which keeps the time moving
					// while playing.
					case Playing:
						updatePlaybackUi();
						updatePlayControls(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused shows the play button and stops the blinker.
					case Paused:
						updatePlayControls(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;

					default:
						break;
				}
				// After any state change every row is redrawn, so each row's playback indicator
				// follows the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped)) {
					// Reset for streams
					if ((statusText != null) &&
							(!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles replies from the playlist-manager service to the LOAD and EXPAND requests sent by
	 * loadPlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String status;
			String action = intent.getAction();

			if ("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced. It is true when the
				// service has no playlist or is holding the same playlist as the one about to be
				// replaced, and only then is the new list forced onto the service.
				boolean applyPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				// Repeat is always reset to OFF for a freshly loaded list, while shuffle is taken
				// from the stored preference through getShuffleMode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio248453_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					// The loaded list is saved straight back through the manager, which also hands
					// it the adjusted repeat and shuffle modes.
					savePlaylist();
					if (applyPlaylist) {
						// Let service know about loaded playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlaylistActive()) {
						final AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean applyPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio248453_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					if (applyPlaylist) {
						// Let service know about loaded playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// For now just ignore the message
			} else if ("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
				// ERROR_EXPANDING has an effect, and it stops the spinner.
				status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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
     * A toolbarColor of -1 means the colour is taken from the toolbar theme attribute. If that
     * attribute resolves to 0, colorPrimary keeps its previous value, which is the field
     * initialiser on first use. The play, pause and stop icons are tinted with SRC_IN, and the
     * title and time text are recoloured with colorPrimary.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarId));
                colorPrimary = toolbarColor;
            }
        } else {
            colorPrimary = toolbarColor;
        }
        colorSecondary = colorPrimary;
        int toolbarId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            colorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarId), colorPrimary);
        }
        // Check for null in case the views have been removed from the layout.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service, to the local playlist object and to the REPEAT_MODE
     * preference. commit() writes synchronously. A toast appears only for a non-empty message, so
     * the options menu passes null to stay silent.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The local playlist and the service's playlist can be separate objects, so both are updated.
	 * The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it first.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and to save the
	 * result as Radio248453_playlist.json. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio248453_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio248453/radio_playlist_14";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The expander's playlist is registered as the manager's current playlist before the
		// EXPAND intent is sent.
		Radio248453_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio248453_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio248453_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio248453_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio248453_track_types);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248453_playlist.json");
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the options menu does not exist yet, this only records progressWhenReady, and
		// onCreateOptionsMenu starts the spinner later.
		startRefreshAnimation();
	}

	/**
	 * Requests a load of the saved JSON playlist and passes the caller's maximum age. onCreate and
	 * onRestart use 86400000 ms, which is 24 hours, and onCreate uses 0 while restoring track-info
	 * state. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.action.LOAD", null,
                this, Radio248453_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248453_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
	}

	/**
	 * The sound type and track are kept in fields because the user's answer arrives later, in
	 * onActivityResult with request code 50. Declining or cancelling resets both fields to -1,
	 * which means no pending request.
	 */
	private void promptWriteSettings(final int soundType, final int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so this always answers true
	 * there.
	 */
	private boolean canWriteSettings() {
    	boolean isAllowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isAllowed = Settings.System.canWrite(this);
		} else {
			isAllowed = true;
		}
		return isAllowed;
	}

	/**
	 * Uses the context-menu sound type (1 ringtone, 2 notification, 3 alarm) as the permission
	 * request code, so onRequestPermissionsResult can map the answer back. With storage permission
	 * already granted, it converts the code to a RingtoneManager type and sets the sound at once.
	 */
	private void setSoundWithPermission(final int soundType, final int trackIndex) {
		permissionRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android advises a rationale, the user confirms first. The request then reuses
			// permissionRequestCode, which equals soundType here.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio248453.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Code 3 becomes RingtoneManager.TYPE_ALARM. From here on the sound type is a
			// RingtoneManager constant rather than the menu code.
			switch (soundType) {
				case 1:
					setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by which. Back or touching outside
	 * reaches cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private final static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * soundType is a RingtoneManager type. In order, it checks that external storage is mounted,
	 * that a playlist exists, that the index is valid and the item is not a live stream, and, for
	 * TYPE_RINGTONE (1) only, that the device has telephony. Each failed check shows its own
	 * toast. On success SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setSystemSound(int trackIndex, int soundType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() || (soundType != 1)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The keys are RingtoneManager constants: 1 TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 4 TYPE_ALARM.
	 * Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
        int typeId;
        switch (soundType) {
            case 1:
				typeId = R.string.ringtone;
				break;
			case 2:
				typeId = R.string.notification_sound;
				break;
			case 4:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeId);
	}

	/**
	 * If TelephonyManager is unavailable, the device is assumed to have a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int telephonyType = telephonyManager.getPhoneType();
			hasPhone = (telephonyType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhone;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * This is false without a bound cache service or with a null or empty file name. Otherwise it
	 * checks the path the cache service builds for that name.
	 */
	private static boolean isFileCachedFor(Radio248453 activity, String fileName) {
		return (activity.cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(activity.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * three are empty. For example, title "Song", artist "A", no album and year "1999" gives "Song
	 * (A, 1999)". Remote items get " " plus the URI appended. Without a title the URI is used
	 * alone. The result is then inserted into the listening_to string.
	 */
	private String getNowPlayingText(AudioItem playingItem) {
		String text = "";
		if (playingItem != null) {
			String title = playingItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = playingItem.artist;
				String album = playingItem.album;
				String year = playingItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (playingItem.isRemote()) {
					text = ((title.length() > 0) ? title + " " : title) + playingItem.uri;
				} else {
					text = title;
				}
			} else {
				String track = playingItem.uri;
				if ((track != null) && (track.length() > 0)) {
					text = playingItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs this activity's
	 * playlist. Most service-driven UI updates are gated on this.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL. An unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String stored = getAudioPrefs().getString("PLAYLIST_MODE", null);
		if (stored != null) shuffleMode = Playlist.ShuffleMode.valueOf(stored);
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
	 * The item is looked up through the adapter, so nothing plays before refreshPlaylistView has
	 * set one. Clearing titleView makes updatePlaybackUi rewrite the title from the service. When
	 * not yet bound, bindPending stops onStart from binding a second time before the connection
	 * callback arrives.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (serviceBound) {
				updatePlaybackUi();
			} else {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Returns true for any non-null URL other than the last one that gave no station metadata. The
	 * live-stream info lookup uses this to skip a known failing URL.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	// Brings the service's playlist state over to the given playlist and hands it to the service.
	private void applyPlaylistToService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// The index is carried over only when the service's list no longer matches this
				// activity's list. If it also differs from the new list, the service keeps its own
				// playlist and nothing is changed.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					// The old index is reused only if it points, in the new list, at the item the
					// service is playing. Otherwise the item is looked up there, first by item and
					// then by URL. Example: a track moved from position 2 to 5 after a refresh is
					// found at 5 by indexOf.
					if ((trackIndex == -1) ||
							(!AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Transfer audio service's state to playlist for sync with UI
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Called from the stream-info callback, so the work is posted to handler, which belongs to the
     * thread that created the activity. It closes progress dialog 3, fills the fields that
     * onPrepareDialog shows in dialog 2, then opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String localTrackShoutcast;
					removeDialog(3);
					if ((info != null) && (info != StationInfo.empty())) {
						String lineEnd = System.getProperty("line.separator");
						// A non-empty song title from the station is added under the item title
						// after a blank line.
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// Station status is shown as online for any non-zero status, followed by
						// the listener counts and bitrate, one per line.
						localTrackShoutcast = getString(
								(info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								lineEnd +
								getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) +
								lineEnd +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineEnd +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineEnd +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						localTrackShoutcast = "";
					}
					trackShoutcast = localTrackShoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
	 * the previous toast.
	 */
	private void showToast(String text) {
		if ((text != null) &&
				(text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private static ParentChecker parentChecker = new ParentChecker();

	private String statusText;
	/**
	 * The value -1 in either field means that no sound-setting request is waiting for a permission
	 * answer.
	 */
	private int pendingTrackIndex = -1, permissionRequestCode = -1;
	private int colorPrimary = -536870913, colorSecondary = -536870913;
	/**
	 * The value -1 means unset, and onCreate replaces it with the default colour.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback. bindPending covers the time between
	 * bindService and that callback, so onStart and playTrack do not bind twice. onStop clears
	 * both.
	 */
	private boolean serviceBound = false, bindPending = false;
	private boolean blinkVisible = false;
	private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is played once the service and
	 * the playlist are both ready, then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Contents of the track-info dialog (id 2), written by the info callbacks and saved across
	 * recreation so the dialog can be rebuilt.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * volatile because a stream-info callback writes it while the UI thread reads it in
	 * isNewBadHtml.
	 */
	volatile String lastBadHtml;
	private CacheSession cacheCallback;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private int lastRotation = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheSyncTask;

	// Views are looked up lazily; some are cleared again in onStop().
	private TextView titleView, currentTimeView;
	private SeekBar progressBar;
	private ImageButton playButton, pauseButton, stopButton;
	private Playlist playlist;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. Playing and preparing
	 * start it, and pause and onDestroy stop it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Once bound, the service gets this activity's playlist if it has none or an empty one. If the
	 * service already holds the same playlist, its copy is adopted here and in the adapter, so
	 * both sides change one object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && isPlaylistActive()) {
				AudioService.PlaybackState playbackState = audioService.getState();
				if (playbackState == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				// Got a reference to the service, so give it the playlist if it's not already there.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) ||
						(servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use the service's copy of the same playlist.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The auto-play track starts only when the service is stopped, or paused on a
				// different playlist, so a paused session of this list is not restarted. Either
				// way the request is used up.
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

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * The cache service is told its current file before the activity-specific cache file is merged
	 * in.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio248453_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheCallback = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The controls bar takes the toolbar colour, and the text colour becomes the tint for icons
	 * and labels through applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout playLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playLayout != null) {
				playLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248453_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 comes from promptWriteSettings. If write access was granted, the stored
	 * sound request resumes and may go on to ask for storage permission. Otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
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
		if (view != null) {
			int id = view.getId();

			// Play sends the playlist's current index, or 0 without a playlist, together with
			// player type 3, after handing the service this playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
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
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
				// counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 2 shows track details and dialog 3 is the spinner shown while they are fetched.
		// Both are managed dialogs, so onPrepareDialog fills them every time they are shown.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running info task and forgets the pending
				// item, so a late result cannot open dialog 2.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu stores the track index as the item id and the action as the
		// group id.
		int trackIndex = item.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only opens dialog 3. The actual lookup starts in onPrepareDialog, which reads
		// pendingTrackItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(trackIndex);
				if (item1 != null) {
					pendingTrackItem = item1;
					showDialog(3);
				}
			}
			return true;
		}
		Intent download;
		switch (groupId) {
			case 1:
				// Without write-settings access the user is first sent to the system settings
				// screen. With it, the flow goes on to the storage-permission check.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						promptWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						promptWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						promptWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					AudioItem playingItem;
					if (playlist != null) {
						playingItem = playlist.getItem(trackIndex);
						if (playingItem != null) {
							String text = getNowPlayingText(playingItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11: // Play and cache
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// Two separate request codes keep the play PendingIntent and the nested
						// playlist-load PendingIntent apart. The load intent lets the service
						// reload Radio248453_playlist.json when it acts on the play request.
						int requestCode = RequestCodes.next();
						Playlist localList = playlist;
						String title = item1.title;
						Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
						if (localList != null) {
							intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", localList.id);
						}
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
								Radio248453_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
						}
						Intent loadIntent = Radio248453_PlaylistManager.createLoadIntent(this, "Radio248453_playlist.json");
						intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadIntent,
										0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						// Once the download is ready, the play PendingIntent is fired. A bound
						// cache service is called directly; otherwise a DOWNLOAD intent with
						// AUTOPLAY true is sent to the cache service.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(item1.uri, false, true, pendingIntent);
							} else {
								download = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
								download.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case 12: // Add to cache
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (cacheService == null) {
							download = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
							download.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
							startService(download);
						} else {
							cacheService.downloadFile(item1.uri);
						}
					}
				}
				break;
			case 13: // Remove from cache
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resetting rewinds the cached progress of the track to 0. If that track is the one
			// currently playing from this playlist, playback stops first.
			case 18: // Reset cache entry
				if ((audioService != null) && (playlist != null)) {
					boolean isChanged = false;
					boolean isCurrent;
					isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						isChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							isChanged = true;
						}
					}
					if (isChanged) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cached file
				if ((playlist != null)) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						if (cacheService == null) {
							download = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
							startService(download);
						} else {
							cacheService.deleteFile(item1.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio248453_activity_title);
		// setInflatedId(-1), where -1 is View.NO_ID, lets the inflated root keep the id from its
		// own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View childView = viewStub.inflate();
			if (childView == null) {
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

		// trackList is assumed to exist from here on; many later methods call
		// trackList.getAdapter() directly.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ColorUtils.getDefaultColor(this);
		}
		boolean restoreDetail;
		if (savedInstanceState != null) {
			restoreDetail = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreDetail;
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); // Flag locations that didn't find a metadata tag
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup that was still running when the activity was destroyed counts as
			// restoring detail, so it is shown again.
			if (pendingTrackItem != null) {
				restoreDetail = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoreDetail = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent. The result
		// arrives through the receiver that onStart registers.
		boolean isLoadingOrExpanding = Radio248453_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio248453_track_types,
					R.array.Radio248453_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The saved file may be up to 86400000 ms (24 hours) old on a normal start, and 0
				// is passed while track-info state is being restored.
				long maxAgeMillis = (!showingTrackInfo && !restoreDetail) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio248453/radio_playlist_14";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio248453_track_files,
						R.array.Radio248453_track_titles,
						R.array.Radio248453_track_descriptions,
						R.array.Radio248453_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio248453_track_types,
						R.array.Radio248453_track_files);
				refreshNeeded = playlistExpandable;
			}
			boolean isExpanding = Radio248453_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// progressWhenReady records a spinner request made before this menu existed. Holding
		// refreshItem lets start and stop of the refresh animation work from now on.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// The share text prefers the service's now-playing text plus the URI of a remote item.
			// Otherwise it uses the playlist's current item, and with neither it falls back to the
			// themed label.
			case R.id.share:
				String text = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) &&
							(trackName.length() > 0) &&
							!trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) &&
							playingItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem playingItem = playlist.getCurrentItem();
					text = getNowPlayingText(playingItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					isHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					isHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					isHandled = false;
				}
				break;

			// Both shuffle entries set isHandled to false, so the selection also reaches
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;

			default:
				isHandled = false;
				break;
		}
		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll position and playback summary are written to the activity preferences
		// each time the activity is paused.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, station info, description) is shown only
		// when its text is non-empty. Its heading and divider line are hidden along with it.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View view1 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view1 != null) {
						view1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view1 != null) {
						view1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				view1 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view1 != null) {
						view1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view1 != null) {
						view1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				view1 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view1 != null) {
						view1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view1 != null) {
						view1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view1 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view1 != null) {
						view1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view1 != null) {
						view1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				view1 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view1 != null) {
						view1.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after layout, restoring the offset
							// saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio248453.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view1 != null) {
						view1.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// pendingTrackItem stays set while a lookup runs, so onSaveInstanceState can save it
			// and a recreated activity can start the lookup again.
			final AudioItem requestedItem = pendingTrackItem;
			if (requestedItem != null) {
				// A live stream asks the station for metadata unless its URL is the one recorded
				// as failing, in which case an empty StationInfo is shown at once.
				if (requestedItem.type.isLiveStream()) {
					// Skip if the URL we're checking is known bad HTML
					if (isNewBadHtml(requestedItem.uri)) {
						pendingTrackItem = requestedItem;
						StreamInfoTask.DownloadListener infoCallback = new StreamInfoTask.DownloadListener() {
							@Override
							public void onError(String url, int code) {
								// The null result that follows records the URL.
							}

							@Override
							public void onStationInfo(StationInfo info) {
								// A null result marks the URL as lastBadHtml, so the next request
								// for the same stream skips the network lookup.
								if (info == null) {
									lastBadHtml = requestedItem.uri;
								}
								showTrackInfo(requestedItem, (info != null) ? info : StationInfo.empty());
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(requestedItem.uri);
						return;
					}
					showTrackInfo(requestedItem, StationInfo.empty());
					return;
				}
				pendingTrackItem = requestedItem;
				TrackInfoCallback infoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// A null info shows the item's own title with empty album, artist and
						// year. An empty fetched title also falls back to the item title.
						final String title = (info != null) ? info.title : null;
						final String album = (info != null) ? info.album : "";
						final String artist = (info != null) ? info.artist : "";
						final String year = (info != null) ? info.year : "";
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackTitle = ((title != null) && (title.length() > 0)) ? title : requestedItem.title;
									trackAlbum = album;
									trackArtist = artist;
									trackYear = year;
									trackShoutcast = "";
									trackDescription = requestedItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (requestedItem.isAsset()) {
					AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
					trackInfoTask = infoTask;
					try {
						String url = requestedItem.uri;
						String folder = (playlist != null) ? playlist.folder : "Radio248453/radio_playlist_14";
						// The asset path is folder, a slash, then the URI. For example, folder
						// "Radio248453/radio_playlist_14" and URI "a.mp3" give
						// "Radio248453/radio_playlist_14/a.mp3". An empty folder leaves the URI
						// alone.
						String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
						infoTask.execute(getAssets().openFd(filename));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									String message = getString(R.string.error_could_not_get_selected_item);
									Toast.makeText(Radio248453.this, message, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				RemoteInfoTask infoTask = new RemoteInfoTask(infoCallback);
				trackInfoTask = infoTask;
				infoTask.execute(requestedItem.uri);
				return;
			}
			// Without a pending item, for example after a cancel, the spinner is closed with an
			// error toast.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						String message = getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(Radio248453.this, message, Toast.LENGTH_LONG).show();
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
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] permissionResult) {
		// Codes 1 to 3 are the menu sound types used as request codes by setSoundWithPermission.
		// The track comes from pendingTrackIndex. The pending fields are cleared whatever the
		// answer.
		switch (requestCode) {
			case 1: {
				if ((permissionResult.length > 0) &&
						(permissionResult[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((permissionResult.length > 0) &&
						(permissionResult[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((permissionResult.length > 0) &&
						(permissionResult[0] == PackageManager.PERMISSION_GRANTED)) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, permissionResult);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, an expanded but unsaved list is expanded again, and a saved
		// one is reloaded if it is at most 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio248453_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		// Set during a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll offset is read from the live view at save time, so the restored
				// dialog reopens where the user left it.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE starts the service if it is not running. bindPending stops
		// a second bind while the first is still connecting.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only when the field is null. onStop unregisters
		// and nulls them, which keeps each start and stop cycle paired.
		if (audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
		}
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
		}
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if ((playlistExpandable) && (!Radio248453_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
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
		// View references are dropped so the lazy lookups in setTitleText and the Stopped case
		// find them again on the next start.
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int trackIndex) {
		// A negative index, meaning no adapter position, is ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry uses the track index as its item id, which onContextItemSelected reads back.
		// The ringtone entry is offered only on devices with telephony.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The play button is shown and pause hidden unless the service is playing this activity's
	 * playlist. A playing state from another playlist still shows play.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean playVisible = (!isPlaying || !isPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playVisible) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The text is also kept in statusText, so onSaveInstanceState can restore the title line.
	 */
	private void setTitleText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The playlist to save is passed through the manager's static current playlist rather than in
	 * the intent.
	 */
	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.action.SAVE",
				null,
				this,
				Radio248453_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Radio248453_playlist.json");
		Radio248453_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is only refreshed when
	 * titleView is null, as after playTrack or onStop. While playing, progressUpdater is scheduled
	 * one second ahead.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && isPlaylistActive()) {
			if (!audioService.hasCurrentTrack()) {
				setTimeText("0:00");
			} else {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int playPosition = audioService.getPosition();
				String time = (playPosition != -1) ?
						TimeFormatter.format(playPosition) : "0:00";
				setTimeText(time);
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist. An auto-play request
	 * waiting for the list runs here if the service is already bound; if not, the service
	 * connection handles it.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
                    R.layout.audio_list_row_radio248453));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// As in the service connection, the auto-play track starts only when the
					// service is stopped, or paused on a different playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
						playTrack(0);
					}
				} else {
					// With no auto-play request this returns before autoPlayPending is touched.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 if none is
	 * stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if ((playlist != null)) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without the refresh menu item the request is only remembered, and onCreateOptionsMenu
	 * replays it.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates the seek bar and time once and re-posts itself every 1000 ms while the service
	 * reports playing. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created on the thread that constructs the activity. Info callbacks post through it to update
	 * dialogs and fields there.
	 */
	private final Handler handler = new Handler();
}
