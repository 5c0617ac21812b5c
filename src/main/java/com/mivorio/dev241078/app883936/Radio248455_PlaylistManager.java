/*
 * Loads, expands and saves a playlist on the IntentService worker thread, taking LOAD, EXPAND and
 * SAVE intents one at a time. CANCEL is handled earlier, in onStartCommand on the main thread,
 * where it sets flags and cancels the running loader or expander. Each step records a
 * PlaylistStatus both in the volatile field and in SharedPreferences, so the static
 * isLoading-style queries can read it through readStatus. Results go out as local broadcasts. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read,
 * so these need an earlier successful LOAD or a setCurrentPlaylist call.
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

/*
 * An IntentService that loads, expands and saves a playlist.
 */

public class Radio248455_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance for as long as the process lives; LOAD
	 * and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so that CANCEL and onDestroy on the main thread see the loader the worker is using;
	 * savePlaylist replaces it with a save loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's worker thread.
	 */
	public Radio248455_PlaylistManager() {
		super("Radio248455_PlaylistManager");
		// This UNKNOWN lives only in memory; nothing is written to preferences until the first
		// setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies that check only
	 * when maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.LOAD", null, context, Radio248455_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or load was cancelled or failed.
	 * In the cancelled or failed case the status is left unchanged here. Only a freshly built
	 * playlist is passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus result;
			try {
				// Taken before load, so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
					// before now, age is 90,000,000, which exceeds the limit, so the status is
					// STALE and null is returned; a timestamp in the future gives a negative age
					// and is also stale.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// By the time the caller checks for cancellation, AudioService has already
					// been told about this playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it; the reverse order would not compile.
				result = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(result);
		}
		return playlist;
	}

	/**
	 * Reads the last stored status, so it still answers after the service has stopped. It returns
	 * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException if the stored
	 * name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
		
	/**
	 * The action and broadcast names used in this class all begin with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
	 * no playlist id. Otherwise the status moves through SAVING to SAVED, or to ERROR_SAVING if
	 * save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the save starts so that onDestroy leaves this loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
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
 
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusToPrefs("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void saveStatusToPrefs(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * Carries the current status so receivers can tell which failure happened; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		if(currentPlaylistId != null) localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, so the result is true through both phases.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// All the broadcast helpers depend on this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone; the expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				// One day (24 × 60 × 60 × 1000 ms), used only when the extra is absent; intents
				// from createLoadIntent always carry 0.
				long maxAgeMillisecs = 86400000L;
				maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A CANCEL flag, a cancelled loader or a cancelled expander left from an
					// EXPAND all turn this load into CANCELLED_LOADING, even when a playlist was
					// read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast Intent
								Intent localIntent = new Intent();
								localIntent.setAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
								localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or
							// still LOADING when the loader failed without throwing.
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the playlist loaded previously
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = currentPlaylist;
				if (original != null) {
					String currentPlaylistId = original.id;
					// An absent extra yields 0, which is not a valid resource id, so all four ids
					// must be supplied for getStringArray to succeed.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResourceId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null one passes this test and then
					// makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					Playlist expanded = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if(original != null) {
						Resources res = getResources();
						if(res != null) {
							// Stored in the field before expanding so that CANCEL and onDestroy
							// can reach it while expand runs.
							expander =  new Playlist.PlaylistExpander(original.id, original.folder);
							if(expander != null) {
								// Load resources
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] types = res.getStringArray(typesResourceId);
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(original);
						if (expanded != null) {
							// Broadcast Intent
							Intent localIntent = new Intent();
							localIntent.setAction("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
  
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248455.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}


}
