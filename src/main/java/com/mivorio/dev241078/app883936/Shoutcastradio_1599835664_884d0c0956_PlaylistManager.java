/*
 * Runs playlist work on the IntentService worker thread. Load requests read a playlist file and
 * check its age, expand requests build a fuller playlist from four string-array resources, and
 * save requests write the current playlist to a file. Each outcome goes out through
 * LocalBroadcastManager, either as a result action or as ERROR carrying the filename or playlist
 * id. Every status change is held in a volatile field and also committed to private
 * SharedPreferences, so the static getStatus helpers can query it without a service instance.
 * Load, expand and save all share one static current playlist.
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

public class Shoutcastradio_1599835664_884d0c0956_PlaylistManager extends IntentService {

	/**
	 * Extra keys carried by request and result intents. The *_RES_ID extras hold string-array
	 * resource ids that are read during expansion.
	 */
	public final static String FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	public final static String FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	public final static String MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * ERROR broadcasts also carry EXTRA_STATUS, which names the status that failed.
	 */
	public final static String LOAD_COMPLETE = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String ERROR = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_ACTION_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager.";
	
	private final static String ACTION_LOAD = EXTRA_ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = EXTRA_ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = EXTRA_ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = EXTRA_ACTION_PREFIX + "action.CANCEL";
	
	static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent when a load ends with no playlist. EXTRA_STATUS tells which status ended it.
	 */
	static final public String PLAYLIST_NOT_LOADED = EXTRA_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String PLAYLIST_SAVED = EXTRA_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final public static String PLAYLIST_EXPANDED = EXTRA_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	
	/**
	 * Preferences file holding the last status under STATUS_KEY. getStatus reads it from any
	 * context.
	 */
	final private static String SHARED_PREF_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835664_884d0c0956.PlaylistManager";
	final static String STATUS_KEY = "STATUS";
		
	/**
	 * Sets max age to 0, which skips the staleness check, so any file that reads successfully is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599835664_884d0c0956_PlaylistManager.class);
		intent.putExtra(FILENAME, playlistFilename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Shoutcastradio_1599835664_884d0c0956_PlaylistManager() {
		super("Shoutcastradio_1599835664_884d0c0956_PlaylistManager");
	}
	
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request on the main thread and never cleared in this instance. The load and
	 * expand branches check it after their work and report cancellation instead of a result.
	 */
	volatile private boolean cancelled;
	
	@Override public void onCreate() {
		super.onCreate();
		// Must be set before any request runs, since every broadcast helper below uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(FILENAME);
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename skips loading and falls through to ERROR_LOADING.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Checked after the load returns, so a cancel that arrives mid-load wins over
					// a playlist that was already read.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					// When the playlist is null, the status comes from loadPlaylist: STALE,
					// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported a
					// failure.
					if (loadedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(LOAD_COMPLETE);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Remember which playlist is current.
						currentPlaylist = loadedPlaylist;

						resultIntent.putExtra(FILENAME, playlistFilename);
						resultIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction(PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(resultIntent);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Save the expanded list afterwards if EXTRA_SAVE_AFTER_EXPANDING is set
				// and the filename isn't empty.
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// Expansion starts from the shared static playlist. With none set, the request
				// fails at once with an ERROR broadcast that carries no filename or id.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					int filesArrayResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int typesArrayResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// Example: if the flag is set and the filename is null, this test still
					// passes, and savePlaylist then rejects the null name with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && saveAfterExpanding;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							if (playlistExpander != null) {


								final String[] files = resources.getStringArray(filesArrayResId);
								final String[] titles = resources.getStringArray(titlesArrayResId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
								final String[] types = resources.getStringArray(typesArrayResId);

								Playlist.PlaylistExpander expander = playlistExpander;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// An expander cancelled mid-run beats a playlist that was built: the result is
					// dropped and reported as CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (expandedPlaylist != null) {
						// AudioService receives the playlist that was expanded, not the new
						// expanded object.
						setStatus(PlaylistStatus.EXPANDED);
						
						// Let the service know the playlist was expanded
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember which playlist is current.
							currentPlaylist = expandedPlaylist;

							resultIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
						// the expansion before any PLAYLIST_SAVED or save ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					
				} else {
					
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current at this moment. With none, the save ends in
				// ERROR_SAVING.
				final String playlistFilename = intent.getStringExtra(FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Case dealt with in onStartCommand
			}
		}
	}
	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
		
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field. onDestroy does not cancel it while status is
			// SAVING, so a save in progress is left to finish.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				
				// Tell the Application that the playlist has been saved
				broadcastPlaylistSaved(playlistFilename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
		
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(PLAYLIST_SAVED);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. Enum.valueOf throws IllegalArgumentException if
	 * the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
			currentStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return currentStatus;
	}
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(STATUS_KEY, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Static, so it outlives this service instance and is shared by all requests and by the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status comes from the field, so callers set the failure status first. The filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			resultIntent.putExtra(FILENAME, playlistFilename);
		if (playlistId != null) {
			resultIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * Shared by load and save. Volatile because onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Returns a playlist only if the file loads without cancel or failure and is fresh. Otherwise
	 * it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged
	 * on cancel or failure.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		// Try to load playlist from file
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {

			try {
				// The clock is read before loading, so time spent loading does not count toward
				// the file's age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillisecs = currentTimeMillisecs - playlistLoader.timestamp;
					// Example: with a one-day max, a file stamped 90,000,000 ms ago is STALE. A
					// timestamp in the future gives a negative age and also counts as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to the service.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else {
					
					// Loading was cancelled or failed so stop processing
					return loadedPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * These let other components read or replace the playlist that expand and save act on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	public static String getActionPrefix() {
		return EXTRA_ACTION_PREFIX;
	}

	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Runs on the main thread, so a cancel reaches a load or expand already running on the worker.
	 * The cancel intent is still passed to super and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a running or pending loader unless status is SAVING, and cancels a running or
	 * pending expander.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Predicates over the persisted status, usable from any ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
}
