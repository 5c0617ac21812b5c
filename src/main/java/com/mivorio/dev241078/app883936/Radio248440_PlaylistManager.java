/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling queued
 * intents one at a time. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so the static helpers such as getStatus can read progress from
 * any ContextWrapper. Results go out as local broadcasts whose actions share getActionPrefix. The
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE intents read,
 * so LOAD or setCurrentPlaylist must come before them. CANCEL is acted on in onStartCommand, on
 * the main thread, where it flags cancellation and stops the loader or expander the worker may be
 * running.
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

public class Radio248440_PlaylistManager extends IntentService {
	public Radio248440_PlaylistManager() {
		super("Radio248440_PlaylistManager");
	}

	// -------------------------------------------------------------------------------------------
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager", 0);
		if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These predicates each take a fresh snapshot from preferences, so they reflect the latest
	 * committed setStatus call, not this instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// -------------------------------------------------------------------------------------------
	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Radio248440.PlaylistManager.";
	}

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// -------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio248440_PlaylistManager.class);
		i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable; the cause is left in status. The loader is stored in the field so onStartCommand
	 * and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long t0 = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before t0,
					// age 90000000 is over the limit, so status becomes STALE and null is returned
					// without reading.
					final long age = t0 - playlistLoader.timestamp;
					// A stored playlist older than maxAgeMillis (or dated in the future) is stale
					if (maxAgeMillis > 0L
						&& (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Read only after load succeeded. AudioService is told only on this fresh
						// path.
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				// This handler comes before the general IOException handler, of which this
				// exception is a subclass, so a missing file reports NOT_FOUND and not
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (filename != null
			&& !"".equals(filename)
			&& playlist != null) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	// -------------------------------------------------------------------------------------------
	private void sendSavedBroadcast(String filename) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The STATUS extra carries the current status field, so callers set the failure status before
	 * calling this. Filename and id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String id) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(i);
	}

	// -------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PLAYLIST_MANAGER_STATUS, newStatus);
	}

	private void putStatus(String prefKey, PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev241078.app883936.Radio248440.PlaylistManager", 0);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(prefKey, value.name());
				ed.commit();
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Together with playlistLoader above, volatile because the worker replaces these while
	 * onStartCommand and onDestroy cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance. It is set by a successful LOAD or EXPAND and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// -------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is published before the filename is checked, so isLoadingOrExpanding is
				// true as soon as the work starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null
					|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel that arrives during the load wins even if a
				// playlist was read. In that case currentPlaylist is left as it was.
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets the playlist this broadcast announces.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					final Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING. It stays
					// LOADING when the loader reported failure without throwing.
					i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Needs a playlist already in currentPlaylist. Without one it reports
				// ERROR_EXPANDING with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				} else {
					final String id = playlist.id;
					Playlist newPlaylist = null;
					// Callers must supply all four array ids. A missing extra leaves 0, which
					// getStringArray cannot resolve.
					final int streamFilesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
					final int streamTitlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int streamDescriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int streamTrackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL can reach the expander while expand is
							// running.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(streamFilesResId);
								final String[] titles = res.getStringArray(streamTitlesResId);
								final String[] descriptions = res.getStringArray(streamDescriptionsResId);
								final String[] trackTypes = res.getStringArray(streamTrackTypesResId);
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist from before expansion, and is called
						// before currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
						if (newPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING so a save in progress can finish. A
		// running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
