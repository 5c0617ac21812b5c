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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and reports
 * results as local broadcasts. CANCEL is acted on in onStartCommand. The status is also persisted
 * so the static queries can read it without a service instance.
 */
public class Shoutcastradio_1599837686_aa5bd33893_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev241078.app883936";
    /**
     * This is not the class's real name, because the generated part and PlaylistManager are joined
     * by a dot. Action strings must be built from PREFIX (see getPrefix), not from the class name.
     */
    private static final String CLASS = PACKAGE + "." + "Shoutcastradio_1599837686_aa5bd33893" + "." + "PlaylistManager";
    private static final String PREFIX = CLASS + ".";
    // Extras use the package name without the generated class part
    private static final String EXTRA_PREFIX = PACKAGE + "." + "PlaylistManager" + ".";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private final static String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String ERROR_ACTION = PREFIX + "broadcast.ERROR";
	
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The last loaded, expanded or set playlist
	private static Playlist lastPlaylist = null;
	/**
	 * loader, expander and cancelled are set from onStartCommand and onDestroy on the main thread
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private final static String PREFERENCES_NAME = CLASS;
	private final static String STATUS_KEY = "STATUS";
	  	
	public Shoutcastradio_1599837686_aa5bd33893_PlaylistManager() {
        super("Shoutcastradio_1599837686_aa5bd33893_PlaylistManager");
    }
	
	
	/**
	 * Return intent to load a playlist with the specified filename.
	 * 
	 * @param context The context
	 * @param filename The name of the file to load.
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent would
	    // fall back to one day.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	    return intent;
	}
    
	
    /**
     * Load a playlist optionally with a maximum age.  
     * 
     * @param filename The filename to load.
     * @param maxAge If greater than zero, the maximum age in milliseconds.
     *  An older playlist sets the status STALE and is not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader == null) {
    		return null;
    	}
    	
        try {
           // Taken before load so the time spent loading is not counted in the age.
           long now = System.currentTimeMillis();
           loader.load(this, filename);
            
           // If the loader was cancelled or failed, discard the playlist 
           if (loader.isCancelled() || loader.hasFailed()) {
        	    // Discard the playlist
        	    return null;
            } else {
                // Get the playlist age
                long age = now - loader.timestamp;
                
                // A timestamp in the future gives a negative age and also counts as stale.
                // Example: maxAge 86400000 (24 h) and a file saved 25 h ago give age 90000000, so
                // the status is STALE.
                if (maxAge > 0l && (age < 0l || age > maxAge)) {
                	// The playlist was loaded but is too old
                	setStatus(PlaylistStatus.STALE);
                	// Returning null makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with
                	// status STALE.
                	return null;
                }
                // Create the playlist
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                
                // Pass the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
            }
       } catch (FileNotFoundException e) {
    	    // The file does not exist
    	    setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException. Any
            // other read failure ends as ERROR_LOADING with a null playlist.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
   	   
       return playlist;
    }
    

	
	/**
     * Read the last saved status from shared preferences.
     * 
     * @param context The context
     * @return The status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN when no status was ever saved.
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	
       	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
       	if (preferences != null && preferences.contains(STATUS_KEY)) {
       		// valueOf throws IllegalArgumentException if the stored name matches no constant, so
       		// renaming a PlaylistStatus constant breaks statuses already saved.
       		value = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
       	} 
       	return value;	    	
    }

    public static String getPrefix() {
        return PREFIX;
    }

    
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }
    
    /**
     * Save the specified playlist under the specified name.
     * 
     * @param playlist The playlist to save
     * @param name The filename to save to
     */
    private void savePlaylist(Playlist playlist, String name) {
    	// A null or empty name, or nothing to save, ends as ERROR_SAVING. A null name gives an
    	// error broadcast without a filename.
    	if (playlist == null || name == null || "".equals(name)) {
    	    setStatus(PlaylistStatus.ERROR_SAVING);
    	    broadcastError(name, null);
    	    return;
    	}

    	setStatus(PlaylistStatus.SAVING);
		// While the status is SAVING, onDestroy leaves this loader running, so a save is not cut
		// off when the service stops.
		loader = new Playlist.PlaylistLoader(playlist);
 		
    	if (loader == null) {
    		return;
    	}
		try {
			loader.save(this, name);
			// The status is SAVED before the broadcast, so a receiver calling readStatus sees it.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(name);
		} catch (IOException e) {
			e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(name, null);
		}
    }
    
    
	
	/**
	 * Set the current status and save it to shared preferences.  
	 * 
	 * @param status The new status
	 */
	private void setStatus(PlaylistStatus status) {
    	// Broadcasts send the field, not the preference, so set the status before broadcasting.
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
	
	
	private void broadcastPlaylistSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(PLAYLIST_SAVED_ACTION);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * Save the specified status under the specified key to 
	 * shared preferences.  
	 * 
	 * @param key The preference key
	 * @param status The status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
       	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
       	if (preferences != null) {
           	SharedPreferences.Editor editor = preferences.edit();
           	if (editor != null) {
           		editor.putString(key, status.name());
           		// commit writes synchronously, so readStatus elsewhere sees the value as soon as
           		// setStatus returns. Blocking is acceptable because callers run on the worker
           		// thread.
           		editor.commit();
           	}
       	}	    	
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast
	    Intent intent = new Intent();
	        intent.setAction(ERROR_ACTION);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Receivers tell error kinds apart by this status, so callers set it first.
	    	intent.putExtra(EXTRA_STATUS, status.name());
	    	
    	if (filename != null) {
	        intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
        broadcaster.sendBroadcast(intent);
	}


	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}


	/**
	 * Reads the persisted status, so it needs no service instance and reports whatever status was
	 * saved last.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// onDestroy can run on the main thread while onHandleIntent is still busy, for example
		// after stopSelf from a cancel. A running save is left alone; only loads are marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader if necessary
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }

        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the checks, so isLoadingOrExpanding is true from the
			// start.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Get the maximum number of milliseconds for which the file can be cached (default one day)
			long maxAge =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the specified filename with the maximum age
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Cancellation wins over a loaded playlist, which is then not stored in lastPlaylist.
			// An expander cancelled by an earlier EXPAND also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Cancelled
	    	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    broadcastError(filename, null);
	    	    return;
			} else if (playlist != null) {
				// We have successfully loaded a playlist, broadcast its id  
				if (playlist != null) {
					// Broadcast the playlist upon completion
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Stored before the broadcast so a receiver calling getLastPlaylist gets this
			        // playlist.
			        lastPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// Failed to load a playlist, broadcast the error
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
		        // ERROR_LOADING.
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(broadcastIntent);			
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Get the last created playlist
			Playlist lastPlaylist = getLastPlaylist();
			// EXPAND needs a playlist from an earlier load, expand or setLastPlaylist.
			if (lastPlaylist == null) {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, null);
			    return;
			}
			String playlistId = lastPlaylist.id;
			// All four resource ids must be supplied. The default 0 is not a valid resource id,
			// and getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename with the flag set still reaches
			// savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpand = "".equals(filename) ? false : intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
	    	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    broadcastError(null, lastPlaylist.id);
	    	    return;
			} else if (lastPlaylist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					// The expanded playlist keeps the last playlist's id and folder.
					expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.folder);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}				
			}
			
			if (expander != null && expander.isCancelled()) {
				// Cancelled
	    	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    broadcastError(null, playlistId);
	    	    return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(lastPlaylist);
				if (playlist != null) {
					// Broadcast the playlist
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Qualified because the local lastPlaylist shadows the static field. This
			        // replaces the stored playlist with the expanded one.
			        Shoutcastradio_1599837686_aa5bd33893_PlaylistManager.lastPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcaster.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so the status goes EXPANDED, then SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(playlist, filename);
				}
			} else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no stored playlist this ends as ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do, cancelling is handled in onStartCommand
		}
	}	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread because onHandleIntent only sees queued intents after
		// the current one finishes, too late to stop it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel the loader if necessary
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
		    if (expander != null) {
		    	expander.cancel();
		    }
		    
		    // The cancel intent is still passed on below; onHandleIntent does nothing for it.
		    stopSelf();
		} 
    	
        return super.onStartCommand(intent, flags, startId);
	}
	
	
}
