/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome as
 * a local broadcast. Every step records a status both in a volatile field and in private
 * SharedPreferences. Other components read that stored status through the static getStatus
 * helpers, even when no service instance is running. The loaded or expanded playlist lives in a
 * static shared field: load and expand replace it, while expand and save read it, so expand or
 * save needs an earlier load or setSharedPlaylist. Cancel requests are caught in onStartCommand,
 * which flags the current loader and expander while a request is still running.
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

public class Shoutcastradio_1599835545_af4d719968_PlaylistManager extends IntentService {

    /**
     * All four request actions share this prefix, and both onHandleIntent and onStartCommand
     * dispatch on an exact match of the full action string.
     */
    public static final String ACTION_PLAYLIST_MANAGER = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.action.";

    public static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER + "LOAD";

    public static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER + "EXPAND";

    public static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER + "SAVE";

    public static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER+ "CANCEL";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this process
     * for these exact actions get them.
     */
    public static final String PLAYLIST_BROADCAST_ACTION = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ERROR_BROADCAST_ACTION =  "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

    /**
     * When this extra is absent, onHandleIntent uses a default of one day; a value of zero or less
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * This flag is read only when the FILENAME extra is not the empty string, and that file name
     * is then also the save target.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    public static final String PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager.";

    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so that it outlives each service instance; an expand or save that runs before
     * anything has been stored finds null and reports an error.
     */
    private static Playlist sharedPlaylist;

