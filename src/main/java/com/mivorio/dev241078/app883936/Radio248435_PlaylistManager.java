/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * cached playlist from a file and checks its age, EXPAND adds tracks from string-array resources,
 * and SAVE writes the playlist back to a file. Each outcome is reported to the UI as a local
 * broadcast. The current step is also kept as a status that is written both to a volatile field
 * and to shared preferences, so other components can query it through readStatus and the is…
 * helpers without binding. CANCEL is handled at once on the main thread in onStartCommand, while a
 * running intent sees it through the volatile flags. EXPAND and SAVE act on the static
 * loadedPlaylist, so a successful LOAD or a call to setLoadedPlaylist has to come first.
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

public class Radio248435_PlaylistManager extends IntentService {

    private static final String PACKAGE = "com.mivorio.dev241078.app883936";
    private static final String MANAGER = ".PlaylistManager";
    /**
     * Preference key under which setStatus stores the status name and readStatus looks it up.
     */
    private static final String STATUS = "STATUS";

    /**
     * Actions and broadcasts all start with the getPackagePrefix value, so ACTION_LOAD is
     * "com.mivorio.dev241078.app883936.Radio248435.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = PACKAGE + ".Radio248435" + MANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".Radio248435" + MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".Radio248435" + MANAGER + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".Radio248435" + MANAGER + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".Radio248435" + MANAGER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Radio248435" + MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".Radio248435" + MANAGER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".Radio248435" + MANAGER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + ".Radio248435" + MANAGER + ".broadcast.ERROR";

    /**
     * Extra keys leave out the ".Radio248435" part, so they do not start with getPackagePrefix.
     */
    private static final String EXTRA_FILENAME = PACKAGE + MANAGER + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + MANAGER + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE + MANAGER + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + MANAGER + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + MANAGER + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + MANAGER + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + MANAGER + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + MANAGER + ".extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * It is never set back to false, so later LOAD and EXPAND intents handled by the same instance
     * end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field so that onStartCommand and onDestroy can mark a running load or save as
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The in-memory copy of the status. setStatus writes it together with the preference, and
     * broadcasts read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist stays available after this service instance is destroyed. It is
     * replaced only after a successful LOAD or EXPAND, or by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public Radio248435_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio248435_PlaylistManager.class.getSimpleName());
    }

    public static String getPackagePrefix() { return (PACKAGE + ".Radio248435" + MANAGER + "."); }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate always runs before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the save can finish. The expander is cancelled
        // whatever the status is.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = parent.getSharedPreferences(PACKAGE + ".Radio248435" + MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PACKAGE + ".Radio248435" + MANAGER, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expand that is still running in onHandleIntent. The CANCEL intent is still passed to
        // super, which queues it and later reaches the empty branch below.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent always puts 0 here.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                }
                else {
                    // A null or empty filename fails before any loader is made. With null, the
                    // error broadcast has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loadPlaylist returns because a CANCEL can arrive
                // during the load. Even a playlist that loaded fine is then dropped and not
                // stored.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The NOT_LOADED broadcast carries the status left by loadPlaylist: STALE,
                // NOT_FOUND or ERROR_LOADING. If load() reported failure, the status is still
                // LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                // fire off a local broadcast, so the UI can also do something, now the playlist has been loaded
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers that call
                    // getLoadedPlaylist get the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLoadedPlaylist();
                Playlist extendedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is missing, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. With the extra set, savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so CANCEL or onDestroy can
                            // stop it part way through.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                extendedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand() returns, since a cancel can come in while it runs.
                    // playlistId was taken before expanding for this broadcast.
                    if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (extendedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        // fire off a local broadcast, so the UI can also do something, now the playlist has been expanded
                        if (extendedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before broadcasting, so receivers and
                            // any later SAVE see the expanded version.
                            loadedPlaylist = extendedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs within the same intent, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(extendedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set. The error broadcast then
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null loaded playlist or a missing filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }

        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Checks the input first, so an invalid call broadcasts ERROR_SAVING without creating a
        // loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // With the status already SAVING, onDestroy will not cancel this loader. A CANCEL received
        // in onStartCommand still marks it cancelled.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            // Only IOException is caught, and it becomes ERROR_SAVING with the filename in the
            // broadcast.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Sets the field first, then persists it, so broadcasts sent next in this process carry
        // the new status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so every caller calls setStatus before this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service. Start it with startService.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio248435_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the age check, so a cached file of any age is
        // accepted.
        long maxAgeInMilliSecs = 0;
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeInMilliSecs);
        return loadIntent;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, which keeps its last value after the service stops or the
        // process ends.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            // Returns null when load() reports cancel or failure, when the file is stale or
            // missing, or on an IOException. A playlist is returned only on the FRESH path.
            try {
                // Taken before load(), so time spent opening does not add to the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // load() may report cancel or failure without throwing. The method then returns
                // null without changing the status.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }
                // a non-positive maximum age means any age is accepted
                long age = now - this.playlistLoader.timestamp;
                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Reading happens only after the age check, so a stale file is never parsed.
                playlist = this.playlistLoader.read(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told only when a fresh playlist was actually read.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
