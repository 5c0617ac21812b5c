/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Cancel intents are caught on the main thread in onStartCommand, so they can reach the
 * job already in progress. Every job reports its progress through setStatus, which keeps the value
 * in a field and also commits it to private SharedPreferences, so the static is* helpers can read
 * it from any component. Results go out as in-process LocalBroadcastManager broadcasts: loaded,
 * not loaded, expanded, saved, or an error carrying the status name. A loaded or expanded playlist
 * is kept in a static field, and the expand and save actions work on it, so a load normally comes
 * first.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599836799_2fc02296a4_PlaylistManager extends IntentService
{
    private static final String ACTION_CANCEL =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a shorter namespace than the action and broadcast names, so they do not start
     * with the string returned by prefix().
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * ACTION_ERROR is sent as a broadcast, not received as a service action; broadcastError uses
     * it for every failure and every cancellation.
     */
    private static final String ACTION_ERROR =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.ERROR";
    /**
     * Preference key for the PlaylistStatus name; storeStatus writes it and readStatus reads it.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so the playlist outlives one service run and other classes can reach it through the
     * getters; load and expand replace it, while save and expand read it.
     */
    private static Playlist currentPlaylist = null;

    // Member variables to keep track of the status of the current task.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read and write these on the main thread while
     * onHandleIntent uses them on the worker thread; cancelled is checked after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save; savePlaylist replaces it, so a cancel during a
     * save targets the save's loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcast helpers use it
     * without a null check.
     */
    private LocalBroadcastManager broadcaster;

    public Shoutcastradio_1599836799_2fc02296a4_PlaylistManager()
    {
        super("Shoutcastradio_1599836799_2fc02296a4_PlaylistManager");
    }

    static Intent buildLoadIntent(Context ctx, String fileUri)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
                Shoutcastradio_1599836799_2fc02296a4_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, fileUri);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // that applies when this extra is missing.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String prefix()
    {
        // Matches the start of every ACTION_ and BROADCAST_ name, so a receiver can recognise this
        // service's intents by prefix.
        return "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns the status last committed by any run of the service, or UNKNOWN if none has been
     * stored; the preference file name must match the one used in storeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus mgrStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager",
               0);
        if (prefs != null)
        {
            if (prefs.contains(KEY_STATUS))
            {
                mgrStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return mgrStatus;
    }

    /**
     * Uses commit, not apply, so the value is written before the method returns and readStatus
     * sees it as soon as setStatus finishes.
     */
    private void storeStatus(String key, PlaylistStatus statusVal)
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev241078.app883936.Shoutcastradio_1599836799_2fc02296a4.PlaylistManager",
                0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, statusVal.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This is called whenever someone sends an Intent to our service.
        // If that intent asks to cancel, set the flag and interrupt the loader/expander.
        if (intent != null)
        {
            // Cancel is handled here on the main thread because onHandleIntent processes intents
            // one by one, and a cancel queued there would run only after the job it should stop.
            // The loader is flagged through its state field and the expander through cancel().
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf also leads to onDestroy, which cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // Passing the cancel intent on queues it for onHandleIntent, where ACTION_CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileUri = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; buildLoadIntent always sets 0, which
                // disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty URI skips loading and reports ERROR_LOADING.
                if ((fileUri != null) && !"".equals(fileUri))
                {
                    Playlist playlist = loadPlaylist(fileUri, maxAge);
                    // Any cancel flag, whether set by onStartCommand or held inside the loader or
                    // expander, overrides the result: the playlist is dropped and
                    // CANCELLED_LOADING is broadcast as an error.
                    if (!(cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())))
                    {
                        if (playlist != null)
                        {
                            // Broadcast the playlist that has been loaded so listeners can act on it
                            if (playlist != null)
                            {
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                bcastIntent.putExtra(EXTRA_FILENAME, fileUri);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(bcastIntent);
                            }
                        }
                        else
                        {
                            // A null playlist means loadPlaylist stopped early, and the status
                            // tells why: for example STALE or NOT_FOUND, or still LOADING if the
                            // loader failed without throwing.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcastIntent.putExtra(EXTRA_STATUS, status.name());
                            bcastIntent.putExtra(EXTRA_FILENAME, fileUri);
                            broadcaster.sendBroadcast(bcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileUri, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileUri, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    Resources resources = null;
                    // Each id names a string array resource; a missing extra becomes 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion happens only when the flag is set and the filename is
                    // not the empty string.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts ends this intent at once with
                    // CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            resources = getResources();
                            if (resources != null)
                            {
                                // The expander is stored in the field before expand runs, so a
                                // concurrent cancel can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types; build then yields the new
                                    // playlist.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand discards whatever expand returned and reports
                    // CANCELLED_EXPANDING with the original playlist id.
                    if ((expander != null) && expander.isCancelled())
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the audio service that the playlist has been expanded
                            AudioService.onPlaylistExpanded(playlist);
                            // Publish the playlist that has been expanded so listeners can act on it
                            if (expandedPlaylist != null)
                            {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before its id is
                                // broadcast.
                                setCurrentPlaylist(expandedPlaylist);
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(bcastIntent);
                            }
                            // Save the expanded playlist to file
                            if (save)
                            {
                                // savePlaylist sets SAVED or ERROR_SAVING and sends its own
                                // broadcast, so after expand-and-save the stored status is the
                                // save's.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // No current playlist, for example when an expand arrives before any load has
                    // succeeded, is an error with neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String fileUri = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever getCurrentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileUri);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // No-op, implemented in onStartCommand()
            }
        }
    }

    /**
     * Handle loading a playlist from a previously stored version.
     * @param fileUri location of the playlist to load
     * @param maxAge maximum age-in-millis of the stored playlist before it is
     *                     treated as stale; 0 or less disables the check
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String fileUri, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // nowTime is taken before loading, so the time spent loading does not count toward
                // the playlist's age.
                long nowTime = System.currentTimeMillis();
                    loader.load(this, fileUri);

                // A cancelled or failed loader makes this return null with the status left at
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old give
                    // STALE; a timestamp later than nowTime gives a negative delta and is also
                    // STALE. With maxAge 0 the playlist is always read.
                    final long deltaTime = nowTime - loader.timestamp;
                    if ((maxAge > 0L) && ((deltaTime < 0L) || (deltaTime > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Set up the playlist so the audio service can use it
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND rather than ERROR_LOADING.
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

    private void savePlaylist(Playlist playlist, String fileUri)
    {
        // Every path that misses the early return below falls through to ERROR_SAVING, including a
        // null playlist, a null or empty URI, or an IOException.
        if ((playlist != null) && (fileUri != null) && !"".equals(fileUri))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and replaces the field; onDestroy's
            // SAVING check keeps it from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, fileUri);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileUri);
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileUri, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal; the
     * broadcast helpers read the field.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(KEY_STATUS, this.status);
    }

    private void broadcastSaved(String fileUri)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, fileUri);
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * Error broadcasts always carry the current status name; filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String fileUri, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileUri != null)
        {
            bcastIntent.putExtra(EXTRA_FILENAME, fileUri);
        }
        if (playlistId != null)
        {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * These queries read the stored status, so they report the last status any run committed, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy()
    {
        // Unless we are saving, cancel a loader that is still active.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel expansion if it's running
        if (expander != null)
        {
            // The expander is cancelled whatever the status is.
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
