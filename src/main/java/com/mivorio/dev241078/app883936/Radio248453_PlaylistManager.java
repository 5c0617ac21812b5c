/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. It loads a
 * saved playlist file subject to a maximum age, expands the current playlist from four
 * string-array resources, and saves the current playlist to a file. Every step records progress
 * through setStatus, which also persists it so readStatus and the is... helpers can query it from
 * other components. A loaded or expanded result replaces the static current playlist, each outcome
 * is sent as a local broadcast, and cancel intents reach the running loader or expander through
 * volatile fields.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 * <p>
 * Has actions for loading, expanding, saving and cancelling; sends local broadcasts
 * to notify completion of work.
 */
public class Radio248453_PlaylistManager extends IntentService {
	
	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Intent extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Service actions
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	
	private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Radio248453.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance and other classes in the process can
	 * read it; the worker thread replaces it after each successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and cancel requests reach a running job only through these
	 * fields.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an intent to load the specified playlist file without a maximum age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio248453_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist; without this extra onHandleIntent
		// would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Creates an IntentService.
	 */
	public Radio248453_PlaylistManager() {
		super("Radio248453_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Radio248453.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return	the currently set status from SharedPreferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// With no stored key the result stays UNKNOWN; a stored name matching no
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			if (prefs.contains(KEY_STATUS)) {
				String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				rtn = PlaylistStatus.valueOf(statusName);
			}
		}

		return rtn;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so it is left running while SAVING to
		// keep a save in progress intact; loading and expansion are flagged as cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		// cancel loading
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();	// cancel expansion
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms applies only when the extra is
				// absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist aPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over any result: even a playlist that finished
					// loading is discarded and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null /* playlistId NA for a loading job */ );
					}
					else if (aPlaylist != null) {
						if (aPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio248453_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before receivers are notified, so
							// getCurrentPlaylist already returns it when they react.
							currentPlaylist = aPlaylist;

							broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_FILENAME, 
									filename);
							broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_PLAYLIST_ID,
									aPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// broadcast playlist not loaded
						Intent broadcastIntent = new Intent();
						// EXTRA_STATUS holds the reason as left by loadPlaylist, for example STALE
						// or NOT_FOUND; it stays LOADING if the loader reported failure without
						// throwing.
						broadcastIntent.setAction(Radio248453_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist aPlaylist = null;
				Playlist origPlaylist = getCurrentPlaylist();
				// Expansion works on the shared current playlist, so a load must have succeeded
				// first; otherwise the error broadcast carries neither filename nor id.
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					// All four array ids are needed; a missing extra defaults to 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if (! "".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips expansion entirely.
					if (cancelled) {
						// skip running expander
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else {
						if (origPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before expand runs so onStartCommand or
								// onDestroy can cancel it mid-expansion.
								expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									aPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancel during expansion discards whatever
					// it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* filename */, playlistId);
					}
					else if (aPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, and
						// before the shared playlist is replaced below.
						AudioService.onPlaylistExpanded(origPlaylist);
						if (aPlaylist != null) {
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio248453_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = aPlaylist;
							broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_PLAYLIST_ID,
									aPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same job after the expanded broadcast, so receivers
						// see EXPANDED before any SAVED or error broadcast.
						if (saveAfterExpanding)
							savePlaylist(aPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /* filename */, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent reaches the worker, which
				// may come from an earlier load or expand in the queue.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, whereas onHandleIntent
				// would only see it after the running job; super still queues the intent.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping leads to onDestroy, which again cancels any loader or expander still
				// active.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist from the given file if it is not older than the given max age
	 * (a max age of 0 or less means no limit).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist rtn = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				final long nowMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if ((! loader.isCancelled()) && (! loader.hasFailed())) {
					// Age is measured from when loading started. Example: maxAge 86,400,000 and a
					// timestamp 2 hours old gives 7,200,000, so FRESH; a future timestamp gives a
					// negative age and STALE unless maxAge is 0 or less.
					long ageMilliSecs = nowMilliSecs - loader.timestamp;
					if ((maxAgeMilliseconds <= 0) || ((ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliseconds))) {
						// not cancelled and within data age
						rtn = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the loaded playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(rtn);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rtn;
	}
	
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		boolean saved = false;
		if ((currentPlaylist != null) && 
				(filename != null) && 
				(! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader marks it as the saving loader that onDestroy leaves running
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// broadcast
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
		// Covers both invalid arguments (null playlist, null or empty filename) and an IOException
		// from save.
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio248453_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status last set, so callers call setStatus before this.
		broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null)
			broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void broadcastPlaylistSaved(final String filename) {
		// broadcast playlist saved
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio248453_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio248453_PlaylistManager.EXTRA_FILENAME, 
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Stored on every change so readStatus in other components sees the same state as this
		// service.
		storeStatus(KEY_STATUS, status);
	}
	
	private void storeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the job's broadcast is sent.
				editor.commit();
			}
		}
	}
}