    /**
     * Builds a load request with a max age of 0, which skips the staleness check so the stored
     * playlist is used however old it is.
     */
    static Intent getLoadIntent(Context ctx, String fileName) {

        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Shoutcastradio_1599835545_af4d719968_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    public Shoutcastradio_1599835545_af4d719968_PlaylistManager() {

        super("Shoutcastradio_1599835545_af4d719968_PlaylistManager");

    }

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand, on the main
     * thread, reads them in order to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    /**
     * Returns the playlist only when loading completed and the file passed the age check; every
     * other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {

        Playlist playlist = null;

        // The loader is kept in the field rather than a local so that a cancel on the main thread
        // can reach it while load blocks.
        if (null != (loader = new Playlist.PlaylistLoader())) {

            try {

                long loadStart = System.currentTimeMillis();

                loader.load(this, playlistFileName);

                if (loader.isCancelled() || loader.hasFailed())  {

                    playlist = null;

                } else {

                    // Example: with maxAge at one day (86,400,000 ms) and a file stamped
                    // 90,000,000 ms before loadStart, diff is 90,000,000, so the file is STALE and
                    // is not read; a timestamp after loadStart makes diff negative, which also
                    // counts as stale.
                    long diff = loadStart - loader.timestamp;


                    if (maxAge > 0L && (0L > diff || diff > maxAge)) {

                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before the shared playlist is replaced and
                        // before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnf) {

                // A missing file gets its own NOT_FOUND status; this catch must come before the
                // IOException one because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getSharedPlaylist() {

        return sharedPlaylist;
    }

    static void setSharedPlaylist(final Playlist playlist) {

        sharedPlaylist = playlist;

    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {

        final PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {

        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {

        final PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Reads the same private preferences file that persistStatus writes, and returns UNKNOWN when
     * no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx){

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager",
                MODE_PRIVATE);

        if (null != prefs && prefs.contains(PLAYLIST_STATUS_KEY)) {

          status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {

        return PREFIX;
    }

    /**
     * Each transition updates both the in-memory field, which feeds broadcast extras, and the
     * persisted copy read by the static getters.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        persistStatus(PLAYLIST_STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599835545_af4d719968.PlaylistManager",
                MODE_PRIVATE);

        if (null != prefs) {

            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {

                editor.putString(key, status.name());

                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver that calls getStatus sees it.
                editor.commit();
            }
        }

    }

    /**
     * Carries the current status name so that receivers can tell which step failed; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST_ACTION);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // Requests are handled one at a time on the worker thread, in the order they arrive.
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name fails at once, without creating a loader.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {

                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);

                    // A cancel that arrives during loading takes precedence even if a playlist was
                    // read, so no loaded broadcast is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else {

                        if (playlist != null) {
                                if (playlist != null) {

                                    Intent notifyPlaylistLoaded = new Intent();

                                    notifyPlaylistLoaded.setAction(PLAYLIST_BROADCAST_ACTION);

                                   notifyPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                    // The shared playlist is set before the broadcast so that
                                    // receivers calling getSharedPlaylist get the new one.
                                    sharedPlaylist = playlist;

                                    notifyPlaylistLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                                    notifyPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                    broadcastManager.sendBroadcast(notifyPlaylistLoaded);

                                }

                                return;

                        } else {

                            // Reached for stale, missing or unreadable files; receivers read
                            // EXTRA_STATUS to tell which of these happened.
                            Intent notifyPlaylistUnavailable = new Intent();

                            notifyPlaylistUnavailable.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            notifyPlaylistUnavailable.addCategory(Intent.CATEGORY_DEFAULT);
                            notifyPlaylistUnavailable.putExtra(EXTRA_STATUS, status.name());
                            notifyPlaylistUnavailable.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(notifyPlaylistUnavailable);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever was last stored; if nothing was, the final else
                // branch reports ERROR_EXPANDING with no playlist id.
                final Playlist playlist = sharedPlaylist;

                if (null != playlist) {

                    final String playlistId = playlist.id;

                    int filesArrayRes = 0;
                    int titlesArrayRes = 0;
                    int descArrayRes = 0;
                    int trackTypesArrayRes = 0;
                    String playlistSaveFileName = "";
                    boolean savePlaylistAfterExpanding = false;

                    // All four array resource IDs must be supplied, because the default of 0 is
                    // not a valid resource ID.
                    filesArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    titlesArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    descArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    trackTypesArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    playlistSaveFileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Only an empty string skips reading the flag; a null name still reads it, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(playlistSaveFileName)) {

                        savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    Playlist result = null;

                    // A cancel seen here returns before any resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;

                    } else if (playlist != null) {

                        Resources res = getResources();

                        if (null != res) {

                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (null != expander) {

                                String[] rawFileNameArray =
                                        res.getStringArray(filesArrayRes);

                                final String[] titleArray =
                                        res.getStringArray(titlesArrayRes);

                                final String[] descriptionArray =
                                        res.getStringArray(descArrayRes);

                                final String[] trackTypeArray =
                                        res.getStringArray(trackTypesArrayRes);

                                // The four arrays are passed in a fixed order: file names, titles,
                                // descriptions, then track types.
                                result = expander.expand(rawFileNameArray,
                                                    titleArray,
                                                    descriptionArray,
                                                    trackTypeArray).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is never stored or
                    // broadcast even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (result != null) {

                            Intent notifyPlaylistExpanded = new Intent();

                            notifyPlaylistExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);

                            notifyPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded result replaces the shared playlist, so a later
                            // ACTION_SAVE writes the expanded form.
                            sharedPlaylist = result;

                            notifyPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(notifyPlaylistExpanded);

                        }

                        // Saving runs inline on the same worker thread, moving the status from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(result, playlistSaveFileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves the shared playlist as it stands; a missing playlist or a null or empty
                // file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = sharedPlaylist;

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reports exactly one outcome: a saved broadcast on success, or an ERROR_SAVING error
     * broadcast for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy now targets this save loader
            // rather than the earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null != loader) {

                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fileName);

                    // Returning here skips the shared failure path below, which is reached only
                    // when save throws.
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {

        Intent notifyPlaylistSaved = new Intent();
        notifyPlaylistSaved.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        notifyPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        notifyPlaylistSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(notifyPlaylistSaved);

    }

    @Override
    public void onCreate () {

        super.onCreate();

        // Created before any intent is handled, since every result path sends its broadcast
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy () {

        // While saving, the loader is left alone so the write is not marked cancelled on destroy;
        // the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {

            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Cancel is handled here because onStartCommand runs on the main thread as soon as the intent
     * arrives, whereas onHandleIntent would see it only after the current request finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander ) {
                    expander.cancel();
                }

                // Asks for the service to stop once the cancel flags have been set.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
