/*
 * Background worker that loads, expands and saves a playlist, one queued intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent runs on the IntentService worker
 * thread and picks a branch by action: loading goes through loadPlaylist, expanding builds a
 * PlaylistExpander from the current shared playlist, and saving goes through savePlaylist. Each
 * step records a PlaylistStatus in a volatile field and also in private SharedPreferences, where
 * the static isLoading, isExpanding and isSaving helpers read it from other components. The
 * playlist last loaded or expanded is kept in a static field that callers read with
 * getSharedPlaylist. A cancel intent is caught in onStartCommand on the main thread, which flags
 * the running loader or expander so the worker can see it.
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
import com.mivorio.dev241078.app883936.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio253884_PlaylistManager extends IntentService {

    /**
     * Returns the same text as ACTION_PLAYLIST_MANAGER_PREFIX, the prefix shared by every action
     * and broadcast name below.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.";
    }

    public final static String ACTION_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev241078.app883936.Radio253884.PlaylistManager.";

    public final static String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL_PLAYLIST = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a prefix of their own, not the action prefix.
     */
    public final static String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

    /**
     * Results go out through LocalBroadcastManager, so only receivers in this process get them,
     * and each one carries CATEGORY_DEFAULT.
     */
    public final static String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_BROADCAST_ERROR = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Radio253884.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate, and every result broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile. savePlaylist also replaces loader, so this field may hold a
     * saving loader rather than a loading one.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent. No shown code sets it back to false, so it stays true for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. setStatus keeps it in step with the stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Most recently loaded or expanded playlist
    private static Playlist sharedPlaylist = null;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * True while a load or an expansion is under way. It is judged from the persisted status, so
     * it works without a service instance.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here, just as it counts as loading in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. The stored string comes from
     * saveStatus, which writes status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public Radio253884_PlaylistManager() {
        // Names the worker thread.
        super("Radio253884_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled by setting its state directly, but not while the status
        // is SAVING. For example, status SAVING with a running loader leaves that loader untouched
        // so the save can go on.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning()))
            loader.state = LoaderState.CANCELLED;

        // An expansion still pending or running is cancelled whatever the status is.
        if (expander != null &&
                (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // ACTION_LOAD_PLAYLIST
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored first, so readers see LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 1000*60*60*24 = 86 400 000 ms, one day.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty name fails at once with ERROR_LOADING and an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of these cancel flags reports the load as cancelled, even if a playlist
                    // was read. That includes a flag left on the expander from an earlier
                    // expansion.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Notify loaded
                                Intent result = new Intent();
                                result.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when the load succeeds and
                                // is not cancelled.
                                sharedPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        }
                        else {
                            // Notify not loaded
                            Intent result = new Intent();
                            result.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells why the load failed. It is STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                            // was cancelled or hasFailed() was true without an exception.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            // ACTION_EXPAND_PLAYLIST
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current shared playlist. Without one it ends
                // with ERROR_EXPANDING and an error broadcast that carries neither filename nor
                // id.
                final Playlist origPlaylist = sharedPlaylist;

                if (origPlaylist != null) {
                    Playlist playlist = null;

                    // Each of the four ids must name a string-array resource. The default 0 is not
                    // a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }
                    else {
                        Resources res = getResources();

                        if (res != null) {
                            // Kept in a field rather than a local so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new PlaylistExpander(origPlaylist.id, origPlaylist.folder);

                            if (expander != null) {
                                String[] files =  res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries shuffle and repeat over, so the expanded playlist keeps
                                // the current playback modes.
                                expander.shuffleMode = origPlaylist.shuffleMode;
                                expander.repeatMode = origPlaylist.repeatMode;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while
                    // expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the original playlist, before sharedPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(origPlaylist);

                        if (playlist != null) {
                            // Notify expanded
                            Intent result = new Intent();
                            result.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        // The save runs in the same worker call after the expanded broadcast, so
                        // the stored status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // ACTION_SAVE_PLAYLIST
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is shared at the moment this intent is handled.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // ACTION_CANCEL_PLAYLIST
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not after the queued intents, so
        // the cancel reaches a load or expansion already running on the worker.
        if (intent != null &&
                ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = LoaderState.CANCELLED;

            if (expander != null) {
                expander.cancel();
            }

            // The intent is still passed to super afterwards, which queues it, and onHandleIntent
            // treats ACTION_CANCEL_PLAYLIST as a no-op.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit load intent with max age 0, so the file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio253884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file loaded, was neither cancelled nor failed, and passed the age
     * check. The status records which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load(), so the time spent opening is not counted in the age.
                long now =  System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, now 100 000 and timestamp 40 000 give an age of 60 000, which
                    // is STALE when maxAgeMillis is 50 000.
                    long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale. A
                    // maxAgeMillis of 0 or below skips the test.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs, writes through a PlaylistLoader built from the playlist, then broadcasts
     * either SAVED or an error with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so onDestroy and a cancel intent see this saving loader.
        loader = new PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static void setSharedPlaylist(Playlist _sharedPlaylist) {
        sharedPlaylist = _sharedPlaylist;
    }

    /**
     * Every status change goes through here so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // and is ready for readStatus in other components.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Error broadcasts carry the current status name, and a filename or playlist id only when that
     * value is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(result);
    }
}
