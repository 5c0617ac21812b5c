/*
 * Background service that loads, expands and saves a playlist, one queued request at a time on a
 * worker thread, and reports each outcome through local broadcasts. The intent action picks the
 * path in onHandleIntent: loading goes through loadPlaylist, saving through savePlaylist, and an
 * expand can end in a save when asked. Every status change goes through setStatus, which keeps it
 * in a field for broadcasts and in shared preferences so other components can query it through the
 * static getters. The loaded or expanded playlist is held in a static field that the expand and
 * save paths read as input. A cancel is acted on at once from onStartCommand, and the worker
 * checks the shared volatile flags after each long step.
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

public class Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR       = getActionPrefix() + "broadcast.ERROR";

	// extras
	private static final String EXTRA_FILENAME                 = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE                  = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                   = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance and by the package's static accessors; LOAD and EXPAND replace it
	 * on success, while EXPAND and SAVE read it as input.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the current helpers so a cancel or onDestroy on the main thread can reach them while
	 * the worker uses them; the loader is replaced on each load and save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status set by setStatus; broadcasts read it to report why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return "com.mivorio.dev241078.app883936.Shoutcastradio_1599834710_0424e0a9ee.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the status persisted by putStatus, so callers outside the service can query it with
	 * any context; returns UNKNOWN when nothing is stored yet. The stored string must be a
	 * PlaylistStatus constant name for valueOf to succeed.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREF_STATUS)))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
 	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for LOADING or EXPANDING, so an expand in progress also reports as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * True for SAVING or EXPANDING; a plain load does not count as busy.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager() {
		super("Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is read whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599834710_0424e0a9ee_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, (long)0);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader holds the playlist being written, so it is only marked
		// cancelled when the status is not SAVING; a pending or running expander is cancelled
		// either way.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request instead of waiting its turn.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to the superclass, so it is queued too and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than 86400000 ms, one day, counts as stale.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && ("".equals(filename) == false)) {
					Playlist playlist = loadPlaylist(filename, max_age);

					// Cancellation wins over the load result: if any cancel flag was raised
					// meanwhile, the result is dropped and CANCELLED_LOADING is reported.
					if (!this.cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						// The NOT_LOADED broadcast carries the status loadPlaylist left behind,
						// such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
						// loader was cancelled or failed.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The new playlist becomes the shared current one before receivers
								// are told its id.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by the last successful load or expand; with
				// none, ERROR_EXPANDING is reported without an id.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					String src_id = srcPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// leaves save equal to the flag, and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
				
					// A cancel that arrived before this point ends the request without creating an
					// expander.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else {
						if (srcPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.folder);
								if (this.expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// copy the settings of the original playlist to the expanded one
									this.expander.shuffleMode = srcPlaylist.shuffleMode;
									this.expander.repeatMode = srcPlaylist.repeatMode;

									// The four arrays come from the resource ids in the intent; a
									// null result from build leads to ERROR_EXPANDING below.
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked first, so a cancel during expansion is reported as
					// CANCELLED_EXPANDING even if a playlist was built, which is then discarded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src_id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the source playlist, before the expanded one
						// replaces it as current.
						AudioService.onPlaylistExpanded(srcPlaylist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs on this same worker thread, so its SAVED or ERROR_SAVING
						// broadcast follows the EXPANDED one.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, src_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	       } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// this is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded without cancel or failure and is fresh enough;
	 * otherwise returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left as
	 * LOADING if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, final long acceptable_age) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The age is measured from before loading starts, so time spent in load is not
				// counted.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long loadedTime = this.loader.timestamp;
					final long age = now - loadedTime;
					// A timestamp in the future, a negative age, also counts as stale. Example:
					// with acceptable_age 86400000 and a file stamped 90000000 ms ago, age exceeds
					// the limit and the status becomes STALE; with acceptable_age 0 the check is
					// skipped.
					if ((acceptable_age > 0) && ((age < 0) || (age > acceptable_age))) {
						// playlist file needs refreshing
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// playlist file is up to date
						result = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Needs a playlist and a filename that is not empty; if either is missing or the write throws,
	 * it reports ERROR_SAVING with the filename, and on success it sets SAVED and sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader built around the playlist is kept in the field, and the SAVING status set
			// just above keeps onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the value in the field for this instance's broadcasts and persists it for
	 * getStoredStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status as the reason; filename and playlist id are added only when
	 * given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker thread
				// goes on.
				editor.commit();
			}
		}
	}

}
