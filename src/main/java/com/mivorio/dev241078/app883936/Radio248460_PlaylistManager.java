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
public class Radio248460_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so the main thread can cancel whichever loader or expander the worker is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * Later EXPAND and SAVE requests and getCurrentPlaylist rely on it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds Intent to Load Playlist from specified filename
     *
     * @param context
     * @param filename - filename of Playlist to load
     * @return Intent containing Playlist filename to load
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.action.LOAD", null, context, Radio248460_PlaylistManager.class);

        // Filename of playlist to load
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);

        // Allow stale playlist, i.e. a max age of 0 disables the age check
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Convenience function to load Playlist from specified filename
     *
     * @param filename - filename of Playlist to load
     * @param maxAgeMillis - max age of playlist in milliseconds before it is treated as stale
     * @return Loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Create a playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                // Load playlist from file
                loader.load(Radio248460_PlaylistManager.this, filename);

                // Only if the loader has not failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86400000 (one day), a file last modified 90000000
                    // ms ago gives a diff above the limit and is STALE. A timestamp in the
                    // future gives a negative diff and is also STALE.
                    long diff = now - loader.timestamp;

                    // Error if playlist file is stale
                    if ((maxAgeMillis > 0)
                            && ((diff < 0) || (diff > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get loaded playlist
                        playlist = loader.read(Radio248460_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller replaces currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get current status of PlaylistManager as stored in SharedPreferences
     *
     * @param context
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any component and
        // also sees a value left by an earlier instance.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name must match the one in saveStatus or the stored status is never
        // found.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Returns the action prefix name for this PlaylistManager
     *
     * @return String
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.";
    }

    /**
     * Set the current Playlist
     *
     * @param playlist - current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves current Playlist to disk
     *
     * @param playlist - Playlist to Save
     * @param filename - the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Radio248460_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Convenience function to set the current PlaylistStatus
     *
     * @param status current status of PlaylistManager
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting because broadcastError reads this field for its
        // STATUS extra.
        this.status = status;

        saveStatus("STATUS", status);
    }

    /**
     * Convenience function to broadcast confirmation Playlist has been saved
     *
     * @param filename file the Playlist was saved to
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Convenience function to save PlaylistStatus to permanent storage
     * @param key
     * @param value
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                // value must not be null, since name() would throw.
                edit.putString(key, value.name());
                // commit writes synchronously, so getStatus callers see the new status before any
                // broadcast that follows.
                edit.commit();
            }
        }
    }

    /**
     * Convenience function to issue broadcast of some error state
     *
     * @param filename - filename of playlist
     * @param playlistId - id of Playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Send current status
        broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());

        // Bundle FILENAME, if given
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
        }

        // Bundle PLAYLIST_ID, if given
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        // LocalBroadcastManager delivers only to receivers inside this app process.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the current Playlist
     *
     * @return the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Are we currently expanding a Playlist?
     *
     * @param context
     * @return true if expanding a Playlist, else false
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Are we currently loading or expanding a Playlist?
     *
     * @param context
     * @return true if loading or expanding a Playlist, else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Are we currently saving or expanding a Playlist?
     *
     * @param context
     * @return true if saving or expanding a Playlist, else false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    public Radio248460_PlaylistManager() {
        // The name is used for the worker thread.
        super("Radio248460_PlaylistManager");

        // Set initial PlaylistStatus to Unknown
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort loading unless saving
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish. Only a load that has started or is running is
            // marked cancelled.
            if (loader != null ) {
                if (loader.isPending() || loader.isRunning() ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Abort expanding
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( "com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.action.LOAD".equals(action) ) {
                // Set before reading extras so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                // Determine filename & Playlist Max Age
                String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. buildLoadIntent
                // always passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Sanity check
                if ((filename != null) && (!"".equals(filename))) {
                    // Load current playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel during loading reports CANCELLED_LOADING even if a playlist was
                    // read, although AudioService was already notified inside loadPlaylist.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                                && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Issue a broadcast showing Playlist has been loaded
                            if (playlist != null) {
                                // Broadcast message that Playlist has been loaded from disk
                                Intent broadcast = new Intent();

                                broadcast.setAction("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Remember Loaded Playlist as current Playlist
                                currentPlaylist = playlist;

                                // broadcast FILENAME & PLAYLIST_ID
                                broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Broadcast message that Playlist NOT loaded from disk
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING if the loader failed.
                            broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if( "com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.action.EXPAND".equals(action) ) {
                // Set first so isExpanding and the related checks report true throughout
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Get current playlist
                Playlist playList = currentPlaylist;
                if (playList != null) {
                    final String playlistId = playList.id;

                    // Resource ids default to 0, which is never a valid id, so getStringArray
                    // throws Resources.NotFoundException for any missing extra.
                    int filesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");

                    // Save the expanded Playlist only if a filename is given and saving was requested
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlayList = null;
                    // A CANCEL already handled by this instance skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playList.id);
                        return;
                    }
                    else if (playList != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create a playlist expander
                            expander = new Playlist.PlaylistExpander(playList.id, playList.folder);
                            if (expander != null) {
                                // Load contents of Tracks Expansion definitions passed
                                String[] trackFiles = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Setup expander for expansion and perform expansion
                                expandedPlayList = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Is expander defined & if so has the user cancelled this expansion?
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlayList != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not the expanded one, and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playList);
                        if (expandedPlayList != null) {
                            // Broadcast message that Playlist has been expanded
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember Expanded Playlist as current Playlist
                            currentPlaylist = expandedPlayList;

                            broadcast.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID", expandedPlayList.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the expanded Playlist?
                        if (saveAfterExpanding) {
                            // Runs after the PLAYLIST_EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlayList, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when no current playlist has been set by a load or by
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if( "com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.action.SAVE".equals(action) ) {
                // Saves whatever currentPlaylist holds when this intent reaches the worker, which
                // may differ from when it was sent.
                setStatus(PlaylistStatus.SAVING);

                // Find the Filename to use
                String filename = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME");

                // Save the current Playlist to disk
                savePlaylist(currentPlaylist, filename);
            }
            else if( "com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.action.CANCEL".equals(action) ) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a CANCEL request as soon as it arrives, before it is queued
     * for the worker thread, by aborting any running load or expansion and
     * stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
        // earlier intent.
        if ((intent != null)
                && "com.mivorio.dev241078.app883936.Radio248460.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id stops the service even if other intents are still queued,
            // and onDestroy then cancels remaining work.
            stopSelf();
        }

        // The CANCEL is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
