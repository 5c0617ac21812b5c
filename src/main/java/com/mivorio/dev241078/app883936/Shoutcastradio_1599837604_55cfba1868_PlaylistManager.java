/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread,
 * recording progress as a PlaylistStatus and reporting results through local broadcasts. A load
 * stores its result in the static currentPlaylist. An expand reads that playlist, builds an
 * expanded one from string-array resources and replaces it, optionally saving it afterwards. A
 * save writes whatever currentPlaylist holds. Each status change is written both to a volatile
 * field and to SharedPreferences, so the static query methods see it without a service instance.
 * Cancel intents are handled on the main thread in onStartCommand, which sets flags that the
 * worker thread checks after loading or expanding.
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

public class Shoutcastradio_1599837604_55cfba1868_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below, and returned by getActionPrefix. The extras
     * use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance, which stops itself once its queue is
     * empty. Load and expand replace it, save reads it, and setPlaylist and getPlaylist expose it
     * to the rest of the package.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; every broadcast helper relies on that having run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static final String PREF_TAG = "com.mivorio.dev241078.app883936.Shoutcastradio_1599837604_55cfba1868.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Shoutcastradio_1599837604_55cfba1868_PlaylistManager() {
        super("Shoutcastradio_1599837604_55cfba1868_PlaylistManager");
    }

    /**
     * Passing 0 turns the age check off. Load intents without this extra get a 24 hour limit in
     * onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599837604_55cfba1868_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max age check
        return intent;
    }

    /**
     * Returns the playlist only when the load finishes uncancelled, without failure, and passes
     * the age check; otherwise it returns null. If the loader was cancelled or failed, the status
     * is left untouched, so it stays LOADING. Example: maxAgeMillis 86400000 and a timestamp two
     * hours old give an age of 7200000, which is within the limit, so the status becomes FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field so that onStartCommand and onDestroy can cancel this load while it
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from before load() starts, not from when reading finishes.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Reject playlists older than maxAgeMillis (or dated in the future)
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        Playlist playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so the result reflects the last setStatus call even after the
     * service has stopped. Returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                String value = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while saving all end in
     * ERROR_SAVING plus an error broadcast. Success ends in SAVED plus a saved broadcast. On an
     * IOException, the SAVING status set here is overwritten.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = false;
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Replaces the field with a loader that wraps this playlist. While the status
                    // is SAVING, onDestroy leaves it alone.
                    playlistLoader = new Playlist.PlaylistLoader(playlist);
                    if (playlistLoader != null) {
                        try {
                            playlistLoader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            broadcastPlaylistSaved(filename);
                        } catch (IOException e) {
                            e.printStackTrace();
                            errorSaving = true;
                        }
                    }
                } else {
                    errorSaving = true;
                }
            } else {
                errorSaving = true;
            }
        } else {
            errorSaving = true;
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The preference copy is what getStatus and the is… helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status can be read as soon as setStatus returns.
     */
    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status is sent along, so receivers can tell the cause. Callers therefore set the
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the main-thread checks below, this reads the in-memory status, which only this
        // instance sees.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {intent.putExtra(EXTRA_FILENAME, filename);}
        if (playlistId != null) {intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here. onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING even when the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get 86400000 ms, that is 24 hours. A value of 0 or
                // less disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The loaded or not-loaded broadcast is sent only if none of the three
                    // cancellation sources fired.
                    if (!cancelled && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if ((playlist != null) && (playlist != null)) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on this success path. A failed load
                            // leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING as set by
                            // loadPlaylist, or still LOADING if the loader reported failure.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                boolean errorExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False for an empty filename. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this intent was handled stops the expand before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the current playlist's id and folder,
                                // and gets its shuffle and repeat modes, so the expanded playlist
                                // keeps them.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types.
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        } else {
                            errorExpanding = true;
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the result even if one was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers that call
                            // getPlaylist get the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        errorExpanding = true;
                    }
                } else {
                    errorExpanding = true;
                }
                if (errorExpanding) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here first covers the
                // null-playlist and filename checks it does before that.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
