package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev241078.app883936.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app883936.Playlist.PlaylistLoader;
import com.mivorio.dev241078.app883936.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. CANCEL
 * is caught in onStartCommand on the main thread, so it can reach work that is already running.
 * Each status change is saved to SharedPreferences, where getStatus and the is* helpers read it.
 */
public class Shoutcastradio_1599835300_94592fd18e_PlaylistManager extends IntentService {

	/**
	 * Static so callers can reach it through getCurrentPlaylist and setCurrentPlaylist. It is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * keep track of the current status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * create an Intent with action ACTION_LOAD to load a named playlist file
	 * 
	 * @param context context to create the intent in
	 * @param filename name of the file to load
	 * 
	 * @return an intent which can be used to load the named playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
			ACTION_LOAD, 
			null, 
			context, 
			Shoutcastradio_1599835300_94592fd18e_PlaylistManager.class
		);
		i.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the default in onHandleIntent, which is 86400000 ms (24 h) when
		// the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: the file's age is not checked
		return i;
	}
	
	/**
	 * name of the SharedPreferences in which the status is stored
	 */
	private static final String PREFS_NAME =
		"com.mivorio.dev241078.app883936.Shoutcastradio_1599835300_94592fd18e." +
		"PlaylistManager";
	
	/**
	 * key prefix for SharedPreferences
	 */
	private static final String KEY_PREFIX =
		"com.mivorio.dev241078.app883936.Shoutcastradio_1599835300_94592fd18e." +
		"PlaylistManager.";
	
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_PREFIX =
		"com.mivorio.dev241078.app883936.Shoutcastradio_1599835300_94592fd18e." +
		"PlaylistManager.action.";
	
	/**
	 * create an Intent with action ACTION_LOAD to load a named playlist file
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	
	/**
	 * create an intent with action ACTION_EXPAND to expand the current
	 * playlist
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	/**
	 * create an Intent with action ACTION_SAVE to save the current
	 * playlist
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * create an Intent with action ACTION_CANCEL to cancel loading
	 * or expanding
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Unlike the other prefixes, this one has no Shoutcastradio segment. Always build extras from
	 * these constants.
	 */
	static final String EXTRA_PREFIX =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.";

