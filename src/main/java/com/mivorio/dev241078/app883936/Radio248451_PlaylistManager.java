/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * A load reads the file through Playlist.PlaylistLoader and rejects it as STALE when it is older
 * than the requested max age. On success it hands the playlist to AudioService and stores it in
 * the static currentPlaylist. Expand and save both work on that static playlist, so a load or
 * setCurrentPlaylist must come first, or they end in ERROR_EXPANDING or ERROR_SAVING. Every step
 * goes through setStatus, which also writes the status to SharedPreferences so the static helpers
 * such as isExpanding can read it from other components. A cancel intent is caught in
 * onStartCommand on the main thread, flags the loader and expander, and stops the service.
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
 * An {@link IntentService} that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 */
public class Radio248451_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every action and broadcast name below, and returned by getActionPrefix, which also
	 * serves as the SharedPreferences file name for the persisted status.
	 */
	private static final String intentActionPrefix = 
		"com.mivorio.dev241078.app883936.Radio248451.PlaylistManager.";
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is intercepted in
	 * onStartCommand so it can act while another request is still running.
	 */
	private static final String INTENT_ACTION_LOAD = intentActionPrefix + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = intentActionPrefix + "action.EXPAND";
	private static final String INTENT_ACTION_SAVE = intentActionPrefix + "action.SAVE";
	private static final String INTENT_ACTION_CANCEL = intentActionPrefix + "action.CANCEL";
	
	/**
	 * A broadcast action sent by PlaylistManager when the playlist has been loaded.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
		intentActionPrefix + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * A broadcast action sent by PlaylistManager when the playlist could NOT be loaded.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
		intentActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * A broadcast action sent by PlaylistManager when the playlist has been expanded.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
		intentActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent after savePlaylist writes the file, with the filename extra.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
		intentActionPrefix + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent for cancelled or failed requests, with the status name and whichever of filename and
	 * playlist id are known.
	 */
	private static final String BROADCAST_ACTION_ERROR =
		intentActionPrefix + "broadcast.ERROR";
	
	private static final String INTENT_EXTRA_PLAYLIST_FILENAME =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when absent, a load uses a 24-hour default, while createLoadIntent sets it
	 * to 0 to accept any age.
	 */
	private static final String INTENT_EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Resource ids of the string arrays read by an expand request; each defaults to 0 when its
	 * extra is missing.
	 */
	private static final String INTENT_EXTRA_PLAYLIST_FILES_RES_ID =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_TITLES_RES_ID =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Whether to save the expanded playlist to the given file.
	 */
	private static final String INTENT_EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Put on loaded, expanded and error broadcasts to name the playlist.
	 */
	private static final String INTENT_EXTRA_PLAYLIST_ID =
		"com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Carries the name of the current PlaylistStatus in error and
	 * not-loaded broadcasts.
	 */
	private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	
	/**
	 * A {@link LocalBroadcastManager} instance to be used for sending broadcast intents.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; set by the loaded and expanded broadcasts or
	 * setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread changes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Use to tell if PlaylistManager was cancelled or not.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Loader used for loading and saving (kept so it can be cancelled.)
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * PlaylistExpander instance (so we can check if it's been cancelled.)
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Builds an explicit LOAD intent; the max age of 0 makes loadPlaylist accept the file however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		Intent intent = new Intent(Radio248451_PlaylistManager.INTENT_ACTION_LOAD, null, context, Radio248451_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_PLAYLIST_FILENAME, filepath);
		intent.putExtra(INTENT_EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the read playlist only when the loader finished without cancel or failure and the
	 * file is fresh enough. Otherwise it returns null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves the status unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filepath, long maxAgeMillisecs) {
		long now, age;
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from this instant, taken before the load runs.
				now = System.currentTimeMillis();
				loader.load(this, filepath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A max age of zero or less accepts a playlist of any age
					age = now - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is STALE; a negative age, from a timestamp after
					// now, is also STALE unless the max age is 0 or less.
					if ((maxAgeMillisecs <= 0) ||
						((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Set Playlist in AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace; other I/O errors
				// are printed and reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus from any context, returning UNKNOWN when none was
	 * stored; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			context.getSharedPreferences(Radio248451_PlaylistManager.getActionPrefix(), MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix of this service's intent actions.
	 * 
	 * This prefix is also used as the SharedPreferences file name
	 * that holds the persisted PlaylistStatus.
	 */
	public static String getActionPrefix() {
		return intentActionPrefix;
	}
	
	public Radio248451_PlaylistManager() {
		super("Radio248451_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a local broadcast manager for sending local broadcast messages
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Marks an unfinished load as cancelled and cancels a pending or running expansion; while the
	 * status is SAVING the loader is being used for a save and is left alone, so that save is not
	 * marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// #1 Cancel a running load
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// #2 Cancel playlist expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handle an intent from the client.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		if (INTENT_ACTION_LOAD.equals(action) || 
			INTENT_ACTION_EXPAND.equals(action)) {
			if (INTENT_ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String filepath = intent.getStringExtra(INTENT_EXTRA_PLAYLIST_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 
					24 * 60 * 60 * 1000L);
				
				if ((filepath != null) && (!"".equals(filepath))) {
					Playlist playlist = loadPlaylist(filepath, maxAgeMillisecs);
					
					// A cancel from onStartCommand can arrive mid-load; any of the three flags
					// turns the result into CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					} else {
						if (playlist != null) {
							sendLoadedBroadcast(filepath, playlist);
						} else {
							// The not-loaded broadcast carries the status loadPlaylist left, such
							// as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
							// loader reported failure, so receivers can tell why.
							Intent failureIntent = new Intent();
							failureIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
							failureIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
							failureIntent.putExtra(INTENT_EXTRA_PLAYLIST_FILENAME, filepath);
							broadcastManager.sendBroadcast(failureIntent);
						}
					}
				} else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Resources resources = null;
				String[] filenames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				int filenamesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filepath;
				boolean saveAfterExpanding;
				
				// Expansion starts from the static current playlist, not from anything in the
				// intent; without a prior load it ends in ERROR_EXPANDING.
				Playlist parentPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId;
				
				if (parentPlaylist != null) {
					playlistId = parentPlaylist.id;
					
					filenamesResId = intent.getIntExtra(INTENT_EXTRA_PLAYLIST_FILES_RES_ID, 0);
					
					titlesResId = intent.
						getIntExtra(INTENT_EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					
					descriptionsResId = intent.
						getIntExtra(INTENT_EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					
					trackTypesResId = intent.
						getIntExtra(INTENT_EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					
					filepath = 
						intent.getStringExtra(INTENT_EXTRA_PLAYLIST_FILENAME);
					// An empty filename turns saving off even when the flag is set; the flag
					// itself defaults to false.
					saveAfterExpanding = 
						!"".equals(filepath) && 
						intent.getBooleanExtra(INTENT_EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts stops here, before any
					// expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					} else {
						if (parentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(
										parentPlaylist.id,
										parentPlaylist.folder);
								if (this.expander != null) {
									// Each array is looked up by the id from its extra; an id of
									// 0, the default for a missing extra, makes getStringArray
									// throw Resources.NotFoundException.
									filenames = resources.getStringArray(filenamesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									// Expand from the resource arrays
									expandedPlaylist = expander.expand(
											filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// The expander can be cancelled from the main thread during expand, so its
					// flag is checked before the result is used.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// Status is set before broadcasting so receivers that call readStatus
							// see EXPANDED.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(parentPlaylist);
							
							// sendExpandedBroadcast also makes the expanded playlist the static
							// current one, so a later SAVE request writes it.
							sendExpandedBroadcast(expandedPlaylist);
							
							// Saving runs after the expanded broadcast, so receivers get EXPANDED
							// before SAVED or the save error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filepath);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filepath = intent.getStringExtra(INTENT_EXTRA_PLAYLIST_FILENAME);
			savePlaylist(currentPlaylist, filepath);
		}
	}
	
	/**
	 * Writes through a new loader that replaces the loader field, then sets SAVED and broadcasts
	 * on success. A null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filepath); 
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filepath);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is busy with an earlier request. The CANCEL intent is still passed to super
	 * and later reaches onHandleIntent, where no branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action =  intent.getAction();
			if (Radio248451_PlaylistManager.INTENT_ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this service instance, so every later load or expand
				// in its queue ends as cancelled.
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
	 * Sets the status and saves it via SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so callers set the status before sending an error
		// broadcast.
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = 
			getSharedPreferences(Radio248451_PlaylistManager.getActionPrefix(), MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the stored value is current by the time
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void sendLoadedBroadcast(String filepath, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Keep the playlist in static memory for the receivers
			// of the PLAYLIST_LOADED broadcast.
			currentPlaylist = playlist;
			
			// Only the filename and id travel in the intent; receivers can fetch the playlist
			// itself through getCurrentPlaylist.
			loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_FILENAME, filepath);
			loadedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Keep the playlist in static memory for the receivers
			// of the PLAYLIST_EXPANDED broadcast.
			currentPlaylist = playlist;
			
			// Unlike the loaded broadcast, no filename is added.
			expandedIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filepath) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra(INTENT_EXTRA_PLAYLIST_FILENAME, filepath);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Send error broadcast.
	 * Either filepath or playlistId may be null.
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is whatever the last setStatus call left, and it tells receivers the
		// kind of error, e.g. CANCELLED_LOADING or ERROR_SAVING.
		errorIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		
		if (filepath != null) {
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_FILENAME, filepath);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * returns true if current playlist is being EXPANDED
	 * by PlaylistManager
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status, so they work from any component but report the
		// last status written, even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * returns true if current playlist is being SAVED
	 * or EXPANDED by PlaylistManager
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * returns true if current playlist is being LOADED
	 * or EXPANDED by PlaylistManager
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that expand and save requests work on, without a
		// load.
		currentPlaylist = playlist;
	}
	
}
