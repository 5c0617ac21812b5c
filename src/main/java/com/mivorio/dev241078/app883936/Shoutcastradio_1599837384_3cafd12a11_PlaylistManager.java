/*
 * Runs playlist jobs one intent at a time on the service's worker thread: it loads a saved
 * playlist, expands string-array resources into a playlist built from the current one, or saves
 * the current playlist. Each stage writes a PlaylistStatus both to a field and to private shared
 * preferences, so other components can poll it through readStatus and the is* helpers. Results go
 * out as local broadcasts whose actions all start with PREFIX. The static currentPlaylist links
 * the jobs: expand and save read it, and a successful load or expand replaces it while
 * broadcasting. Cancel requests arrive on the main thread through onStartCommand and set volatile
 * state that the worker checks after each job.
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

public class Shoutcastradio_1599837384_3cafd12a11_PlaylistManager extends IntentService {
	// broadcast receiver ID prefix
	private static final String PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager.";
	// service actions
	private static final String ACTION_LOAD     = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE     = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL   = PREFIX + "action.CANCEL";
	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	// service extras, filenames passed in for save/load operations,
	// and for playlist loading and error broadcasts
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	// max. age when not specified in a load intent (24 hours)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	// service extras for passing in the max. age when loading,
	// and the resources and save flag when expanding
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// extra for returning the status
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	// extra for returning the playlist ID in broadcasts
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";

	// shared preferences
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599837384_3cafd12a11.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so every instance and thread shares it; the worker thread replaces it in
	 * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and expand and save jobs read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy can mark it cancelled from
	 * the main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared within this instance; once true, every later
	 * load or expand job in this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	// status code for error handling
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// callers create this intent then start the service
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Shoutcastradio_1599837384_3cafd12a11_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max. age of zero accepts a playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Shoutcastradio_1599837384_3cafd12a11_PlaylistManager() {
		super("Shoutcastradio_1599837384_3cafd12a11_PlaylistManager");
	}

	// returns an action prefix to use when defining broadcast receivers
	public static String getActionPrefix() {
		return PREFIX;
	}

	// returns true if a playlist expansion operation is in progress
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// returns true if a playlist load or expansion operation is in progress
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so callers see a busy state
		// for the whole expand job.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// returns true if a playlist save or expansion operation is in progress
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// reads the playlist operation status from shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// contains guards the missing case; a stored name that matches no PlaylistStatus
			// constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper sends through this, so results stay inside the app's own process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress keeps its loader untouched; only a pending or running load is marked
		// cancelled, along with any pending or running expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// the service starts here to load a playlist from disk,
	// expand a file list into a playlist,
	// or save an expanded playlist to disk
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// newLoadIntent always supplies 0, so the 24-hour default applies only to intents
				// built without that extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename ends the job at once with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation outranks the result: even a playlist that was read is then
					// reported as CANCELLED_LOADING, and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
						// still LOADING) tells receivers why nothing was loaded.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the whole job works on one source even if currentPlaylist
				// is reassigned meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = sourcePlaylist.id;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the save flag; a missing filename
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						playlist = expandCurrentPlaylist(intent, sourcePlaylist);
					}
					// The expander may have been cancelled from onStartCommand while expand ran;
					// that outranks a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Status becomes EXPANDED and AudioService gets the source playlist before
						// the broadcast replaces currentPlaylist with the expanded one; a
						// requested save then moves status through SAVING to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; with no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches a job the
		// worker is already running; super still queues the cancel intent, which onHandleIntent
		// ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also drops intents still queued behind the current job.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel arriving meanwhile marks this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled or fails, the result stays null and the status stays
				// LOADING. The caller then reports cancellation or "not loaded".
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: loadStart 1,000,000 and timestamp 900,000 give an age of 100,000
					// ms, fresh under the 86,400,000 default but stale under a max of 50,000; a
					// timestamp of 1,100,000 gives -100,000, stale whenever the max is positive.
					long fileAgeMillisecs = loadStart - loader.timestamp;
					// with a positive max. age, a playlist older than it (or from the future) is stale
					if (maxAgeMillisecs <= 0 || !(fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						// The content is read only once the age check passes, and AudioService
						// hears of it before the caller checks for cancellation.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// Caught before IOException because it is a subclass; in the other order a missing
				// file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private Playlist expandCurrentPlaylist(final Intent intent, final Playlist currentPlaylist) {
		Playlist playlist = null;
		if (currentPlaylist != null) {
			final Resources res = getResources();
			if (res != null) {
				// Stored in the field before expanding so onStartCommand and onDestroy can cancel
				// it mid-run.
				expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
				if (expander != null) {
					// All four resource ids must be supplied; a missing one reads as 0, which
					// names no resource, so getStringArray throws Resources.NotFoundException.
					final String[] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
					final String[] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
					final String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
					final String[] trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return playlist;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Field first, then preferences, so this job's broadcasts and other components' polls
		// report the same value.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes to disk before returning, unlike apply; its boolean result is
				// ignored.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel or onDestroy now sees the save's loader; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error tail; any path that falls through failed,
					// from null or empty input or an IOException.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending so a receiver that calls getCurrentPlaylist
			// gets the playlist just announced.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name carries the reason; filename and playlist ID are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, currentPlaylist becomes the expanded playlist before receivers are
		// told.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
}
