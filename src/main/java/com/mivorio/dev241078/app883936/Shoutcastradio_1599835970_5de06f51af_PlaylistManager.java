/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can answer from any component without a service instance. A successful load
 * or expand stores its playlist in the static sharedPlaylist, which later EXPAND and SAVE requests
 * read, so they need an earlier LOAD or a setSharedPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander; onHandleIntent
 * checks those flags after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Shoutcastradio_1599835970_5de06f51af_PlaylistManager extends IntentService {
	/**
	 * CANCEL takes effect in onStartCommand; when its queued intent later reaches onHandleIntent,
	 * nothing is done.
	 */
	public static final String ACTION_LOAD   = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE   = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";

	/**
	 * A value of 0 or less turns off the age check; when the extra is absent, onHandleIntent uses
	 * one day (24*60*60*1000 = 86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID   = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

	/**
	 * These four extras give string-array resource ids for the expander; each defaults to 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PLAYLIST_KEY_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.";

	/**
	 * Name of the private preferences file that holds only STATUS_KEY.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; NOT_LOADED
	 * and ERROR carry the current status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED  = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR            = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835970_5de06f51af.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Once set, this stays true for the rest of this instance, so any later LOAD or EXPAND handled
	 * by it ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so a cancel on the main thread can reach the loader or expander the worker is
	 * using right now.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives the service instance, which IntentService stops whenever its queue
	 * empties.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Shoutcastradio_1599835970_5de06f51af_PlaylistManager() {
		super("Shoutcastradio_1599835970_5de06f51af_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599835970_5de06f51af_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,			 filename);
		// A max age of 0 accepts the stored file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when loading succeeds, is not cancelled and the file is young
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		// keep a non-volatile reference to it...
		final Playlist.PlaylistLoader loader = this.loader;

		if (loader == null)
			return result;

		try {
			// The clock is read before loading, so the time spent loading does not count toward
			// the file's age.
			final long timeNow = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled or failed loader sets no status, so the status stays LOADING and the
			// result is null.
			if (loader.isCancelled() ||
					loader.hasFailed()) {
			} else {
				final long ageMillis = (timeNow - loader.timestamp);

				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
				// null; a timestamp in the future gives a negative age, which is also STALE unless
				// maxAge is 0 or less.
				if ((maxAgeMillis <= 0) ||
						((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it in
					// sharedPlaylist and broadcasts LOADED.
					AudioService.onPlaylistLoaded(result);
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

		return result;
	}

	/**
	 * Reads the persisted status, so it works while the service is stopped; UNKNOWN comes back
	 * when no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if ((prefs == null) ||
				!prefs.contains(STATUS_KEY))
			return defaultValue;

		return PlaylistStatus.valueOf(
			prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}

	public static String getKeyPrefix() {
		return PLAYLIST_KEY_PREFIX;
	}

	/**
	 * Lets a caller seed the playlist that EXPAND and SAVE read, without a LOAD.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends at ERROR_SAVING plus an ERROR broadcast;
	 * otherwise the playlist is wrapped in a loader and written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
				(filename == null) ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before writing; onDestroy checks it and does not cancel a loader while a
		// save runs.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		// keep a non-volatile reference to it...
		final Playlist.PlaylistLoader loader = this.loader;

		if (loader == null)
			return;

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

	/**
	 * The field serves this instance and the preference serves the static queries; both are
	 * written on each change.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatusPref(STATUS_KEY, value);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String stringKey, PlaylistStatus value) {
		final SharedPreferences prefs =
			getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor;

		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(stringKey, value.name());
				// commit() writes synchronously, so a receiver that calls getStatus after the next
				// broadcast reads the new value.
				editor.commit(); // applying the changes right away
			}
		}
	}

	/**
	 * The status name tells the receiver which stage failed; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast helper can use
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a save in progress runs to its end; an
		// active expander is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isPending() ||
				 loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) &&
				(expander.isPending() ||
				 expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread; intents are handled strictly one after another.
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true even while the
			// filename is checked.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((filename == null) ||
					"".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// The cancel flags are checked after loading because onStartCommand can set them at
			// any moment during the load.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// broadcast a LOADED message
				if (playlist != null) {
					final Intent localIntent = new Intent();

					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// sharedPlaylist is set before sending, so a receiver can call
					// getSharedPlaylist as soon as it gets LOADED.
					sharedPlaylist = playlist;

					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				final Intent localIntent = new Intent();

				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
				// failed or was cancelled without an exception.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(localIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion reads the static sharedPlaylist; with no earlier load or setSharedPlaylist
			// it ends at ERROR_EXPANDING.
			final Playlist sourcePlaylist = sharedPlaylist;
			final String sourcePlaylistId;
			final Playlist expandedPlaylist;
			final int filesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;
			final String filename;
			final boolean saveAfterExpanding;

			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			sourcePlaylistId = sourcePlaylist.id;
			// Each id must name a string-array resource, because each one is passed to
			// getStringArray.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename also passes this test, and savePlaylist then reports ERROR_SAVING
			// with an ERROR broadcast.
			saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				final Resources resources = getResources();

				if (resources != null) {
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;

					// The expander goes into the field before expand runs, so a cancel arriving
					// mid-expansion can reach it.
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else
						expandedPlaylist = null;
				} else
					expandedPlaylist = null;
			} else
				expandedPlaylist = null;
			// A cancel during expansion wins over any result and leaves sharedPlaylist unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist; sharedPlaylist switches to the
				// expanded one just after.
				AudioService.onPlaylistExpanded(sourcePlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			// broadcast an EXPANDED message
			if (expandedPlaylist != null) {
				final Intent localIntent = new Intent();

				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);

				sharedPlaylist = expandedPlaylist;

				localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcastManager.sendBroadcast(localIntent);
			}
			// The save runs after the EXPANDED broadcast, so status moves EXPANDED, then SAVING,
			// then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(sharedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
	 * work already running on the worker; super still queues the intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
