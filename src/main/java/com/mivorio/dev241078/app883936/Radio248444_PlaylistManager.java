/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string, and reports each outcome through local
 * broadcasts whose actions and extras are the constants below. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through getStoredStatus and the is...() helpers without binding to the service. The playlist
 * last loaded or expanded is kept in a static field shared by every instance, and the expand and
 * save actions read it back, so one of those (or setCurrentPlaylist) has to come first. Cancel
 * requests arrive on the main thread in onStartCommand, which flags the running loader or
 * expander, and onHandleIntent checks those flags once each operation returns. AudioService is
 * told when a playlist loads fresh or is expanded.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio248444_PlaylistManager extends IntentService {
	
	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;
	
	
    /**
     * Every ACTION_ constant below is built from this prefix, but the EXTRA_ keys use their own
     * shorter prefix, so changing this string renames only the actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.";
    }

	/**
	 * Static initialisers call getActionPrefix, giving for example ACTION_LOAD =
	 * "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; 	
	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered with
	 * the local manager in this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";    
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra keys are shared with senders and receivers, which must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() of the status as it stood when the broadcast was built.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";    
    /**
     * The four resource-id extras name string-array resources read by the expand action, and each
     * one defaults to 0 when it is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Status is stored so that any client can check current status.
     */
    private  static final String SHARED_PREFERENCES_PLAYLIST_STATUS_KEY = "STATUS";    

	
	/**
	 * The name given to the IntentService worker thread.
	 */
	public Radio248444_PlaylistManager() {
		super("Radio248444_PlaylistManager");
	}

    /**
     * Current playlist status. Stored in shared preferences for persistence.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Playlist operations expressed as an IntentService can be cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Active playlist loader is stored here in case onStartCommand wants to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Active playlist expander is stored here in case onStartCommand wants to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Helper for sending intents to broadcast receivers.
	 */
	private LocalBroadcastManager broadcastManager;		
	
	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist skip
	 * the age check, whereas a LOAD intent without this extra falls back to one day (86400000 ms)
	 * in onHandleIntent.
	 */
	static Intent buildLoadIntent(final Context context, String filename) {
	    
	    final Intent i = new Intent(Radio248444_PlaylistManager.ACTION_LOAD, null, context,
                Radio248444_PlaylistManager.class);

        i.putExtra(Radio248444_PlaylistManager.EXTRA_FILENAME, filename);
        
        i.putExtra(Radio248444_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }    
	
    
	/**
	 * @param filename
	 * @param maxAgeMillis
	 * @return Playlist loaded from playlist file specified, or null
	 * if file is not stored locally or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
	    // Clear the previous loader's finished state.
	    loader = new Playlist.PlaylistLoader();	    
		
		// Stays null for a cancelled, failed, stale, missing or unreadable file, and the caller
		// tells these apart through status and the loader's flags.
		Playlist playlist = null;
		if (loader != null) {
			try {
			    // The time is taken before loading, and the age is dt = t - loader.timestamp.
			    final long t = System.currentTimeMillis();
				// The age check below uses loader.timestamp as it stands after this call.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
				    
                    // If playlist age not greater than than max age for refreshing,
                    // just load it into player.
                    final long dt = t - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and dt 3600000 (one hour) the test
                    // passes and the status is FRESH, while dt 90000000 fails and gives STALE. A
                    // negative dt (timestamp later than t) also counts as stale, unless
                    // maxAgeMillis is 0 or less, which skips the check entirely.
                    if (maxAgeMillis <= 0 || ( dt >= 0 && dt <= maxAgeMillis) ) {
	                    // read runs only on the fresh path, so a stale file's contents are never
	                    // turned into a Playlist or handed to AudioService.
	                    playlist = loader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
                    } else {
                    	setStatus(PlaylistStatus.STALE);
                    }
				}

			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}		
		return playlist;
	}
    
    
    /**
     * @return Last posted status.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        // Reads the same private preferences file that storeStatus writes, and returns UNKNOWN
        // when no status has been stored yet. valueOf throws IllegalArgumentException for a stored
        // string that names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFERENCES_PLAYLIST_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREFERENCES_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    } 
    
    
    /**
     * Update the current playlist. Stores only a reference to the playlist, not a copy.
     * @param latestPlaylist
     */
    static void setCurrentPlaylist(Playlist latestPlaylist) {
        // The field is static, so the value is seen by every caller in the process, and the expand
        // and save actions use whatever was set last.
        currentPlaylist = latestPlaylist;   
    }
    
    
    /**
     * Save playlist to file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);            
            // Saving reuses the loader field, and onDestroy leaves this loader running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);      
            if (loader != null) {
                try {
                    // SAVED is set and the broadcast sent only when save returns without an
                    // IOException.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }       
        }
    }

    
    /**
     * Save status in case we want to broadcast it at some later time.
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences write, so broadcastError, which reads
        // this.status, reports the value just set.
        this.status = status;
        storeStatus(SHARED_PREFERENCES_PLAYLIST_STATUS_KEY, status);
    }

    
    /**
     * Send broadcast notification containing name of file to which
     * playlist was saved.
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);     
        this.broadcastManager.sendBroadcast(i);
    }

    
    /**
     * Save specified status in shared preferences, so that any client can check it if it needs to.
     * @param key
     * @param status
     */
    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a poll made after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }        
    }    
    
    
    /**
     * Send broadcast notification indicating a failure.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The status comes from the field, which is why each error path above calls setStatus just
        // before broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist-id extras are left out when null, so receivers must check whether
        // they are present.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);      
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);            
        }
        this.broadcastManager.sendBroadcast(i);
    }    
    
    
    /**
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load succeeds, an expansion succeeds or setCurrentPlaylist is called.
        return currentPlaylist;     
    }
    
    
    /**
     * @param contextWrapper Context of activity that can create shared preferences object.
     * @return True if expanding playlist.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // These helpers read the persisted status rather than the live field, so any component
        // with a context can call them while the service is stopped. In that case they report
        // whatever status the last run left behind.
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * @param contextWrapper Context of activity that can create shared preferences object.
     * @return True if loading or expanding playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }   
    
    
    /**
     * @param contextWrapper Context of activity that can create shared preferences object.
     * @return True if saving or expanding playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    } 
    
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();    
 	      
        // Every broadcast helper depends on this manager, and IntentService delivers intents to
        // onHandleIntent only after onCreate has run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
    
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel loading if it's still running, unless we're just saving,
		// and cancel any expansion that is still running.
        if (this.status != PlaylistStatus.SAVING) { 
	        // While saving, the loader field holds the save loader, which is left to finish.
	        // Otherwise a pending or running load is cancelled by writing its state directly.
	        if (loader != null && (loader.isPending() || loader.isRunning())) {
	            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        // An expansion is cancelled regardless of status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();    
        }
                
	    super.onDestroy();
	}
	
	
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent i) {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (i != null) {
            final String action = i.getAction();
            
            if (ACTION_LOAD.equals(action)) {  
                
                // ===========================================================================
                // Load existing playlist from storage
                
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = i.getStringExtra(EXTRA_FILENAME);                
                // A LOAD intent without a max-age extra accepts files up to one day (86400000 ms)
                // old.
                final long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {                    
                    playlist = loadPlaylist(filename, maxAgeMillis);                    
                    // Cancellation is tested before success, so a cancel request yields
                    // CANCELLED_LOADING even when the file loaded.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {                                            
                        // Succesfully loaded playlist from storage.
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes the shared current playlist before the
                            // broadcast, so a receiver calling getCurrentPlaylist already sees it.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);                            
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(intent);                                                           
                        }                        

                    } else {
                        final Intent intent = new Intent();
                        
                        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);        
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed or was cancelled
                        // without throwing.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);              
                        this.broadcastManager.sendBroadcast(intent);
                    }
                    
                } else {
                    // A null or empty filename is rejected without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // ===========================================================================
                // Expand playlist using bundled resources
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion builds on the shared current playlist, and with none set it ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;     
                    
                    Playlist expansion = null;
                    final int filesResourceId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);        
                    final int titlesResourceId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                    
                    final String filename = i.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = (!"".equals(filename)
                            && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));                    
                    
                    // A cancel that arrived before expansion starts ends the intent here, without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);                        
                        return;
                        
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                        	// The new expander goes into the field before expand runs, so
                        	// onStartCommand and onDestroy can cancel it mid-expansion.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // The four arrays are passed together, and how their entries pair
                                // up is left to the expander.
                                expansion = expander.expand(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }                    

                    // Cancellation is tested before success, so a cancelled expander is reported
                    // as CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);                                              
                        broadcastError(null, playlistId);  

                    } else if (expansion != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Let AudioService know the playlist has been expanded.
                        AudioService.onPlaylistExpanded(playlist);
                            
                        if (expansion != null) {
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update service's copy of the playlist.
                            currentPlaylist = expansion;
                            intent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            this.broadcastManager.sendBroadcast(intent);                                                           
                        }                        
                        
                        // Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING, and receivers get the expansion
                        // broadcast first.
                        if (save) {
                            savePlaylist(expansion, filename);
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
                
                // ===========================================================================
                // Save the current playlist to a file.
                
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is current, and a null one ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);                    
                
                
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.
                          
            }
        }
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        // onStartCommand runs on the main thread, so it can flag the loader and expander while
        // onHandleIntent is busy on the worker thread.
        if (i != null) {
            if (ACTION_CANCEL.equals(i.getAction())) {

                // The flag is never cleared, so every later load or expand handled by this
                // instance reports itself as cancelled.
                cancelled = true;
                
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (this.expander != null) {
                    this.expander.cancel();
                }             
                
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(i, flags, startId);
    }    
}
