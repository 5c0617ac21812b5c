/*
 * An IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus both in memory and in
 * SharedPreferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding helpers. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save both read it, so a playlist must be loaded or set with
 * setCurrentPlaylist before those intents are sent. Cancel intents are handled in onStartCommand,
 * which sets volatile flags that the worker thread checks after each long call.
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

public class Shoutcastradio_1599835118_b86d25e17f_PlaylistManager extends IntentService {
    /**
     * Returned by getPrefix; nothing else in this class reads it.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.";

    public static final String ACTION_LOAD =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager.broadcast.ERROR";

    /**
     * A value of zero or less turns the staleness check off; if the extra is missing,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras are string-array resource ids passed to the expander; each defaults to 0
     * when absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the status, stored under SP_KEY_STATUS as the enum
     * constant's name.
     */
    private static final String SP_NAME = "com.mivorio.dev241078.app883936.Shoutcastradio_1599835118_b86d25e17f.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Only onStartCommand sets this, to true; the load and expand branches check it after their
     * work returns.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by the broadcasts for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Shoutcastradio_1599835118_b86d25e17f_PlaylistManager() {
        super(Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age is 0, so loadPlaylist accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599835118_b86d25e17f_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws. Only the
     * last three set a status here; a cancelled or failed loader leaves it at LOADING. For
     * example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
     * limit, so the status becomes STALE and read() is never called.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = currentTime - playlistLoader.timestamp;
                    // A negative age means the timestamp is later than the clock, and it is
                    // treated as stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }

                    playlist = playlistLoader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent broadcasts the result.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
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
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_KEY_STATUS)) {
                s = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return s;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without a playlist id. Otherwise the status moves SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader. onDestroy leaves this loader uncancelled while the status
        // is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the persisted value read by readStatus follows the
     * in-memory one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus(SP_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                spe.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts use this manager, which is set before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Carries the current status so receivers can tell which operation failed. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * While the status is SAVING, the loader is left running. Otherwise, a running or pending
     * loader is marked cancelled. A running or pending expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over any playlist it
                    // produced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylist(filename, playlist);
                    }
                    else {
                        // Broadcast PLAYLIST_NOT_LOADED.
                        Intent bi = new Intent();
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader was cancelled or failed without throwing.
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(bi);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change the input partway through.
                final Playlist inplaylist = currentPlaylist;
                if (inplaylist != null) {
                    Playlist outplaylist = null;

                    final String playlistId = inplaylist.id;

                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string disables saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts ends the intent here,
                    // reporting the input playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inplaylist.id);
                        return;
                    }
                    else if (inplaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(inplaylist.id, inplaylist.folder);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] types = res.getStringArray(typesResID);


                                // The expander takes the four parallel string arrays, and build()
                                // produces the new playlist.
                                outplaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (outplaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the input playlist, not outplaylist.
                        AudioService.onPlaylistExpanded(inplaylist);

                        // Broadcast result.
                        if (outplaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = outplaylist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, outplaylist.id);

                            broadcastManager.sendBroadcast(bi);
                        }

                        // Saving happens after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(outplaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist inPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist the last load, expand or setCurrentPlaylist left in
                // currentPlaylist.
                savePlaylist(inPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Try and cancel as soon as we get here.

                cancelled = true;

                if (playlistLoader != null) {
                    // The loader's state is set directly, since onStartCommand only calls cancel()
                    // on the expander.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets currentPlaylist before sending, so receivers that read it get the loaded playlist,
     * along with its filename and id.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }
}
