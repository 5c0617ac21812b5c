/*
 * An activity that shows a radio station playlist in a RecyclerView and controls its playback
 * through a bound AudioService, with an AudioCacheService bound for local copies of tracks.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load or expand it. The result comes back as a local broadcast, which replaces the
 * playlist field and hands it to the audio service. onStart binds the audio service and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so all of these
 * callbacks run only between those two calls. The playlist, audioService and cacheService fields
 * are shared by the receivers, the click and context-menu handlers and the track-info dialogs, and
 * each of these checks that the fields are set before using them. Context-menu actions set a track
 * as ringtone, notification or alarm sound, share a description, show track info, and start,
 * queue, cancel or delete cached downloads.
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
 * Acts as the click listener for the transport buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls back with a row position.
 */
public class Shoutcastradio_1599836992_3939880cc3 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the state, position, now-playing text, track-changed and error
	 * actions, and unregistered in onStop. It turns the service's broadcasts into changes to the
	 * seek bar, time text, title and play/pause buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are dropped unless the service is playing the playlist this activity
			// shows. This keeps progress from a different playlist from moving this screen's
			// controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
			{
				// The extra carries the name of a PlaybackState constant, and valueOf turns it
				// back into the enum. An unknown name throws IllegalArgumentException, and a
				// missing extra throws NullPointerException.
				String s = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state)
				{
				case Stopped:
				{
					// seekBar is cleared in onStop, so it is looked up again here before the
					// progress is reset.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					// The pause blink may have left the time view INVISIBLE, so it is made visible
					// again after the blinker stops.
					if (titleBlinker != null && timeCurrentView != null)
					{
						titleBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// The title is blanked on stop unless it already shows the no_track text,
					// which is kept.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;
				}

				case Playing:
				{
					// updateNowPlaying also starts the one-second progress updater when the
					// service reports it is playing.
					updateNowPlaying();
					updatePlayPauseButtons(true);
					if (titleBlinker != null && timeCurrentView != null)
					{
						titleBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				}

				case Paused:
				{
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
					{
						// While paused, the blinker switches the time view between visible and
						// invisible on every tick.
						titleBlinker.start();
					}
					break;
				}

				case Preparing:
				{
					// Preparing a new track shows the service's now-playing text at once, and
					// resets the position to 0:00 before the new track reports any progress.
					if (audioService != null)
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					updatePlayPauseButtons(true);
					if (titleBlinker != null && timeCurrentView != null)
					{
						titleBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}

				default:
				{
					break;
				}
				}
				// After any state change the whole list is redrawn so each row can reflect the new
				// state. recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0. The time text is updated even when the layout
				// has no seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no_track string. When the service is stopped,
				// non-empty text is blanked unless the status already shows no_track. For example,
				// if the service is stopped, the status is "" and the text is "Song", the title is
				// set to "".
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title as it is. Otherwise the message replaces the
				// track title.
				String error_message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (error_message != null)
				{
					setTrackTitle(error_message);
				}
			}
		}
	}

	/**
	 * A background pass over the playlist that brings each cache record in line with the files on
	 * disk and with what the audio service is playing. It returns true when any record changed,
	 * and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist, services and list this task reads. It must be assigned
		 * before execute, because doInBackground dereferences it on its first line of work.
		 */
		Shoutcastradio_1599836992_3939880cc3 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			// Without both a playlist and a bound cache service, no record is touched and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cache_download_enabled = CacheSettings.isCacheEnabled();
				boolean auto_download_enabled = CacheSettings.isAutoDownloadEnabled();

				// With an audio service, the pass also writes playing, streaming, paused and
				// stopped states. Without one, only the pin and file checks below are made.
				if (activity.audioService != null)
				{
					boolean playing_current_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared against
					// AudioItem.empty(), so no row counts as the current one.
					AudioItem nowPlayingItem = playing_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						// Cancellation is checked before each item, because onStop cancels this
						// task with cancel(true).
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String address = item.uri;

							boolean is_current = item.isSameAs(nowPlayingItem);
							if (activity.cacheService.isInCache(address))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(address);

								// A pinned record is unpinned once its file is missing. With cache
								// downloads disabled, cache_file_exists stays false, so every
								// pinned item in the list is unpinned.
								if (cacheItem.pinned)
								{
									// A local copy only counts while its file still exists
									boolean cache_file_exists = false;
									if (cache_download_enabled &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
									{
										String local_file = activity.cacheService.getFilePath(cacheItem.fileName);
										File f = new File(local_file);
										cache_file_exists = f.exists();
									}

									if (!cache_file_exists)
									{
										activity.cacheService.setPinned(address, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item becomes available again if its file exists
									boolean cache_file_exists = false;
									if (cache_download_enabled &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
									{
										String local_file = activity.cacheService.getFilePath(cacheItem.fileName);
										File f = new File(local_file);
										cache_file_exists = f.exists();
									}

									// A DOWNLOADED record becomes pinned when its file exists and
									// falls back to NONE when it does not. Either way the record
									// counts as changed.
									if (cache_file_exists)
									{
										activity.cacheService.setPinned(address, true);
									}
									else
									{
										activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state is read from the cacheItem fetched before the
								// setPinned and setStatus calls above.
								CacheItem.CacheState cacheState = cacheItem.state;

								// A queued item is downloaded here only when auto-download is on,
								// the item is downloadable and it is not a live stream.
								if (auto_download_enabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											activity.cacheService.downloadFile(item.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on any item other than the
									// one the service is playing from this list is reset to
									// STOPPED.
									if (!playing_current_playlist || !is_current)
									{
										activity.cacheService.setStatus(address, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item takes STREAMING, PLAYING or PAUSED from the
							// service. A stopped service leaves the record as set above.
							if (playing_current_playlist && is_current)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(address, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(address, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(address, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service, only the pin and file reconciliation runs, and no
					// playback states are written.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String address = item.uri;
							if (activity.cacheService.isInCache(address))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(address);
								if (cacheItem.pinned)
								{
									// A local copy only counts while its file still exists
									boolean cache_file_exists = false;
									if (cache_download_enabled &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
									{
										String local_file = activity.cacheService.getFilePath(cacheItem.fileName);
										File f = new File(local_file);
										cache_file_exists = f.exists();
									}

									if (!cache_file_exists)
									{
										activity.cacheService.setPinned(address, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded item becomes available again if its file exists
									boolean cache_file_exists = false;
									if (cache_download_enabled &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0)
									{
										String local_file = activity.cacheService.getFilePath(cacheItem.fileName);
										File f = new File(local_file);
										cache_file_exists = f.exists();
									}

									if (cache_file_exists)
									{
										activity.cacheService.setPinned(address, true);
									}
									else
									{
										activity.cacheService.setStatus(address, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && changed.booleanValue())
			{

				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the playlist manager's loaded, not-loaded, expanded, saved and
	 * error broadcasts. The loaded and expanded cases replace the playlist field with the
	 * manager's current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean reset = true;
				// reset stays true only when the service is bound and either has no playlist or
				// plays one that isSameAs the playlist before replacement. A null service or a
				// different playing list sets it to false.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					reset = false;
				}

				// The new playlist always gets repeat OFF and the saved shuffle mode. The mode is
				// read before the field is replaced, so getPlaylistMode can still fall back on the
				// old playlist.
				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager keeps the loaded playlist in a static slot. When that slot is null,
				// nothing here changes.
				Playlist tmp = Shoutcastradio_1599836992_3939880cc3_PlaylistManager.getCurrentPlaylist();
				if (tmp != null)
				{
					playlist = tmp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already points at the new list at this point, so
					// attachPlaylistToService compares the service's list against the new one.
					attachPlaylistToService(playlist);

					refreshPlaylistView();

					savePlaylist();

					// reset implies a bound service, so audioService is non-null here.
					if (reset)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// If the service is already paused on this playlist, the pause blink is
					// started again.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no stored playlist could be loaded, it is rebuilt from the resource arrays
				// by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except that nothing is saved here. The expand intent
				// already asks the manager to save afterwards. The refresh animation stops even
				// when the manager has no playlist.
				boolean reset = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					reset = false;
				}

				Playlist.RepeatMode repeatMode = RepeatMode_OFF();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tmp = Shoutcastradio_1599836992_3939880cc3_PlaylistManager.getCurrentPlaylist();
				if (tmp != null)
				{
					playlist = tmp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();

					if (reset)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING acts, by
				// stopping the refresh animation that expandPlaylist started.
				String s = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (s != null)
				{
					status = PlaylistStatus.valueOf(s);
					switch (status)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Stays -1 until onCreate replaces it with ColorUtils.getDefaultColor. The share actions pass
	 * it to ColorUtils.getLabel to build a fallback message.
	 */
	int stationIndex = -1;
	private static boolean firstRun = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private int primaryColor;
	private int secondaryColor;
	private int toolbarColor;
	/**
	 * audioBound is set by onServiceConnected and cleared by onServiceDisconnected and onStop.
	 */
	private boolean audioBound;
	private boolean retainingInstance;

	private AudioService audioService;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives. onStop clears it.
	 */
	private boolean bindPending;
	private LocalBroadcastManager broadcastManager;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareInActionBar;

	/**
	 * The current phase of the pause blink, flipped on each blinker tick.
	 */
	private boolean titleBlinkOn;
	private BlinkTimer titleBlinker;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Runnable progressUpdater;
	/**
	 * Created in the constructor, so it uses the looper of the thread that constructs the
	 * activity.
	 */
	private final Handler handler;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Address of the last stream whose info query failed with one of the codes
	 * StreamInfoListener.onError records. isNewLastBad compares against it, and it is saved under
	 * the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog (id 2) should show its contents. It is saved with the
	 * instance state and cleared when the dialog is dismissed by OK or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info the progress dialog (id 3) is fetching. It is saved as GettingTrackInfo
	 * so a restored activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * autoPlayFirst plays row 0 and autoPlayTrack plays a given row (-1 for none) once both the
	 * playlist and the service are ready. They are consumed by refreshPlaylistView or
	 * onServiceConnected, whichever runs with both available.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack;
	private int lastRotation;
	private Playlist playlist;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * service rather than built directly.
	 */
	private boolean playlistExpandable;

	/**
	 * Mirrors the text last given to setTrackTitle, even when the view is missing, so it can be
	 * saved and restored.
	 */
	private String statusText;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
	 * starts the animation once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	private Toast toast;

	private PlayerType playerMode;

	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission dialog
	 * or the system settings screen. Both are -1 when nothing is pending.
	 */
	private int pendingPermissionType;
	private int pendingPermissionIndex;

	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	/**
	 * Most defaults are set here rather than in onCreate, including the callbacks for the blinker,
	 * the progress updater and both service connections.
	 */
	public Shoutcastradio_1599836992_3939880cc3() {
		stationIndex = -1;

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
		playerMode = PlayerType.STREAM;
		toast = null;

		primaryColor = 0xDFFFFFFF;
		secondaryColor = 0xDFFFFFFF;

		audioBound = false;
		bindPending = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareInActionBar = true;
		titleBlinkOn = false;
		// Each tick shows or hides the time view according to titleBlinkOn, then flips it, which
		// makes the time blink while paused.
		titleBlinker = new BlinkTimer(new Runnable() {
			public final void run()
			{
				if (timeCurrentView == null)
					return;

				timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		});

		handler = new Handler();
		// Refreshes the time text, and the seek bar when one exists, from the service position. It
		// reschedules itself after 1000 ms only while the service is playing, so the chain ends on
		// pause or stop. A position of -1 is shown as 0:00.
		progressUpdater = new Runnable() {
			public final void run()
			{
				if (audioService == null)
				{
					return;
				}

				// Without a seek bar, the next run is posted through the time view instead of the
				// seek bar.
				if (seekBar == null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				int position = audioService.getPosition();
				seekBar.setProgress(position);
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		};
		showingTrackInfo = false;

		autoPlayFirst = false;
		autoPlayTrack = -1;
		lastRotation = -1;
		refreshMenuItem = null;
		needRefreshAction = false;

		// Adopts the bound service, refreshes the controls, reconciles the service's playlist with
		// this one, then runs any pending auto-play.
		audioConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				// The service instance is taken from the binder's serviceRef.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				audioBound = true;

				updateNowPlaying();
				if (audioService != null && isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}

				// If the service already holds a non-empty playlist that isSameAs this one, the
				// activity adopts the service's object so both share one index and state. If the
				// service's list is missing or empty, this playlist is handed to it. A different
				// non-empty list is left alone.
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}

						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// An explicit track takes priority over autoPlayFirst. Both are cleared so a
					// later reconnect does not play again.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
						return;
					}

					if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}

			public final void onServiceDisconnected(ComponentName name)
			{
				audioBound = false;
			}
		};

		cacheBound = false;
		// Binding the cache service selects audio_cache.dat as its current file, then merges this
		// activity's own cache file into it.
		cacheConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;

				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Shoutcastradio_1599836992_3939880cc3_cache.dat");
			}

			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheSession = null;
			}
		};
	}

	/**
	 * Builds the share text. A title gets a parenthesised list of the artist, album and year that
	 * are present, and remote items get their address appended. Example: title "Song", artist "A",
	 * no album, year "1999" gives "Song (A, 1999)". With no title, the address alone is used. With
	 * neither, an empty string is passed to the listening_to format.
	 */
	private String describeTrack(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean have_artist = artist != null && artist.length() > 0;
				boolean have_album = album != null && album.length() > 0;
				boolean have_year = year != null && year.length() > 0;

				// The separators depend on which parts exist. Album and year alone give "(album,
				// year)", and a year alone gives "(year)".
				if (have_artist || have_album || have_year)
				{
					title += " (";
					if (have_artist)
					{
						title += artist;
						if (have_album)
						{
							title += ", ";
							title += album;
						}
						if (have_year)
						{
							title += ", ";
							title += year;
						}
					}
					else if (have_album)
					{
						title += album;
						if (have_year)
						{
							title += ", ";
							title += year;
						}
					}
					else if (have_year)
					{
						title += year;
					}

					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				desc = title;
			}
			else
			{
				String source = item.uri;
				if (source != null && source.length() > 0)
				{
					desc = item.uri;
				}
			}
		}

		String text = getString(R.string.listening_to, desc);
		return text;
	}

	/**
	 * Storage permission is checked before a sound is set. The sound type doubles as the
	 * permission request code, so onRequestPermissionsResult can map the grant back to ringtone,
	 * notification or alarm. The pending fields are stored first so that both dialog paths can
	 * resume or clear them.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// -1 is DialogInterface.BUTTON_POSITIVE. Any other button, including
						// Cancel, drops the pending request.
						case -1:
							ActivityCompat.requestPermissions(Shoutcastradio_1599836992_3939880cc3.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							return;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else
			{
				// When no rationale is needed, the permission is requested straight away, with the
				// sound type as the request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// With permission already granted, the sound is set at once and the pending fields are
			// cleared.
			switch (type)
			{
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMilliSecs
	 * along. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599836992_3939880cc3_PlaylistManager.class);

		String playlistFile = "Shoutcastradio_1599836992_3939880cc3_playlist.json";
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Called from StreamInfoListener with the station details for a live stream. The dialog work
	 * is posted to the handler so it runs on the handler's thread.
	 */
	private void fetchTrackInfo(final AudioItem item, final StationInfo stationInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			final AudioItem item1 = item;
			handler.post(new Runnable() {
				public final void run()
				{
					removeDialog(3);

					// StationInfo.empty() is compared by identity. The empty instance, or null,
					// leaves only the item title and no station section.
					if (stationInfo != null && stationInfo != StationInfo.empty())
					{
						String lineSep = System.getProperty("line.separator");

						String title = stationInfo.getSongTitle();
						// A non-empty song title is shown below the item title after a blank line.
						// For example, "Station" and "Artist - Song" become "Station", two line
						// separators, then "Artist - Song".
						if (title.length() > 0)
						{
							title = item1.title + lineSep + lineSep + stationInfo.getSongTitle();
						}
						else
						{
							title = item1.title;
						}

						trackInfoTitle = title;

						int resId;
						// Any non-zero status is reported as online.
						if (stationInfo.status != 0)
						{
							resId = R.string.metadata_status_online;
						}
						else
						{
							resId = R.string.metadata_status_offline;
						}
						// The station section lists the status, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						String shoutcastInfo = getString(resId)
							+ lineSep + getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners)
							+ lineSep + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)
							+ lineSep + getString(R.string.metadata_max_listeners, stationInfo.maxListeners)
							+ lineSep + getString(R.string.metadata_bitrate, stationInfo.bitrate);

						trackInfoShoutcast = shoutcastInfo;
					}
					else
					{
						trackInfoTitle = item1.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item1.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the view only when it is set.
					showingTrackInfo = true;

					showDialog(2);

					isNewLastBad(item1.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both this playlist and the service's playlist, which may be
	 * different objects, then persists it under PLAYLIST_MODE. A toast appears only when a message
	 * is given, and the options-menu callers pass null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences settings = getPlaylistPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode through the service and on this playlist, then persists it under
	 * REPEAT_MODE. The playlist manager broadcasts still reset loaded playlists to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getPlaylistPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the track it is playing selected
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// With no service playlist, the new list is handed over directly. If the service plays a
		// list that neither matches the current one nor isSameAs the new one, the method returns
		// without touching the service. Otherwise the new list takes the service's playback state.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playing = audioService.getPlaylist();
			if (playing != null)
			{
				if (!playing.matches(playlist))
				{
					if (!playing.isSameAs(newPlaylist))
					{
						return;
					}

					int playingIndex = playing.getCurrentIndex();
					// The service's own index is used only if it points, in the new list, at the
					// item being played. Otherwise the item is searched in the new list, first as
					// an item and then by its source address. When both searches give -1, the index
					// stays as loaded.
					if (playingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playingIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							playingIndex = newPlaylist.indexOf(item);
							if (playingIndex == -1)
							{
								playingIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							playingIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the loaded index
					// unchanged.
					if (newPlaylist.isValidIndex(playingIndex))
					{
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True for a non-null address that differs from the last failed stream. A null address returns
	 * false.
	 */
	private boolean isNewLastBad(String address)
	{
		return address != null && !address.equals(lastBadHtml);
	}

	/**
	 * Both buttons share positiveListener, which tells them apart by the which argument.
	 * Dismissing the dialog by back or outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is shown when both exist. Pause is shown only while playing
	 * and while the service plays this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service on a different playlist still shows the play button here.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (!playing)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult checks canWriteSettings again and resumes the pending sound.
	 */
	private void requestWriteSettings(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case -1:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					return;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the one being shown. Null or empty
	 * text is ignored.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
		{
			return;
		}
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * A value of -1 means the color comes from the toolbar theme, and a missing theme leaves
	 * primaryColor as it was. The primary color tints play, pause and stop and colors the title
	 * and time text. The secondary color is derived from it when a theme exists.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			// No color given: take it from the toolbar theme
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = textColor;
			}
		}
		else
		{
			primaryColor = textColor;
		}

		secondaryColor = primaryColor;

		int activityColorScheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (activityColorScheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, activityColorScheme), primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and that ringtones are set only on devices
	 * with phone service. Each failure shows its own toast. On success, SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int sound_type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
		}
		if (item != null)
		{
			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhoneService() && sound_type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", sound_type);
			startService(intent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still has the
	 * latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist's current index before anything else, so an early return without an
	 * adapter or item still leaves the index changed. The playlist and track index go to the
	 * service through startService.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView rv = recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
		if (adapter == null)
		{
			return;
		}
		AudioItem item = adapter.getItem(index);
		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing trackTitleView makes the next updateNowPlaying set the title, because it
			// writes the title only when the view reference is null.
			trackTitleView = null;
			// If the connection was lost, the service is bound again with the play intent, and
			// onServiceConnected finishes the update.
			if (!audioBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int sound_type)
	{
		int nText;
		switch (sound_type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			nText = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nText = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nText = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(sound_type));
		}

		String text = getString(nText);
		return text;
	}

	private static String getAnalyticsEventName() {
		// Gives "radio_event".
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Stores an empty playlist shell with the folder, modes and id as the manager's current
	 * playlist. It then asks the manager to expand it from the files, titles, descriptions and
	 * types arrays and to save it afterwards. The PLAYLIST_EXPANDED broadcast delivers the result,
	 * and the refresh animation runs until that broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599836992_3939880cc3_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Shoutcastradio_1599836992_3939880cc3/radio_playlist_51";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist tmp = builder.build();
		Shoutcastradio_1599836992_3939880cc3_PlaylistManager.setCurrentPlaylist(tmp);

		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599836992_3939880cc3_track_files);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599836992_3939880cc3_track_titles);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599836992_3939880cc3_track_descriptions);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599836992_3939880cc3_track_types);

		String playlistFile = "Shoutcastradio_1599836992_3939880cc3_playlist.json";

		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as every listener, or else swaps in the
	 * current playlist. It then restores the scroll position and decides any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599836992_3939880cc3);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingTracksMatch = playlist.isSameAs(audioService.getPlaylist());
				boolean playItem = false;
				// The pending track plays only when the service is stopped, or is paused on a
				// different playlist. For example, a service paused on this same playlist plays
				// nothing, but autoPlayTrack is still cleared.
				if (audioService.isStopped())
				{
					playItem = true;
				}
				else if (audioService.isPaused() && !playingTracksMatch)
				{
					playItem = true;
				}

				if (playItem)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean playingTracksMatch = playlist.isSameAs(audioService.getPlaylist());
				boolean playItem = false;
				if (audioService.isStopped())
				{
					playItem = true;
				}
				else if (audioService.isPaused() && !playingTracksMatch)
				{
					playItem = true;
				}

				if (playItem)
				{
					playTrack(0);
				}
			}
			// autoPlayFirst is cleared whenever both a playlist and a service exist, whether or
			// not a track was played.
			autoPlayFirst = false;
		}
	}

	/**
	 * Uses the shared preferences file with that fixed name. Mode 0 is Context.MODE_PRIVATE.
	 */
	private SharedPreferences getPlaylistPreferences()
	{
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
		return settings;
	}

	/**
	 * A saved mode name wins, and valueOf throws on a name that is not a constant. Without one,
	 * the mode comes from this playlist, then from the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the first row saved by saveListPosition, in this activity's own preferences. The
	 * position defaults to 0.
	 */
	void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			int list_index = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(list_index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1). It also stores
	 * the playlist's playback state and current index.
	 */
	void saveListPosition()
	{
		if (layoutManager != null)
		{
			int list_index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (list_index == -1)
			{
				list_index = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				android.content.SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", list_index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False whenever the service or playlist is missing, so callers can use it as a guard
		// before reaching into audioService.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}

		return false;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu exists there is no refresh item, so the request is remembered in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service plays this playlist. The title is written only when
	 * trackTitleView is null, which is the case after onStop or playTrack. While playing, the
	 * progress updater is started through the time view.
	 */
	void updateNowPlaying()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist as the manager's current one before the SAVE request, because
	 * the request carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599836992_3939880cc3_PlaylistManager.class);

		String playlistFile = "Shoutcastradio_1599836992_3939880cc3_playlist.json";
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", playlistFile);
		Shoutcastradio_1599836992_3939880cc3_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static Playlist.RepeatMode RepeatMode_OFF()
	{
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onItemClick(int i)
	{
		if (i < 0)
		{
			return;
		}

		playTrack(i);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id chooses the action and the item id carries the row position, which
	 * onContextItemSelected reads back. The track-info entry appears only when the row has an
	 * item, and the ringtone entry only with phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1599836992_3939880cc3_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
				{
					setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index. Pause and stop forward
	 * an action to the service. Previous and next go through the service only when it plays this
	 * playlist, and otherwise move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the track index sent is 0.
				intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return;
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return;
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			// When the service plays another list, only the highlighted row moves, and nothing
			// starts playing.
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		else if (viewId == R.id.indicator_shuffle)
		{
			// SEQUENTIAL switches to SHUFFLE. Any other mode switches back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with a
			// toast.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode_OFF();
			switch (mode)
			{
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
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no row position, so it goes straight to the base class.
		switch (item.getItemId())
		{
		case -1:
			return super.onContextItemSelected(item);
		}

		// The item id is the row position and the group id picks the action, matching what
		// onCreateItemContextMenu adds.
		int index = item.getItemId();
		int groupId = item.getGroupId();
		switch (groupId)
		{
		case 1:
			if (!ringtoneEnabled)
			{
				break;
			}

			// Setting a sound needs the write-settings permission first, then storage permission
			// inside setSoundWithPermission.
			if (canWriteSettings())
			{
				setSoundWithPermission(1, index);
			}
			else
			{
				requestWriteSettings(1, index);
			}
			break;

		case 2:
			if (!notificationEnabled)
			{
				break;
			}

			if (canWriteSettings())
			{
				setSoundWithPermission(2, index);
			}
			else
			{
				requestWriteSettings(2, index);
			}
			break;

		case 3:
			if (!alarmEnabled)
			{
				break;
			}

			if (canWriteSettings())
			{
				setSoundWithPermission(3, index);
			}
			else
			{
				requestWriteSettings(3, index);
			}
			break;

		case 4:
			if (!shareEnabled)
			{
				break;
			}

			Intent intent = null;
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					String trackDesc = describeTrack(selectedItem);

					String message = trackDesc;
					// When the track description is empty, the share text falls back to the
					// station label for stationIndex.
					if (message.length() == 0)
					{
						String stationName = ColorUtils.getLabel(this, stationIndex);
						String track = getString(R.string.listening_to, stationName);
						message = track;
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (intent != null)
			{
				startActivity(intent);
			}
			break;

		// Only records the item and opens progress dialog 3. onPrepareDialog then starts the
		// matching info task.
		case 6:
			if (playlist == null)
			{
				break;
			}

			AudioItem nextItem = playlist.getItem(index);
			if (nextItem != null)
			{
				pendingTrackInfoItem = nextItem;
				showDialog(3);
			}
			break;

		// Downloads a track and plays it when the download ends. The play intent carries the row,
		// the player type, the playlist id, the manager's action prefix, the title and a
		// PendingIntent that reloads the saved playlist. Each PendingIntent gets its own request
		// code from RequestCodes.next().
		case 11:
			if (playlist == null)
			{
				break;
			}

			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem == null)
			{
				break;
			}
			if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
			{
				break;
			}

			int autoplayPendingIntentId = RequestCodes.next();
			Playlist selectedPlaylist = playlist;
			String title = selectedItem.title;
			PendingIntent autoplayIntent;
			{
				Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
				if (selectedPlaylist != null)
				{
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", selectedPlaylist.id);
				}
				String pref = Shoutcastradio_1599836992_3939880cc3_PlaylistManager.getActionPrefix();
				playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", pref);
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
				}

				Intent playlistLoadIntent = Shoutcastradio_1599836992_3939880cc3_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599836992_3939880cc3_playlist.json");

				playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

				autoplayIntent = PendingIntent.getService(this, autoplayPendingIntentId, playIntent, 0);
			}

			if (autoplayIntent != null)
			{
				// A bound cache service is called directly. Otherwise a DOWNLOAD intent carries
				// the same autoplay PendingIntent to the cache service.
				if (cacheService != null)
				{
					cacheService.download(selectedItem.uri, false, true, autoplayIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else
				{
					Intent intent2 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent2.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selectedItem.uri);
					intent2.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
					intent2.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoplayIntent);

					startService(intent2);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			}
			break;

		// Queues a download without autoplay, using the DOWNLOAD intent when the cache service is
		// not bound.
		case 12:
			if (playlist == null)
			{
				break;
			}
			AudioItem queueItem = playlist.getItem(index);
			if (queueItem == null)
			{
				break;
			}
			if (!queueItem.isDownloadable() || queueItem.type.isLiveStream())
			{
				break;
			}

			Intent queueIntent = null;

			if (cacheService == null)
			{
				queueIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				queueIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", queueItem.uri);
				queueIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
			}

			if (queueIntent != null)
			{
				startService(queueIntent);
			}
			else if (cacheService != null)
			{
				cacheService.downloadFile(queueItem.uri);
			}
			break;

		// Cancelling needs a bound cache service. Without one, the selection does nothing.
		case 13:
			if (playlist == null)
			{
				break;
			}

			if (cacheService != null)
			{
				AudioItem selectedItem1 = playlist.getItem(index);
				if (selectedItem1 != null)
				{
					cacheService.cancelDownload(selectedItem1.uri);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pauses only when the row is the current item of the playlist the service is playing.
		case 16:
			if (audioService == null)
			{
				break;
			}
			if (playlist == null)
			{
				break;
			}
			boolean isPlayingCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (!isPlayingCurrent)
			{
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;

		// Stops only when the row is the current item of the playlist the service is playing.
		case 17:
			if (audioService == null)
			{
				break;
			}
			if (playlist == null)
			{
				break;
			}
			boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (!isCurrentlyPlaying)
			{
				break;
			}
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

		// Resets the row's stored progress to 0, stopping playback first when that row is
		// currently playing from this playlist. If the row is not playing and no cache service is
		// bound, nothing changes and the list is not redrawn.
		case 18:
			if (audioService == null)
			{
				break;
			}
			if (playlist == null)
			{
				break;
			}
			boolean playlistMatch = false;
			playlistMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (playlistMatch)
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				audioService.stopPlayback();
				if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
				}
			}
			else if (cacheService != null)
			{
				cacheService.setProgress(playlist.getUri(index), 0);
				playlistMatch = true;
			}

			if (!playlistMatch)
			{
				break;
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			break;

		// Removes the cached file through the bound service, or through a DELETE intent when the
		// service is not bound.
		case 19:
			if (playlist == null)
			{
				break;
			}
			AudioItem selectedItem2 = null;
			selectedItem2 = playlist.getItem(index);
			if (selectedItem2 == null)
			{
				break;
			}

			Intent deleteIntent = null;
			if (cacheService == null)
			{
				deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", selectedItem2.uri);
			}

			if (deleteIntent != null)
			{
				startService(deleteIntent);
			}
			else if (cacheService != null)
			{
				cacheService.removeCachedFile(selectedItem2.uri);
			}
			break;

		default:
			// Unknown groups go to the base class. Every handled group returns true, even when its
			// checks stopped it early.
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1599836992_3939880cc3_activity_title);


		// The radio controls are inflated into the music_controls stub. NO_ID lets the inflated
		// view keep the id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);

			View v = viewStub.inflate();
			if (v == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}


		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
		{
			stationIndex = ColorUtils.getDefaultColor(this);
		}

		// This local shadows the field. It is also true when a track-info fetch was pending, and
		// it is used only to pick the load's maximum age below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {

			boolean showingTrackInfo1 = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo1;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				showingTrackInfo1 = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			showingTrackInfo = showingTrackInfo1;

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}


		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded (result arrives by
		// broadcast), and otherwise it is built directly from the resource arrays and shown.
		if (!Shoutcastradio_1599836992_3939880cc3_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836992_3939880cc3_track_types, R.array.Shoutcastradio_1599836992_3939880cc3_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours. With a track-info dialog to restore, the maximum age
				// passed is 0 instead.
				long maxAgeMilliSecs = 86400000;
				if (showingTrackInfo)
				{
					maxAgeMilliSecs = 0;
				}
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Shoutcastradio_1599836992_3939880cc3/radio_playlist_51";
				builder = builder.fromResources(this,
					R.array.Shoutcastradio_1599836992_3939880cc3_track_files, R.array.Shoutcastradio_1599836992_3939880cc3_track_titles,
					R.array.Shoutcastradio_1599836992_3939880cc3_track_descriptions, R.array.Shoutcastradio_1599836992_3939880cc3_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the refresh flags are recomputed only on a fresh start,
			// and the playlist arrives later by broadcast.
			if (savedInstanceState == null)
			{
				boolean needs_refresh = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836992_3939880cc3_track_types, R.array.Shoutcastradio_1599836992_3939880cc3_track_files);
				needRefreshAction = needs_refresh;
				playlistExpandable = needs_refresh;

			}

			if (Shoutcastradio_1599836992_3939880cc3_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);


		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// 0xFFffffff equals -1 as an int, so this call takes the theme branch of
		// applyToolbarColor.
		applyToolbarColor(0xFFffffff);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it, and both
	 * of its exits clear showingTrackInfo. Dialog 3 is the indeterminate progress shown while info
	 * is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog clears the task and pending item only when a
					// task is running. removeDialog makes the next showDialog(3) build a new
					// dialog.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Sharing is pinned to the action bar with its own icon. Otherwise the share item is
		// removed.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A start requested before the menu
		// was built is carried out now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad into the same layout that onCreate filled.
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy()
	{
		// Any running info task is cancelled and the service reference dropped. Unbinding itself
		// happens in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		// This always reports that there is no current track.
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh:
		{
			// The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView
			// can restore it.
			saveListPosition();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		}

		// The shuffle items leave handled false, so they are passed on to the base class as well.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
		{
			String message = "";

			// The service's now-playing text is preferred, unless it is the no_track text, and
			// remote items get their address appended. Without a current service track, the
			// playlist's current item is described. An empty result falls back to the station
			// label.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String trackDesc = audioService.getNowPlayingText();
				if (trackDesc != null && trackDesc.length() > 0 && !trackDesc.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, trackDesc);
				}

				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isRemote())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				String trackDesc = describeTrack(playlist.getCurrentItem());
				message = trackDesc;
			}

			if (message.length() == 0)
			{
				String stationName = ColorUtils.getLabel(this, stationIndex);
				String track = getString(R.string.listening_to, stationName);
				message = track;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(intent);

			handled = true;
			break;
		}

		case R.id.stop:
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 3 this starts the fetch that suits the item. For dialog 2 it fills the sections
	 * from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{

		super.onPrepareDialog(id, dialog);

		if (id != 2)
		{
			if (id == 3)
			{
				AudioItem item = pendingTrackInfoItem;
				// Without a pending item, the error task is posted, which closes the progress
				// dialog and shows a toast.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new TrackInfoErrorTask(this));
					}

					return;
				}

				// Live streams are queried through StreamInfoTask unless the address failed
				// before. In that case the dialog opens with empty station info, showing only the
				// title and description.
				if (item.type.isLiveStream())
				{
					if (isNewLastBad(item.uri))
					{
						pendingTrackInfoItem = item;

						StreamInfoListener onInfoTaskListener = new StreamInfoListener(this, item);
						StreamInfoTask task = new StreamInfoTask(onInfoTaskListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						fetchTrackInfo(item, StationInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoResponder listener = new TrackInfoResponder(this, item);
					// Asset items are opened inside the playlist folder when one is set. If openFd
					// fails, the dialog opens with just the title and description.
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							String sourceName = item.uri;
							String sourceFolder = playlist.folder;
							if (sourceFolder != null && !"".equals(sourceFolder))
							{
								sourceName = sourceFolder + "/" + sourceName;
							}

							AssetFileDescriptor src = getAssets().openFd(sourceName);
							assetTask.execute(new AssetFileDescriptor[] { src });
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					}
					else
					{
						// Any other item is read from its address by RemoteInfoTask.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;

						remoteTask.execute(new String[] { item.uri });
					}
				}
			}

			return;
		}

		// Dialog 2 is filled only while showingTrackInfo is set and its view exists.
		if (!showingTrackInfo || trackInfoView == null)
		{
			return;
		}

		TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (tv != null)
		{
			String title = trackInfoTitle;
			// A missing or empty title is shown as track_has_no_title.
			if (title == null || title.length() == 0)
			{
				title = getString(R.string.track_has_no_title);
			}
			tv.setText(title);
		}

		View trackInfoDivider = trackInfoView.findViewById(R.id.artist_heading);
		View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
		TextView classProperty = (TextView) trackInfoView.findViewById(R.id.artist_text);
		// The artist, album, year, station and description sections each have a heading, a line
		// and a text view. All three views are hidden when the field is null or empty.
		if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (classProperty != null)
			{
				classProperty.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (classProperty != null)
			{
				classProperty.setText(trackInfoArtist);
				classProperty.setVisibility(View.VISIBLE);
			}
		}

		trackInfoDivider = trackInfoView.findViewById(R.id.album_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.album_line);
		classProperty = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (classProperty != null)
			{
				classProperty.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (classProperty != null)
			{
				classProperty.setText(trackInfoAlbum);
				classProperty.setVisibility(View.VISIBLE);
			}
		}

		trackInfoDivider = trackInfoView.findViewById(R.id.year_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.year_line);
		classProperty = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear == null || trackInfoYear.length() <= 0)
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (classProperty != null)
			{
				classProperty.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (classProperty != null)
			{
				classProperty.setText(trackInfoYear);
				classProperty.setVisibility(View.VISIBLE);
			}
		}

		trackInfoDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
		classProperty = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (classProperty != null)
			{
				classProperty.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (classProperty != null)
			{
				classProperty.setText(trackInfoShoutcast);
				classProperty.setVisibility(View.VISIBLE);
			}
		}

		trackInfoDivider = trackInfoView.findViewById(R.id.description_heading);
		trackInfoLine = trackInfoView.findViewById(R.id.description_line);
		classProperty = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.GONE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.GONE);
			}
			if (classProperty != null)
			{
				classProperty.setVisibility(View.GONE);
			}
		}
		else
		{
			if (trackInfoDivider != null)
			{
				trackInfoDivider.setVisibility(View.VISIBLE);
			}
			if (trackInfoLine != null)
			{
				trackInfoLine.setVisibility(View.VISIBLE);
			}
			if (classProperty != null)
			{
				classProperty.setText(trackInfoDescription);
				classProperty.setVisibility(View.VISIBLE);

				final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					// The saved scroll offset is applied in a posted runnable, after the
					// description text has been set.
					sv.post(new Runnable() {
						public final void run()
						{
							sv.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types sent by setSoundWithPermission. A denied
		// grant sets nothing.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared for every request code, whether granted or not.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
		// status reloads with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Shoutcastradio_1599836992_3939880cc3_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = 86400000;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change. onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live view when
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View vs = trackInfoView.findViewById(R.id.scrollview);
			if (vs != null)
			{
				trackInfoScrollY = vs.getScrollY();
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
	public void onStart()
	{
		super.onStart();

		// The player type preference is read on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The service is bound with a START intent. onServiceConnected then reconciles playlists
		// and runs any pending auto-play.
		if (!audioBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
			int playerType = 3;
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", playerType);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null, and onStop unregisters and
		// clears it, so they are active exactly while the activity is started.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once when the service is still bound. Otherwise
		// onServiceConnected does it.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Shoutcastradio_1599836992_3939880cc3_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again later, and trackTitleView being
		// null lets updateNowPlaying set the title again.
		trackTitleView = null;
		seekBar = null;

		// The pause blink restarts from onServiceConnected once the service is bound again.
		if (titleBlinker != null)
		{
			titleBlinker.stop();
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// The refresh animation is stopped, and any pending start request is cleared.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int bodyTextColor)
	{
		// A white swatch leaves the controls background as it was. The text color still goes to
		// applyToolbarColor, where -1 means take the color from the theme.
		if (swatch != 0xFFffffff)
		{
			toolbarColor = swatch;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Passes StreamInfoTask results back to the activity. Station info goes to fetchTrackInfo, and
	 * listed failures are remembered in lastBadHtml.
	 */
	static final class StreamInfoListener implements StreamInfoTask.DownloadListener
	{
		private final Shoutcastradio_1599836992_3939880cc3 outer_;
		private final AudioItem item_;

		StreamInfoListener(final Shoutcastradio_1599836992_3939880cc3 outer, final AudioItem item)
		{
			outer_ = outer;
			item_ = item;
		}

		@Override
		public final void onStationInfo(final StationInfo stationInfo)
		{
			outer_.fetchTrackInfo(item_, stationInfo);
		}

		@Override
		public final void onError(final String url, final int responseCode)
		{
			switch (responseCode)
			{
				// Response codes -3 and -1 record the address, so isNewLastBad turns false for it
				// and later requests open the dialog without querying the stream.
				case -3:
				case -1:
					outer_.lastBadHtml = url;
					break;
			}
		}
	}

	/**
	 * Shows the info dialog with only the title and description, used when an asset's file cannot
	 * be opened. It saves and then restores the list position before showing the dialog.
	 */
	static final class ShowTrackInfoTask implements Runnable
	{
		private final Shoutcastradio_1599836992_3939880cc3 outer_;
		private final AudioItem item_;

		ShowTrackInfoTask(final Shoutcastradio_1599836992_3939880cc3 outer, final AudioItem item)
		{
			outer_ = outer;
			item_ = item;
		}

		@Override
		public final void run()
		{
			outer_.removeDialog(3);
			outer_.saveListPosition();
			outer_.restoreListPosition();
			outer_.trackInfoTitle = item_.title;
			outer_.trackInfoArtist = "";
			outer_.trackInfoAlbum = "";
			outer_.trackInfoYear = "";
			outer_.trackInfoShoutcast = "";
			outer_.trackInfoDescription = item_.description;
			outer_.updateNowPlaying();
			outer_.showingTrackInfo = true;
			outer_.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports that no track info could be fetched.
	 */
	static final class TrackInfoErrorTask implements Runnable
	{
		private final Shoutcastradio_1599836992_3939880cc3 outer_;

		TrackInfoErrorTask(final Shoutcastradio_1599836992_3939880cc3 outer)
		{
			outer_ = outer;
		}

		@Override
		public final void run()
		{
			outer_.removeDialog(3);
			Toast.makeText(outer_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
