/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action,
 * and the helpers record progress through setStatus. setStatus keeps the status in a field and
 * also persists it to private shared preferences, so the static readStatus-based queries can see
 * it from other components. A static current playlist is shared between requests: a load or an
 * expansion replaces it, and expansion and save read it. Cancel requests are handled on the main
 * thread in onStartCommand, which sets volatile fields that the worker checks.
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

import com.mivorio.dev241078.app883936.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app883936.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio248450_PlaylistManager extends IntentService {
    private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_EXPAND_SAVE_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * This is the same key string as EXTRA_EXPAND_SAVE_FILENAME, so a filename stored under either
     * constant is read by both.
     */
    private static final String EXTRA_LOAD_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    /**
     * onHandleIntent reads this with a default of one day; zero or a negative value turns the age
     * check off.
     */
    private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * getActionPrefix is a static method, so it can be called while these static constants are
     * initialized.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * It is static, so it outlives each service instance. Other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist, and successful loads and expansions replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread creates the loader and expander, while onStartCommand and onDestroy cancel
     * them on the main thread. The volatile fields let the main thread see the worker's latest
     * objects.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so the failure status must be
     * set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing clears this once a cancel request sets it. For the rest of this instance's life,
     * queued loads end as CANCELLED_LOADING, and queued expansions with a current playlist end as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Radio248450_PlaylistManager() {
        super("Radio248450_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylistFile accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio248450_PlaylistManager.ACTION_LOAD, null, context, Radio248450_PlaylistManager.class);
        intent.putExtra(Radio248450_PlaylistManager.EXTRA_LOAD_FILENAME, filename);
        intent.putExtra(Radio248450_PlaylistManager.EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader ends neither cancelled nor failed and the file is
     * young enough. Otherwise it returns null, and the status shows why: STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader itself was cancelled or failed, the status is left at the
     * LOADING value set by onHandleIntent.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistStatus error;
            try {
                // This is taken before the load starts, so time spent loading does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // see how old it is relative to max age

                    final long loadedTime = loader.timestamp;
                    final long timeSince = now - loadedTime;
                    // With now 10000, timestamp 4000 and max age 5000, timeSince is 6000 and the
                    // file is STALE. A timestamp later than now gives a negative timeSince, which
                    // also counts as STALE.
                    if (maxAgeMilliSecs <= 0 || (timeSince >= 0 && timeSince <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // makes it current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returning here skips the setStatus after the catch blocks, so a FRESH or STALE
                // status set above is kept.
                return playlist;
            } catch (FileNotFoundException ex) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(error);
        }
        return playlist;
    }

    /**
     * It is static so other components can check progress without a service instance, and it
     * returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name; writeStatus stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                final String statusValue = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app883936.Radio248450.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio248450_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. If either is missing, or if save throws
     * IOException, it ends at ERROR_SAVING and broadcasts an error naming the file. It replaces
     * the shared loader, so while status is SAVING, onDestroy leaves this loader uncancelled.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * All status changes go through here, which keeps the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
        broadcastManager.sendBroadcast(completeIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failure status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last status written by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is created before any intent is handled, because every outcome is reported through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left running, so the save is not cancelled; the expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Checked after the load returns, because a cancel can arrive from the main
                    // thread while the load is running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent completeIntent = new Intent();
                                completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                completeIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
                                completeIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(completeIntent);
                            }
                        } else {
                            // A null result without cancellation means the file was stale, missing
                            // or unreadable, or the loader failed; the status extra carries which
                            // one.
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            completeIntent.putExtra(EXTRA_STATUS, status.name());
                            completeIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
                            broadcastManager.sendBroadcast(completeIntent);
                        }
                    }
                } else {
                    // A missing or empty filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load or expansion left as
                // current. With none, it fails with ERROR_EXPANDING and no playlist id.
                final Playlist playlistFrom = currentPlaylist;
                if (playlistFrom != null) {
                    final String playlistId = playlistFrom.id;
                    // Each of these four extras must name a string array resource; any extra that
                    // is absent defaults to 0.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_EXPAND_SAVE_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then ends at ERROR_SAVING.
                    final boolean saveAfterwards = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false) : false;
                    final Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistFrom.id);
                        return;
                    } else if (playlistFrom != null) {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new PlaylistExpander(playlistFrom.id, playlistFrom.folder);
                            if (expander != null) {
                                final String[] fileUrls = resources.getStringArray(fileResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descriptionResId);
                                final String[] trackTypes = resources.getStringArray(trackTypeResId);
                                playlist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }

                    // A null expander means no expansion started here, so only a non-null,
                    // cancelled expander leads to CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, before currentPlaylist is
                            // replaced with the expanded one.
                            AudioService.onPlaylistExpanded(playlistFrom);
                            if (playlist != null) {
                                Intent completeIntent = new Intent();
                                completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(completeIntent);
                            }
                            // Saving runs after the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            if (saveAfterwards) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again only when its arguments are valid. It reports
                // ERROR_SAVING when no playlist is current or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_EXPAND_SAVE_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
