/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers such as isLoading can answer from
 * any component without a reference to the service. The static currentPlaylist links the actions:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE depend on
 * an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread,
 * through volatile flags the worker checks.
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

public class Radio248462_PlaylistManager extends IntentService {

    /**
     * Also serves as the SharedPreferences file name that persistStatus writes and readStatus
     * reads, so both must keep using this same string.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev241078.app883936.Radio248462.PlaylistManager";
    /**
     * Every action and broadcast name starts with this prefix; getActionPrefix hands it out so
     * receivers can match on it.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev241078.app883936.PlaylistManager.extra.";
    /**
     * Key of the single preference entry that holds the status, stored as the enum constant's
     * name.
     */
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    /**
     * A long in milliseconds; zero or less turns off the staleness check in loadPlaylist. When the
     * extra is absent, onHandleIntent uses one day.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME is not the empty string; see the EXPAND branch of
     * onHandleIntent.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Sent for failed or cancelled work; carries the STATUS extra and, when known, FILENAME or
     * PLAYLIST_ID.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when LOAD ends without a playlist, for example when the file is stale or missing.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Assigned in onCreate; every broadcast goes through it, so nothing may broadcast before
     * onCreate runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance; broadcastError and the NOT_LOADED broadcast copy its name
     * into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker during LOAD and EXPAND;
     * once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance and other classes can reach it through
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it before broadcasting.
     */
    private static Playlist currentPlaylist;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio248462_PlaylistManager() {
        super("Radio248462_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, so a load started with this intent accepts the playlist however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio248462_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the load succeeds and passes the age check; otherwise
     * returns null with the reason in status. If the loader fails or is cancelled without
     * throwing, status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        } else {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasFailed() && !loader.isCancelled()) {
                    // The age is measured from the start of this call. For example, timestamp 1,000
                    // and startTime 86,402,000 give an age of 86,401,000 ms, which is over a
                    // one-day limit of 86,400,000, so the result is STALE.
                    long age = startTime - loader.timestamp;
                    // A limit of zero or less skips the check. A negative age, meaning timestamp is
                    // later than now, always counts as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        // read runs only after the age check passes, so a stale file is not
                        // parsed.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before onHandleIntent sets currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, or UNKNOWN if
     * nothing was stored. valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING then SAVED or ERROR_SAVING, each followed by the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns readStatus in another component sees the
     * new value. Callers set status before broadcasting because the broadcasts copy this.status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Call only after setStatus: the STATUS extra is taken from the current field so the receiver
     * learns why the work failed. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Works from the persisted status, so it answers even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a load still running or pending is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * CANCEL is handled here because the worker handles intents one at a time and would reach it
     * only after the current work ended. The intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id stops the service regardless of other starts still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Any cancellation wins over the result: even a playlist read successfully is
                    // dropped and reported as CANCELLED_LOADING. A cancelled expander left from an
                    // earlier EXPAND also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                            // apart.
                            playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                            playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver that calls getCurrentPlaylist
                                // gets this playlist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    }
                }
            } else {
                if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    // EXPAND works on the playlist left by a prior LOAD or setCurrentPlaylist;
                    // with none it fails at once with ERROR_EXPANDING.
                    Playlist loadedPlaylist = currentPlaylist;
                    if (loadedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        String playlistId = loadedPlaylist.id;
                        // All four resource ids are needed: the default 0 is not a valid resource,
                        // and getStringArray throws Resources.NotFoundException for an id it
                        // cannot find.
                        int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                        // An empty filename turns saving off whatever the flag says; for example
                        // filename "" and flag true give false. A null filename with the flag true
                        // still reaches savePlaylist, which reports ERROR_SAVING.
                        boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                        // Checked before the resources are read, so a cancel that arrived earlier
                        // skips the expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                            return;
                        } else if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                        // A cancel during expansion takes precedence over a playlist that was
                        // built.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the playlist as it was before expansion,
                            // while currentPlaylist below takes the expanded one.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (playlist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistExpandedIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // The save runs on this same worker thread after PLAYLIST_EXPANDED is
                            // sent, so status moves from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
                } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                    // Handled by onStartCommand(Intent, int, int)
                }
            }
        }
    }

}
