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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Radio248445_PlaylistManager extends IntentService {
    /**
     * Written only through setStatus, which also persists it; other components read the persisted
     * copy through getStatus, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only from onStartCommand on the main thread and read on the worker thread, hence
     * volatile. Nothing ever resets it to false, so once set it affects every later request to
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance and can be read with getLoadedPlaylist
     * while the service is stopped.
     */
    private static Playlist loadedPlaylist;

    /**
     * Also used as the SharedPreferences file name holding the persisted status.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app883936.Radio248445.PlaylistManager";
    private static final String STATUS_PARAM = "STATUS";

    public static String getPrefix()
    {
    	return PREFIX + ".";
    }

    /**
     * Creates an Intent to initiate loading of a named playlist; encapsulates the name of the file to load and a
     * maximum file age of zero, which disables the age check.
     *
     * @param context Any Context for accessing resources.
     * @param filename Name of the playlist file to be loaded.
     * @return An Intent that encapsulates the specified filename and a maximum allowed age of zero.
     */

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of zero turns off the age check. Without this extra, onHandleIntent falls back
        // to 86400000 ms (24 hours).
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.LOAD", null, context, Radio248445_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the named playlist file. If maxAgeMillis is positive and the file is older than that,
     * the status is set to STALE and no playlist is returned.
     *
     * @param filename Name of the file to be loaded for updating the playlist.
     * @param maxAgeMillis Maximum allowed age of the loaded file; zero or less for no limit.
     * @return The Playlist instance that was loaded from the file, or null if the file is unavailable or too old.
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Create a new file loader to load the file
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Remember when loading started, to check the file's age against.
                long currentTimeMillis = System.currentTimeMillis();

                // Load the file
                loader.load(this, filename);

                // Use the file only if loading was neither cancelled nor failed.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Check that the playlist file is not too old.
                    long playlistAge = currentTimeMillis - loader.timestamp;

                    // A non-positive maxAgeMillis means no limit. A negative age, meaning the file
                    // time is later than the load start, counts as stale. Example: with a limit of
                    // 86400000 ms, a file 90000000 ms old is STALE.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis))
                    {
                        // Build the playlist from the loaded file
                        playlist = loader.read(this);

                        // Change the idle/error state
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh playlist, never for a stale
                        // one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Change the idle/error state
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException notFound)
            {
                // Change the idle/error state
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // or NOT_FOUND would never be reported.
                e.printStackTrace();
                // Change the idle/error state
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the load was cancelled, failed, stale, missing or unreadable. On cancel or
        // failure the status is left as it was, normally LOADING.
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context whether or not the service is
     * running. The stored string must be a PlaylistStatus constant name, as saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences stationPreferences = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (stationPreferences != null && stationPreferences.contains(STATUS_PARAM))
        {
            status = PlaylistStatus.valueOf(stationPreferences.getString(STATUS_PARAM, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @param playlist A playlist previously loaded by an activity or service to be accessed by manager/radio.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio248445_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Saves a playlist to the named file and broadcasts either PLAYLIST_SAVED or an error.
     *
     * @param playlist Playlist to be saved to the storage device.
     * @param filename Name of the file to be saved from the playlist.
     */

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !filename.equals(""))
        {
            // Change the idle/error state
            setStatus(PlaylistStatus.SAVING);

            // Create a new file saver to save the file
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                // Write the file
                loader.save(this, filename);

                // Change the idle/error state
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the update
                broadcastPlaylistSaved(filename);

                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Change the idle/error state
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast the error
        broadcastError(filename, null);
    }

    /**
     * @param status State of the loading process
     */

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting because broadcastError reads this field. Callers must
        // set the status before broadcasting.
        this.status = status;
        saveStatus(STATUS_PARAM, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the operation's parameters in an Intent
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);

        // Broadcast the Intent to all observers using the LocalBroadcastManager
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String paramName, PlaylistStatus paramValue)
    {
        SharedPreferences stationPreferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (stationPreferences != null)
        {
            SharedPreferences.Editor editor = stationPreferences.edit();
            if (editor != null) {
                editor.putString(paramName, paramValue.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so the caller must already have set the error
     * or cancel state.
     */
    private void broadcastError(String filename, String relatedPlaylistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the operation's parameters in an Intent
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
        }
        if (relatedPlaylistId != null)
        {
            intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", relatedPlaylistId);
        }

        // Broadcast the Intent to all observers using the LocalBroadcastManager
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return Playlist instance previously loaded by an activity or service and then shared with the manager/radio.
     * @see Radio248445_PlaylistManager#loadPlaylist(String, long)
     * @see Radio248445_PlaylistManager#setLoadedPlaylist(Playlist)
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING does not count as busy; only expanding and saving do.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING);
    }

    public Radio248445_PlaylistManager() {
        super("Radio248445_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must run before any request is handled, because every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, cancel a file task that is still running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            // Cancellation is signalled by setting the loader state directly; the loader has to
            // observe it.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the playlist expander if it is still running.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests are handled one at a time on the worker thread. A CANCEL takes effect through
        // onStartCommand, which runs on the main thread.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.LOAD".equals(action)) {
                // Change the idle/error state
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default (24 hours) applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !filename.equals("")) {
                    // Cancellation is checked after loading because the flag and task states can
                    // change on the main thread while the load runs.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check that the operation was not cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Change the idle/error state
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast the error
                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();

                            loadIntent.setAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so receivers can fetch it with
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            // Put the operation's parameters in an Intent
                            loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
                            loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            // Broadcast the Intent to all observers using the LocalBroadcastManager
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        // STATUS tells receivers why there is no playlist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent loadIntent = new Intent();

                        loadIntent.setAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put the operation's parameters in an Intent
                        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
                        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);

                        // Broadcast the Intent to all observers using the LocalBroadcastManager
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    // Change the idle/error state
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast the error
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.EXPAND".equals(action)) {
                // Change the idle/error state
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the playlist last stored in loadedPlaylist, not
                // from a file.
                Playlist baseList = loadedPlaylist;
                if (baseList == null)
                {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = baseList.id;

                // A missing resource id extra defaults to 0.
                int fileListResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleListResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descListResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typeListResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;

                // Check that the operation was not cancelled.
                if (cancelled)
                {
                    // Change the idle/error state
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast the error
                    broadcastError(null, baseList.id);
                    return;
                } else if (baseList != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander takes the base playlist's id and folder.
                        expander = new Playlist.PlaylistExpander(baseList.id, baseList.folder);

                        if (expander != null) {
                            String[] audioFiles = res.getStringArray(fileListResId);
                            String[] audioTitles = res.getStringArray(titleListResId);
                            String[] audioDescriptions = res.getStringArray(descListResId);
                            String[] audioTypes = res.getStringArray(typeListResId);

                            playlist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
                        }
                    }
                }

                // Check that the operation was not cancelled.
                if (expander != null && expander.isCancelled())
                {
                    // Change the idle/error state
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast the error
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    // Change the idle/error state
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the base playlist; the expanded one replaces
                    // loadedPlaylist below.
                    AudioService.onPlaylistExpanded(baseList);

                    if (playlist != null) {
                        Intent loadIntent = new Intent();

                        loadIntent.setAction("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // From here on, loadedPlaylist is the expanded list, so a later EXPAND
                        // starts from it.
                        loadedPlaylist = playlist;
                        // Put the operation's parameters in an Intent
                        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        // Broadcast the Intent to all observers using the LocalBroadcastManager
                        broadcastManager.sendBroadcast(loadIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves on to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        // (Over)write the saved playlist.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Change the idle/error state
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast the error
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.SAVE".equals(action))
            {
                // Change the idle/error state to 'saving'
                setStatus(PlaylistStatus.SAVING);

                // Save the loaded playlist to a file
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Runs on the main thread as soon as CANCEL arrives, even while an earlier request is
            // still being handled on the worker thread.
            if ("com.mivorio.dev241078.app883936.Radio248445.PlaylistManager.action.CANCEL".equals(action))
            {
                // Set the cancelled flag.
                cancelled = true;
                // Only the loader and expander from the most recent request are reachable here.
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
