/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the LOAD, EXPAND and SAVE actions. The CANCEL action is caught
 * earlier, in onStartCommand on the main thread. Each step records a PlaylistStatus in a field and
 * in a private SharedPreferences file, so the static readStatus, isLoading, isExpanding and
 * isSaving helpers can query progress without a service instance. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work on
 * that field, so a LOAD or setCurrentPlaylist must come first.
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

public class Radio248475_PlaylistManager extends IntentService{
	/**
	 * Holds the loader for the current load or save. It is volatile because onStartCommand and
	 * onDestroy mark it cancelled from the main thread while onHandleIntent uses it on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader  playlistFile;
	private volatile Playlist.PlaylistExpander   expander;
	private volatile PlaylistStatus           status;
	private android.support.v4.content.LocalBroadcastManager        broadcaster;
	/**
	 * Set only from onStartCommand on the main thread and read by the worker thread, so it must
	 * stay volatile.
	 */
	private volatile boolean              cancelled;
	/**
	 * Static, so the playlist outlives this service instance and can be reached through
	 * getCurrentPlaylist.
	 */
	private static Playlist               currentPlaylist;

	private static final String prefName   = "com.mivorio.dev241078.app883936.Radio248475.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{	PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(prefName, MODE_PRIVATE);
		if (pref != null && pref.contains(KEY_STATUS))
			retval = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return retval;
	}

	static boolean isExpanding(ContextWrapper context)
	{	boolean retval = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) retval = true;
		return retval;
	}

	static boolean isLoading(ContextWrapper context)
	{	boolean retval = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both report true
		// during an expansion.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) retval = true;
		return retval;
	}

	static boolean isSaving(ContextWrapper context)
	{	boolean retval = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) retval = true;
		return retval;
	}

	public Radio248475_PlaylistManager()
	{	super("Radio248475_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{	super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{	if (this.status != PlaylistStatus.SAVING)
			if (this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	if (intent != null)
		{	String action = intent.getAction();
			// Cancel is handled here because onHandleIntent takes intents one by one, so a queued
			// CANCEL would only run after the work it is meant to stop.
			if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.CANCEL".equals(action))
			{	this.cancelled = true;
				if (this.playlistFile != null) this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued. onHandleIntent then ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{	if (intent != null)
		{	final String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.LOAD".equals(action))
			{	setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty file name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName))
				{	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load cancelled after it
					// produced a playlist still reports CANCELLED_LOADING and does not replace
					// currentPlaylist.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{	if (playlist != null)
						{	Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
							broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{	Intent broadcast = new Intent();
						// The STATUS extra carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader failed or was
						// cancelled without throwing.
						broadcast.setAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
						this.broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.EXPAND".equals(action))
			{	setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a later setCurrentPlaylist cannot
				// change the source partway through an expansion.
				Playlist source = currentPlaylist;
				if (source != null)
				{	String playlistID  = source.id;
					// The caller must supply all four array resource IDs. Each defaults to 0 and
					// is passed straight to getStringArray.
					int filesResID       = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID      = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID= intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID  = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename      = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
					// A missing file name passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist;
					boolean cancelled  = this.cancelled;
					if (cancelled)
					{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null)
					{	Resources resources = getResources();
						if (resources != null)
						{	this.expander = new Playlist.PlaylistExpander(source.id, source.folder);
							if (this.expander != null)
							{	String[] files             = resources.getStringArray(filesResID);
								String[] titles            = resources.getStringArray(titlesResID);
								String[] descriptions      = resources.getStringArray(descriptionsResID);
								String[] trackTypes        = resources.getStringArray(trackTypesResID);
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							} else playlist = null;
						} else playlist = null;
					} else playlist = null;

					cancelled = (this.expander != null && this.expander.isCancelled());
					if (cancelled)
					{	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null)
					{	setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, not the expanded one,
						// and before the broadcast goes out.
						AudioService.onPlaylistExpanded(source);
						if (playlist != null)
						{	Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the current playlist,
							// so a later SAVE writes the expanded one.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					}
					else
					{	setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.SAVE".equals(action))
			{	setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded, or the file name is null or empty, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.CANCEL".equals(action))
			{	// handled in onStartCommand
			}
		}
	}

	//region Intent creators

	static Intent createLoadIntent(Context context, String fileName)
	{	Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.action.LOAD", null, context, Radio248475_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist file of any
		// age is accepted.
		intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//endregion

	//region Private methods

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{	Playlist retval = null;
		long nowTime = 0L, elapsedTime = 0L;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null)
		{	try
			{	nowTime = java.lang.System.currentTimeMillis();
				this.playlistFile.load(this, fileName);
				if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed()))
				{	elapsedTime = nowTime - this.playlistFile.timestamp;
					// Example: with a max age of 86400000 and a timestamp two days old, elapsed is
					// 172800000, which exceeds the max age, so the status becomes STALE and null
					// is returned. A timestamp in the future makes elapsed negative and is also
					// stale.
					if (maxAgeMillisecs > 0L && (elapsedTime < 0L || elapsedTime > maxAgeMillisecs)) setStatus(PlaylistStatus.STALE);
					else
					{	retval = this.playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
					}
				}
			}
			catch (FileNotFoundException ex) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ex) { ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		return retval;
	}
	/**
	 * Reports its own outcome: on success it sets SAVED and broadcasts the file name. Bad input or
	 * an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{	if (playlist != null && fileName != null && !"".equals(fileName))
		{	setStatus(PlaylistStatus.SAVING);
			// Replaces playlistFile, so during a save, onDestroy and CANCEL act on the saver
			// rather than on an earlier loader.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile == null) return;
			try {	this.playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					return; }
			catch (IOException ex) { ex.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	private void setStatus(PlaylistStatus status)
	{	this.status = status;
		saveStatusPref(KEY_STATUS, status);
	}
	private void broadcastSaved(String fileName)
	{	Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
		this.broadcaster.sendBroadcast(broadcast);
	}
	private void saveStatusPref(String key, PlaylistStatus value)
	{	SharedPreferences pref = getSharedPreferences(prefName, MODE_PRIVATE);
		if (pref != null)
		{	SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{	editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call that
				// follows sees the new value.
				editor.commit();
			}
		}
	}
	private void broadcastError(String fileName, String playlistID)
	{	Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev241078.app883936.Radio248475.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure causes apart by this STATUS extra. The file name and playlist id
		// are added only when known.
		broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", fileName);
		if (playlistID != null) broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		this.broadcaster.sendBroadcast(broadcast);
	}

	//endregion

	//region Static methods

	public static String getPrefix() { return Radio248475_PlaylistManager.prefName + "."; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	//endregion
}
