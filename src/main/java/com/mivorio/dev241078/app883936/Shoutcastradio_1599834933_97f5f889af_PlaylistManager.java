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
 * This service manages all playlist activity. This includes loading, saving and expanding.
 * Activity results are broadcast out using the local broadcast manager. Any client responsible for 
 * displaying results to user should register to receive the following broadcasts:
 * 
 * PLAYLIST_LOADED - sent when the playlist has finished loading
 * PLAYLIST_NOT_LOADED - sent when the playlist failed to load
 * PLAYLIST_SAVED - sent when the playlist has finished saving to disk
 * PLAYLIST_EXPANDED - sent when the playlist expansion has finished
 * ERROR - sent when an action failed or was cancelled
 * 
 * This service should only be called to load a playlist that has been compiled. The
 * only situation in which this should be used for an uncompiled playlist (i.e. a playlist
 * that requires expansion) is immediately after it has been compiled. Expanding a playlist
 * can optionally save a compiled copy.
 */
public class Shoutcastradio_1599834933_97f5f889af_PlaylistManager extends IntentService {

	/** Actions */
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.LOAD";
	/**
	 * Only LOAD, EXPAND, SAVE and CANCEL intents are acted on; any other action passes through
	 * onHandleIntent without effect.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.action.CANCEL";
		
	/** Broadcasts */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.broadcast.ERROR";
	
	/** Action parameters */
	private static final String PARAM_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String PARAM_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	private static final String PARAM_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	
	/** Preferences keys */
	private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$

