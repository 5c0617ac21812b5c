package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each intent is handled one at a time on the IntentService worker thread, and its action selects
 * load, expand or save. Every status change is also written to shared preferences, so other
 * components can poll it with readStatus without binding.
 */
public class Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager
  extends IntentService
{
  /**
   * This is static so the playlist outlives each service instance, since IntentService stops
   * itself once its queue is empty.
   */
  private static Playlist currentPlaylist;
  /**
   * These three fields are volatile because onStartCommand and onDestroy write them on the main
   * thread while onHandleIntent reads them on the worker.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager()
  {
    super("Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted however
   * old it is. Intents without this extra default to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.LOAD", null, paramContext, Shoutcastradio_1599837111_4e7fdb5629_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is stale, missing, unreadable, cancelled or failed. After a
   * cancelled or failed load the status is left as it was.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before loading, so the age is measured from the start of the load.
        // Example: now 10,000, timestamp 4,000 gives an age of 6,000, which is STALE for a max
        // age of 5,000.
        long l = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long localAge = l - this.loader.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((localAge < 0L) || (localAge > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException extends IOException, so this catch must stay first or missing
        // files would be reported as ERROR_LOADING.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when the key is absent. valueOf throws if the stored name matches no
   * PlaylistStatus constant, so renaming a constant breaks values that were stored earlier.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error broadcast, whose filename may be null. This replaces this.loader, so onDestroy then sees
   * the save loader.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * The in-memory and stored status always change together.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * This preferences name must match the one in readStatus. commit writes synchronously, so a
   * status read right after is current.
   */
  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The status extra is always sent, while the filename and playlist id are added only when they
   * are non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not marked cancelled while the status is SAVING, so a save in progress runs on.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // during the load.
        setStatus(PlaylistStatus.LOADING);
        String localFileName = paramIntent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
        // If the extra is absent the max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        long l = paramIntent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFileName != null) && (!"".equals(localFileName)))
        {
          Playlist localPlaylist = loadPlaylist(localFileName, l);
          // Any cancel flag turns the outcome into CANCELLED_LOADING, even if a playlist was
          // loaded. The flag may be on the service, the loader, or an expander left by an earlier
          // intent.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", localFileName);
                localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcaster.sendBroadcast(localIntent);
              }
              return;
            }
            // With no playlist and no cancel, the status extra tells receivers the reason, for
            // example NOT_FOUND, STALE or ERROR_LOADING.
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", localFileName);
            this.broadcaster.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        // A null or empty filename is reported as a load error.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.EXPAND".equals(str))
      {
        // Expansion works on currentPlaylist. When none is set it ends in ERROR_EXPANDING with
        // neither a filename nor an id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localCurrent = currentPlaylist;
        if (localCurrent != null)
        {
          String localId = localCurrent.id;
          int i = 0;
          // All four array resource ids should be supplied, because 0 names no resource and
          // getStringArray throws for it.
          int j = paramIntent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localFileName = paramIntent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
          // Saving needs the flag and a filename other than "". A null filename still sets the
          // flag, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            i = 1;
          }
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localCurrent.id);
            return;
          }
          else if (localCurrent != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localCurrent.id, localCurrent.folder);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localExpander = this.expander;
                // These settings are not taken by the expander constructor, so they are copied
                // from the current playlist.
                localExpander.shuffleMode = localCurrent.shuffleMode;
                localExpander.repeatMode = localCurrent.repeatMode;
                localExpanded = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          // A cancel during expand or build wins over any playlist that was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localId);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, and currentPlaylist
            // is swapped to the expanded one just below.
            AudioService.onPlaylistExpanded(localCurrent);
            if (localExpanded != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localExpanded;
              localIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
              this.broadcaster.sendBroadcast(localIntent);
            }
            if (i != 0)
            {
              savePlaylist(localExpanded, localFileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.SAVE".equals(str))
      {
        // SAVING is set here and again inside savePlaylist. A null currentPlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.CANCEL".equals(str);
    }
  }
  
  /**
   * CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents one
   * after another and would see it only after the running job ends. The cancelled flag stays set
   * for the rest of this instance.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev241078.app883936.Shoutcastradio_1599837111_4e7fdb5629.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf leads to onDestroy, which repeats the cancel checks. The intent still goes to
      // super, so it is queued and later ignored.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
