/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Results pass between jobs through the static shared
 * playlist: a load or an expand stores its result there, and a later expand or save reads it, so
 * one of them must run before the other. Each step's status is written both to a field and to
 * private SharedPreferences, so the static query methods can report progress without a service
 * instance. A cancel intent is seen in onStartCommand on the main thread; it marks the running
 * loader or expander, and the worker checks those marks after each long step.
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

public class Shoutcastradio_1599836248_d259e10104_PlaylistManager extends IntentService {

  /**
   * Only action and broadcast names use this prefix; the extra keys are separate literals.
   */
  private static final String PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.";

  // LOAD

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";

  static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The max age is set to 0, which loadPlaylist treats as accepting a stored playlist of any age,
   * so the one-day default in onHandleIntent applies only to load intents that lack the extra.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599836248_d259e10104_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  // EXPAND

  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

  // CANCEL

  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  // SAVE

  public static final String ACTION_SAVE = PREFIX + "action.SAVE";

  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";

  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

  public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Written on the worker thread after a successful load or expand and read by the next expand or
   * save, and by any caller of getSharedPlaylist.
   */
  private static Playlist sharedPlaylist;

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist sharedPlaylist) {
    Shoutcastradio_1599836248_d259e10104_PlaylistManager.sharedPlaylist = sharedPlaylist;
  }

  /**
   * In-memory copy of the stored status; broadcasts read this copy, and onDestroy checks it to
   * avoid cancelling a save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";

  /**
   * Falls back to UNKNOWN when the key has never been written; storeStatus is the only writer
   * shown, and it always stores an enum name, so valueOf can rebuild the value.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      if (sharedPrefs.contains(PREF_KEY_STATUS)) {
        return PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, DEFAULT.name()));
      }
    }
    return DEFAULT;
  }

  /**
   * Reads the stored status rather than the field, so it works from any component even when the
   * service is not running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Volatile because onStartCommand and onDestroy change these on the main thread while
   * onHandleIntent is using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Shoutcastradio_1599836248_d259e10104_PlaylistManager() {
    super("Shoutcastradio_1599836248_d259e10104_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread before the intent joins the queue, so a cancel takes effect while an
   * earlier job is still running; the cancel intent is then still queued, and onHandleIntent
   * ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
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

  @Override
  public void onDestroy() {
    // savePlaylist reuses playlistLoader to write the file, so the loader is left alone while
    // saving, and an in-progress write is not marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null) {
        if (playlistLoader.isPending() || playlistLoader.isRunning()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist playlist = null;
        // A null or empty filename fails at once with ERROR_LOADING, and nothing is read.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Checked after the load, because a cancel can arrive while it runs; any of the three
        // signals counts as a cancelled load.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast goes out, so a receiver that calls
            // getSharedPlaylist sees the new playlist.
            setSharedPlaylist(playlist);
            newIntent.putExtra(EXTRA_FILENAME, filename);
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(newIntent);
          }
        } else {
          // A null playlist here means the load ended STALE, NOT_FOUND or ERROR_LOADING, or the
          // loader stopped without an exception and the status stayed LOADING; the status extra
          // lets receivers tell these apart.
          Intent newIntent = new Intent();
          newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          newIntent.putExtra(EXTRA_STATUS, status.name());
          newIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(newIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on whatever an earlier load or setSharedPlaylist left here; without one,
        // the job fails with ERROR_EXPANDING.
        Playlist playlist = sharedPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        Playlist outputPlaylist = null;
        Playlist inputPlaylist = playlist;
        // The ids default to 0 when missing, and they go straight to Resources.getStringArray,
        // which throws NotFoundException for an id that does not exist, so callers must supply all
        // four.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A missing (null) filename passes this test, because
        // "".equals(null) is false; savePlaylist then rejects the null and reports ERROR_SAVING
        // after the expand has already succeeded.
        final boolean saveAfterExpanding = (!"".equals(saveFilename)
            ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
            : false);
        outputPlaylist = expandPlaylist(inputPlaylist, filesResId, titlesResId,
            descriptionsResId, trackTypesResId);
        if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (outputPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the input playlist, before the shared playlist is replaced by the
          // expanded one.
          AudioService.onPlaylistExpanded(inputPlaylist);

          if (outputPlaylist != null) {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setSharedPlaylist(outputPlaylist);
            newIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
            broadcastManager.sendBroadcast(newIntent);
          }

          // Saving runs after the EXPANDED broadcast, so the stored status then moves on to SAVING
          // and ends as SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(outputPlaylist, saveFilename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the last load or expand shared; a null playlist, or a null or empty
        // filename, ends in ERROR_SAVING and an error broadcast.
        Playlist playlist = sharedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Stores the expander in a field so that a cancel or onDestroy can reach it while expand() runs.
   * Returns null if a cancel already came in or there is no input. The four string arrays come
   * from resources and are passed together to the expander.
   */
  private Playlist expandPlaylist(final Playlist inputPlaylist, int filesResId,
      int titlesResId, int descriptionsResId, int trackTypesResId) {
    if (cancelled) {
      return null;
    }
    if (inputPlaylist == null) {
      return null;
    }
    final Resources resources = getResources();
    if (resources != null) {
      Playlist outputPlaylist = null;
      playlistExpander = new Playlist.PlaylistExpander(
          inputPlaylist.id,
          inputPlaylist.folder
      );
      if (playlistExpander != null) {
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        outputPlaylist = playlistExpander
            .expand(files, titles, descriptions, trackTypes)
            .build();
      } else {
        outputPlaylist = null;
      }
      return (outputPlaylist);
    } else {
      return null;
    }
  }

  /**
   * Returns the playlist only when the load finished and the stored copy is young enough. For
   * example, with a stored timestamp of 1000, a current time of 5000 gives an age of 4000: a max
   * age of 3000 marks it STALE and returns null, while a max age of 0 accepts it as FRESH.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        Playlist playlist = null;
        // The time is taken before load(), so the time spent opening is not counted in the age.
        final long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled or failed load returns null without changing the status, so the status stays
        // LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          final long ageMillis = currentTime - playlistLoader.timestamp;
          // a non-positive maxAgeMillis accepts a cached playlist of any age
          if ( !(maxAgeMillis > 0)
              || !((ageMillis < 0) || (ageMillis > maxAgeMillis)) ) {
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        return (playlist);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from an earlier load with one that wraps the playlist to write.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sends the current status field so receivers can tell which step failed; the filename and
   * playlist id are added only when they are not null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent newIntent = new Intent();
    newIntent.setAction(BROADCAST_ERROR);
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    newIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      newIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(newIntent);
  }

  private void broadcastPlaylistSaved(final String filename) {
    Intent newIntent = new Intent();
    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    newIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(newIntent);
  }

  /**
   * commit() writes synchronously, so a readStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus(PREF_KEY_STATUS, status);
  }

  private void storeStatus(String key, final PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
}
