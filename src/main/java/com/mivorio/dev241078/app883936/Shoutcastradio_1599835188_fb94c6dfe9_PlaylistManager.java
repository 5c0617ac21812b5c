/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a status both in a
 * volatile field and in private shared preferences, so other components can query it through the
 * static helpers without binding to the service. A successful load or expand stores its result in
 * the static loadedPlaylist, which later expand and save requests read, so a load has to finish
 * before expanding or saving has a playlist to work on. Cancel requests are acted on in
 * onStartCommand as they arrive, flagging the loader and expander that the running request checks.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager extends IntentService {

    /**
     * Request actions select the branch in onHandleIntent, and the broadcast actions are the
     * result notifications; all of them begin with the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the class segment, so they do not begin with
     * getActionPrefix.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preferences file that holds the persisted status under the single key "STATUS".
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager";

    /**
     * Receivers can match every action and broadcast constant above by this prefix, so the
     * constants and this string must change together.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.";
    }

    /**
     * Mirrors the persisted status and is read by broadcastError and the NOT_LOADED broadcast to
     * fill EXTRA_STATUS, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset in this class, so every later load or expand handled
     * by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager() {
        super("Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, whereas an intent without
     * the extra gets the one-day default.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Never expires
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever saved; the stored string comes only from saveStatus
     * via name(), so valueOf gets back a valid constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, so during an expand both helpers return
     * true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives each service instance; it is replaced after a successful load, after
     * a successful expand and through setLoadedPlaylist.
     */
    static private Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving so a save in progress is not interrupted; only a
        // running or pending loader or expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the persisted status unchanged.
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so even a rejected request
            // briefly shows as loading.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);  // 1 day
            if (filename != null && !"".equals(filename)) {
                // Returns null for a stale, missing, failed or cancelled load; loadPlaylist has
                // already set the matching status.
                Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                // Any of the three cancel signals turns the result into CANCELLED_LOADING plus an
                // error broadcast, even when a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending so a receiver calling getLoadedPlaylist gets
                            // this playlist.
                            loadedPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: for example, a saved
                        // timestamp older than the max age gives STALE; if the loader reports
                        // failure without throwing, the status is still LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                }
            } else {
                // A null or empty filename gives ERROR_LOADING, and the error broadcast carries no
                // filename extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy keeps the whole expand working on one playlist even if
            // setLoadedPlaylist replaces the static meanwhile.
            Playlist myPlaylist = loadedPlaylist;
            if (myPlaylist != null) {
                String playlistId = myPlaylist.id;
                // Each resource id defaults to 0, for which getStringArray throws
                // Resources.NotFoundException, so all four extras must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set, but savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked before an expander is built, so a cancel that arrived earlier skips the
                // resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,myPlaylist.id);
                    return;
                } else if (myPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel this expand
                        // while it runs.
                        expander = new PlaylistExpander(myPlaylist.id, myPlaylist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expand reports
                // CANCELLED_EXPANDING even if it built a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // loadedPlaylist is replaced with the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(myPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
                    // SAVED or the error.
                    if (save) savePlaylist(expandedPlaylist,filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else {
                // With no loaded playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist myPlaylist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(myPlaylist,filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel reaches the loader
        // and expander while an earlier request is still in onHandleIntent; the cancel intent is
        // still passed to the superclass, and onHandleIntent has no work for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // Staleness applies only when maxAge > 0; with maxAge 86,400,000 and a
                    // timestamp 90,000,000 ms old, the age exceeds it, giving STALE and a null
                    // result, and a timestamp in the future (negative age) is stale as well.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early; a null playlist, a null or empty filename or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with one wrapping this playlist; with status SAVING,
            // onDestroy does not cancel it.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Reads the status field, so the caller must call setStatus first; null arguments leave their
     * extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Because commit writes synchronously, the static helpers see the new status as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit blocks on the disk write, which is acceptable here because every caller runs on the
     * worker thread.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

}
