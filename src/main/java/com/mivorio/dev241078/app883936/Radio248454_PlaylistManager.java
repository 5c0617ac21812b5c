/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept both in the instance field and in private shared preferences,
 * so static queries such as isLoading can read it from any ContextWrapper. onHandleIntent
 * dispatches on the intent action and does the work through Playlist.PlaylistLoader or
 * Playlist.PlaylistExpander. It then updates the static currentPlaylist and reports results as
 * local broadcasts. A cancel intent is caught in onStartCommand before it is queued, so it can
 * reach a loader or expander that is already running.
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

public class Radio248454_PlaylistManager extends IntentService {

	/**
	 * Shared by all callers and service instances; replaced only by a successful load or expand,
	 * and read by the save action.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcasts take their EXTRA_STATUS from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Radio248454.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Radio248454.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String BRCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BRCAST_ACTION_PLAYLIST_LOADED = BRCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	protected static final String BRCAST_ACTION_PLAYLIST_NOT_LOADED = BRCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BRCAST_ACTION_PLAYLIST_EXPANDED = BRCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BRCAST_ACTION_PLAYLIST_SAVED = BRCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	protected static final String BRCAST_ACTION_ERROR = BRCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing shown ever clears
	 * it within an instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel whichever
	 * loader or expander is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	private LocalBroadcastManager localBroadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio248454_PlaylistManager() {
		super("Radio248454_PlaylistManager");
	}

	/**
	 * Creates an intent to repopulate the current playlist from a file that has previously been saved.
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without the
		// extra, onHandleIntent would fall back to one day.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio248454_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Repopulates the current playlist from a file that has previously been saved.
	 * @see IntentService
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from the saved timestamp to
				// the start of this load.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null, so the status
				// stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp; 
					// Zero or negative max age skips the check. With 86,400,000 and a timestamp
					// 1,000 ms before now, age 1,000 gives FRESH; a future timestamp gives a
					// negative age, which is STALE.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// The caller turns the null result into a PLAYLIST_NOT_LOADED broadcast carrying
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        	// constant name.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	/**
	 * Replaces the shared playlist directly, without touching the stored status or sending a
	 * broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio248454_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name fails before any loader is created, so nothing
		// is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError reads the status field, so setStatus must run first for the broadcast
			// to carry ERROR_SAVING.
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field means a later cancel or destroy sees this saving loader instead of
		// any earlier one.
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

	/**
	 * The field feeds this instance's broadcasts; the preference copy is what the static is*
	 * queries read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast playlist saved.
		Intent brcast = new Intent();
		brcast.setAction(BRCAST_ACTION_PLAYLIST_SAVED);
		brcast.addCategory(Intent.CATEGORY_DEFAULT);
		brcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(brcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// commit writes synchronously, so once setStatus returns, getStatus from another component
		// sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// We need an Editor object to make preference changes.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent brcast = new Intent();
		// The filename and playlist ID extras are added only when non-null; the status extra is
		// always present.
		brcast.setAction(BRCAST_ACTION_ERROR);
		brcast.addCategory(Intent.CATEGORY_DEFAULT);
		brcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			brcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			brcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(brcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading because an expand builds a new current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expand may call savePlaylist at its end.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING; loads still pending or running are
		// marked CANCELLED before the service goes away.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancellation reports CANCELLED_LOADING instead of the result. This includes
				// an expander still held from an earlier expand on this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast playlist loaded.
					if (playlist != null) {
						Intent brcast = new Intent();
						brcast.setAction(BRCAST_ACTION_PLAYLIST_LOADED);
						brcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced just before the broadcast, so receivers
						// already see the new one.
						currentPlaylist = playlist;
						brcast.putExtra(EXTRA_FILENAME, filename);
						brcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(brcast);
					}
				} else {
					// Broadcast playlist not loaded.
					Intent brcast = new Intent();
					brcast.setAction(BRCAST_ACTION_PLAYLIST_NOT_LOADED);
					brcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					brcast.putExtra(EXTRA_STATUS, status.name());
					brcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(brcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Populate the expanded playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist; without one the request ends at
				// ERROR_EXPANDING with neither ID nor filename.
				final Playlist prevPlaylist = currentPlaylist;
				if (prevPlaylist != null) {
					final String prevPlaylistId = prevPlaylist.id;
					Playlist playlist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If saving is requested, savePlaylist then
					// rejects it and ends at ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
						return;
					} else if (prevPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander reuses the previous playlist's ID and folder, so the
							// expanded playlist is built under the same ID.
							expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.folder);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the previous playback modes.
								expander.shuffleMode = prevPlaylist.shuffleMode;
								expander.repeatMode = prevPlaylist.repeatMode;
								playlist = expander.expand(trackFiles, trackTitles, 
										trackDescriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrived during expand() discards
					// any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before the expansion, since
						// currentPlaylist is replaced only after this call.
						AudioService.onPlaylistExpanded(prevPlaylist);
						// Broadcast playlist expanded.
						if (playlist != null) {
							Intent brcast = new Intent();
							brcast.setAction(BRCAST_ACTION_PLAYLIST_EXPANDED);
							brcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							brcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(brcast);
						}
						// The save runs after the EXPANDED broadcast, so listeners get that first,
						// then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, prevPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the Playlist to a file.
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * The service can be cancelled to prevent the remaining items from being loaded.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread before the intent is queued, so it can stop work
				// already inside onHandleIntent; stopSelf then leads to onDestroy.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
    	// The cancel intent is still queued, but onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
