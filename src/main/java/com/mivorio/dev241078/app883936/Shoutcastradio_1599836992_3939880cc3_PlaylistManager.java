/*
 * Runs playlist work on the IntentService worker thread: each start intent asks it to load a
 * playlist from a file, to expand the current playlist with entries from string-array resources,
 * or to save it to a file. onHandleIntent picks the branch by action. It records each step as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, and reports the
 * outcome through local broadcasts that carry the file name, playlist id or status name. The
 * loaded or expanded playlist is kept in one static field that other classes read through the
 * static helpers. Other classes can also call readStatus to check progress without binding to the
 * service. A cancel intent is caught in onStartCommand on the main thread, before it is queued, so
 * it can flag the loader and expander of work that is already running.
 */
package com.mivorio.dev241078.app883936;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1599836992_3939880cc3_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so the service must have been created before any broadcast method
     * runs; broadcasts sent through it stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // The one and only playlist.
    private static Playlist currentPlaylist = null;

    /**
     * Holds the value last passed to setStatus; volatile because onHandleIntent writes it on the
     * worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread; onHandleIntent reads it on the worker thread
     * after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * The most recent loader, created anew for each load and each save; onDestroy and
     * onStartCommand cancel it by writing its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expansion; cancel() may be called on it from the main thread while expand
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The simple class name is used as the name of the IntentService worker thread.
     */
    public Shoutcastradio_1599836992_3939880cc3_PlaylistManager() {
        super(Shoutcastradio_1599836992_3939880cc3_PlaylistManager.class.getSimpleName());
    }
	
	/**
	 * Builds an explicit load request for this service. The max age of 0 turns off the staleness
	 * check in loadPlaylist, which runs only when maxAgeMs > 0; an intent that lacks this extra
	 * gets a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		Intent result = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1599836992_3939880cc3_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
	
    /**
     * Exposes the prefix that every action and broadcast name starts with, so receivers can build
     * the full strings.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Returns the playlist set by the last successful load or expansion, or by setCurrentPlaylist;
     * it is null until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * A later ACTION_SAVE or ACTION_EXPAND works on whatever playlist is stored here.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that saveStatus wrote, using the same preferences file and key, so any
     * component can see progress; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		// valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
    		// name; saveStatus only writes name() values.
    		result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True between setStatus(LOADING) or setStatus(EXPANDING) and the next status change, such as
     * FRESH, EXPANDED or an error.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context); 
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context); 
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here and not in the constructor, because the service's context is usable only
        // once the service has been created.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a load that is still in progress, unless a save is under way.
        if (status != PlaylistStatus.SAVING) {
            // A pending or running loader is marked CANCELLED, but not while status is SAVING,
            // because savePlaylist reuses this same loader field for its save.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the expansion.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stops an expansion that is still running on the worker thread; onHandleIntent then
            // sees isCancelled() and reports CANCELLED_EXPANDING.
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the file name is checked, so readStatus shows the load
            	// as begun even if it fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name ends the load as ERROR_LOADING. A null name adds no
                // file-name extra to the error broadcast, because broadcastError skips null
                // values.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Returns a playlist only on the path that sets FRESH. When the loader reports
                // that it was cancelled or has failed, it returns null and leaves the status at
                // LOADING.
                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMs);

                // Cancellation wins over any result: a cancel intent, a cancelled loader, or a
                // cancelled expander left over from an earlier expansion all end this load as
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntentPlaylistLoaded = new Intent();
                    broadcastIntentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success, and before the broadcast is
                    // sent, so a receiver that calls getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntentPlaylistLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastIntentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntentPlaylistLoaded);
    			} else {
                    Intent broadcastIntentPlaylistNotLoaded = new Intent();
                    broadcastIntentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name lets receivers tell the cases apart; for example, a file
                    // older than maxAgeMs arrives here as STALE, and a missing file as NOT_FOUND.
                    broadcastIntentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntentPlaylistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String oldPlaylistId = null;
                String newPlaylistId = null;
                // Snapshot of the shared playlist; when it is null there is nothing to expand, and
                // the branch ends as ERROR_EXPANDING with no file name or id.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Callers must pass all four array resource ids; a missing extra reads as 0,
                    // which is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty. A null name still passes
                    // this test, and savePlaylist later refuses it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is made for each request, seeded with the old
                                // playlist's id and folder. It is stored in the field before
                                // expand runs, so a cancel from the main thread can reach it.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Keeps a local copy, so the expand call uses this expander
                                    // even if the field is replaced in the meantime.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked before the playlist is used, so a cancelled expansion never replaces
                    // the shared playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Can't be both a successful playlist expansion and interrupted.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist before the shared field is
                        // switched to the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        newPlaylistId = playlist.id;
                        if (playlist != null) {
                            Intent broadcastIntentPlaylistExpanded = new Intent();
                            broadcastIntentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                            broadcastManager.sendBroadcast(broadcastIntentPlaylistExpanded);
                        }
                        // The save runs on this same worker thread after the broadcast, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set here and again inside savePlaylist. The save uses whatever
            	// playlist is shared at the moment this intent is handled.
            	setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a cancel
     * takes effect while earlier work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Calling stopSelf() with no start id asks the system to stop the service even if
                // other intents are still queued; onDestroy then flags the loader and expander
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
     * the file's timestamp is within maxAgeMs; every other outcome returns null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
    	// The outcome recorded for any IOException other than FileNotFoundException.
    	PlaylistStatus result = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load, so the time spent loading does not count toward the file's
                // age.
                long nowMs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMs = nowMs - loader.timestamp;
                    // With maxAgeMs of one day (86,400,000), a file stamped 25 hours earlier gives
                    // an ageMs of 90,000,000 and is STALE. A timestamp in the future gives a
                    // negative age and is also STALE, and a maxAgeMs of 0 skips the check.
                    if (maxAgeMs > 0L && (ageMs < 0L || ageMs > maxAgeMs)) {
                    	setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.read(this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService is told about the playlist only after a fresh read.
                	AudioService.onPlaylistLoaded(playlist);
                }
                // A cancelled or failed loader reaches this line with a null playlist and leaves
                // the status as it was.
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // Reached only after an exception, and records either NOT_FOUND or ERROR_LOADING.
            setStatus(result);
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it and then broadcasts SAVED or an error; a
     * null playlist or a null or empty name fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // Make sure filename is not empty or null.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // Save it to a local file:
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field; because status is SAVING at this point, onDestroy leaves this
        // loader alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, playlistFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Each change goes both to the field and to preferences, so readStatus in other components
     * sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so the new status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }

    }
    private void broadcastPlaylistSaved(final String savedFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, savedFileName);
        broadcastManager.sendBroadcast(broadcastIntent);

    }
    /**
     * The status extra is read from the field, so callers set the status before calling this
     * method; the file name and id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntentError = new Intent();
        broadcastIntentError.setAction(BROADCAST_ERROR);
        broadcastIntentError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntentError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntentError.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntentError);
    }
    
    // Attributes for saving status in a map.
    private static final String KEY_STATUS = "STATUS";
    
    // Intent actions
    private static final String ACTION_PREFIX = "com.mivorio.dev241078.app883936.Shoutcastradio_1599836992_3939880cc3.PlaylistManager.";
    /**
     * Each action name starts with ACTION_PREFIX, and onHandleIntent compares the full string.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Receivers register for these full strings with CATEGORY_DEFAULT, which each broadcast here
     * adds.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Values passed in the Intent Extras attribute
    private static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME";
    /**
     * Extras use their own package-based prefix rather than ACTION_PREFIX.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; when it is absent the limit is one day, and a value of 0 turns off the
     * staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name(), taken from the status field at the time of the broadcast.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS";


}
