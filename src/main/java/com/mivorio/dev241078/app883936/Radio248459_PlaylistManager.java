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
 * This class:
 * <ol>
 * <li>Loads, expands and saves playlists
 * <li>Saves the playlist status, making this class the synchronization point for
 * 	   playlist operations
 * <li>Notifies the activities when the actions started (e.g. loading) are done.
 * </ol>
 */
public class Radio248459_PlaylistManager extends IntentService
{
	static final String PACKAGE_PREFIX = "com.mivorio.dev241078.app883936.Radio248459.PlaylistManager.";
	static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms. This is used only when a load intent has no
	 * max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PREFERENCES_NAME = "com.mivorio.dev241078.app883936.Radio248459.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty. It is replaced by successful load and expand broadcasts.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;


	/**
	 * Creates an IntentService. Invoked by the Android OS when the service needs to be created, because the client
	 * has called {@link Context&#064;startService(Intent intent)}.
	 */
	public Radio248459_PlaylistManager()
	{
		super("Radio248459_PlaylistManager");
	}


	/**
	 * Creates an intent that loads the given playlist file, whatever its age.
	 *
	 * @param context the context that will start the service
	 * @param filename the name of the file that holds the playlist
	 *
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio248459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, which tests maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Stop any unfinished work, unless a playlist is being saved
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel must act here, because intents queued for onHandleIntent run one at a time. A
		// queued cancel would only run after the work it should stop. The cancel intent is still
		// passed on and reaches the empty branch there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Once set, this stays true for this instance, so any load or expand it handles
			// afterwards reports cancellation.
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * This is the method invoked when we requested to do something.
	 *
	 * @param intent The value passed to the {@link Context&#064;startService(Intent intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
		{
			return;
		}
		String actionType = intent.getAction();
		if (ACTION_LOAD.equals(actionType))
		{
			// Set before validating, so the error broadcast carries a status from this request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means the one-day limit; createLoadIntent always passes 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loading, so a playlist finished just before a cancel is still dropped.
			// A null playlist produces a not-loaded broadcast carrying the status loadPlaylist
			// left.
			if (!cancelled && ((playlistFile == null) || (!playlistFile.isCancelled()))
				&& (expander == null || !expander.isCancelled()))
			{
				broadcastPlaylistLoaded(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(actionType))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on whatever a previous load, expand or setSharedPlaylist stored.
			Playlist playlist = sharedPlaylist;
			String playlistId = null;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else
			{
				playlistId = playlist.id;
			}
			// All four ids must be supplied. 0 is not a valid resource id, and getStringArray
			// throws Resources.NotFoundException for it.
			int inputListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int inputTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int inputDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int inputTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null)
					{
						String[] inputList = resources.getStringArray(inputListResId);
						String[] inputTitles = resources.getStringArray(inputTitlesResId);
						String[] inputDescriptions = resources.getStringArray(inputDescriptionsResId);
						String[] inputTrackTypes = resources.getStringArray(inputTrackTypesResId);
						expandedPlaylist =
								expander.expand(inputList, inputTitles, inputDescriptions, inputTrackTypes).build();
					}
				}
			}
			// Cancellation is checked before the null result, so a cancelled expand reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// EXPANDED is stored before the broadcast, so receivers calling readStatus see it. A
			// requested save runs afterwards and moves the status on to SAVING, then SAVED or
			// ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			broadcastPlaylistExpanded(expandedPlaylist);
			if (saveAfterExpanding)
			{
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(actionType))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null shared playlist ends in ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(actionType))
		{
			// Cancelling is handled in onStartCommand
		}
	}


	/**
	 * Loads a playlist from a file.
	 *
	 * @param filename The filename to load
	 * @param maxAgeMillisecs The maximum age of the file, or 0 for any age
	 *
	 * @return the playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Sampled before loading, so the age is measured from when the request started.
				long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{   // Use a null playlist and leave the status as it is
					return playlist;
				}
				else
				{
					long ageMillisecs = nowMillisecs - playlistFile.timestamp;
					// A timestamp in the future, giving a negative age, also counts as stale.
					// Example: with the one-day limit, a file 90,000,000 ms old is STALE, and null
					// is returned.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						newStatus = PlaylistStatus.STALE;
					}
					else
					{
						playlist = playlistFile.read(this);
						// FRESH is stored and AudioService is told before the caller broadcasts.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// There is no playlist yet, and that's ok!
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only for STALE, NOT_FOUND or ERROR_LOADING.
			setStatus(newStatus);
		}
		return playlist;
	}


	/**
	 * The status lives in SharedPreferences so other components can check it without binding to
	 * the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				c.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS))
		{
			String savedStatus =
					sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Only saveStatusPref writes this key, using name(). A stored name missing from the
			// enum makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Returns the shared playlist.
	 *
	 * @return the shared playlist
	 */
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}


	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}


	/**
	 * Sets the shared playlist instance.
	 *
	 * @param newPlaylist the shared playlist instance.
	 */
	static void setSharedPlaylist(Playlist newPlaylist)
	{
		sharedPlaylist = newPlaylist;
	}


	/**
	 * Saves the playlist.
	 *
	 * @param p the playlist to save
	 * @param filename the name of the file that will hold the playlist
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile lets onDestroy see this loader; it leaves the loader running
		// while the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(p);
		if (playlistFile == null)
		{
			return;
		}
		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * The field feeds this instance's broadcasts, and the preference feeds readStatus. Both must
	 * change together.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusPref(PREF_STATUS, newStatus);
	}


	/**
	 * Notifies any receivers that the playlist was saved.
	 *
	 * @param filename The name of the file that holds the playlist
	 *
	 * @see {@link #savePlaylist(Playlist,String)}
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent in = new Intent();
		in.setAction(BROADCAST_PLAYLIST_SAVED);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(in);
	}


	/**
	 * Notifies any receivers that the playlist was expanded, and makes it the shared playlist.
	 *
	 * @param playlist The expanded playlist
	 *
	 * @see {@link Playlist}
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		String playlistId = null;
		Intent in = new Intent();
		in.setAction(Radio248459_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null)
		{
			sharedPlaylist = playlist;
			playlistId = playlist.id;
			in.putExtra(Radio248459_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(in);
	}


	/**
	 * Notifies any receivers whether the playlist was loaded. This is meant be called after
	 * {@link #loadPlaylist(String,long)}.
	 *
	 * @param playlist The playlist instance, already instantiated, or null if it was not loaded
	 * @param filename The name of the file that holds the playlist
	 *
	 * @see {@link Playlist} and {@link #loadPlaylist(String,long)}
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent in = new Intent();
			in.setAction(BROADCAST_PLAYLIST_LOADED);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers calling getSharedPlaylist get this playlist.
			sharedPlaylist = playlist;
			in.putExtra(EXTRA_FILENAME, filename);
			in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(in);
		}
		else
		{
			Intent in = new Intent();
			in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra(EXTRA_STATUS, status.name());
			in.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(in);
		}
	}


	/**
	 * Notifies any receivers that an error has occured during a playlist operation.
	 *
	 * @param filename The name of the playlist file, or null
	 * @param playlistId The id of the playlist, or null
	 *
	 * @see {@link Playlist} and {@link #loadPlaylist(String,long)}
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent in = new Intent();
		in.setAction(BROADCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(in);
	}


	private void saveStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, value.name());
				// commit writes synchronously, so the new status is readable as soon as setStatus
				// returns.
				ed.commit();
			}
		}
	}
}
