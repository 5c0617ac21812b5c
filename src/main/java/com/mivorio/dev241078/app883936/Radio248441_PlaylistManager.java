/*
 * Handles playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time. The current playlist is kept in a static field that the handlers and the
 * static getter and setter share. Each handler records a status first, and setStatus also writes
 * it to a private SharedPreferences file so the static is… checks can read it from any component.
 * Each outcome is reported through a local broadcast that carries the file name, the playlist id
 * or the status name. A cancel arrives through onStartCommand on the main thread, so the cancel
 * flag, the loader and the expander are volatile and are checked between the worker's steps.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio248441_PlaylistManager extends IntentService {

	/**
	 * Set after a successful load or expand, and read by the expand and save branches as their
	 * source playlist.
	 */
	private static Playlist loadedPlaylist;

	private static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_SAVED = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The in-memory copy of the last status set; onDestroy and the error broadcasts read this
	 * copy, while other components read the persisted one through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread, but read and cancelled from onStartCommand and onDestroy on
	 * the main thread, which is why these are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast is sent through it, so broadcasts stay inside the app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio248441_PlaylistManager() {
		super("Radio248441_PlaylistManager");
	}

	/**
	 * Builds an explicit intent addressed to this service that asks onHandleIntent to load the
	 * named file.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio248441_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file's
	 * timestamp is within maxAgeMillis; otherwise it returns null and the status holds the reason,
	 * such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		// Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			// Taken before load(), so the time spent opening does not add to the playlist's age.
			long now = System.currentTimeMillis();

			loader.load(this, fileName);

			// A cancelled or failed loader leaves the status unchanged. The caller checks for
			// cancellation after this returns.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistAge = now - loader.timestamp;
				// For example, with maxAgeMillis 3600000 and a timestamp 7200000 ms old, the
				// playlist is STALE; a negative age, from a timestamp later than now, is also
				// STALE.
				if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					loadedPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);

				} else
					setStatus(PlaylistStatus.STALE);
			}
		}

		catch (FileNotFoundException e) {
			// Caught before IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than as a load error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}

		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so any component with a context can check progress
	 * without a reference to the service; returns UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must name the same preferences file as persistStatus, or the status written there is
		// never seen here.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev241078.app883936.Radio248441.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public	static String getActionPrefix(){
		return "com.mivorio.dev241078.app883936.Radio248441.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
	 * broadcast, without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the loader field while the status is SAVING, and onDestroy skips cancelling
		// the loader in that status, so destroying the service does not mark a save as cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			broadcastSaved(fileName);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every state change goes through here, so the in-memory field and the persisted copy stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
	 * new value.
	 */
	private void persistStatus(String statusName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Radio248441.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status name so receivers can tell which step failed; the file name and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
	    return  readStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return   currentStatus == PlaylistStatus.LOADING ||
	             currentStatus == PlaylistStatus.EXPANDING ? true : false;
	}




	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return   currentStatus == PlaylistStatus.SAVING ||
	             currentStatus == PlaylistStatus.EXPANDING ? true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Each branch sets an in-progress status before doing any work, so readStatus callers see the
	 * service as busy until the outcome status replaces it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; intents built by loadIntent
				// carry 0, which accepts a playlist of any age.
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(fileName, maxAge);

				// Checked after loadPlaylist returns because a cancel can set the flag or mark the
				// loader at any point during the load; a cancelled load is reported as an error
				// rather than as not loaded.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A null result covers stale, missing and unreadable files; the status name in the
				// broadcast tells receivers which one.
				if (newPlaylist == null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published only after the cancellation check, so a cancelled load never
					// replaces the current playlist.
					loadedPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from four string-array resources, starting from the id and
				// folder of the loaded playlist. On success it replaces loadedPlaylist and can
				// save the result.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				boolean saveAfterExpanding = false;

				Playlist original = loadedPlaylist;
				if (original != null) {
					String originalUuid = original.id;
					newPlaylist = null;
					String[] fileArray;
					String[] titleArray;
					String[] descriptionArray;
					String[] trackTypeArray;

					// These are resource ids of string arrays, looked up with getStringArray once
					// the expander exists.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only with a non-empty name; a null name still passes
					// this check, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so that a cancel can reach the expander while
							// expand() runs.
							playlistBuilder = new Playlist.PlaylistExpander(original.id, original.folder);

							if (playlistBuilder != null) {
								fileArray = resources.getStringArray(filesId);
								titleArray = resources.getStringArray(titlesId);
								descriptionArray = resources.getStringArray(descriptionsId);
								trackTypeArray = resources.getStringArray(trackTypesId);
								newPlaylist = playlistBuilder.expand(fileArray, titleArray,
										descriptionArray, trackTypeArray).build();
							}
						}
					}

					// A cancel during expand() is caught here, before any result is published, and
					// is reported with the original playlist's id.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalUuid);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the original playlist before loadedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);

						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							broadcast
									.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// newPlaylist is now also loadedPlaylist, and the save outcome arrives as
						// a separate saved or error broadcast after the expanded one.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, fileName);
						return;
					}

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalUuid);
					return;
				}

				// Reached when no playlist has been loaded yet, so there is no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;

			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and it reports ERROR_SAVING if no playlist is
				// loaded.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(currentPlaylist, fileName);
				return;

			} else if(ACTION_CANCEL.equals(action)) {
				// Cancel requests are acted on in onStartCommand, so a cancel intent that reaches
				// the queue does nothing here.
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels a load or expansion that is still running or pending, but leaves the loader
		// alone while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistBuilder != null &&
				(playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
   }

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent,  flags,  startId);
	}
}