	/** Default max age of a playlist before it is treated as stale */
	private static final long DAY_MS = 24 * 3600 * 1000l;
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms. This applies only when a LOAD intent carries no max-age
	 * extra; createLoadIntent always passes 0, so its loads skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MS = DAY_MS;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class sets it back to false, so later loads and expands on this instance also report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save so that a CANCEL intent can reach the loader in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1599834933_97f5f889af_PlaylistManager() {
        super("Shoutcastradio_1599834933_97f5f889af_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file without
     * an age check. If the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) { 
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599834933_97f5f889af_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Load the playlist from disk and prepare for playing. 
     * 
     * @param filename the playlist file name
     * @param maxAgeMillisecs the maximum age of a playlist in milliseconds before it is
     * treated as stale (0 or less disables the check)
     * 
     * @return the playlist if it exists and is fresh, else null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	
        if (playlistLoader != null) {
            try {
            	// The time is taken before loading, so the time the load itself takes does not
            	// count towards the age.
            	long now = System.currentTimeMillis();
                
                // Load the playlist
                playlistLoader.load(this, filename);
                
            	// On cancel or failure this returns null and leaves the status as the caller set
            	// it (LOADING).
            	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
            		// Playlist load cancelled or failed
            	}
            	else {
            		long then = playlistLoader.timestamp;
            		// Example: a timestamp of 1,000 and a now of 5,000 give an age of 4,000 ms,
            		// which is fresh under the one-day default. A negative age means the timestamp
            		// is in the future, and it counts as stale.
            		long age = now - then;
	            	
	                // Playlist is stale
	                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                	// A stale playlist is not returned, so the caller broadcasts
	                	// PLAYLIST_NOT_LOADED with status STALE.
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else { // Loading playlist is done
	                	// Ensure the audio service is prepared
	                	playlist = playlistLoader.read(this);
	                	setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(playlist);
	                }
            	}
            }
            catch (FileNotFoundException fnfe) {
            	// Kept apart from ERROR_LOADING so that receivers can tell a missing file from a
            	// read failure.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

	/**
	 * Get the status of the PlaylistLoader (determined by checking preferences)
	 * @param context the context whose preferences are read
	 * @return the saved status, or UNKNOWN if none was saved
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status, so other components can query it without binding to the
		// service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name. saveStatus only ever writes name().
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	
		return status;
	}
	
	/**
	 * @return the prefix used for all constants in this service
	 */
	public static String getPrefix() {
		// This matches the start of the action and broadcast names. The extra keys use a shorter
		// prefix without the class segment.
		return "com.mivorio.dev241078.app883936.Shoutcastradio_1599834933_97f5f889af.PlaylistManager.";
	}

	/** Preserve the current playlist */
	private static Playlist currentPlaylist;
	/**
	 * Static, so the value is shared with every caller and outlives a single service instance.
	 * EXPAND and SAVE both work from it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to disk. If there is no playlist or no filename, broadcast 
	 * the fact that we were unable to save.
	 * @param playlist the playlist
	 * @param filename the filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input goes straight to ERROR_SAVING, without passing through SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
    	// While SAVING is set, onDestroy leaves the loader alone and isSavingOrExpanding reports
    	// true.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Save the playlist to disk
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
    		playlistLoader.save(this, filename);
    		// The status is SAVED before the broadcast, so a receiver that calls getStatus sees
    		// the final value.
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(filename);
    	}
    	catch (IOException ioe) {
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	/**
	 * Set the current status of the PlaylistLoader and save it in the preferences
	 * (so that it can be retrieved with getStatus)
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts; the preference feeds getStatus for other components.
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}

	/** Broadcast that the playlist has been saved to the given file */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save a status in the preferences
	 * @param key the preferences key
	 * @param status the status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is readable before the next step
				// or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the current status
	 * @param filename the playlist file name, may be null
	 * @param playlistId the playlist id, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call setStatus before calling this.
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    static Playlist getCurrentPlaylist() {
    	return Shoutcastradio_1599834933_97f5f889af_PlaylistManager.currentPlaylist;
    }

    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
    }
    
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, so they must not run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish even when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
		    	if (playlistLoader.isPending() || playlistLoader.isRunning()) {
		    		// The loader is cancelled through its state field, while the expander has a
		    		// cancel() method.
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    }
		}
		    
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is written even for a request that the filename check then rejects.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(PARAM_FILENAME);
            	// The one-day default applies only when the extra is absent.
            	long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MS);
            	if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
            	}
            	else {
	            	// Load the playlist if it exists
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
	            	// Cancellation is checked first, so it wins over a loaded playlist. A
	            	// playlistExpander left over from an earlier EXPAND also counts.
	            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
	            	}
	            	else if (playlist != null) {
						if (playlist != null) { // Broadcast / display loaded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// currentPlaylist is set before the broadcast, so receivers calling
				    		// getCurrentPlaylist get this playlist.
				    		Shoutcastradio_1599834933_97f5f889af_PlaylistManager.currentPlaylist = playlist;
				            broadcastIntent.putExtra(PARAM_FILENAME, filename);
				            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
						}
	            	}
	            	else { // Broadcast error
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
		    			// after a loader cancel or failure.
		    			broadcastIntent.putExtra(PARAM_STATUS, status.name());
		    			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
	            	}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on currentPlaylist, so a load must complete first.
            	Playlist playlist = Shoutcastradio_1599834933_97f5f889af_PlaylistManager.currentPlaylist;
            	String playlistId;
                if (playlist != null) {
                	playlistId = playlist.id;
                	
	            	// A missing id reads as 0, which getStringArray rejects with
	            	// Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(PARAM_FILENAME);
	            	// Saving needs both the flag and a non-empty filename. A null filename gets
	            	// through here and is turned away by savePlaylist with ERROR_SAVING.
	            	final boolean save = !"".equals(filename) && intent.getBooleanExtra(Shoutcastradio_1599834933_97f5f889af_PlaylistManager.PARAM_SAVE_AFTER_EXPANDING, false);
	
	            	Playlist expandedPlaylist = null;
	            	// A cancel that came in before this point skips the expansion work.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
	    			}
	            	else if (playlist != null) {
		            	Resources res = getResources();
			            if (res != null) {
			            	// A new expander for each request becomes the one that onStartCommand
			            	// and onDestroy cancel.
			            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
			            
			            	if (playlistExpander != null) {
		
			            		final String[] files = res.getStringArray(filesResId);
				            	final String[] titles = res.getStringArray(titlesResId);
				            	final String[] descriptions = res.getStringArray(descriptionsResId);
				            	final String[] trackTypes = res.getStringArray(trackTypesResId);
			
				                // Expand the playlist
				                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			            	}
			            }
	            	}
	            	
	            	// Cancellation takes precedence over any expanded result.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
	            	}
            		else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	
		            	// Ensure the audio service has the expanded items
		            	AudioService.onPlaylistExpanded(playlist);
		            	
		            	// Broadcast / display expanded playlist
		            	if (expandedPlaylist != null) { // Store as current playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// currentPlaylist is replaced before the broadcast, so receivers see
				    		// the expanded playlist.
				    		Shoutcastradio_1599834933_97f5f889af_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
			    		}
					
            			// The save runs after the EXPANDED broadcast, so receivers get a second
            			// broadcast (SAVED or ERROR) and the status moves on to SAVING.
            			if (save) {
		            		savePlaylist(expandedPlaylist, filename);
			    		}
            		}
	            	else { // Broadcast error
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
	            	}
                }
                else { // Broadcast error
		    		// With no current playlist there is no id to report, so the error carries
		    		// neither a filename nor an id.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	// This saves currentPlaylist. If it is null, savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = Shoutcastradio_1599834933_97f5f889af_PlaylistManager.currentPlaylist;
            	String filename = intent.getStringExtra(PARAM_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, because onHandleIntent runs intents one
            // at a time and would only reach CANCEL after the running task ends.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
        		if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		
        		this.stopSelf();
            }
		}
		
        // super still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
