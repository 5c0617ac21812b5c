/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step also records a PlaylistStatus
 * in private shared preferences, so other components can check progress through the static
 * getStatus helpers. A load reads a named file through Playlist.PlaylistLoader, can reject it by
 * age, and hands it to AudioService. An expand builds a new playlist from the static lastPlaylist
 * plus four string-array resources through Playlist.PlaylistExpander, and can then save it. Cancel
 * intents are caught in onStartCommand on the main thread, which sets volatile flags that the
 * worker thread checks between steps.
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

public class Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager extends IntentService {
    /**
     * Prefix for both the command actions and the broadcast actions; getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX =
        "com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager.";

    // COMMANDS
    private final static String
        ACTION_LOAD =   ACTION_PREFIX + "action.LOAD",
        ACTION_SAVE =   ACTION_PREFIX + "action.SAVE",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a shorter namespace than ACTION_PREFIX, so senders and receivers must use
     * these constants rather than build the keys from the prefix.
     */
    private final static String
            EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

    // CALLBACKS
    private final static String 
    	BROADCAST_ = ACTION_PREFIX + "broadcast.",
    	BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED",
    	BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED",
    	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED",
    	BROADCAST_ERROR = BROADCAST_ + "ERROR";
    
    /**
     * Private preference file that holds the latest status under KEY_STATUS, so the static query
     * helpers can read progress without a reference to the service instance.
     */
    private final static String
        PREFERENCE_FILE_KEY = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835086_128e0d5d6c.PlaylistManager";

    private final static String KEY_STATUS = "STATUS";
	
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted status; it is volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance; loads and expands replace it, while saves
     * and expands read it as their input.
     */
    private static Playlist lastPlaylist;
    /**
     * Set only by onStartCommand and never cleared, so once a cancel arrives it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander, so that onStartCommand and onDestroy can cancel a
     * job that is still running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager() {
        super("Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check and accept any saved version; load
     * intents built without this extra default to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599835086_128e0d5d6c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS,
            0L);

        return intent;
    }

    /**
     * Returns null and leaves a status when the load fails. NOT_FOUND means the file is missing,
     * ERROR_LOADING means an IO error, and STALE means the file is too old. If the loader reports
     * cancelled or failed without throwing, the status stays LOADING. For example, with
     * maxAgeMillis 86400000 and a file saved two days earlier, the age is 172800000, which is
     * above the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// The time is taken before load runs, so the age is measured from when the request
	        	// started.
	        	long timestampMillis = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	if (maxAgeMillis <= 0) { // load any version
	            		playlist = loader.read(this);
		                setStatus(PlaylistStatus.FRESH);
	            	} else {
	            		long ageMillis = timestampMillis - loader.timestamp;
	            		
	            		// A negative age, meaning the saved timestamp is later than now, is also
	            		// treated as stale.
	            		if (ageMillis < 0 || ageMillis > maxAgeMillis) {
	            			setStatus(PlaylistStatus.STALE);
	            			return playlist;
	            		} else {
	            			playlist = loader.read(this);
	            			setStatus(PlaylistStatus.FRESH);
	            		}
	            	}
	            	// AudioService is told only on the success path, before onHandleIntent sends
	            	// its loaded broadcast.
	            	AudioService.onPlaylistLoaded(playlist);
	            }
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; any ContextWrapper in the app can call
     * it because it reads the shared preference file directly.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE commands will use.
     */
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or an empty file name with ERROR_SAVING. Otherwise it replaces the
     * loader field with one that wraps the playlist, saves it, and ends with SAVED and a saved
     * broadcast, or with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Updates the in-memory field and the persisted copy together, so the static helpers and the
     * broadcasts report the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is in the file before the next step or broadcast;
     * this blocking is acceptable because callers run on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Always carries the current status name, so callers must call setStatus before this method;
     * the file name and id are added only when they are non-null.
     */
    private void broadcastError(String currentPlaylistFilename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (currentPlaylistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, currentPlaylistFilename);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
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

        // Created here because every broadcast helper depends on it, and IntentService calls
        // onHandleIntent only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled on destroy, but not while the status is SAVING, so a save is
        // not cut off; the expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age in milliseconds for a saved playlist to be considered still fresh
                // Default max age is 86400000 milliseconds (1 day)
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                
                // A null or empty file name fails at once with ERROR_LOADING and no load attempt.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel flag seen after loading overrides whatever status loadPlaylist
                    // set, and replaces it with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                        	if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // lastPlaylist is updated before the broadcast, so receivers that
                                // call getLastPlaylist see the new playlist.
                                lastPlaylist = loadedPlaylist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }  
                        } else {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Carries the status that loadPlaylist left, so receivers can tell
                        	// STALE, NOT_FOUND and ERROR_LOADING apart.
                        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                        } 

                    } 
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once into a local, so a setLastPlaylist call during
                // expansion does not change the seed partway through.
                Playlist seedPlaylist = lastPlaylist;
                if (seedPlaylist != null) {
                    String seedPlaylistId = seedPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the file name is not empty; a
                    // missing extra counts as false.
                    boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // First cancel check, made before any resources are read.
                    if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, seedPlaylist.id);
	                    return;
	            	} else {
	                	if (seedPlaylist != null) {
			                Resources resources = getResources();
			                if (resources != null) {
			                	expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.folder);
			                	if (expander != null) {
					                // The four resource ids name parallel string arrays that are
					                // passed together to expand.
					                String[] files = resources.getStringArray(filesResId);
					                String[] titles = resources.getStringArray(titlesResId);
					                String[] descriptions = resources.getStringArray(descriptionsResId);
					                String[] trackTypes = resources.getStringArray(trackTypesResId);
					                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
			                	}
			                }
	                	}
	                }
                	
	                // Second cancel check, after expansion, since a cancel can arrive while expand
	                // runs.
	                if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, seedPlaylistId);
	            	} else {
		                if (playlist != null) {
		                    setStatus(PlaylistStatus.EXPANDED);
		                    // AudioService receives the seed playlist here, not the expanded one.
		                    AudioService.onPlaylistExpanded(seedPlaylist);
		                    
		                    if (playlist != null) {
		                        Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        
		                        lastPlaylist = playlist;
	
		                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                        broadcastManager.sendBroadcast(broadcastIntent);
		                    }
		                    // The save runs after the expanded broadcast, and savePlaylist moves
		                    // the final status from EXPANDED to SAVED or ERROR_SAVING.
		                    if (save) {
		                        savePlaylist(playlist, playlistFilename);
		                    }
		                } else {
		                    setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    broadcastError(null, seedPlaylistId);
		                }
	            	}
                } else {
                    // Without a seed playlist nothing can be expanded, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this moment, which may be null;
                // savePlaylist then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with the current job. The cancel intent is still passed to super
        // afterwards, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
        	stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
	}
}
