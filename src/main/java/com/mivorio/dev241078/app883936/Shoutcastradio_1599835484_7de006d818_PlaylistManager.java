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
 * PlaylistManager loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Shoutcastradio_1599835484_7de006d818_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast actions use PACKAGE_PREFIX, but extras use the shorter EXTRA_PREFIX.
	 * Receivers match these exact strings, so changing either prefix breaks senders and receivers
	 * built against the old values.
	 */
	private static final String PACKAGE_PREFIX =
		"com.mivorio.dev241078.app883936." + "Shoutcastradio_1599835484_7de006d818" + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.";
	/**
	 * getStatus and putStatus must share this file name, or status readers only ever see UNKNOWN.
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance. EXPAND and SAVE act on whatever LOAD, EXPAND or
	 * setCurrentPlaylist stored last.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an Intent to load a playlist, including selecting the playlist
	 * to load by filename
	 * @param context the context the service is started from
	 * @param filename the playlist file to load
	 * @return the intent that starts the load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599835484_7de006d818_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off; without this extra, onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Shoutcastradio_1599835484_7de006d818_PlaylistManager() {
		super("Shoutcastradio_1599835484_7de006d818" + "_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the LocalBroadcastManager, which can be used to send broadcasts
		// that are private to our application
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Can run while the worker thread is still inside onHandleIntent, so it only flags the loader
	 * and expander to stop.
	 */
	@Override
	public void onDestroy() {
		// Interrupt any loading that might be happening in another thread
		// unless we are saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Interrupt expanding in another thread if it's active
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;
		Playlist originalPlaylist;
		Intent broadcastIntent;
		String filename;
		String filenameToSave;
		long maxAgeMillis;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String playlistId;
		boolean saveAfterExpanding;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, used only when the extra is absent. A value of 0 or
				// less disables the age check.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is neither stored nor announced.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Shoutcastradio_1599835484_7de006d818_PlaylistManager.LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can fetch it with
						// getCurrentPlaylist.
						Shoutcastradio_1599835484_7de006d818_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(Shoutcastradio_1599835484_7de006d818_PlaylistManager.EXTRA_BROADCAST_FILENAME, filename);
						broadcastIntent.putExtra(Shoutcastradio_1599835484_7de006d818_PlaylistManager.EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Not loaded and not cancelled -- broadcast why
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Shoutcastradio_1599835484_7de006d818_PlaylistManager.NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It is still LOADING when the loader failed without
						// throwing, and FRESH if read returned null.
						broadcastIntent.putExtra(Shoutcastradio_1599835484_7de006d818_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(Shoutcastradio_1599835484_7de006d818_PlaylistManager.EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Filename missing or blank
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already stored by LOAD or setCurrentPlaylist. With
				// none, it reports ERROR_EXPANDING with no filename or ID.
				originalPlaylist = Shoutcastradio_1599835484_7de006d818_PlaylistManager.currentPlaylist;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// All four array IDs must be supplied. The default 0 is not a valid resource
					// ID, and getStringArray throws Resources.NotFoundException for it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here; savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filenameToSave) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					if (cancelled) {
						// Cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand discards any result and leaves currentPlaylist
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the original playlist, before currentPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Shoutcastradio_1599835484_7de006d818_PlaylistManager.EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Shoutcastradio_1599835484_7de006d818_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(Shoutcastradio_1599835484_7de006d818_PlaylistManager.EXTRA_BROADCAST_EXPANDED_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
							// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
							// before SAVED or the saving error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filenameToSave);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a blank filename ends in ERROR_SAVING.
				playlist = Shoutcastradio_1599835484_7de006d818_PlaylistManager.currentPlaylist;
				filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filenameToSave);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled by onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel reaches work
	 * already running on the worker thread. The CANCEL intent is still queued afterwards and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Mark loading or expanding as cancelled and interrupt the
		// thread that is loading/expanding
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which flags the loader again unless the status is
			// SAVING.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist from a file. If the file is missing, older than
	 * maxAgeMillis (when maxAgeMillis is positive) or cannot be read,
	 * no playlist is returned and the status tells why.
	 * @param mediaFilename the playlist file to load
	 * @param maxAgeMillis the maximum age of the file, or 0 for no limit
	 * @return the playlist loaded from the file, or null
	 */
	private Playlist loadPlaylist(String mediaFilename, long maxAgeMillis) {
		Playlist playlist = null;
		long playlistAge;

		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Try to load the playlist and its last-modified timestamp
				playlistAge = System.currentTimeMillis();
				loader.load(this, mediaFilename);
				// After a cancel or a failure inside load, null is returned and the status stays
				// LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					playlistAge = playlistAge - loader.timestamp;
					// A negative age, from a file modified in the future, also counts as stale
					// when a limit is set.
					if (maxAgeMillis > 0 &&
						(playlistAge < 0 || playlistAge > maxAgeMillis)) {
						// Playlist is older than maxAgeMillis
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load the playlist from the file
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist to a file
	 * @param playlist the playlist to save
	 * @param filenameToSave the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filenameToSave) {
		boolean success = false;

		if (playlist != null && filenameToSave != null && !"".equals(filenameToSave)) {
			// Set again because the EXPAND path arrives here with status EXPANDED, and onDestroy
			// checks for SAVING.
			setStatus(PlaylistStatus.SAVING);
			try {
				// Replaces the field loader, so a later cancel or onDestroy acts on this writer.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filenameToSave);
					success = true;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filenameToSave);
		} else {
			// Also reached for a null playlist or an empty filename; broadcastError leaves out a
			// null filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		}
	}

	/**
	 * Return the last status of the PlaylistManager
	 * @param context the context used to read the shared prefs
	 * @return the stored status, or UNKNOWN
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		String statusString;
		SharedPreferences sharedPrefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a name not in PlaylistStatus, so
			// renaming a constant breaks statuses already stored.
			statusString = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
		return playlistStatus;
	}

	/**
	 * Return true if the PlaylistManager is loading or expanding the playlist.
	 * Useful for a progress indicator.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the PlaylistManager is expanding the playlist. Useful
	 * for a progress indicator.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the PlaylistManager is saving or expanding the playlist.
	 * Useful for a progress indicator.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return the package prefix for broadcast intents such as those given
	 * below
	 */
	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * The broadcast action of a Intent broadcast to announce that a
	 * playlist has been loaded. See extras below.
	 */
	public static final String LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * The playlist filename for LOADED_BROADCAST_ACTION and SAVED_BROADCAST_ACTION.
	 */
	public static final String EXTRA_BROADCAST_FILENAME = EXTRA_FILENAME;

	/**
	 * The playlist ID for LOADED_BROADCAST_ACTION and EXPANDED_BROADCAST_ACTION
	 */
	public static final String EXTRA_BROADCAST_PLAYLIST_ID = EXTRA_PLAYLIST_ID;

	/**
	 * The broadcast action of a Intent broadcast to announce that a
	 * playlist has been expanded. See extras below.
	 */
	public static final String EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The playlist ID for LOADED_BROADCAST_ACTION and EXPANDED_BROADCAST_ACTION
	 */
	public static final String EXTRA_BROADCAST_EXPANDED_PLAYLIST_ID = EXTRA_PLAYLIST_ID;

	/**
	 * The broadcast action of a Intent broadcast to announce that a
	 * playlist has been saved. See extras below.
	 */
	public static final String SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The broadcast action of a Intent broadcast to announce that a
	 * playlist was not loaded because the file was missing, out of date
	 * or could not be read. See extras below.
	 */
	public static final String NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The status of the PlaylistManager in NOT_LOADED_BROADCAST_ACTION
	 * and ERROR_BROADCAST_ACTION
	 */
	public static final String EXTRA_BROADCAST_STATUS = EXTRA_STATUS;

	/**
	 * The broadcast action of a Intent broadcast to announce an error or
	 * a cancellation while loading, expanding or saving a playlist.
	 * See extras below.
	 */
	public static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * broadcastError reads this field for its STATUS extra, so always set the status before
	 * broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save the status to shared prefs so other objects can read it
		putStatus(PREF_STATUS, status);
	}

	/**
	 * Save a PlaylistStatus in the shared prefs
	 * @param key the preference key
	 * @param value the status to store
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs;
		SharedPreferences.Editor sharedPrefsEditor;

		sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, value.name());
				// commit writes synchronously, so a receiver calling getStatus after the next
				// broadcast reads the new value.
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * A place to store the current Playlist, which can be retrieved by
	 * any object.
	 * @param playlist the playlist to store
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Shoutcastradio_1599835484_7de006d818_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A place to retrieve the current Playlist.
	 * @return the stored playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Shoutcastradio_1599835484_7de006d818_PlaylistManager.currentPlaylist;
	}

	/**
	 * Broadcast to announce an error or cancellation while loading,
	 * expanding or saving a playlist. The filename and playlist ID are
	 * added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_BROADCAST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast to announce that a playlist has been saved.
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_BROADCAST_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
}
