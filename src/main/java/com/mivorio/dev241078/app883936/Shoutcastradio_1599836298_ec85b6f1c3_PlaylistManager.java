/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts and keeping a status name in private SharedPreferences so static
 * helpers can query it from other components. LOAD reads a file through a PlaylistLoader, rejects
 * it if too old, and publishes it as the static currentPlaylist. EXPAND augments currentPlaylist
 * from four string-array resources and can chain a save, while SAVE writes currentPlaylist to a
 * file. CANCEL is caught on the main thread in onStartCommand, which raises a volatile flag and
 * cancels the active loader or expander; onHandleIntent checks these after its work returns.
 * EXPAND and SAVE need currentPlaylist to have been set first by LOAD or setCurrentPlaylist.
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

public class Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, so every broadcast helper relies on onCreate having run; broadcasts stay
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The returned prefix matches the start of the action strings this class uses.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.";
	}

  /**
   * Reads the key written by saveStatus from the same preferences file, giving UNKNOWN when
   * nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS"))
    {
    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * These predicates read the persisted status on each call, so they reflect the last setStatus
   * from any instance of the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests cacheMillis > 0
	 * before comparing ages.
	 */
	static Intent buildLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.LOAD", null, ctx, Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancellation is handled here so it takes effect while onHandleIntent is still busy
		if ((intent != null) && "com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Only ever set to true, so it stays true for the rest of this service instance and
			// later EXPAND intents fail early.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}

		// The CANCEL intent is still queued here, but onHandleIntent matches no branch for it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);		
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so destroying the service does not
		// cancel a save in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.LOAD".equals(action))
			{
        setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
				// buildLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked before the null test, so a cancelled load is reported as CANCELLED_LOADING
          // even if a playlist was read.
          if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
          }
					if (playlist != null)
					{
            if (playlist != null)
            {
  						Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
              // the new playlist; loadPlaylist has already set status to FRESH.
              currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING. If load returned
            // without throwing but flagged an error or cancellation, it is still LOADING.
            notLoadedIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
				}
				else
				{
          // Reached for a missing or empty filename; no load is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.EXPAND".equals(action))
			{
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist was last loaded or set.
        Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String id = playlist.id;
					// Each extra must name a string-array resource; an absent extra defaults to 0.
					int expFilesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and broadcasts ERROR_SAVING.
					boolean doSave = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist augPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
					  Resources res = getResources();
					  if (res != null)
					  {
					    // Stored in the field so onStartCommand and onDestroy can cancel it from
					    // the main thread while expand runs.
					    expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
              if (expander != null)
              {
						    String[] expFiles = res.getStringArray(expFilesResId);
						    String[] titles = res.getStringArray(titlesResId);
						    String[] descriptions = res.getStringArray(descsResId);
						    String[] trackTypes = res.getStringArray(trackTypesResId);
						    augPlaylist = expander.expand(expFiles, titles, descriptions, trackTypes).build();
              }
					  }
          }
          // Cancellation is checked again after expand returns, and it takes priority over any
          // result it produced.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }
          else if (augPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion; currentPlaylist is
            // replaced with augPlaylist just below.
            AudioService.onPlaylistExpanded(playlist);
            if (augPlaylist != null)
            {
		          Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = augPlaylist;
		          expandedIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", augPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving follows the EXPANDED broadcast, so status then moves on to SAVING and ends as
            // SAVED or ERROR_SAVING.
            if (doSave) {
              savePlaylist(augPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
					  broadcastError(null, id);
          }
          return;
        }
        else
        {
          // No current playlist exists, so the error carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
        }
			}
			else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.SAVE".equals(action))
			{
        // savePlaylist sets SAVING again on valid input, or ERROR_SAVING if the playlist or
        // filename is missing.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
        return;
			}
		}
	}

  /**
   * Keeps the field and the preferences in step: the field feeds broadcast extras and the
   * preferences feed the static getters.
   */
  private void setStatus(PlaylistStatus status)
  {
     this.status = status;
     saveStatus("STATUS", status);
  }

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled; the status set here
	 * records which case happened.
	 */
	private Playlist loadPlaylist(String filename, long cacheMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before load, so the time spent opening does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with cacheMillis 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the status becomes STALE; a timestamp in the
					// future gives a negative age, which is also treated as stale.
					long age = now - loader.timestamp;
					if ((cacheMillis > 0) && ((age < 0L) || (age > cacheMillis)))
					{
            setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh loads.
            AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
      catch (FileNotFoundException e)
			{
        // Caught before IOException because FileNotFoundException is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		boolean err = ((playlist == null) || (filename == null) || "".equals(filename));
		if (!err)
		{
      setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means onDestroy sees this one, and since status is SAVING it
			// leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
    // Reached on invalid input or when the write throws.
    setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

  /**
   * Static, so the playlist outlives each service instance and later EXPAND or SAVE intents still
   * find it.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

	/**
	 * The STATUS extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null)
		{
			intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

  /**
   * commit writes synchronously, so getStatus elsewhere sees the new value once setStatus returns.
   */
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager", Context.MODE_PRIVATE);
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

	private volatile boolean cancelled;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private static Playlist currentPlaylist;
}
