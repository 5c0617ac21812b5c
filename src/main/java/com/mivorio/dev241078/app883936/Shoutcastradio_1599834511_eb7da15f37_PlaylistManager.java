/*
 * Background service that loads a playlist from a file, fills it from string-array resources and
 * saves it back, one intent action at a time on the IntentService worker thread. Results go out as
 * local broadcasts carrying the filename, the playlist id and a status name. The status is also
 * written to shared preferences, so readStatus and the is… helpers can query it from any context.
 * The working playlist is a static field: load and expand replace it, and expand and save read it,
 * so expand or save needs an earlier load or setCurrentPlaylist. Cancel intents are handled on the
 * main thread in onStartCommand, which flags the instance and cancels whatever loader or expander
 * the worker is using.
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

public class Shoutcastradio_1599834511_eb7da15f37_PlaylistManager extends IntentService {

	//
	// Constants
	//

	private static final String PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager.";

	/**
	 * Shared preferences file holding the single STATUS key; it outlives each service instance,
	 * which is how readStatus still reports a status after the service is gone.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834511_eb7da15f37.PlaylistManager";

	public static String getActionPrefix() { return PREFIX; }

	/**
	 * Request actions; only LOAD has an intent creator here, and CANCEL is acted on in
	 * onStartCommand before it reaches the worker queue.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions, sent through LocalBroadcastManager so that only receivers in this process
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() +
			"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() +
			"broadcast.ERROR";

	// Extras (these use a prefix without the activity name)
	private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	/**
	 * EXTRA_PLAYLIST_ID and EXTRA_STATUS are public so receivers can read them from the
	 * broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX +
			"extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX +
			"extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Default parameters for load requests
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day


	//
	// Implementation
	//

	// Constructors

	public Shoutcastradio_1599834511_eb7da15f37_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Shoutcastradio_1599834511_eb7da15f37_PlaylistManager");
	}

	// Intent creators

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1599834511_eb7da15f37_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this load reads the
		// file whatever its timestamp; an intent without this extra would get
		// DEFAULT_MAX_AGE_MILLISECS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Get the status last persisted by the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper callingContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callingContext.getSharedPreferences(PREFS_NAME, 0);
		// UNKNOWN is returned when nothing has been persisted yet; a stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		}
		return result;
	}

	// Fields

	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or replace these fields.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so every instance of the service shares it and it stays set after an instance is
	 * destroyed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * True if user has cancelled the PlaylistManager instance.
	 */
	private volatile boolean cancelled;

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param newPlaylist Set the playlist that PlaylistManager will operate on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}


	// Public state query

	/**
	 * @return True if the playlist manager is expanding a given playlist.
	 */
	static boolean isExpanding(ContextWrapper callingContext) {
		return readStatus(callingContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status rather than the field, so they work without a reference to a
	 * running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
		PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper callingContext) {
		PlaylistStatus status = readStatus(callingContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Service overrides

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper uses it, so all of them assume onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save reuses the loader field, so the status check keeps a save in progress from being
	 * marked CANCELLED on destroy; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// If saving, don't cancel it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Inform this PlaylistManager service that it should take no further actions. At this point,
	 * we expect the service soon to be destroyed.
	 * @param intent Intent with request to cancel
	 * @param flags Start flags
	 * @param startId Start ID
	 * @return Result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, ahead of any queued work, so the
		// flag and the cancel calls reach an operation already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; // Checked by onHandleIntent
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to super, which queues it; onHandleIntent then does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set the status and persist it to the shared preferences
	 * @param status New value for the status
	 */
	private void setStatus(PlaylistStatus status) {
		// Field and preferences change together; commit writes synchronously on the calling
		// thread.
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus newValue) {
		// Save status to current SharedPreferences, so will persist beyond this object
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newValue.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only reason a receiver gets, so every caller sets the status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { // 1. Load (open and read)

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies; 0 or a negative value disables
				// the age check.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename skips the loader entirely and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins over any result, even one already read. The expander field
					// still holds whatever expander the last expand on this instance created.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without an
						// exception.
						if (result == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = result;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) { // 2. Expand (fill playlist from resources)

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the static playlist, so a load or setCurrentPlaylist must
				// come first; without one this reports ERROR_EXPANDING with neither a filename nor
				// an id.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Each id must name a string-array resource; a missing extra gives 0.
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the blank test, so with the flag set the save still
					// runs and savePlaylist then reports ERROR_SAVING.
					final boolean doSaveAfterExpanding =
							!"".equals(filename) && // not a blank filename
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist result;
					// Checked before expanding, so a cancel that arrived while this intent was
					// queued skips the resource reads.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						result =
								expandPlaylist(playlist, filesResId, titlesResId,
										descriptionsResId, trackTypesResId);
					}

					// A cancel during expansion shows up through the expander, which
					// onStartCommand and onDestroy cancel.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							// EXPANDED is persisted before AudioService is told and before the
							// broadcast, so readStatus already shows completion when receivers
							// run.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							// Broadcast the expanded list and let clients use the result
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is replaced by the expanded one before the
								// broadcast.
								currentPlaylist = result;

								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving comes after the broadcast, so receivers see EXPANDED first;
							// the status then moves to SAVING and on to SAVED or ERROR_SAVING.
							if (doSaveAfterExpanding)
								savePlaylist(result, filename);
						}
					}
				}
			}

			else if (ACTION_SAVE.equals(action)) {  // 3. Save
				// SAVING is set before savePlaylist validates anything, so isSavingOrExpanding is
				// briefly true even for a request that then fails.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last load, expand or setCurrentPlaylist stored; null leads to
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) { // 4. Cancel (handled in onStartCommand)

			}
		}
	}

	/*
	 * Build the expanded playlist from the given string-array resources.
	 * Runs on the service's worker thread.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
									int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		Resources res = getResources();
		if (res != null) {
			// Stored in the field before expand runs, so a cancel on the main thread can reach it.
			expander =
					new Playlist.PlaylistExpander(playlist.id, playlist.folder);

			if (expander != null) {
				String[] urls = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);

				result = expander.expand(urls, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}

	// Reads the playlist from the given file. A playlist older than maxAgeMilliSecs
	// (when that is positive) is reported as stale and not returned.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		// Stored in the field first, so onStartCommand or onDestroy can mark it CANCELLED while
		// load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long requestTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: nothing to return
				}
				else {
					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before the request is STALE and result stays null. A timestamp
					// later than the request gives a negative age and is also STALE.
					long ageMilliSecs = requestTime - loader.timestamp;
					if (maxAgeMilliSecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh read reaches AudioService.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException; this is
				// what gives a missing file the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null == false)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				// SAVED is persisted before the broadcast goes out.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
