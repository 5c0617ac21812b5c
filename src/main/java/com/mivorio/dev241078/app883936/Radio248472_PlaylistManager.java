/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome with a local broadcast. Every status change goes through
 * setStatus, which keeps it in a volatile field and also commits it to a private SharedPreferences
 * file, so the static helpers such as isLoading read the persisted status from any context. The
 * last loaded or expanded playlist sits in a static field that expand and save read, so a load or
 * setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand, before they
 * are queued, by setting a flag and cancelling the live loader or expander.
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

public class Radio248472_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.extra.";

	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PREFS_FILENAME = "com.mivorio.dev241078.app883936.Radio248472.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed instance
	 * for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile; it
	 * is checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio248472_PlaylistManager() {
		super("Radio248472_PlaylistManager");
	}

	static Intent createLoadIntent(final Context inContext, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, inContext, Radio248472_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which needs a positive
		// maximum, so this load accepts a file of any age; an intent without this extra gets the
		// one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * not stale; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the caller's LOADING unchanged when the loader failed or was
	 * cancelled without an exception.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist outPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus outStatus = null;

			try {
				// Taken before the load starts, so the age is measured from the start of this
				// load.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMilliSecs = now - loader.timestamp;

					// A negative age, meaning timestamp is later than the start time, also counts
					// as stale. Example: with a max of 86,400,000 ms, a file loaded 90,000,000 ms
					// earlier is STALE.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						outStatus = PlaylistStatus.STALE;
					}
					else {
						outPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// Runs only after the status is FRESH.
						AudioService.onPlaylistLoaded(outPlaylist);
					}
				}
			}
			catch (final FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the next one or a missing file would be reported as ERROR_LOADING.
				outStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				outStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (outStatus != null) {
				setStatus(outStatus);
			}
		}

		return outPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper inContext) {
		PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = inContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			outStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return outStatus;
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist inPlaylist) {
		currentPlaylist = inPlaylist;
	}

	private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING with an error broadcast.
		final boolean doSave = inPlaylist != null && inFilename != null && !"".equals(inFilename);

		if (doSave) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(inPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, inFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(inFilename);
				// Returning here keeps a successful save out of the error path below.
				return;
			}
			catch (final IOException ex) {
				ex.printStackTrace();
			}
		}

		/* Invalid arguments or the save failed */
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(inFilename, null);
	}

	/**
	 * Updates the field first and then the preferences, so later broadcasts in this service and
	 * the static readers in other components see the same value.
	 */
	private void setStatus(final PlaylistStatus inStatus) {
		this.status = inStatus;
		storeStatus(STATUS_PREFS_KEY, inStatus);
	}

	private void broadcastPlaylistSaved(final String inSaveFilename) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, inSaveFilename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(final String inKey, final PlaylistStatus inStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(inKey, inStatus.name());
				// commit writes to disk before it returns, on the calling thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String inFilename, final String inPlaylistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller runs setStatus before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (inFilename != null) {
			intent.putExtra(EXTRA_FILENAME, inFilename);
		}
		if (inPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper inContext) {
		return (getStoredStatus(inContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper inContext) {
		final PlaylistStatus status = getStoredStatus(inContext);

		// EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper inContext) {
		final PlaylistStatus status = getStoredStatus(inContext);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Cancel any current work */
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent inIntent) {
		if (inIntent != null) {
			final String action = inIntent.getAction();

			if (ACTION_LOAD.equals(action)) {
				/* Load a playlist from the specified file */

				setStatus(PlaylistStatus.LOADING);
				final String filename = inIntent.getStringExtra(EXTRA_FILENAME);
				/* The maximum file age defaults to one day */
				final long maxFileAgeMilliSecs = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMilliSecs);

					// A cancel wins over a result, so even a loaded playlist is reported as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						/* Loaded playlist */

						if (loadedPlaylist != null) {
							final Intent intent = new Intent();

							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist gets the new one.
							currentPlaylist = loadedPlaylist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(intent);
						}
					}
					else {
						/* Load failed */

						final Intent intent = new Intent();

						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set in loadPlaylist; a loader that failed without an
						// exception leaves LOADING here.
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent);
					}
				}
				else {
					/* Illegal filename */

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist inputPlaylist = currentPlaylist;

				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					// Each ID defaults to 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for an ID that names no resource.
					final int namesFileResId = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = inIntent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// A null filename passes this test, so the save flag can still be true and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist outPlaylist = null;

					// Checked before any expansion work, so a cancel that arrives first stops the
					// expansion from starting.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					else if (inputPlaylist != null) {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.folder);
							if (expander != null) {
								final String[] filenames = res.getStringArray(namesFileResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								outPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, a cancel during expansion wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (outPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion; the
						// static field is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(inputPlaylist);

						if (outPlaylist != null) {
							final Intent intent = new Intent();

							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
							broadcaster.sendBroadcast(intent);
						}

						// The save runs after the expanded broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(outPlaylist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					/* No playlist to expand */

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, inIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent inIntent, final int inFlags, final int inStartId) {

		if (inIntent != null) {
			final String action = inIntent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be busy, which is why the cancel is
				// handled here and not when the queued intent reaches onHandleIntent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		// The superclass still queues every intent, cancel included, which onHandleIntent then
		// ignores.
		return super.onStartCommand(inIntent, inFlags, inStartId);
	}
}