	/**
	 * extra specifying the name of the file to load
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * extra specifying the maximum age in milliseconds
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	
	/**
	 * extra specifying the resource ID for the array of file names
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * extra specifying the resource ID for the array of titles
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * extra specifying the resource ID for the array of descriptions
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * extra specifying the resource ID for the array of track types
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * extra which indicates whether to save the newly expanded playlist
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * extra specifying the current status
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	
	private static final String BROADCAST_PREFIX =
		"com.mivorio.dev241078.app883936.Shoutcastradio_1599835300_94592fd18e." +
		"PlaylistManager.broadcast.";
	
	/**
	 * broadcast indicating playlist was loaded
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * broadcast indicating playlist was not loaded
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * broadcast indicating playlist was expanded
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * broadcast indicating that a playlist was saved
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * broadcast indicating that an error occurred
	 */
	static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	/**
	 * extra specifying the ID of the playlist
	 */
	static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	public Shoutcastradio_1599835300_94592fd18e_PlaylistManager() {
		super(Shoutcastradio_1599835300_94592fd18e_PlaylistManager.class.getSimpleName());
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * While SAVING, the loader's state is left alone, because savePlaylist also keeps its loader
	 * in this field.
	 */
	@Override
	public void onDestroy() {
		// tell the loader and expander to cancel loading
		if (status != PlaylistStatus.SAVING){
    		// Copied to a local because the worker thread can replace the field between the null
    		// check and the use.
    		PlaylistLoader currentLoader = loader;
    		if (currentLoader != null && (currentLoader.isPending() || currentLoader.isRunning())) {
    			currentLoader.state = LoaderState.CANCELLED;
    		}
    	}
		
		PlaylistExpander exp = expander;
		if (exp != null && (exp.isPending() || exp.isRunning())) {
			exp.cancel();
		}
		
		super.onDestroy();
	}



	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	
    	final String action = intent.getAction();
    	
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String filename = 
    			intent.getStringExtra(EXTRA_FILENAME);
    		final long maxAgeMillisecs = 
    			intent.getLongExtra(
    				EXTRA_MAX_AGE_MILLISECS, 
    				86400000L
    			);
    		if (filename != null && !"".equals(filename)) {
	    		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	    		
	    		// Cancellation is checked before the result. A playlist that finished loading just
	    		// before a cancel is dropped and reported as CANCELLED_LOADING.
	    		if (cancelled || (loader != null && loader.isCancelled()) ||
	    			(expander != null && expander.isCancelled())
	    		) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	    		} else if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
    			} else {
    				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
    				// ERROR_LOADING. It stays LOADING if the loader failed without throwing.
    				Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(
						EXTRA_STATUS, 
						status.name()
					);
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
    			}
    		} else {
    			// A null or empty filename is rejected before any loader is created.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		// retrieve playlist to expand
    		final Playlist playlist = currentPlaylist;
    		
    		if (playlist != null) {
	    		String playlistId = playlist.id;
	    		
	    		// get the resources to use for expanding
	    		final int filesId =
	    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesId =
	    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descIds = 
	    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
	    		final int tracktypesId = 
	    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String filename = 
	    			intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename still passes this check. savePlaylist then rejects it and
	    		// reports ERROR_SAVING.
	    		final boolean save =
	    			!"".equals(filename) && 
	    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		
	    		Playlist expanded;
	    		// The cancelled flag is set in onStartCommand and never cleared, so later EXPAND
	    		// intents in the same service instance end here.
	    		if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlist.id);
	    			return;
	    		} else if (playlist != null){
	    			final Resources resources = getResources();
	    			if (resources != null) {
			    		expander = 
			    			new PlaylistExpander(
			    				playlist.id, playlist.folder
			    			);
			    		if (expander != null) {
			    			final String[] files = 
			    				resources.getStringArray(filesId);
			    			final String[] titles = 
			    				resources.getStringArray(titlesId);
			    			final String[] descriptions = 
			    				resources.getStringArray(descIds);
			    			final String[] tracktypes =
			    				resources.getStringArray(tracktypesId);
			
			    			expanded = 
			    				expander.
			    					expand(files, titles, descriptions, tracktypes).
			    					build();
			    		} else {
			    			expanded = null;
			    		}
	    			} else {
	    				expanded = null;
	    			}
	    		} else {
	    			expanded = null;
	    		}
	    		
	    		// A cancel takes precedence over a finished result.
	    		if (expander != null && expander.isCancelled()) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	    		} else if (expanded != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
	    			
	    			// AudioService receives the source playlist, before currentPlaylist is
	    			// replaced by the expanded one.
	    			AudioService.onPlaylistExpanded(playlist);

					if (expanded != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						
						expandedIntent.putExtra(
							EXTRA_PLAYLIST_ID, expanded.id
						);
						broadcaster.sendBroadcast(expandedIntent);
					}
	    			
					// save if requested
	    			if (save) {
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
	    			}
	    		} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    		}
    		} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    		}
    	} else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Saves whatever currentPlaylist holds. A null playlist, or a null or empty filename,
    		// ends in ERROR_SAVING.
    		final Playlist playlist = currentPlaylist;			
			final String filename = 
				intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// cancellation is handled in onStartCommand
    	}
    }
	
	/**
	 * Runs on the main thread before the intent is queued. CANCEL is still passed to super, so
	 * onHandleIntent receives it later and does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				PlaylistLoader currentLoader = loader;
				if (currentLoader != null) {
					currentLoader.state = LoaderState.CANCELLED;
				}
				
				PlaylistExpander currentExpander = expander;
				if (currentExpander != null) {
					currentExpander.cancel();
				}
				
				// After stopSelf the IntentService is destroyed, and intents still queued are not
				// handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * load a saved playlist by name
	 * 
	 * @param filename name of the file to load
	 * @param maxAgeMillisecs max age of the file in milliseconds. If 0, then
	 * disregard the age of the file
	 * @return the loaded playlist. If the playlist couldn't be loaded,
	 * returns null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed
		// load leaves it at LOADING and returns null.
		Playlist result = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// check how old the file is
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileModifiedMillisecs = loader.timestamp;
					// With a positive max age, the file counts as stale if its time is in the
					// future or it is too old. For example, a max of 86400000 and a file modified
					// 90000000 ms ago gives STALE, and the file is not loaded.
					if (maxAgeMillisecs > 0 && 
						(
							(currentTimeMillisecs - fileModifiedMillisecs) < 0 ||
							(currentTimeMillisecs - fileModifiedMillisecs) > maxAgeMillisecs
						)
					) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * save the specified playlist to the specified file
	 * 
	 * @param playlist playlist to save
	 * @param filename file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
											
			// Replaces the loader field, so a later cancel targets this save loader.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					// Returns here so the success path never reaches the error status below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// set unsuccessful status
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// filename may be null here; broadcastError omits the extra in that case.
		broadcastError(filename, null);
	}
	
	
	
	/**
	 * update the status of the playlist and store it in SharedPreferences
	 * 
	 * @param newStatus new status of the playlist
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// set member to new status
		status = newStatus;
		
		// store status
		persistStatus(KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * persist the specified status so it can be retrieved by the activity
	 * 
	 * @param key key to save value under
	 * @param value status value to store
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * broadcast an error
	 * 
	 * @param filename name of file being loaded or saved, if any (or null)
	 * @param playlistId id of playlist being expanded, if any (or null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, because the broadcast carries the current value.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * retrieve the stored status of the playlist operations
	 * 
	 * @param context context to retrieve status in
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status =
				PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
				);
		}
				
		return status;
	}	
	
	/**
	 * retrieve the key prefix for Shared Preferences
	 * 
	 * @return key prefix for Shared Preferences
	 */
	static public String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	/**
	 * save playlist to static variable so that it can be accessed by the
	 * Activity
	 * 
	 * @param playlist playlist to save
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * determine if a playlist is being expanded
	 * 
	 * @param context context to retrieve status in
	 * @return true if the status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status. It reflects the last value written, not whether the service
		// is running.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * determine if a playlist is being loaded or expanded
	 * 
	 * @param context context to retrieve status for
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return 
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * determine if a playlist is being saved or expanded
	 * 
	 * @param context context to retrieve status for
	 * @return true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
}
