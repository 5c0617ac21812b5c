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
 * Requests run one at a time on the IntentService worker thread. Status is written to shared
 * preferences so the static queries work without a service instance. currentPlaylist is static, so
 * it outlives any single service instance.
 */
public class Radio248464_PlaylistManager extends IntentService {
	
	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.SAVE";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	// the status of the playlist manager in processing the current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// a reference to the Playlist Loader or Expander currently running
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// this is the current loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	// the manager for sending local broadcast messages
	private LocalBroadcastManager broadcastManager;

	// this flag is set to true to cancel the load or expand operation while still in progress
	private volatile boolean cancelled;

	public Radio248464_PlaylistManager() {
		super("Radio248464_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off expiry in loadPlaylist, so the user's file loads whatever its age.
	 * Without this extra, LOAD applies a one-day limit.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		// create an explicit Playlist Manager Intent to load the user's play list
		Intent intent = new Intent(Radio248464_PlaylistManager.ACTION_LOAD, null, context, Radio248464_PlaylistManager.class);
		intent.putExtra(Radio248464_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio248464_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return( intent );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// halt loading the playlist if currently being processed
		// if the playlist is being saved, don't interrupt, just finish
		if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
			// savePlaylist reuses the loader field for saving, so the SAVING check is what keeps a
			// save from being cancelled here.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// halt expanding the playlist, if currently being processed
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		// make sure the parameter was provided
		if( intent == null )
			return;
		
		// determine the action to perform from the parameter
		final String action = intent.getAction();
		
		// Each branch sets its status first so isLoading, isBusy and isExpanding report the
		// operation while it runs.
		if( ACTION_LOAD.equals( action ) ) {
			// the action is to load a playlist
			
			setStatus( PlaylistStatus.LOADING );
			
			// The max age read next defaults to 86,400,000 ms (24 h × 3,600,000 ms).
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// make sure the filename was provided
			if( filename == null || "".equals(filename) ) {
				// handle an error
				setStatus( PlaylistStatus.ERROR_LOADING );
				
				// broadcast that the playlist couldn't be loaded
				broadcastError( filename, null );
			} else {
				// get the Playlist object contained in the file, if it exists
				final Playlist playlist = loadPlaylist( filename, maxage );
				
				// if request to stop loading, then report the cancellation
				if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					// Any of the three cancel flags discards a playlist that did load, and
					// currentPlaylist is left unchanged.
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					
					// broadcast that the playlist couldn't be loaded
					broadcastError( filename, null );
				} else {
					// A null playlist here leaves STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or LOADING if the loader reported an error. The broadcast
					// carries that status so receivers can tell these apart.
					if( playlist != null ) {
						// successfully loaded the playlist
						Intent playlistIntent = new Intent();
						playlistIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// keep the current playlist
						currentPlaylist = playlist;
						
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast( playlistIntent );
					} else {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra( EXTRA_STATUS, status.name() );
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast( playlistIntent );
					}
				}
			}
		} else if( ACTION_CANCEL.equals( action ) ) {
			// the cancel request is handled in onStartCommand()
			
		} else if( ACTION_EXPAND.equals( action ) ) {
			// the action is to expand a playlist
			
			setStatus( PlaylistStatus.EXPANDING );
			
			Playlist playlist = null;
			// EXPAND works only on a playlist already held from a LOAD or setCurrentPlaylist.
			// Without one, the error broadcast carries no filename or id.
			Playlist original = currentPlaylist;
			if( original == null ) {
				// there's no playlist to expand
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			// The id is captured before expansion so the error broadcasts below name the original
			// playlist.
			String playlistId = original.id;
			
			// A missing extra yields 0, which is not a resolvable resource id for getStringArray,
			// so all four extras must be supplied.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// if the filename isn't empty, and the boolean flag is there, save the playlist after expanding it
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false. savePlaylist then
			// rejects it with ERROR_SAVING.
			final boolean isSaveOperation =
					! "".equals( filename ) &&
					(intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// This is checked only before expansion starts. A cancel arriving during expand is
			// caught by expander.isCancelled() below.
			if( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				
				broadcastError( null, original.id );
				return;
			} else {
				Resources res = this.getResources();
				if( res != null ) {
					// create an Expander object for the current playlist
					expander = new Playlist.PlaylistExpander( original.id, original.folder );
					
					if( expander != null ) {
						String [] files = res.getStringArray( filesId );
						String [] titles = res.getStringArray( titlesId );
						String [] descriptions = res.getStringArray( descriptionsId );
						String [] trackTypes = res.getStringArray( trackTypesId );
						
						// expand the playlist
						playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
					}
				}
			}

			// quit now if the expander exists, and was stopped
			if( expander != null && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				
				broadcastError( null, playlistId );
				return;
			}

			if( playlist != null ) {
				// AudioService gets the original playlist. The expanded one replaces
				// currentPlaylist only afterwards.
				setStatus( PlaylistStatus.EXPANDED );
				
				// notify the audio service
				AudioService.onPlaylistExpanded(original);
				
				Intent playlistIntent = new Intent();
				playlistIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// keep the expanded playlist as the current one
				currentPlaylist = playlist;
				
				playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast( playlistIntent );

				// if flag is set, then also save the playlist to a file
				if( isSaveOperation ) {
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					savePlaylist( playlist, filename );
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				
				// broadcast that the expanded playlist couldn't be created
				broadcastError( null, playlistId );
			}
		} else if( ACTION_SAVE.equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist held, savePlaylist reports ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			
			savePlaylist( playlist, filename );
		}
		
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel reaches a load or
	 * expand that is running instead of waiting behind it in the queue. The CANCEL intent is still
	 * queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(
				// handle the cancel request right away
				intent != null &&
				ACTION_CANCEL.equals(intent.getAction())
			) {
			// force cancellation if already Loading or Expanding
			cancelled = true;
			
			// halt loading the playlist if currently being processed
			if( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// halt expanding the playlist, if currently being processed
			if( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return( super.onStartCommand(intent, flags, startId) );
	}
	
	
	/**
	 * Action, broadcast and preference names start with this prefix. Extra names do not, because
	 * they lack the Radio248464 segment.
	 */
	public static String getPrefix() {
		return( "com.mivorio.dev241078.app883936.Radio248464.PlaylistManager." );
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when loading was cancelled or
	 * had an error. Only the first three set a status here.
	 */
	private Playlist loadPlaylist( final String filename, final long maxage ) {
		// this is the Playlist object being loaded
		Playlist playlist = null;
		
		// create a new Playlist Loader
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				
				// only build the playlist if loading wasn't cancelled and had no error
				if( ! loader.isCancelled() && ! loader.hasFailed() ) {
					// Example: with maxage 86,400,000 and a file written 25 h ago, elapsed is
					// 90,000,000 and the file is STALE. A negative elapsed, meaning modified after
					// now, is also stale.
					final long elapsed = now - loader.timestamp;
					
					// a max age of zero means the playlist never expires
					if( maxage > 0L && (elapsed < 0 || elapsed > maxage) ) {
						setStatus( PlaylistStatus.STALE );
						
						// don't continue to construct the object
						return( null );
					}
					
					playlist = loader.read( this );
					setStatus( PlaylistStatus.FRESH );
					// Stale files return before this point, so AudioService hears only about fresh
					// loads.
					AudioService.onPlaylistLoaded( playlist );
				}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		} else {
			return( null );
		}
		
		return( playlist );
	}
	
	/**
	 * Reflects the last status stored by any service instance. valueOf throws for a stored name
	 * that is not a current PlaylistStatus constant, so renaming constants breaks stored values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// restore the status from stored preferences
		SharedPreferences prefs = context.getSharedPreferences(Radio248464_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null ) {
			final boolean canRestore = prefs.contains( Radio248464_PlaylistManager.PREFS_STATUS_KEY );
			if( canRestore ) {
				String statusStr = prefs.getString( Radio248464_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
				status = PlaylistStatus.valueOf( statusStr );
			}
		}
		
		return( status );
	}

	/**
	 * The field is volatile because onStartCommand and onDestroy read it on the main thread while
	 * this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// save status in preferences so that it can be retrieved from other activities
		saveStatusToPrefs( PREFS_STATUS_KEY, newStatus );
	}
	
	private void saveStatusToPrefs( final String key, final PlaylistStatus statusUpdate ) {
		SharedPreferences prefs = getSharedPreferences(Radio248464_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( key, statusUpdate.name() );
				// commit writes synchronously, so a status read right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status before calling, so the broadcast carries the reason.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast( intent );
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(
				playlist != null &&
				filename != null &&
				! "".equals(filename)
		) {
			// SAVING is set again here because EXPAND also calls this method. The loader field is
			// then replaced by the saving loader.
			setStatus( PlaylistStatus.SAVING );
			
			// save the playlist into a file
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				
				setStatus( PlaylistStatus.SAVED );
				
				broadcastPlaylistSaved( filename );
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus( PlaylistStatus.ERROR_SAVING );
		
		// not saved
		broadcastError( filename, null );
	}

	
	private void broadcastPlaylistSaved(String filename) {
		// broadcast intent
		
		Intent playlistIntent = new Intent();
		playlistIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast( playlistIntent );
	}
	
	/**
	 * EXPANDING counts as both loading and busy.
	 */
	static boolean isLoading( ContextWrapper context ) {
		final PlaylistStatus status = getStatus(context);
		return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isBusy( ContextWrapper context ) {
		// returns true if the playlist is busy saving or expanding
		final PlaylistStatus status = getStatus(context);
		return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	static Playlist getCurrentPlaylist() {
		return( currentPlaylist );
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		final PlaylistStatus status = getStatus(context);
		return( status == PlaylistStatus.EXPANDING );
	}
}
