/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus in a field and in shared preferences, so other components can query it through
 * the static getStatus helpers. The loaded or expanded playlist is kept in a static field that
 * callers read through getCurrentPlaylist. Cancel requests are caught in onStartCommand on the
 * main thread; they set flags that the worker checks after each step and mark any active loader or
 * expander cancelled.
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
public class Shoutcastradio_1599834443_77113e5556_PlaylistManager extends IntentService {
  /**
   * Written from onStartCommand on the main thread and read by the worker thread, hence volatile;
   * nothing here resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Shared-preferences file that holds the persisted status under the key "STATUS".
   */
  private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556" + "." + "PlaylistManager";
  private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556" + "." + "PlaylistManager" + ".";
  private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936" + "." + "PlaylistManager" + ".";
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance and other classes can reach it; it is
   * replaced after each successful load or expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
   * worker is using them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Shoutcastradio_1599834443_77113e5556_PlaylistManager() {
    super("Shoutcastradio_1599834443_77113e5556" + "_" + "PlaylistManager");
  }

  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check in loadPlaylist
   * because that check runs only when maxAgeMsecs > 0.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final long maxAge = 0;
    final Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599834443_77113e5556_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Reads the status saved by setStatus and returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is cancelled on destroy unless the status is SAVING, so a running save is not
    // marked cancelled; the expander is cancelled in any case.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * @param intent the Intent that started the service
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    boolean postLoadPlaylist = false;
    String filename = null;
    // A null intent is ignored without any status change or broadcast.
    if (intent == null) { return; }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // When the extra is absent, the max age defaults to one day: 24*60*60*1000 = 86,400,000 ms.
      final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
        // Cancellation is checked after loading returns, so even a playlist that was read
        // successfully is dropped and reported as CANCELLED_LOADING if a cancel arrived meanwhile.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          postLoadPlaylist = true;
        } else {
          // A null playlist without cancellation (missing, stale or unreadable) sends
          // PLAYLIST_NOT_LOADED carrying the status loadPlaylist set, such as STALE or NOT_FOUND.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (postLoadPlaylist) {
          if (playlist != null) {
            // send success message for the loaded playlist
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast, so a receiver calling
            // getCurrentPlaylist sees the new one.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // use the current playlist
      Playlist playlist = null;
      // A local copy of the static field is taken so the whole expansion works on one playlist;
      // failedPlaylistId keeps its id for any error broadcast.
      final Playlist currentPlaylist = Shoutcastradio_1599834443_77113e5556_PlaylistManager.currentPlaylist;
      String failedPlaylistId = null;
      if (currentPlaylist != null) {
        failedPlaylistId = currentPlaylist.id;
        // Resource ids of the four parallel string arrays passed to the expander; each defaults to
        // 0 when absent.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // Saving after expansion is considered only when the filename isn't empty. A null filename
        // passes this test, and savePlaylist later rejects it with ERROR_SAVING.
        if (!("".equals(filename))) {
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // When the expander was cancelled during expand, its result is discarded and
        // CANCELLED_EXPANDING is reported instead.
        if (expander == null || !expander.isCancelled()) {

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, while the static
            // field and the broadcast carry the expanded result.
            AudioService.onPlaylistExpanded(currentPlaylist);
            if (playlist != null) {
              // send success message for the expanded playlist
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Shoutcastradio_1599834443_77113e5556_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // savePlaylist sets its own status and sends its own SAVED or ERROR broadcast.
              savePlaylist(playlist, filename);
            }
          } else {
            // send failure message
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, failedPlaylistId);
          }

        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, failedPlaylistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, failedPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whichever playlist is currently static; if it is null, the status becomes
      // ERROR_SAVING and an error broadcast is sent.
      savePlaylist(currentPlaylist, saveFilename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread before the intent is queued, so it can interrupt a load or
        // expand already running on the worker. The CANCEL intent still goes to super and later
        // reaches onHandleIntent, where it does nothing.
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
   * Loads the playlist from the given file; returns null if it is missing,
   * older than the given maximum age or could not be read.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMsecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The current time is taken before loading, so the file timestamp is compared with the
        // moment the request began.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long elapsedMsecs = now - loader.timestamp;
          // Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE and
          // nothing is read. A timestamp in the future gives a negative elapsed time and also
          // counts as stale.
          if (maxAgeMsecs > 0 && (elapsedMsecs < 0 || elapsedMsecs > maxAgeMsecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is read only after it passes the freshness check, and AudioService is
            // told about the result.
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Saves the playlist to the given file and broadcasts the result.
   */
  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused for saving, which is why onDestroy skips cancelling it while
      // the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void saveStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the worker continues and
        // before any broadcast that follows.
        editor.commit();
      }
    }
  }

  /**
   * Every status change passes through here, which keeps the field and the persisted value in
   * step.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", this.status);
  }

  private void broadcastSaved(final String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Error broadcasts carry the current status so receivers can tell failure kinds apart;
    // filename and playlist id are added only when they are non-null.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The public broadcast actions are the ones receivers register for to learn each request's
   * outcome.
   */
  private final static String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast" + ".";
  public final static String PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public final static String PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  public final static String PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public final static String PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
  public final static String PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  /**
   * Request actions; onHandleIntent and onStartCommand match them against the full string.
   */
  private final static String ACTION_LOAD = ACTION_PREFIX + "action" + "." + "LOAD";
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action" + "." + "EXPAND";
  private final static String ACTION_SAVE = ACTION_PREFIX + "action" + "." + "SAVE";
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action" + "." + "CANCEL";
  /**
   * Extra keys are built from EXTRA_PREFIX, which, unlike ACTION_PREFIX, has no class-name
   * segment.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" + "." + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" + "." + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" + "." + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" + "." + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" + "." + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra" + "." + "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra" + "." + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra" + "." + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra" + "." + "SAVE_AFTER_EXPANDING";
}
