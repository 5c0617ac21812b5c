/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a playlist file through a
 * PlaylistLoader and checks its age against a maximum; on success the playlist goes into the
 * static currentPlaylist and is handed to AudioService. SAVE writes currentPlaylist to a file.
 * EXPAND builds a completed playlist from four string-array resources and can save it afterwards.
 * Every step records a PlaylistStatus in the status field and in shared preferences, where the
 * static readStatus helpers find it, while CANCEL is caught in onStartCommand to stop whatever
 * worker is active.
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

public class Shoutcastradio_1599834655_56de73871b_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every broadcast, so results reach only receivers registered
     * with this app's LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Actions this service handles
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the shared preferences file holding the status; getPrefix returns it followed by a
     * dot.
     */
    private static final String PREF_PREFIX = "com.mivorio.dev241078.app883936" +
            ".Shoutcastradio_1599834655_56de73871b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Long extra in milliseconds; onHandleIntent uses one day when it is absent.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.STATUS";
    /**
     * Boolean extra read only by EXPAND, defaulting to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays that EXPAND hands to the expander; a missing extra reads
     * as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936" +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static so it outlives each service instance; set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the stored preference; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while it runs
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader; // used both for loading and for saving
    /**
     * Kept after an expansion ends, so later cancel checks in the LOAD branch still see its state.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set when an intent with the CANCEL action arrives; checked around
    // loading and expanding.
    private volatile boolean cancelled;

    public Shoutcastradio_1599834655_56de73871b_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Shoutcastradio_1599834655_56de73871b_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    // Intent to pass to startService() in order to load a playlist.
    // A max age of 0 has the special meaning "any age ok".
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
                null,
                context,
                Shoutcastradio_1599834655_56de73871b_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        // Without this extra onHandleIntent would apply its one-day default.
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    /**
     * Loads through a new loader kept in the field so a CANCEL can reach it mid-load, and returns
     * a playlist only when the load succeeds and passes the age check. STALE, NOT_FOUND and
     * ERROR_LOADING are set here; the caller chooses the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // a cancelled or failed load yields no playlist
                } else {
                    // Determine if the playlist is too old
                    long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. A negative age, meaning a timestamp
                    // after now, counts as stale. Example: with the one-day default of 86400000 ms,
                    // a file saved 3600000 ms before now is fresh, and one saved 90000000 ms before
                    // now is stale.
                    if (maxAgeMillis <= 0
                            || (age >= 0 && age <= maxAgeMillis)) {
                        // The playlist body is read only after the age check passes, and
                        // AudioService hears about it before onHandleIntent broadcasts it.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from other I/O errors, so receivers of
                // EXTRA_STATUS can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // read the status stored in the preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_PREFIX, 0);
        if (preferences != null
                && preferences.contains(PREF_STATUS)) {
            String s = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getPrefix() {
        return PREF_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a loader built from it, then sets SAVED and broadcasts
     * the filename. A null playlist, a null or empty filename or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            // Set here as well because the EXPAND branch calls this directly; while SAVING,
            // onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            // A loader created from the playlist writes it out
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                // lets the compiler accept the IOException handler below
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // Fall through to code below
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps field and preference in step: the field feeds EXTRA_STATUS and onDestroy, the
     * preference feeds readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_PREFIX, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows on this thread.
                editor.commit();
            }
        }
    }

    /**
     * A null filename or playlistId is left out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Client can check the status to know what to do next
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored preference, not the field, so any component with a
     * ContextWrapper can check for work in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends all broadcasts, runs only after
        // onCreate.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Tell our workers to stop running as quickly as possible.
        // No result code or message will be given.
        if (status != PlaylistStatus.SAVING) {
            // During a save the loader is left alone; otherwise a pending or running loader is
            // marked CANCELLED.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called in the background worker thread, not on the UI thread!
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is set before the filename is checked, so even a rejected request passes
            // through LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING); // From now on the UI can see we're busy
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms, one day, when the intent has no max age.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE,
                        86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: the flag, a cancelled loader or a
                    // cancelled expander all give CANCELLED_LOADING even when loadPlaylist
                    // returned a playlist.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Success
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so later SAVE and EXPAND
                            // requests work on the loaded playlist.
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(bi);
                        }
                    } else {
                        // Failure
                        Intent bi = new Intent();
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left
                        // LOADING; the status extra tells these apart.
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        // Client can check the loaded playlist status to know what to do next
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bi);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // The intent carries only the filename; the playlist written is whatever
                // currentPlaylist holds now.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on currentPlaylist; with none set, the error broadcast carries neither
                // filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept before expanding so the cancel and error broadcasts can name the parent
                // playlist.
                String parentId = incompletePlaylist.id;

                // Get the data about the items in the playlist that we're
                // going to create.
                Playlist completedPlaylist = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // receives null and reports ERROR_SAVING.
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The expanded playlist is also saved under this filename
                // when it is not empty and SAVE_AFTER_EXPANDING is set.
                boolean saveAfterExpanding =
                        !"".equals(saveFilename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The flag is checked once before the expander exists; a cancel after this point
                // shows only through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylist.id);
                    return;
                } else {
                    if (incompletePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(
                                    incompletePlaylist.id,
                                    incompletePlaylist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Runs on the worker thread and blocks until build returns the
                                // completed playlist.
                                completedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel during expansion discards completedPlaylist and leaves currentPlaylist
                // unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentId);
                } else {
                    if (completedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original incomplete playlist, not the
                        // completed one.
                        AudioService.onPlaylistExpanded(incompletePlaylist);

                        if (completedPlaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the optional save, which writes this completed
                            // playlist.
                            currentPlaylist = completedPlaylist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, completedPlaylist.id);
                            broadcaster.sendBroadcast(bi);
                        }
                        // The save runs after the expanded broadcast, so receivers get that event
                        // before any saved or error event.
                        if (saveAfterExpanding) {
                            // Will broadcast an "Playlist saved" broadcast on success
                            // or an "Error saving playlist" on failure.
                            savePlaylist(completedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // A CANCEL intent sets the cancelled flag, stops the running loader
    // or expander and stops the service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent takes requests one by one, so
            // a queued CANCEL would be seen only after the current work ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Interrupt a playlist load that may be running.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Same for the expander if it exists
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to super and is queued; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
