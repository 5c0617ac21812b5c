/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist from four string-array resources, and saving it back
 * to a file. Each job records its progress through setStatus, which keeps the status in a field
 * and also in SharedPreferences, so the static readers readStatus, isLoading, isExpanding and
 * isSaving can see it without an instance. Results go out as local broadcasts whose actions start
 * with getPrefix(). The static currentPlaylist is shared by all jobs, so EXPAND and SAVE need an
 * earlier LOAD or a setCurrentPlaylist call. A CANCEL intent acts in onStartCommand on the main
 * thread, while a job is running on the worker thread.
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

public class Shoutcastradio_1599839865_249f00fef0_PlaylistManager extends IntentService {

	// Loader used by the most recent load or save operation
	private volatile Playlist.PlaylistLoader loader;
	// Expander used by the most recent expansion
	private volatile Playlist.PlaylistExpander expander;
	// Current playlist
	private static Playlist currentPlaylist;
	// Overall status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set once a cancel request has arrived
	private volatile boolean cancelled;
	/**
	 * Set in onCreate. Every broadcast method uses it, so no broadcast can be sent before the
	 * service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1599839865_249f00fef0_PlaylistManager() {
		super("Shoutcastradio_1599839865_249f00fef0_PlaylistManager");
	}
	
	/**
	 * Actions and broadcasts are this prefix plus a suffix, for example prefix + "action.LOAD".
	 * Extras use the shorter key prefix, which lacks the Shoutcastradio segment.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager.";
	}
	
	/**
	 * MAX_AGE_MILLISECS is 0, which loadPlaylist reads as "no age limit". An intent without the
	 * extra gets the one-day default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Shoutcastradio_1599839865_249f00fef0_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is stale, or when an
	 * exception is thrown. Only a successful read sets FRESH and tells AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist res = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from the start of the job.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader yields null and leaves the status as the caller
				// set it.
				if (loader.isCancelled() || loader.hasFailed()) return null;
				final long ageInMillis = now - loader.timestamp;
				// Example: with maxAge 86400000 and a timestamp 1000 ms before now, the age is
				// 1000 and the playlist is read. A timestamp in the future gives a negative age,
				// which also counts as STALE.
				if (maxAge > 0 && (ageInMillis < 0 || ageInMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				res = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(res);
				return res;
			} catch (FileNotFoundException e) { 
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return res;
	}
	
	/**
	 * Reads the same preferences file and key that storeStatus writes. The result is UNKNOWN when
	 * nothing is stored. valueOf throws IllegalArgumentException for a stored name that is not a
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		String statusKey = "STATUS";		
		String prefsKey = "com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusKey)) {
			res = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));		
		}
		return res;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The playlist is static, so it is shared by every instance in the process. LOAD and EXPAND
	 * set it on the worker thread.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename or an empty filename ends in ERROR_SAVING plus an ERROR
	 * broadcast. An IOException falls through to the same end. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader exists, so onDestroy's check sees a save in progress and
		// leaves that loader running.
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
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is what broadcastError and the not-loaded broadcast put in their STATUS extra. A
	 * status must therefore be set before the broadcast that reports it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(final String prefKey, final PlaylistStatus value) {
		String prefsKey = "com.mivorio.dev241078.app883936.Shoutcastradio_1599839865_249f00fef0.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, value.name());
				// commit writes synchronously, so a receiver that calls readStatus after the
				// broadcast that follows reads the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running loader is marked CANCELLED unless a save is in progress. A running
		// or pending expander is cancelled as well.
		if (status != PlaylistStatus.SAVING /* don't cancel a save */ && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as an intent arrives, but
			// onHandleIntent takes the queue in order. Handling CANCEL here reaches a running job
			// through the volatile fields. super still queues the intent, and its branch in
			// onHandleIntent does nothing.
			if ((getPrefix() + "action.CANCEL").equals(action)) {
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
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
			// When the extra is missing, the limit is 86400000 ms, which is one day.
			final long maxAge = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load, and CANCELLED_LOADING replaces whatever
			// status loadPlaylist left.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {		
				// Signal success
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is set before the broadcast goes out, so receivers that
					// call getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Signal not loaded - either because of an error or because the file is too old
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The STATUS extra tells the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
				// LOADING when the loader was cancelled or failed without setting a status.
				broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ((getPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			// A local copy of the static field keeps the source the same for this whole job, even
			// if setCurrentPlaylist is called meanwhile.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = sourcePlaylist.id;
			// Each of the four resource ids defaults to 0. getStringArray throws
			// Resources.NotFoundException for an id with no array, so the intent must carry valid
			// ids.
			final int filesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int tracktypesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterwards = !"".equals(filename) && 
					intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptsResId);
						final String[] types = res.getStringArray(tracktypesResId);
						final Playlist.PlaylistExpander current = expander;
						// The four arrays go to the expander as they are read from resources.
						playlist = current.expand(files, titles, descriptions, types).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the source playlist, and the expanded playlist then
				// replaces currentPlaylist before the broadcast.
				AudioService.onPlaylistExpanded(sourcePlaylist);				
				// Signal success
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);		
				}
				// The save runs after the PLAYLIST_EXPANDED broadcast, so the status goes
				// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterwards) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ((getPrefix() + "action.SAVE").equals(action)) {
			// The save uses the shared playlist. If there is none, savePlaylist ends the job with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"));		
		} 
		else if ((getPrefix() + "action.CANCEL").equals(action)) {}
	}
}
