/*
 * Runs playlist work on a background worker queue. LOAD reads a saved playlist if it is not too
 * old, EXPAND builds a fuller playlist from four string-array resources, SAVE writes the current
 * playlist to a file, and CANCEL stops work that is in progress. Results reach the app only as
 * local broadcasts. The playlist itself is handed over through the static currentPlaylist, which
 * LOAD and EXPAND replace and SAVE writes out. Every state change goes through setStatus, which
 * also persists the status so the static isLoading-style queries can read it from any
 * ContextWrapper. Cancellation arrives on the main thread through onStartCommand, and the worker
 * sees it through volatile fields.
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

public class Radio248470_PlaylistManager extends IntentService {

	/**
	 * Status is stored under PREFS_STATUS in this private preferences file, so it outlives the
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Radio248470.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev241078.app883936.Radio248470.PlaylistManager.";
	
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Holds the last status set on this instance. broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread in onHandleIntent,
	 * hence volatile. Once true, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each load, save or expand replaces these. onStartCommand and onDestroy read them to cancel
	 * the running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist survives this service being destroyed, and other classes can read or
	 * set it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an IntentService.
	 */
	public Radio248470_PlaylistManager() {
		super("Radio248470_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Loader cancellation is skipped while saving because savePlaylist also stores its loader
    	// in this field, so a save in flight is not marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		// Cancel a load that is still in progress.
    		if (loader != null)
    		{
    			if (loader.isRunning() || loader.isPending())
    			{
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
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
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
				// absent; createLoadIntent passes 0, which disables the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l);
				
				boolean filenameMissing = true;
				
				if (filename != null && !"".equals(filename)) {
					filenameMissing = false;
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A CANCEL may have arrived while loadPlaylist ran, and any one of these three
					// flags sends control to the cancelled branch even if a playlist was read.
					if (!cancelled && 
				    (loader == null || !loader.isCancelled()) &&
				    (expander == null || !expander.isCancelled())) {

						// If the playlist is null here and nothing was cancelled, control falls
						// through to the not-loaded broadcast below, whose EXTRA_STATUS says why,
						// for example STALE or NOT_FOUND.
						if (playlist != null) {
							// Broadcast Intent to receivers that the playlist has been loaded
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The broadcast carries only the filename and id, so the playlist
								// object itself is handed over through this static field.
								currentPlaylist = playlist;
								
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								// Broadcasts the Intent to receive in this application.
								broadcaster.sendBroadcast(i);
							}
							return;
						}
				    }
					else {
						// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				
				// Couldn't load playlist for some reason.
				if (filenameMissing) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Broadcast Intent to receivers that the playlist could not be loaded
					Intent i = new Intent();
					i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					
					playlistId = playlist.id;
					
					// The expander needs all four array resource ids, and absent extras default to
					// 0.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after expansion. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = 
							("".equals(filename)) 
							? false 
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist == null) {
						expanded = null;
					}
					else {
						Resources r = getResources();
						if (r != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// expand runs on this worker thread.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							
							if (expander != null) {
								String[] fileArray = r.getStringArray(fileResId);
								String[] titleArray = r.getStringArray(titleResId);
								String[] descArray = r.getStringArray(descResId);
								String[] typeArray = r.getStringArray(typeResId);
								
								
								expanded = expander.expand(fileArray, titleArray, descArray, typeArray).build();
							}
							else {
								expanded = null;
							}
						}
						else {
							expanded = null;
						}
					}
	
					// Checked after expand returns because cancel may be called from the main
					// thread during expansion, and a cancel wins over a non-null result.
					if (expander != null && expander.isCancelled()) {
						// Expanding was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expanded != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
	
						AudioService.onPlaylistExpanded(playlist);
						
						// Broadcast Intent to receivers that the playlist has been expanded
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expanded;
							
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							// Broadcasts the Intent to receive in this application.
							broadcaster.sendBroadcast(i);
						}
						
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					}
					else {
	
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Abort the Intent to load a playlist.
				cancelled = true;
				
				// If a loader exists, stop it.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// If an expander exists, stop it.
				if (expander != null) {
					expander.cancel();
				}

				// The cancel intent is still passed to super below and queued, and onHandleIntent
				// then ignores it.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the saved playlist only when the loader neither failed nor was cancelled and the
	 * file is fresh enough. Otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status unchanged if the loader failed or was cancelled without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long nowTime = System.currentTimeMillis();

				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean loadFromFileSystem = false;
					
					final long fileTime = nowTime - loader.timestamp;
					
					// Example: with the default 86,400,000 ms and a file stamped 25 hours ago,
					// fileTime is 90,000,000, so the status becomes STALE and the result stays
					// null. A timestamp in the future gives a negative age and is also stale, and
					// a max age of 0 skips both checks.
					if (maxAgeMillisecs > 0l &&
					    (fileTime < 0l || fileTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadFromFileSystem = true;
					}
					
					if (loadFromFileSystem) {
						result = loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Static so callers without a service instance can read the last persisted status, which is
	 * UNKNOWN when nothing was saved. The stored text must match a PlaylistStatus constant name,
	 * as saveStatus writes it with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusName = 
						prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}

	private void saveStatus(String prefName, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				// commit writes synchronously, so a reader in another thread sees the new status
				// once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
	 * without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || 
		   (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, and the SAVING status set just above keeps onDestroy
		// from marking it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(PREFS_STATUS, status);
	}
	
	/**
	 * Filename and id are added only when non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast Intent to receivers that an error occurred
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
    	// Broadcasts the Intent to receive in this application.
    	broadcaster.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(String filename) { 
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcasts the Intent to receive in this application.
		broadcaster.sendBroadcast(i);
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status rather than a live instance, so they report the last state
	 * saved even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 means the file is read
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context c, String fnameWithExtension) {
		Intent result = new Intent(ACTION_LOAD, 
				null, 
				c, 
				Radio248470_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fnameWithExtension);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return result;
	}
	
}
