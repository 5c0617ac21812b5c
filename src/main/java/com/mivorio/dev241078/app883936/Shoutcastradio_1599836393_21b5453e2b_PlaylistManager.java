/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress goes both into the volatile status field and
 * into SharedPreferences under "STATUS", so the static helpers such as isLoading can read it from
 * any context. The last loaded or expanded playlist sits in a static field that expand and save
 * work on, so a load or setCurrentPlaylist must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander while
 * onHandleIntent checks those flags after each step.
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

public class Shoutcastradio_1599836393_21b5453e2b_PlaylistManager extends IntentService {
    //Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.";
    /**
     * Every action string starts with ACTION_PREFIX, which getActionPrefix hands out to callers.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
                          ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
                          ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
                          ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    //Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    //Intent Extras
    private static final String  EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                          EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                          EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                          EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                          EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                          EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS",
                          EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS",
                          EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";

    //SharedPreferences name
    private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    //The current playlist
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the status that is also persisted; broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast helper relies on it being non-null.
     */
    private LocalBroadcastManager broadcaster;
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Yields UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus status = getStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, because the freshness
     * test passes when maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Shoutcastradio_1599836393_21b5453e2b_PlaylistManager() {
        // The string names the worker thread.
        super("Shoutcastradio_1599836393_21b5453e2b_PlaylistManager");
    }

	@Override
    public void onCreate() {
		super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Stop any loader that is running
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so isLoading reports true during the load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends with ERROR_LOADING and never creates a loader.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancel flags wins over the result, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    // broadcastPlaylistLoaded also stores the playlist as currentPlaylist.
                    broadcastPlaylistLoaded(playlist, filename);
                } 
            }
	
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // A local snapshot, so the whole expand uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if(currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Each missing resource id defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename still passes here, and
                // savePlaylist then ends with ERROR_SAVING.
                boolean save = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // The flag may have been set by a cancel intent received while earlier work was
                // queued.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if(currentPlaylist != null) {
                	Resources resources = getResources();
					if(resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it
						// mid-expand.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
						if(expander != null) {
							// The four arrays are read from resources and passed together to
							// expand.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesString = resources.getStringArray(trackTypesResId);
							playlist = expander.expand(files, titles, descriptions, trackTypesString).build();
						} 
					}
                }
                
                // Cancellation is checked before the null result, so a cancelled expand reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if(playlist == null) {  //Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                }

                AudioService.onPlaylistExpanded(currentPlaylist);
                
                // broadcastPlaylistExpanded makes the expanded playlist the new currentPlaylist.
                broadcastPlaylistExpanded(playlist);

                // The save runs after the EXPANDED broadcast, so receivers see the expand result
                // before SAVED or an error.
                if(save) {
                    savePlaylist(playlist, filename);
                }
                
            }
            
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; if it is null, savePlaylist sets ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running instead of waiting behind it.
		if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which cancels whatever is still pending or running;
                // the cancel intent itself is still queued by super and does nothing in
                // onHandleIntent.
                stopSelf();
            }
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// A new loader per call, stored in the field so cancel requests can reach it.
    	loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if(loader != null)  {
            try {
                // The time is taken before load, so time spent opening does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancel or failure returns null without changing the status.
                if(loader.isCancelled() || loader.hasFailed()) return newPlaylist;
                // Example: now = 1,000,000 and timestamp = 999,000 give an age of 1,000 ms, within
                // the default 86,400,000, so the file is FRESH. A timestamp later than now gives a
                // negative age, which is STALE unless maxAgeMillis <= 0.
                long fileAgeMillis = now - loader.timestamp;
                if((maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))) {
                    newPlaylist = loader.read(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(newPlaylist);
                } else {
                    //Not fresh
                    setStatus(PlaylistStatus.STALE);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist writes it; while status is SAVING, onDestroy leaves this
        // loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader != null) {
            try {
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
    
    private void setStatus(PlaylistStatus status) {
        // Every change is persisted at once, so getStatus in other components matches the service.
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Loading replaces the shared playlist as a side effect of broadcasting.
        currentPlaylist = playlist;
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and playlist id only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) { 
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) { 
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs; its boolean result is not checked.
                editor.commit();
            }
        }
    }
}
