/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A LOAD reads a playlist file and can
 * reject it as stale, an EXPAND builds a fuller playlist from four string-array resources applied
 * to the current playlist, and a SAVE writes the current playlist to a file; an EXPAND can chain
 * straight into a save. Each status change is kept both in a field and in shared preferences, so
 * the static status helpers can answer from any context without a running service. The static
 * current playlist is the hand-off point between these jobs and other callers, and a CANCEL
 * intent, handled at once in onStartCommand, tells the running loader or expander to stop.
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

public class Shoutcastradio_1599836847_fb95cbe856_PlaylistManager extends IntentService {
    /**
     * Actions accepted by onHandleIntent and onStartCommand; only the LOAD intent has a public
     * factory here.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions sent back to receivers; each is sent with the DEFAULT category and
     * carries its data in the EXTRA_ keys below.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not match
     * them.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Shared-preferences key holding the PlaylistStatus name written by setStatus and read back by
     * readStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static so it survives this service instance: LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes use the static getter and setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is never reset, so once a cancel arrives every later LOAD on this instance reports
     * CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Each holds the most recent job object so that a cancel or onDestroy on the main thread can
     * reach work running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1599836847_fb95cbe856_PlaylistManager() {
        super("Shoutcastradio_1599836847_fb95cbe856_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a playlist from this
     * intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599836847_fb95cbe856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends the current status name, so a receiver can tell a missing file, a failed save or a
     * cancel apart; the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the common prefix of the ACTION_ and BROADCAST_ strings.
     */
    public static String getPrefix() {
        return "com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist, or null with the reason left in the status; the caller turns null into
     * a NOT_LOADED or a cancel broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus playlistStatus;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so the time spent reading the file does not add to
            // the age.
            long millisecs = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load returns here without setting a status, leaving it at
            // LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return null;
            }
            // Example: with the default max age of 86400000 ms and a file timestamp 90000000 ms
            // before now, age is 90000000, which is over the limit, so the status becomes STALE; a
            // timestamp later than now gives a negative age and is treated as stale too.
            if (maxAgeMillisecs > 0) {
                long age = millisecs - this.loader.timestamp;
                if (age < 0 || age > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // FRESH is stored and AudioService is told before the playlist is returned, so the
            // status is already final when the LOADED broadcast goes out.
            Playlist playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e2) {
            e2.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return null;
    }

    private void putStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE; the same preferences name must be used in readStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes at once, so a status read right after a broadcast already sees the
                // new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836847_fb95cbe856.PlaylistManager", 0);
        // With no status stored yet, UNKNOWN is returned; otherwise the stored name is mapped back
        // through valueOf, which round-trips the name written by putStatus.
        return (prefs == null || !prefs.contains(KEY_STATUS)) ? status : PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory field, used for broadcasts, and the persisted copy, used by the static
     * helpers, in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A save in progress is left to finish; only a load that is pending or running is marked
        // cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; intents are queued and handled one after another, so only one job
     * is ever active per instance.
     */
    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day in milliseconds;
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and no load is tried.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel wins over the result: even if a playlist came back, it is dropped and
                // CANCELLED_LOADING is reported.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    // Reached with the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which is passed on in the broadcast.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist; with none loaded it fails
                // with ERROR_EXPANDING.
                Playlist savedPlaylist = currentPlaylist;
                if (savedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = savedPlaylist.id;
                // All four resource ids must be supplied; a missing extra gives 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the chained save; a null filename still passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (!this.cancelled) {
                    playlist = expandPlaylist(savedPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, savedPlaylist.id);
                    return;
                }
                // Checked again after expanding, because a cancel may arrive while expand is
                // running.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the playlist held before expansion; the expanded
                    // one then becomes current.
                    AudioService.onPlaylistExpanded(savedPlaylist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs on this same worker pass, so status moves from EXPANDED to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a job already
        // running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super and queued; onHandleIntent does nothing
            // with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when no playlist or resources are available; otherwise the four arrays are
     * handed to the expander and its built result is returned.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        if (playlist == null) {
            return null;
        }
        Resources res = getResources();
        if (res == null) {
            return null;
        }
        // Kept in a field before expanding so that onStartCommand and onDestroy can cancel it
        // mid-run.
        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
        if (this.expander == null) {
            return null;
        }
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        Playlist.PlaylistExpander playlistExpander = this.expander;
        return playlistExpander.expand(files, titles, descriptions, trackTypes).build();
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING plus an error
     * broadcast; on success it sends SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus playlistStatus;
        if (playlist == null || filename == null || "".equals(filename)) {
            playlistStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel targets this save, but onDestroy
            // skips it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        // Reached only from the invalid-input path or a failed write.
        setStatus(playlistStatus);
        broadcastError(filename, null);
    }
}
