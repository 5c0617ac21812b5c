/*
 * Runs playlist work as an IntentService, so loads, expansions and saves run one at a time on its
 * worker thread, while cancel requests are handled in onStartCommand on the main thread. A LOAD
 * stores its result in the static loadedPlaylist, which later EXPAND and SAVE requests read, so a
 * playlist must be loaded or set before either of those. Each step records a PlaylistStatus in
 * SharedPreferences, so the static query methods can read progress without a service instance.
 * Outcomes go out as local broadcasts that carry the file name, the playlist id or the status
 * name.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and broadcasts the results.
 */
public class Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager extends IntentService {
	/**
	 * Actions, broadcasts and the preferences file use IMPORT_PREFIX, while extras use
	 * EXPORT_PREFIX, so receivers must build keys with the matching prefix.
	 */
	public static final String IMPORT_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836020_efaa8e19fe.";
	public static final String EXPORT_PREFIX = "com.mivorio.dev241078.app883936.";

	private static final String ACTION_LOAD = IMPORT_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = IMPORT_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = IMPORT_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = IMPORT_PREFIX + "PlaylistManager.action.EXPAND";

	protected static final String BROADCAST_PLAYLIST_SAVED = IMPORT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_PLAYLIST_LOADED = IMPORT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = IMPORT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = IMPORT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR = IMPORT_PREFIX + "PlaylistManager.broadcast.ERROR";

	protected static final String EXTRA_FILENAME = EXPORT_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXPORT_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = EXPORT_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXPORT_PREFIX + "PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = EXPORT_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXPORT_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXPORT_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXPORT_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXPORT_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 3600 * 24 = 86,400,000, which fits in an int; it is the max age used when a LOAD
	 * intent carries no age extra.
	 */
	protected static final int MILLISECS_PER_DAY = 1000 * 3600 * 24;

	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, this flag stays true for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This is assigned in onCreate, which Android runs before any onHandleIntent call, so the
	 * broadcast helpers can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * This is static so it lives beyond one service instance and is shared by the LOAD, EXPAND and
	 * SAVE handlers.
	 */
	private static Playlist loadedPlaylist;

	public Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager() {
		super("Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
	 * accepted whatever its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, whenever no playlist
	 * is produced; if the loader is cancelled or fails, it returns null and the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		// Load the playlist
		try {
			if (loader != null) {
				long millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return newPlaylist;
				}

				// Example: now = 100,000 and timestamp = 40,000 give an age of 60,000, which is
				// under one day, so the file is read; a timestamp later than now gives a negative
				// age and counts as stale.
				long lastModTimeMillisecs = loader.timestamp;
				long ageMillisecs = millisecs - lastModTimeMillisecs;
				if (maxAgeMilliSecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}

				// The playlist is parsed only after the age check passes, so stale files are never
				// read.
				newPlaylist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);

			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * An empty or null name or playlist is reported as ERROR_SAVING, and the broadcast then
	 * carries the status but possibly no file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This reads the persisted status, so it works from any component; it returns UNKNOWN if no
	 * status was ever saved, and mode 0 is MODE_PRIVATE.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(IMPORT_PREFIX + "PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(name);
		}
		return retVal;
	}

	/**
	 * Every status change is both kept in memory, for broadcasts, and persisted, for the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(IMPORT_PREFIX + "PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes the value synchronously, so a status read right after this sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getKeyPrefix() {
		return IMPORT_PREFIX + "PlaylistManager.";
	}

	/**
	 * This lets other code provide the playlist that later EXPAND or SAVE requests will use,
	 * without going through LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Retrieve the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop/Cancel the loader/expander
		if (status != PlaylistStatus.SAVING) {	// NOT SAVING
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {	// ANY STATUS
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, files older than one day are treated as stale.
				final long playlistMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, playlistMaxAgeMilliSecs);
				// Any cancellation, whether by the flag or reported by the loader or expander,
				// takes precedence over a loaded result and is reported as an error.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast that the playlist has been loaded
					if (playlist != null) {
						Intent successIntent = new Intent();
						successIntent.setAction(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers that call
						// getLoadedPlaylist see the new playlist.
						Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.loadedPlaylist = playlist;
						successIntent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_FILENAME, filename);
						successIntent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(successIntent);
					}
				} else {
					// Indicate that the playlist was not loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					// when the loader failed or was cancelled.
					notLoadedIntent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Assumes the Playlist was already loaded
				final Playlist playlist = getLoadedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				String playlistId = playlist.id;
				// The four ids default to 0, so callers must supply valid string-array resource
				// ids for files, titles, descriptions and track types.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set the save still runs and
				// savePlaylist reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand the structured playlist
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander builds a new playlist from the parallel resource
								// arrays, keeping the loaded playlist's id and folder.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives during expand() is detected here, after the work has
				// finished, and any result is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast that the playlist has been expanded
						if (newPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.loadedPlaylist = newPlaylist;
							expandIntent.putExtra(Shoutcastradio_1599836020_efaa8e19fe_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so receivers see
							// EXPANDED before SAVED or a save error.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever is currently in loadedPlaylist; if it is null, the status
				// becomes ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so it can flag a load or expansion that is in
				// progress on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which applies the same cancellation
				// again to the loader and expander.
				stopSelf();
			}
		}
		// See also: START_NOT_STICKY, START_REDELIVER_INTENT, START_STICKY, START_STICKY_COMPATIBILITY
		return super.onStartCommand(intent, flags, startId);
	}
}
