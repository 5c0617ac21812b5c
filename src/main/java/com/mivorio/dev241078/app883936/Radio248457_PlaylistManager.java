/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and catches CANCEL in onStartCommand, which runs on the main thread. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences under "STATUS", so the
 * static helpers can report progress to other components. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or an error that carries the status name plus the filename
 * and playlist id when known. A successful load or expand stores its playlist in the static
 * currentPlaylist, which EXPAND and SAVE then read.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio248457_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND set it only on success,
	 * and setCurrentPlaylist can set it from outside.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read or cancel these objects while
	 * onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class; LOAD checks it after loading
	 * and EXPAND before it starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio248457_PlaylistManager() {
		super("Radio248457_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * falls back to one day in onHandleIntent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.LOAD",
			null, context, Radio248457_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the read playlist only when the load was neither cancelled nor failed and the file
	 * is fresh enough. If the loader is cancelled or has failed, no status is set here, so LOADING
	 * stays. Example: with maxAge 86400000 and a timestamp 1000 ms before the start time, age is
	 * 1000 and the file is accepted. A timestamp later than the start time gives a negative age
	 * and the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the age.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = time - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation, so it can be told even when the request then ends as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not ERROR_LOADING; the
				// PLAYLIST_NOT_LOADED broadcast carries that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. Enum.valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper host) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = host.getSharedPreferences(
			"com.mivorio.dev241078.app883936.Radio248457.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}

	/**
	 * Action and broadcast names start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only a completed save gives SAVED and PLAYLIST_SAVED. The loader field is
	 * replaced with a saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = playlist != null ? new Playlist.PlaylistLoader(playlist) : null;
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field, which broadcastError reads, in step with the stored value that getStatus
	 * reads.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev241078.app883936.Radio248457.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers can tell the failed step from the status name; the filename and id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper host) {
		return getStatus(host) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper host) {
		PlaylistStatus status = getStatus(host);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so stopping the service does not cut a save
		// short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent, which is ignored here.
		if (intent == null) return;
		final String action = intent.getAction();
		if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra(
				"com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L
			);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
				// a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent notification = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notification.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
							notification.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(notification);
						}
					} else {
						// The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// left over from a cancelled or failed loader.
						Intent notification = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						notification.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
						notification.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notification);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist from the last successful load or expand; if there is
			// none, it ends as ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				Playlist result = null;
				String playlistId = playlist != null ? playlist.id : null;
				// These IDs default to 0, so the caller must pass valid string-array resource IDs
				// for all four.
				int filesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				// An empty filename turns off saving. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A CANCEL that arrived earlier stops the request before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.id : null);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (expander != null) {
								String[] resourceFiles = resources.getStringArray(filesResId);
								String[] resourceTitles = resources.getStringArray(titlesResId);
								String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
								String[] resourceTrackTypes = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander builder = expander;
								// The expander reuses the current playlist's folder.
								builder.folder = playlist.folder;
								// The four arrays are passed together, and expand followed by
								// build produces the new playlist.
								result = builder.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
							}
						}
					}
				}
				// A cancel during expansion takes priority over any result that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, while currentPlaylist and the
						// broadcast below use result.
						AudioService.onPlaylistExpanded(playlist);
						if (result != null) {
							Intent notification = new Intent("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							notification.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(notification);
						}
						// This runs after currentPlaylist is replaced, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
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
		} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds; a null playlist or a missing filename
			// ends as ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can reach a request
		// already running on the worker thread. super still queues the CANCEL, and onHandleIntent
		// does nothing with it.
		if (intent != null && "com.mivorio.dev241078.app883936.Radio248457.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
