/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and also in private SharedPreferences, so the static status helpers
 * can read it from any ContextWrapper. A successful load or expand stores its result in the static
 * currentPlaylist. A later expand uses that playlist as its parent, and a later save writes it
 * out. Cancel requests are caught in onStartCommand on the main thread, so they can flag the
 * loader and expander the worker is busy with.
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

public class Radio248463_PlaylistManager extends IntentService
{
	/**
	 * Name of the private SharedPreferences file; setStatus writes only the STATUS_KEY entry into
	 * it.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev241078.app883936.Radio248463.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Radio248463.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.";
    
    /**
     * All actions share ACTION_PREFIX. The broadcasts sent back use the same prefix with
     * broadcast.* names, which getActionPrefix exposes.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Extra keys are always sent as EXTRA_PREFIX + "PlaylistManager." + one of these, e.g.
     * "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_FILENAME = "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "extra.SAVE_AFTER_EXPANDING";
    
    private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The worker thread writes these fields, and onStartCommand and onDestroy read them on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL request sets this, and nothing clears it. Once set, every load or expand still
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

    public Radio248463_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio248463_PlaylistManager");
    }

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	private static String getExtraPrefix()
	{
		return EXTRA_PREFIX;
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Local broadcasts stay inside this app's process. Every broadcast method depends on this
    	// field, which onCreate sets before any intent is handled.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker may still be inside onHandleIntent for an earlier intent.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    	{
    		this.cancelled = true;
    		
    		if (playlistLoader != null)
    		{
    			// onHandleIntent checks isCancelled on both the loader and the expander after the
    			// work returns.
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (playlistExpander != null)
    		{
    			playlistExpander.cancel();
    		}
    		
    		// stopSelf with no start id stops the service even if intents are still queued. The
    		// CANCEL intent is still passed to super below, and onHandleIntent ignores it.
    		this.stopSelf();
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
    	// A pending or running loader is cancelled on shutdown, except while the status is SAVING,
    	// so a save in progress is not marked cancelled. The expander is cancelled whatever the
    	// status.
    	if ((this.status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
    			(playlistLoader.isPending() || playlistLoader.isRunning()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
    	{
    		this.playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is persisted first, so isLoading reports true for the whole load.
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra(getExtraPrefix() + "PlaylistManager.extra.FILENAME");
            	// The default maxAge is 24*60*60*1000 = 86,400,000 ms, one day. createLoadIntent
            	// always sends 0, which turns off the age check in loadPlaylist.
            	long maxAge = intent.getLongExtra(getExtraPrefix() + "PlaylistManager." +
            			EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	
            	// A missing or empty name fails at once with ERROR_LOADING; broadcastError leaves
            	// out the filename extra when it is null.
            	if ((fileName == null) || "".equals(fileName))
            	{
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(fileName, null);
            		
            		return;
            	}
            	
            	Playlist playlist = this.loadPlaylist(fileName, maxAge);
            	
            	// Checked after loadPlaylist returns, so a cancel that arrived during the load
            	// overrides any result. The playlist is then not broadcast or stored, although
            	// loadPlaylist has already called AudioService.onPlaylistLoaded.
            	if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
            			((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
            	{
            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            		this.broadcastError(fileName, null);
            		
            		return;
            	}
            	
            	// A null playlist covers a missing file, a stale file, an IOException or a
            	// cancelled or failed loader. The not-loaded broadcast carries whatever status was
            	// set last.
            	if (playlist != null)
            	{
            		// This call also stores the playlist in currentPlaylist.
            		this.broadcastPlaylistLoaded(fileName, playlist);
            	}
            	else
            	{
            		this.broadcastPlaylistNotLoaded(fileName);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion always starts from the last loaded, expanded or set playlist; with
            	// none, it fails with ERROR_EXPANDING.
            	Playlist parent = currentPlaylist;
            	
            	if (parent == null)
            	{
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		
            		return;
            	}
            	
            	// Taken before expanding, so the error broadcasts below can still name the parent.
            	String playlistId = parent.id;
            	
            	String fileName = intent.getStringExtra(getExtraPrefix() + "PlaylistManager.extra.FILENAME");
            	
            	boolean saveAfterExpanding = false;
            	
            	// A save is only requested when the name is not empty. A null name still passes
            	// here, and savePlaylist then rejects it with ERROR_SAVING.
            	if (!"".equals(fileName))
            	{
            		saveAfterExpanding = intent.getBooleanExtra(getExtraPrefix() + "PlaylistManager." +
            				EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	
            	Playlist playlist = expandPlaylist(intent, parent);
            	
            	if (this.cancelled || ((this.playlistExpander != null) && this.playlistExpander.isCancelled()))
            	{
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, playlistId);
            		
            		return;
            	}
            	
            	if (playlist != null)
            	{
            		this.setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is given the parent, while the broadcast below makes the
            		// expanded playlist the new currentPlaylist.
            		AudioService.onPlaylistExpanded(parent);
            		
            		this.broadcastPlaylistExpanded(playlist);
            		
            		if (saveAfterExpanding)
            		{
            			// The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED
            			// before PLAYLIST_SAVED or the save error.
            			this.savePlaylist(playlist, fileName);
            		}
            	}
            	else
            	{
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action))
            {
            	this.setStatus(PlaylistStatus.SAVING);
            	// Writes whatever currentPlaylist holds. A null playlist or name ends in
            	// ERROR_SAVING plus an error broadcast.
            	this.savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + "PlaylistManager.extra.FILENAME"));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Builds the expanded playlist from four string-array resources whose ids come from intent
	 * extras. It first creates a new expander on the parent's id and folder and keeps it in
	 * playlistExpander, so a cancel can reach it. Returns null if the instance is already
	 * cancelled or no Resources are available.
	 */
	private Playlist expandPlaylist(Intent intent, Playlist parent)
	{
		Playlist playlist = null;
		
    	if (this.cancelled)
    	{
    		return null;
    	}
    	
        if (parent != null)
        {
            Resources resources = getResources();
            
            if (resources != null)
            {
            	this.playlistExpander = new Playlist.PlaylistExpander(parent.id, parent.folder);
            	
            	if (this.playlistExpander != null)
            	{
            		// Each of the four extras must hold a string-array resource id; 0 is the
            		// default when the extra is absent.
            		int resId = intent.getIntExtra(getExtraPrefix() + "PlaylistManager." +
            				EXTRA_FILES_RES_ID, 0);
            		
            		String[] fileNames = resources.getStringArray(resId);
            		
            		resId = intent.getIntExtra(getExtraPrefix() + "PlaylistManager." +
            				EXTRA_TITLES_RES_ID, 0);
            		String[] titles = resources.getStringArray(resId);
            		
            		resId = intent.getIntExtra(getExtraPrefix() + "PlaylistManager." +
            				EXTRA_DESCRIPTIONS_RES_ID, 0);
            		String[] descriptions = resources.getStringArray(resId);
            		
            		resId = intent.getIntExtra(getExtraPrefix() + "PlaylistManager." +
            				EXTRA_TRACK_TYPES_RES_ID, 0);
            		String[] trackTypes = resources.getStringArray(resId);
            		
            		
            		// The arrays are passed in the order files, titles, descriptions, track types;
            		// the expander decides how their entries pair up.
            		playlist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
            	}
            }
        }
        
		return playlist;
	}
	
