/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time. The playlist it produces goes into a static field that every instance and
 * static caller shares, and EXPAND and SAVE work on whatever an earlier LOAD or setCurrentPlaylist
 * left there. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static helpers can check progress from other components. Outcomes go out as
 * local broadcasts carrying the filename, the playlist id and sometimes the status. A CANCEL
 * intent is caught in onStartCommand so it can flag the running loader or expander while
 * onHandleIntent is still busy.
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

public class Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager extends IntentService {
	/**
	 * Set by a successful load or expand, or by setCurrentPlaylist, and read as the source
	 * playlist for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written only in onStartCommand on the main thread and read on the worker thread, hence
	 * volatile; nothing resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last persisted by setStatus; broadcast() reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager() {
		super("Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as accepting any age, so the one-day
	 * default in onHandleIntent applies only to intents that omit this extra.
	 */
	static Intent createLoadIntent(Context context, String fileToLoad) {
		Intent intent = new Intent(
			"com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.LOAD",
			null, context, Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileToLoad);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the read playlist, or null when the file is stale, missing, unreadable, or the
	 * loader was cancelled or failed; it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and
	 * notifies AudioService of a fresh playlist before returning.
	 */
	private Playlist loadPlaylist(String fileToLoad, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load() so the age is measured against the moment this load started.
				long now = System.currentTimeMillis();

				loader.load(this, fileToLoad);

				// If the loader is cancelled or failed, nothing is read and the status is left
				// as the caller set it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// For example, with maxAgeMillis 86400000 and a timestamp 3600000 ms before
					// now, age is 3600000 and the file is read; a negative age, from a timestamp
					// after now, counts as stale unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0
						|| (age >= 0 && age <= maxAgeMillis)
						) {
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN until writeStatus has stored a value; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
			"com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null
			&& sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
	 * otherwise the status ends as SAVED with a PLAYLIST_SAVED broadcast, or as ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Storing the save loader in the shared field lets onDestroy see it, and onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated before it is persisted, so a broadcast sent afterwards carries the same
	 * status that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", this.status);
	}

	private void broadcastSaved(String fileName) {
		broadcast("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_SAVED",
			false, fileName, null);
	}

	private void broadcastError(String fileName, String playlistId) {
		broadcast("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.ERROR",
			true, fileName, playlistId);
	}

	/**
	 * Each optional extra is added only when present; LocalBroadcastManager delivers only to
	 * receivers in this app's process.
	 */
	private void broadcast(String broadcastAction, boolean includeStatus, String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(broadcastAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (includeStatus) {
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
		}

		if (fileName != null) {
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, this reads the persisted status, so it answers from any context even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, so broadcast() can rely on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save that is under way is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isRunning() || loader.isPending())
			) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null
			&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String fileToLoad = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileToLoad == null || "".equals(fileToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileToLoad, null);
				} else {
					final Playlist playlist = loadPlaylist(fileToLoad, maxAgeMillis);

					// Cancellation is checked after the load returns, because CANCEL can set the
					// flag or the loader state from the main thread in the meantime; any of these
					// three wins over a loaded playlist.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileToLoad, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.currentPlaylist = playlist;
							broadcast("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_LOADED",
								false, fileToLoad, playlist.id);
						}

					} else {
						// A null playlist without cancellation carries whatever status
						// loadPlaylist set, for example STALE or NOT_FOUND.
						broadcast("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
							true, fileToLoad, null);
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works only on the playlist an earlier step stored; if there is none,
				// the status is ERROR_EXPANDING and the broadcast has no id.
				final Playlist sourcePlaylist = Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.currentPlaylist;

				if (sourcePlaylist != null) {
					boolean shouldSaveAfterExpanding = false;
					Playlist playlistExpanded = null;
					String playlistIdToExpand = sourcePlaylist.id;

					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for any other id, including the default 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistToFilename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");

					// A null filename also passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(savePlaylistToFilename)) {
						shouldSaveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// The cancel flag is checked once, before the expansion starts, and the method
					// returns without touching the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources resources = this.getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);


								playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If a CANCEL or onDestroy cancelled the expander, the result is
					// CANCELLED_EXPANDING even when a playlist was built.
					if (expander == null || !expander.isCancelled()) {
						if (playlistExpanded != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the source playlist, before currentPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);

							if (playlistExpanded != null) {
								Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.currentPlaylist = playlistExpanded;
								broadcast("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
									false, null, playlistExpanded.id);
							}

							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (shouldSaveAfterExpanding) {
								savePlaylist(playlistExpanded, savePlaylistToFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistIdToExpand);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdToExpand);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are rejected.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Shoutcastradio_1599835618_f5ccd484ce_PlaylistManager.currentPlaylist;

				String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running work;
	 * the intent is still passed to super, which queues it for onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835618_f5ccd484ce.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation for a
				// running expander and, unless the status is SAVING, for the loader.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
