/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast carrying a status name, a filename or a playlist id. Every
 * state change goes through setStatus, which updates the volatile field and also commits it to
 * private shared preferences, so the static readStatus helpers let other components poll progress.
 * The current playlist lives in a static field shared across instances: load and expand store into
 * it, and expand and save read from it, so a playlist must have been stored there first. Cancel
 * requests are handled in onStartCommand on the main thread, which sets a flag and marks the
 * current loader or expander cancelled; the worker checks these after its long steps.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Shoutcastradio_1599834560_447e3344c2_PlaylistManager extends IntentService {
    // actions
    public static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used as the max age when a load intent carries
     * no max-age extra.
     */
    static final long ONE_DAY_MILLI_SEC = 86400000L;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never reset in this class, so once set it
     * stays set for this service instance.
     */
    private volatile boolean cancelled;
    // loaders and expanders
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This field and the expander above are replaced on each request and are volatile so that
     * cancellation on the main thread reaches the object the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    // intent extras
    private static final String PARAM_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four array resource ids default to 0 when the extra is absent.
     */
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String TAG = "Shoutcastradio_1599834560_447e3344c2_PlaylistManager";
    static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so the playlist stays in memory after an instance of this service is destroyed, as
     * long as the process lives.
     */
    private static Playlist loadedPlaylist;

    public Shoutcastradio_1599834560_447e3344c2_PlaylistManager() {
        super(TAG);
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == readStatus(cw);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that readStatus callers see LOADING while the blocking load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Without the extra the limit is one day; loadIntent passes 0, which accepts data
                // of any age.
                long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, ONE_DAY_MILLI_SEC);
                // A missing or empty filename ends with ERROR_LOADING; a null filename leaves the
                // filename extra off the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the blocking load; the global flag, a cancelled loader or a
                // cancelled earlier expander all give CANCELLED_LOADING, overwriting whatever
                // status loadPlaylist set.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver calling
                        // getLoadedPlaylist finds this playlist.
                        Shoutcastradio_1599834560_447e3344c2_PlaylistManager.setLoadedPlaylist(playlist);
                        broadcast.putExtra(PARAM_FILENAME, filename);
                        broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }

                // A null playlist leaves the status that loadPlaylist set (for example STALE or
                // NOT_FOUND), and that status goes out in the STATUS extra.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PARAM_STATUS, status.name());
                broadcast.putExtra(PARAM_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist listToExpand = Shoutcastradio_1599834560_447e3344c2_PlaylistManager.getLoadedPlaylist();
                // With nothing stored, ERROR_EXPANDING is broadcast with neither a filename nor a
                // playlist id.
                if (null == listToExpand) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = listToExpand.id;
                // All four array ids must be supplied: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename turns saving off; a null filename keeps the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename))
                        ? false
                        : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // The cancel flag is checked only before expansion starts; a cancel that arrives
                // during expansion is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listToExpand.id);
                    return;
                } else if (null != listToExpand) {
                    Resources res = getResources();
                    if (null != res) {
                        // Stored in the field before expand runs so that onStartCommand or
                        // onDestroy can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(listToExpand.id, listToExpand.folder);
                        if (null != expander) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander gives CANCELLED_EXPANDING even if a result was built; a
                // null result without cancellation gives ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives listToExpand, the playlist before expansion, while
                        // the static field and the broadcast get expandedPlaylist.
                        AudioService.onPlaylistExpanded(listToExpand);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1599834560_447e3344c2_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            broadcast.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get that
                        // broadcast first and then a SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is held statically; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);

                Playlist playlist = Shoutcastradio_1599834560_447e3344c2_PlaylistManager.getLoadedPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, since the cancel flag was set in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so cancellation takes
     * effect while the worker is still busy; the cancel intent is still queued, and onHandleIntent
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which cancels a pending or running
                // loader or expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, stale data, a missing file or an IOException; the
     * status set here records which one happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a loader timestamp 90,000,000 ms
                    // before now, the age is above the limit, so the status becomes STALE and null
                    // is returned; a timestamp later than now gives a negative age, which is
                    // rejected unless maxAgeMillis is 0 or less.
                    long loaderAge = now - loader.timestamp;
                    // a max age of zero or less accepts data of any age
                    if (maxAgeMillis <= 0
                            || (loaderAge >= 0 && loaderAge <= maxAgeMillis)) {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh data, not for stale or failed
                        // loads.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise be caught by the broader handler.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the next step;
                // blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy does not cancel the loader while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below; rejected input and an IOException
                // both fall through to ERROR_SAVING.
                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so receivers can tell a cancellation from a failure and see
        // which operation it concerned.
        intent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The ACTION_ and BROADCAST_ constants share this prefix; for example, ACTION_LOAD is this
     * prefix followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app883936.Shoutcastradio_1599834560_447e3344c2.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599834560_447e3344c2_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // The value 0 takes the maxAgeMillis <= 0 branch in loadPlaylist.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, (long) 0); // indicates that the caller is OK with less-than-perfectly fresh data
        return intent;
    }

}