	/**
	 * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist sees the
	 * new playlist. Sends the file name and the playlist id.
	 */
	private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		
    	final Intent intent = new Intent();
    	
    	intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    	
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	currentPlaylist = playlist;
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_FILENAME, fileName);
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_PLAYLIST_ID, playlist.id);
        
        this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The saved broadcast carries only the file name.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
    	final Intent intent = new Intent();
    	
    	intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_FILENAME, fileName);
        
        this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Like broadcastPlaylistLoaded, but it sends only the playlist id.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		
    	final Intent intent = new Intent();
    	
    	intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    	
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	currentPlaylist = playlist;
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_PLAYLIST_ID, playlist.id);
        
        this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status name, so a receiver can tell NOT_FOUND from STALE or ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String fileName)
	{
    	final Intent intent = new Intent();
    	
    	intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    	
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_STATUS, this.status.name());
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_FILENAME, fileName);
        
        this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Shared by every failure and cancellation; the status extra says which one, for example
	 * CANCELLED_EXPANDING. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
    	final Intent intent = new Intent();
    	
    	intent.setAction(getActionPrefix() + "broadcast.ERROR");
    	
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "PlaylistManager." +
        		EXTRA_STATUS, this.status.name());
        
        if (fileName != null)
        {
            intent.putExtra(getExtraPrefix() + "PlaylistManager." +
            		EXTRA_FILENAME, fileName);
        }
        
        if (playlistId != null)
        {
            intent.putExtra(getExtraPrefix() + "PlaylistManager." +
            		EXTRA_PLAYLIST_ID, playlistId);
        }
        
        this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Loads the file through a new loader kept in playlistLoader, so a cancel can reach it. It
	 * rejects the file as STALE when its timestamp is outside maxAge; otherwise it reads the
	 * playlist, sets FRESH and tells AudioService. Returns null on cancel, failure, staleness or
	 * IOException.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader == null)
		{
			return null;
		}
		
		try
		{
			// now is taken before the load, so time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			
			playlistLoader.load(this, fileName);
			
			if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
			{
				return null;
			}
			
			long loadedAt = this.playlistLoader.timestamp;
			long age = now - loadedAt;
			
			// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
			// 90,000,000 exceeds maxAge, so the file is STALE. A timestamp after now gives a
			// negative age, which is also STALE. maxAge 0 skips the check.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
			{
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = playlistLoader.read(this);
			
			this.setStatus(PlaylistStatus.FRESH);
    		AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe)
		{
			// This catch must come before the IOException one because FileNotFoundException is its
			// subclass, so a missing file becomes NOT_FOUND instead of ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Saves only when there is a playlist and a non-empty name. Any other case, or an IOException
	 * from save, falls through to ERROR_SAVING and an error broadcast; success returns early after
	 * SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (((playlist == null) || (fileName == null) || "".equals(fileName)) == false)
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// Replaces playlistLoader with one that wraps the playlist; onDestroy leaves it alone
			// while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, fileName);
				
				this.setStatus(PlaylistStatus.SAVED);
	    		this.broadcastPlaylistSaved(fileName);
				
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy stay the same.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		this.saveStatus(STATUS_KEY, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
				android.content.Context.MODE_PRIVATE);
		
    	if (preferences != null)
    	{
    		SharedPreferences.Editor prefsEdit = preferences.edit();
    		
    		if (prefsEdit != null)
    		{
            	prefsEdit.putString(key, value.name());
            	// commit blocks until the value is written. All setStatus calls come from
            	// onHandleIntent, so this runs on the worker thread.
            	prefsEdit.commit();
    		}
		}
    }
    
	/**
	 * maxAge 0 means the loaded file is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Radio248463_PlaylistManager.class);

    	intent.putExtra(getExtraPrefix() + "PlaylistManager." +
    			EXTRA_FILENAME, fileName);
    	intent.putExtra(getExtraPrefix() + "PlaylistManager." +
    			EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
	}

	/**
	 * Reads the persisted status, so any component can call it without the service running. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
        		Context.MODE_PRIVATE);
        
    	if (preferences != null)
    	{
    		if (preferences.contains(STATUS_KEY))
    		{
    			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		
    	return status;
    }
    
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
    	{
    		return true;
    	}
    	
    	return false;
	}

	/**
	 * Also true while EXPANDING, the step that may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
    	{
    		return true;
    	}
    	
    	return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	if (status == PlaylistStatus.EXPANDING)
    	{
    		return true;
    	}
    	
    	return false;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist that the next EXPAND uses as its parent and that a SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio248463_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
