/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static helpers can read it through any
 * ContextWrapper without a service instance. A successful load or expand replaces the static
 * current playlist. ACTION_SAVE writes that playlist, and the expand path starts from it, so an
 * expand needs an earlier load or setCurrentPlaylist call. A cancel request arrives in
 * onStartCommand on the main thread and sets flags that the worker checks after loading, and
 * before and after expanding.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev241078.app883936.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app883936.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio248437_PlaylistManager extends IntentService {
  /**
   * The ACTION_ and BROADCAST_ strings all begin with the getActionPrefix() value, but the EXTRA_
   * keys do not, because they lack the Radio248437 segment.
   */
  public static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.LOAD";
  
  public static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.EXPAND";
  
  public static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.SAVE";
  
  public static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.action.CANCEL";
  
  /**
   * The extras each broadcast carries: LOADED has filename and playlist id, NOT_LOADED has status
   * and filename, EXPANDED has playlist id, SAVED has filename, and ERROR has status plus filename
   * or id when they are non-null.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.broadcast.ERROR";
  
  public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
  
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
  
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
  
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * Read on load with a default of 86400000 ms (24 hours) when absent. A value of 0 or less turns
   * the age check off entirely.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * Honoured only when EXTRA_FILENAME is not the empty string.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
  
  public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
  
  /**
   * Shared by every instance and every caller in the process, and replaced only after a load or
   * expand succeeds.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist newCurrent) {
    currentPlaylist = newCurrent;
  }
  
  /**
   * All three helpers read the persisted status, so they report the last status written even after
   * the service has been destroyed.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Mirrors the persisted status. The worker thread writes it, and onDestroy reads it on the main
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Replaced on each load and save. The main thread cancels it by writing its state directly.
   */
  private volatile PlaylistLoader playlistLoader;
  
  private volatile PlaylistExpander playlistExpander;
  
  /**
   * Nothing in this class clears this flag once it is set. Every later LOAD or EXPAND handled by
   * this instance therefore ends as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;
  
  public static String getActionPrefix() {
    return "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager.";
  }
  
  /**
   * Creates an Intent to load a playlist.
   *
   * @param context
   *          Reference to context in which the service should be run.
   * @param filename
   *          Name of the file to load the playlist from.
   * @return An Intent to load a playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context,
        Radio248437_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 means the file loads whatever its timestamp.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
  
  /**
   * The field is updated first, then the persisted copy under "STATUS". Static readers see the new
   * value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    // by default, unknown is returned
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPref = context.getSharedPreferences(
        "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPref != null) {
      // If the key is absent, result stays UNKNOWN. putStatus only ever stores enum names, so
      // valueOf maps them back.
      if (sharedPref.contains("STATUS")) {
        result = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
            PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return result;
  }
  
  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPref = getSharedPreferences(
        "com.mivorio.dev241078.app883936.Radio248437.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously on the worker thread, so the value is stored before any
        // broadcast that follows setStatus.
        editor.commit();
      }
    }
  }
  
  /**
   * Creates a PlaylistManager that will do its work in a background thread.
   */
  public Radio248437_PlaylistManager() {
    super("Radio248437_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // a save in progress is left to finish
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null
          && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    // The expander is cancelled whatever the status is, unlike the loader above.
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches a worker that
    // is busy with an earlier intent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        
        if (playlistLoader != null) {
          playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        
        // The cancel intent is still passed to super below. It is therefore queued and reaches
        // onHandleIntent, which ignores it.
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A value of 0 from createLoadIntent disables staleness. An intent without the extra gets
        // the 24-hour default instead.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);
            
        Playlist newPlaylist = null;
        // A null filename is left out of the error broadcast by sendErrorBroadcast, while an empty
        // one is sent as it is.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        } else {
          newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // loadPlaylist() returns null without a status when cancelled or failed, so the cancel
          // flags are checked before the null result.
          if (cancelled
              || ((playlistLoader != null) && playlistLoader.isCancelled())
              || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast is sent, so receivers calling getCurrentPlaylist see the
              // new playlist.
              setCurrentPlaylist(newPlaylist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // status holds what loadPlaylist() last set: STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING if the loader failed.
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // A snapshot is taken so that a later setCurrentPlaylist cannot change which playlist this
        // request expands.
        Playlist savedPlaylistCopy = getCurrentPlaylist();
        String playlistId = savedPlaylistCopy != null ? savedPlaylistCopy.id
            : null;
            
        Playlist newPlaylist = null;
        if (savedPlaylistCopy == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        } else {
          // All four ids must be supplied. A missing extra leaves 0, which is not a valid resource
          // id, so getStringArray would throw Resources.NotFoundException.
          int filesResId = intent
              .getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(
              EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(
              EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(
              EXTRA_TRACK_TYPES_RES_ID, 0);
              
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename forces false. A null filename makes !"".equals(null) true, so the
          // extra is read, and a requested save then ends in ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) ? intent
              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
              
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, savedPlaylistCopy.id);
            return;
          } else if (savedPlaylistCopy != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new PlaylistExpander(
                  savedPlaylistCopy.id,
                  savedPlaylistCopy.folder);
              if (playlistExpander != null) {
                String[] files = resources
                    .getStringArray(filesResId);
                String[] titles = resources
                    .getStringArray(titlesResId);
                String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                String[] trackTypes = resources
                    .getStringArray(trackTypesResId);
                
                // Repeat and shuffle modes are copied from the saved playlist onto the expander
                // before expand runs.
                playlistExpander.repeatMode = savedPlaylistCopy.repeatMode;
                playlistExpander.shuffleMode = savedPlaylistCopy.shuffleMode;
                
                newPlaylist = playlistExpander.expand(files,
                    titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          
          // Cancellation is checked before the result, so it wins even if a playlist was built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the pre-expansion snapshot, before the current playlist is
            // replaced below.
            AudioService.onPlaylistExpanded(savedPlaylistCopy);
            if (newPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(newPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID,
                  newPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            
            // The save runs within the same intent, so status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set here before validation. savePlaylist overwrites it with ERROR_SAVING if
        // the playlist or filename is missing.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand()
      }
    }
  }
  
  /**
   * Returns a playlist only when it is read as FRESH. Otherwise it returns null with status STALE,
   * NOT_FOUND or ERROR_LOADING, or with no status change after a cancel or failure.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    
    // This replaces any earlier loader, so cancel requests reach only the current one.
    playlistLoader = new PlaylistLoader();
    if (playlistLoader == null) {
      return result;
    }
    
    try {
      // Taken before load(), so time spent opening does not count towards the age.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        // cancelled or failed: return null
        // without setting a status
        return result;
      }
      
      // Example: now = 1000 and timestamp = 400 give an age of 600, and with a max of 500 the
      // playlist is stale. A timestamp later than now gives a negative age and is also stale.
      long playlistAgeMillisecs = now - playlistLoader.timestamp;
      if (maxAgeMillisecs > 0
          && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
        // too old: report it as stale
        // and return no playlist
        setStatus(PlaylistStatus.STALE);
        return result;
      }
      
      // The playlist is read only after the age check passes, so a stale one is never read.
      result = playlistLoader.read(this);
      setStatus(PlaylistStatus.FRESH);
      
      // AudioService hears of the load before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(result);
      
      return result;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return result;
  }
  
  private void savePlaylist(Playlist toSave, String filename) {
    if (toSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    // The loader wraps the playlist being saved, and with status SAVING onDestroy leaves it
    // running.
    playlistLoader = new PlaylistLoader(toSave);
    if (playlistLoader == null) {
      return;
    }
    
    try {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }
  
  private void sendSavedBroadcast(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * The current status is sent, so every caller sets the error status before calling this.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
