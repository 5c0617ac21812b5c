/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each job records its progress in a volatile status field and,
 * through setStatus, in shared preferences, so the static helpers can check the state from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist and announced with
 * local broadcasts whose extras carry the filename, playlist id or status name. CANCEL is caught
 * in onStartCommand, ahead of the queue, and marks the active loader and expander as cancelled.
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

public class Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance and the static callers; LOAD and EXPAND replace it with their result,
   * SAVE writes it, and EXPAND uses it as its source playlist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader and
   * expander while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by CANCEL and never cleared in this class, so later LOAD and EXPAND jobs handled by
   * the same instance end as cancelled.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * broadcastError also reads this field and puts its name into the error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager()
  {
    super("Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
   * this extra gets one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the read playlist, or null when the file is stale, missing or unreadable, or when the
   * load was cancelled or failed. Each of the first three sets its own status for the caller to
   * report, but a cancelled or failed load leaves the status unchanged, so it stays LOADING as set
   * by onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the age is measured from the start of the load.
        // Example: now 10,000, timestamp 4,000 gives an age of 6,000, which is STALE for a max
        // age of 5,000.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent checks for cancellation and
          // stores the playlist as currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND rather than as a general load error.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the last stored status so callers outside the service can check it. Returns UNKNOWN when
   * nothing is stored, and valueOf throws IllegalArgumentException if the stored name matches no
   * constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or
   * an IOException each end in ERROR_SAVING and an error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the field and the stored preference in step. broadcastError reads the field, so the
   * status must be set before it is called.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus("STATUS", status);
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously on the worker thread, so a readStatus right after this call sees
   * the new value.
   */
  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Either filename or playlistId may be null, and a null one is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method sends through this instance, so the broadcasts stay inside the app.
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone, so a write in progress is not marked cancelled; any
    // other pending or running load is cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService handles one intent at a time on its worker thread, so a later LOAD, EXPAND or
    // SAVE waits until this call returns.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the max age defaults to 86,400,000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel from the service flag, the loader or a leftover expander wins over any
          // result. For example, a playlist that was read just before CANCEL arrived is dropped
          // and CANCELLED_LOADING is broadcast.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
              }
              return;
            }
            // A null playlist without a cancel is reported with the status loadPlaylist left
            // behind: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
            // an exception.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // An empty or missing filename skips loading altogether.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist. When there
        // is none, the job ends in ERROR_EXPANDING with no ids in the broadcast.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          int saveAfterExpanding = 0;
          // Each id must name a string-array resource; an absent extra gives 0, which
          // getStringArray cannot resolve.
          int filesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing filename still turns on saving, and
          // savePlaylist then reports ERROR_SAVING for it.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = 1;
          }
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = this.expander;
                // The expander keeps the source playlist's shuffle and repeat modes.
                currentExpander.shuffleMode = sourcePlaylist.shuffleMode;
                currentExpander.repeatMode = sourcePlaylist.repeatMode;
                expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during expand or build wins over any playlist that was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // The status becomes EXPANDED before the broadcast. When a save follows, it is then
            // replaced by SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding != 0)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself, and it saves whatever playlist is current at the
        // time this job runs.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  /**
   * CANCEL is handled here on the main thread because onHandleIntent would only reach it after the
   * running job. The intent is still passed to super, so it is also queued and then ignored by
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf stops the service, and onDestroy then cancels again any loader or expander that
      // is still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
