/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. Load reads a file
 * through Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander. Save writes the current playlist. The
 * loaded or expanded playlist is kept in a static field that expand and save read back. Every
 * status change is held in a field and also stored in shared preferences under "STATUS", so
 * readStatus can report progress from any context.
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

public class Shoutcastradio_1599836081_d7c78fadab_PlaylistManager extends
        											IntentService
{

	/**
	 * Only ever set to true, by a cancel intent on the main thread. The worker thread reads it,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus. The error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced by each load and each save. onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created fresh for each expand. Both cancel paths call its cancel().
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single intent and a single service instance. It is set by a
	 * successful load or expand, or by setCurrentPlaylist, and it is read by expand and save.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1599836081_d7c78fadab_PlaylistManager()
	{
		super("Shoutcastradio_1599836081_d7c78fadab_PlaylistManager");		
	}

	
	/**
	 * Builds an explicit intent that onHandleIntent handles as a load of filename. The zero max
	 * age takes the maxAge<=0 branch in loadPlaylist, so the file's timestamp is never compared.
	 */
	static Intent buildLoadIntent(Context context, String filename)
    {
	    Intent intent=new Intent(ACTION_LOAD, null, 
	    					context, 
	    					Shoutcastradio_1599836081_d7c78fadab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, (long)0); // Always load
        
        return intent;
    }
	
	

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and its timestamp
	 * passes the age test. Otherwise it returns null and leaves the reason in status. On success
	 * AudioService is told before the caller sends its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result=null;
		loader=new Playlist.PlaylistLoader();
		
		if (loader!=null)
		{
			
			try
			{
				// Taken before load so the age is measured from when this load started.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				// If load was cancelled or failed, the result stays null and the status stays as
				// the caller left it (LOADING).
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					long age=now-loader.timestamp;
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE. A timestamp later than now gives
					// a negative age, which is also STALE.
					if ((maxAge<=0) || ((age>=0) && (age<=maxAge)))
					{
						result=loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			}
			catch (FileNotFoundException notFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
	 * broadcast, and so does an IOException from save. Only the success path returns early, after
	 * SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist!=null) &&
			(filename!=null) &&
			(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader=new Playlist.PlaylistLoader(playlist);
			
			if (loader!=null)
			{
				try
				{
					loader.save(this, filename);
		        	
					setStatus(PlaylistStatus.SAVED);
		        	broadcastPlaylistSaved(filename);
		        	
					return;
				}
				catch (IOException e)
				{
		  	  			e.printStackTrace();
		  	  	 }
			}
    	}
		
		// Reached on every failure path, because the success branch returns before this point.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// failure
		broadcastError(filename, null);
	}

	
	/**
	 * The load, expand, save and cancel actions and all broadcast names are built on this prefix.
	 */
	private static final String ACTION_PREFIX="com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab"
												+".PlaylistManager.";
	
	private static final String ACTION_LOAD=ACTION_PREFIX
											+"action.LOAD";
	
	private static final String ACTION_EXPAND=ACTION_PREFIX
												+"action.EXPAND";
	
	private static final String ACTION_SAVE=ACTION_PREFIX
											+"action.SAVE";
	
	private static final String ACTION_CANCEL=ACTION_PREFIX
												+"action.CANCEL";

	private static final String BROADCAST_PREFIX=ACTION_PREFIX+"broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX
														+"PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX
																+"PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX
															+"PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX
														+"PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR=BROADCAST_PREFIX+"ERROR";
	
	/**
	 * Extras use a shorter key prefix than the actions, so callers must use these constants and
	 * not rebuild the keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_FILENAME="com.mivorio.dev241078.app883936.PlaylistManager."
												+"extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID="com.mivorio.dev241078.app883936.PlaylistManager."
													+"extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS="com.mivorio.dev241078.app883936.PlaylistManager."
											+"extra.STATUS";

	private static final String EXTRA_MAX_AGE="com.mivorio.dev241078.app883936.PlaylistManager."
												+"extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID="com.mivorio.dev241078.app883936.PlaylistManager."+
													"extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID="com.mivorio.dev241078.app883936.PlaylistManager."+
													"extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev241078.app883936.PlaylistManager."+
															"extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev241078.app883936.PlaylistManager."+
														"extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev241078.app883936.PlaylistManager."+
															"extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the worker moves on to its next
	 * step.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPrefs=getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager", 0);
		if (sharedPrefs!=null)
		{
			SharedPreferences.Editor sharedPrefsEditor=sharedPrefs.edit();
			if (sharedPrefsEditor!=null)
			{
				sharedPrefsEditor.putString(key, value.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the status last stored by any instance, and returns UNKNOWN if none was stored yet. A
	 * stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs=ctx.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836081_d7c78fadab.PlaylistManager", 0);
		if ((sharedPrefs!=null) && (sharedPrefs.contains("STATUS")))
		{
			result=PlaylistStatus.valueOf(sharedPrefs.getString(
											"STATUS", 
											PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist=list;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Convenience method, checks the service status
	 * 
	 * @return true if expanding the current playlist
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status=readStatus(ctx);
		return (status==PlaylistStatus.SAVING)
				|| (status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Convenience method, checks the service status to see if it is loading or expanding
	 * @return true if loading or expanding the current playlist
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status=readStatus(ctx);
		return (status==PlaylistStatus.LOADING)
				|| (status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * All status changes go through here so that the field, used in broadcasts, and the stored
	 * copy, read by readStatus, stay equal.
	 */
	private void setStatus(PlaylistStatus newValue)
	{
		this.status=newValue;
		putStatus("STATUS", newValue);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed. Filename and id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent msg=new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
		{
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if (id!=null)
		{
			msg.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(msg);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent msg=new Intent();
    	msg.setAction(BROADCAST_PLAYLIST_SAVED);
    	msg.addCategory(Intent.CATEGORY_DEFAULT);
    	msg.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(msg);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy()
    {
		// A running loader is left alone while a save is in progress, so the write is not flagged
		// as cancelled.
		if ((status!=PlaylistStatus.SAVING) && (loader!=null))
		{
			if ((loader.isPending()) || (loader.isRunning()))
			{
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander!=null) && ((expander.isRunning()) || (expander.isPending())))
		{
			expander.cancel();
		}
		    	
		super.onDestroy();
    }
    
	/**
	 * Runs on the main thread as each intent arrives, before the intent waits in the queue, so a
	 * cancel reaches the loader and expander while an earlier intent is still being handled. The
	 * cancel intent is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent!=null)
    	{
			String action=intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled=true;
				if (loader!=null)
				{
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null)
				{
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent!=null)
		{
			String action=intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so readers see a load even for
				// a request that then fails.
				setStatus(PlaylistStatus.LOADING);

				String filename=intent.getStringExtra(
                                EXTRA_FILENAME);

				// A missing extra falls back to MAX_AGE_DEFAULT, which is one day. buildLoadIntent
				// always sends 0.
				long maxAge=intent.getLongExtra(
						EXTRA_MAX_AGE,
						MAX_AGE_DEFAULT);

				if ((filename==null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist=loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after the load returns and wins over any result, so
					// a playlist read just before a cancel is dropped and never becomes current.
					if (cancelled || 
						((loader!=null) && (loader.isCancelled())) ||
						((expander!=null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist!=null)
					{
						if (playlist!=null)
						{
							Intent msg=new Intent();
				        	msg.setAction(BROADCAST_PLAYLIST_LOADED);
				        	msg.addCategory(Intent.CATEGORY_DEFAULT);
				        	
				        	// Set before the broadcast is sent, so a receiver calling
				        	// getCurrentPlaylist gets this playlist.
				        	currentPlaylist=playlist;
				        	
				        	msg.putExtra(EXTRA_FILENAME, filename);
				        	msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	
				        	broadcastManager.sendBroadcast(msg);
						}
					}
					else
					{
						Intent msg=new Intent();
			        	msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	msg.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
			        	// still LOADING if load was cancelled or failed.
			        	msg.putExtra(EXTRA_STATUS, status.name());
			        	msg.putExtra(EXTRA_FILENAME, filename);
			        	
			        	broadcastManager.sendBroadcast(msg);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist=getCurrentPlaylist();
				Playlist expandedPlaylist=null;
				String id=null;
				
				// Without a current playlist there is nothing to expand, so this fails before any
				// extras are read.
				if (playlist!=null)
				{
					id=playlist.id;	
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				int filesResId=intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
				int titlesResId=intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
				int descResId=intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
				int	trackTypesResId=intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfter=intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				String filename=intent.getStringExtra(
							EXTRA_FILENAME);
				// An empty filename turns the save off. A null one leaves saveAfter on, and
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename))
				{
					saveAfter=false;
				}
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist!=null)
				{
					Resources r=getResources();
					if (r!=null)
					{
						// The expander is built from the current playlist's id and folder. The
						// four arrays are then read from the resource ids in the extras and passed
						// in the same order.
						expander=new Playlist.PlaylistExpander(id, playlist.folder);
						if (expander!=null)
						{
							String[] files=r.getStringArray(filesResId);
							String[] titles=r.getStringArray(titlesResId);
							String[] descriptions=r.getStringArray(descResId);
							String[] trackTypes=r.getStringArray(trackTypesResId);
							
				    		expandedPlaylist=expander
				    						.expand(files, titles, descriptions, trackTypes)
				    						.build();

						}
					}

				}

				// A cancel during expand wins over any playlist that was built.
				if ((expander!=null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				}
				else if (expandedPlaylist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist!=null)
					{
						Intent msg=new Intent();
			        	msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        	msg.addCategory(Intent.CATEGORY_DEFAULT);
			        	
			        	// Replaces the current playlist before sending, so a later save or expand
			        	// works on the expanded list.
			        	currentPlaylist=expandedPlaylist;
			        	
			        	msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        	broadcastManager.sendBroadcast(msg);
					}
					
					// The save runs after the expanded broadcast, so receivers get EXPANDED first
					// and then either SAVED or an error.
					if (saveAfter)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist=currentPlaylist;
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				
				
				savePlaylist(playlist, filename);
				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing more to do here, as the the global cancelled flag
				// is set in onStartCommand
			}
		}
	}

	/**
	 * 24*60*60*1000 = 86,400,000 ms, which is one day and fits in int arithmetic. It is used when
	 * a load intent has no max-age extra.
	 */
	private static final long MAX_AGE_DEFAULT=24*60*60*1000;
}
