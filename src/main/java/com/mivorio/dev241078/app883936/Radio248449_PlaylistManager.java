/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one queued
 * intent at a time, and reports each outcome as a local broadcast. The playlist in use lives in a
 * static field that outlives any one service instance: a successful load sets it, an expand
 * replaces it and a save writes it out. Every status change is kept in a volatile field and also
 * committed to SharedPreferences, so other components can poll it through readStatus and the is…
 * helpers. Cancel requests are caught in onStartCommand on the main thread, so they reach a loader
 * or expander that is still running, and onDestroy stops pending or running work.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio248449_PlaylistManager extends IntentService {
	
    /**
     * Static, so it is shared by every instance and by the static getter and setter, and it stays
     * set after the service is destroyed for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * change its state on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true in onStartCommand when a cancel intent arrives. It is checked after a load ends
     * and before an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * The last value passed to setStatus. Error and not-loaded broadcasts send its name, so
     * receivers learn why an action failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio248449_PlaylistManager() {
        super(Radio248449_PlaylistManager.class.getSimpleName());
    }


	/**
     * Creates an intent that makes this service load the given playlist file.
     * If the service is already performing a task, this action
     * request will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so it is queued here and not resolved by other
        // apps.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio248449_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness test, because it accepts any
        // maxAgeMillis <= 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	//0 => the file's age is not checked
        return intent;
    }


	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			// Committed before any work starts, so isLoading in other components is already
    			// true while the file is read.
    			setStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// The one-day default applies only when the extra is absent. Intents from
    			// createLoadIntent always carry 0.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
    					DEFAULT_LOAD_PLAYLIST_MAX_AGE_MILLISECS);
    	        // A null or empty filename skips loading and reports ERROR_LOADING.
    	        if (filename != null && !"".equals(filename)) {
    			    
    	        	Playlist lastPlaylist = loadPlaylist(filename, maxAge);

    	    	    // Cancellation is tested after loadPlaylist returns, so a cancel during the
    	    	    // load gives CANCELLED_LOADING even if a playlist was read. That playlist is
    	    	    // dropped and currentPlaylist keeps its old value.
    	    	    if (cancelled || (loader != null && loader.isCancelled()) ||
    	    	    		(expander != null && expander.isCancelled())) {
    	    		    setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		
    	    			broadcastError(filename, null);
    	    	    }
    	        	else if (lastPlaylist != null) {

    	        		
	        		    if (lastPlaylist != null) {
	        			    Intent broadcastIntent = new Intent();
	        			    broadcastIntent.setAction(
	        					    Radio248449_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	        			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        			    // currentPlaylist is replaced only here, after a load that was not
	        			    // cancelled.
	        			    currentPlaylist = lastPlaylist;
	        			    
	
	        			    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
	        			    broadcastManager.sendBroadcast(broadcastIntent);
	        		    }
	        		}
    	        	else {
    	        		// The status field says why nothing was loaded: STALE, NOT_FOUND or
    	        		// ERROR_LOADING. It stays LOADING when the loader reports failure without
    	        		// throwing.
    	        		Intent broadcastIntent = new Intent();
    	        		broadcastIntent.setAction(
    					    Radio248449_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        		broadcastManager.sendBroadcast(broadcastIntent);
    	        	}
    		    }
    	        else {
    	        	setStatus(PlaylistStatus.ERROR_LOADING);

    	        	broadcastError(filename, null);
    			}
            }
            else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
        		// Snapshot of the static field, so a setCurrentPlaylist call during the expand
        		// does not change which playlist is expanded.
        		Playlist theLastPlaylist = currentPlaylist;
        		if (theLastPlaylist != null) {
        			String theLastPlaylistId = theLastPlaylist.id;
    					
			        String[] filenames;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
			        Resources resources;
			        Playlist newPlaylist = null;
			        int filenamesResId = intent.getIntExtra(
					        EXTRA_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(
					        EXTRA_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(
					        EXTRA_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(
					        EXTRA_TRACK_TYPES_RES_ID, 0);
	
			        String filename = intent.getStringExtra(EXTRA_FILENAME);
			        // "".equals(null) is false, so a null filename passes this test. savePlaylist
			        // then reports ERROR_SAVING for it.
			        boolean savePlaylistAfterExpands =
			        		(!"".equals(filename) &&
						            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			        // A cancel that arrived before the expand began is reported with the current
			        // playlist's id, and the expander is never created.
			        if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
						broadcastError(null, theLastPlaylist.id);
						return;
			        }
	        		else if (theLastPlaylist != null &&
			                (resources = getResources()) != null)
			        {
				        expander = new Playlist.PlaylistExpander(
						        theLastPlaylist.id, theLastPlaylist.folder);
					
				        if (expander != null) {
					        filenames = resources.getStringArray(
							        filenamesResId);
					        titles = resources.getStringArray(
							        titlesResId);
					        descriptions = resources.getStringArray(
							        descriptionsResId);
					        trackTypes = resources.getStringArray(
							        trackTypesResId);
						    // The four string arrays come from the resource ids in the intent and
						    // are passed in this order. build() yields a new Playlist, so the
						    // snapshot is not replaced in place.
						    newPlaylist = expander.expand(
		                            filenames, titles,
		                            descriptions,
		                            trackTypes
                                    ).build();
				        }
	        		}

    	    	    // A cancel during the expand wins over a finished result, and newPlaylist is
    	    	    // dropped.
    	    	    if (expander != null && expander.isCancelled()) {
    	    		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		
					    broadcastError(null, theLastPlaylistId);
    	    	    }
	        		else if (newPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);


                        // AudioService receives the pre-expansion snapshot, before currentPlaylist
                        // is switched to newPlaylist.
                        AudioService.onPlaylistExpanded(theLastPlaylist);
	        		    if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Radio248449_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
	        		    }
	    
	        		    // The save runs after the EXPANDED broadcast. Receivers then see the
	        		    // status move to SAVING and then to SAVED or ERROR_SAVING, each with its
	        		    // own broadcast.
	        		    if (savePlaylistAfterExpands) {
	        			    savePlaylist(newPlaylist, filename);
	        		    }
	        		}
			        else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	
					    broadcastError(null, theLastPlaylistId);
					}
        		}
			    else {
				    // There is no current playlist to expand, so the error carries neither a
				    // filename nor an id.
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    
					broadcastError(null, null);
				}
            }
            else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			
        		// Saves whatever currentPlaylist holds when this intent is handled. A null
        		// playlist or filename gives ERROR_SAVING.
        		savePlaylist(currentPlaylist,
        				intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //do nothing inside onHandleIntent... the cancelled field
                //is set in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * loader or expander that the worker thread is still running. super is still called, so the
     * cancel intent is also queued and ends up as the no-op branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On success it reports SAVED with a saved broadcast. An invalid argument or an IOException
     * gives ERROR_SAVING and an error broadcast. The saving loader is stored in the loader field,
     * so a cancel intent can also mark it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
        		filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    	    
			broadcastError(filename, null);
        }
        else {
        	setStatus(PlaylistStatus.SAVING);
        	
        	loader = new Playlist.PlaylistLoader(playlist);
    	    if (loader == null) {
    	        return;
    	    }
    	    try {
    		    loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

            	broadcastPlaylistSaved(filename);
                return;
    	    }
    	    catch (IOException e) {
    		    e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
    		    
    			broadcastError(filename, null);
    	    }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file's
     * timestamp is fresh enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	        try {
	        	// The time is taken before the load starts. Worked example: maxAge 86,400,000 with
	        	// a timestamp 7,200,000 ms earlier gives FRESH. A timestamp in the future gives a
	        	// negative age, which counts as STALE.
	        	long currentTime = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
		        	long age = currentTime - loader.timestamp;
		        	if (maxAgeMillis <= 0 ||
		        			(age >= 0 && age <= maxAgeMillis)) {
						Playlist newPlaylist = loader.read(this);
			    		setStatus(PlaylistStatus.FRESH);

			        	// AudioService is told about the new playlist here, before onHandleIntent
			        	// checks for cancellation.
			        	AudioService.onPlaylistLoaded(newPlaylist);
			        	
		        		return newPlaylist;
		        	}
		        	else {
			    		setStatus(PlaylistStatus.STALE);
	            	}
	        	}	
	        }
	        catch (FileNotFoundException e) {
	    		// This catch must come before the IOException one, because FileNotFoundException
	    		// is a subclass of IOException.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return null;
    }

    /**
     * Each step of the cycle is visible both in this instance and, through the preference, to
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Radio248449_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	// commit() writes synchronously on the worker thread, so readStatus sees the new
            	// value as soon as setStatus returns.
            	editor.commit();
            }
        }
    }

    /**
     * Sends the status most recently set. A null filename or id is left out of the broadcast, not
     * sent as an empty extra.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Radio248449_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {	//null => operation did not target specific file
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must be assigned before any broadcast. The service lifecycle runs onCreate before
    	// onStartCommand and before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone. Only a pending or running load is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
    	}
    	if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            //TODO: Can we find a way to allow this to continue running until canceled?
    		expander.cancel();
    	}
    	super.onDestroy();
    }
	
	/**
	 * Returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
	    if (preferences != null && preferences.contains(KEY_STATUS)) {
	    	result = PlaylistStatus.valueOf(preferences.getString(
	    			KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, as does an expand that may end in a save.
		return (status == PlaylistStatus.SAVING ||
				(status == PlaylistStatus.EXPANDING));
	}


/** ======================>> STATIC METHODS <<==================================== */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist directly, with no broadcast. The next expand or save intent to
     * be handled will use it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio248449_PlaylistManager.currentPlaylist = playlist;
    }

    private static final String PREFS_PLAYLIST = "com.mivorio.dev241078.app883936.Radio248449.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms.
	 */
	static final long DEFAULT_LOAD_PLAYLIST_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; //one day old
	
    // Intent action names
    private static final String ACTION_LOAD =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.action.CANCEL";
    
	// broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
    		"com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.broadcast.ERROR";
    
    
    // intent extras
    public static final String EXTRA_FILENAME =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
    
	/**
	 * Matches the ACTION_ and BROADCAST_ names but not the EXTRA_ names, which lack the
	 * "Radio248449." part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Radio248449.PlaylistManager.";
	}


}
