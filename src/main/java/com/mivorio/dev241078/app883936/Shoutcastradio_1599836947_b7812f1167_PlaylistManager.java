/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts. Each step
 * records a status both in a volatile field and in private shared preferences, so the static query
 * methods can report progress from any context. A loaded or expanded playlist is kept in a static
 * field that later expand and save requests read, so an expand needs a prior successful load or a
 * setSharedPlaylist call. Cancel requests are acted on in onStartCommand on the main thread, where
 * they flag the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous load, expand and save requests in
 * a background service.
 */
public class Shoutcastradio_1599836947_b7812f1167_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.extra.";
  private static final String BROADCAST_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager.broadcast.";
  private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836947_b7812f1167.PlaylistManager";
  private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
  private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
  private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
  private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
  private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
  private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
  private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
  private static final String STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance; expand and save read it, and successful loads
   * and expands replace it.
   */
  private static Playlist sharedPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * writes these on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request on the main thread; the worker checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;

  public Shoutcastradio_1599836947_b7812f1167_PlaylistManager() {
    super("Shoutcastradio_1599836947_b7812f1167_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent i = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1599836947_b7812f1167_PlaylistManager.class);
    i.putExtra(FILENAME_EXTRA, filename);
    i.putExtra(MAX_AGE_EXTRA, 0L);
    return i;
  }

  /**
   * Returns null when the loader fails or is cancelled, when the file is stale or missing, or on
   * an I/O error; the status field tells these apart. The loader is kept in a field so a cancel
   * request can reach it mid-load.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

		try {
			// The time is taken before loading, so age is measured from the start of the load.
			long now = System.currentTimeMillis();
      loader.load(this, filename);
			// now check whether we've been cancelled
			if (loader.hasFailed() || loader.isCancelled()) {
				return null;
			}
			long age = now - loader.timestamp;
			// With a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, age exceeds the
			// limit, so the status becomes STALE, the data is not read and null is returned; a
			// timestamp in the future gives a negative age and is also stale.
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored. Stored values come from saveStatus as enum
   * names, which valueOf maps back.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getPrefix() {
    return ACTION_PREFIX;
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
   * broadcast. Otherwise the loader field is replaced by one wrapping the playlist, which
   * onDestroy leaves alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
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
   * Updates both the field, read by broadcasts from this instance, and preferences, read by the
   * static query methods.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String name, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure occurred; the filename and
   * id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) intent.putExtra(FILENAME_EXTRA, filename);
    if (playlistId != null) intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status, so it works from any context, even while no service instance is
   * running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
	public void onCreate() {
		super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

	@Override
	public void onDestroy() {
    // The loader is not cancelled while the status is SAVING, so a save in progress is not marked
    // cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // 24 hours
        long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 24L * 60L * 60L * 1000L);
        if (filename == null || "".equals(filename)) {
          // Should pass in name of file
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
        // did we get cancelled?
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist == null){
          Intent loadFailed = new Intent();
          loadFailed.setAction(PLAYLIST_NOT_LOADED_ACTION);
          loadFailed.addCategory(Intent.CATEGORY_DEFAULT);
          loadFailed.putExtra(STATUS_EXTRA, status.name());
          loadFailed.putExtra(FILENAME_EXTRA, filename);
          broadcastManager.sendBroadcast(loadFailed);
        } else {
          if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(PLAYLIST_LOADED_ACTION);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast goes out, so receivers that
            // read it get the new playlist.
            sharedPlaylist = playlist;
            loaded.putExtra(FILENAME_EXTRA, filename);
            loaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(loaded);
          }
        }

      } else if (EXPAND_ACTION.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so the rest of this request uses one source even if the static
        // field is replaced meanwhile.
        Playlist source = sharedPlaylist;
        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String existingPlaylistId = source.id;
				// Callers must supply all four ids; Resources.getStringArray throws
				// NotFoundException for an id that does not exist, such as the default 0.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns saving off; a null filename passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          return;
        } else {
          Resources res = getResources();
          if (res != null) {
            // The expander takes its id and folder from the source playlist.
            expander = new Playlist.PlaylistExpander(source.id, source.folder);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, existingPlaylistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist; the expanded one is published through
          // sharedPlaylist below.
          AudioService.onPlaylistExpanded(source);
          if (playlist != null) {
            Intent expanded = new Intent();
            expanded.setAction(PLAYLIST_EXPANDED_ACTION);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = playlist;
            expanded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(expanded);
          }
          // The save runs after the expanded broadcast and sends its own saved or error broadcast.
          if (saveAfterExpand) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, existingPlaylistId);
        }

      } else if (SAVE_ACTION.equals(action)) {
        // Saves whatever sharedPlaylist holds at this point; if it is null, the status becomes
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        savePlaylist(sharedPlaylist, filename);

      } else if (CANCEL_ACTION.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
