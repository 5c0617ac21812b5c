/*
 * Keeps an in-memory map of audio downloads keyed by source URI, and coordinates it with helper
 * services that download files, save and load the map under a cache name, and record finished
 * downloads into a cache that is no longer current. Requests come in as start-command actions or
 * as CacheSession calls through the binder. Results come back as local broadcasts to four inner
 * receivers, which update item states, the pending-download set, the foreground notification and
 * the service's own outgoing broadcasts. The shared state is the current map and its name, the
 * in-flight save and load names that stop duplicate requests, and change and save timestamps that
 * mark the map dirty. A static registry hands maps to the helper services by name.
 */
package com.mivorio.dev241078.app883936;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the CacheSession methods through the binder that onBind wraps around this
 * instance. The same methods are also driven by onStartCommand actions and by the inner receivers.
 */
public class AudioCacheService extends Service implements CacheSession{
    /**
     * Every outgoing broadcast goes through the LocalBroadcastManager with CATEGORY_DEFAULT, so it
     * stays inside the app process. Listeners need that category in their filters. EXTRA_STATUS
     * carries a CacheItem.CacheState name() string.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev241078.app883936.AudioCache.broadcast.STATUS_CHANGE";
    static final String EXTRA_STATUS = "com.mivorio.dev241078.app883936.extra.STATUS";
    static final String EXTRA_FILE = "com.mivorio.dev241078.app883936.extra.FILE";
    /**
     * The ACTION_ strings are matched in onStartCommand.
     */
    static final String ACTION_START = "com.mivorio.dev241078.app883936.AudioCache.action.START";
    static final String ACTION_DOWNLOAD = "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev241078.app883936.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY =  "com.mivorio.dev241078.app883936.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app883936.AudioCache.broadcast.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE";




    static final String BROADCAST_LOADED = "com.mivorio.dev241078.app883936.AudioCache.broadcast.LOADED";
    static final String EXTRA_FILENAME = "com.mivorio.dev241078.app883936.extra.FILENAME";
    static final String BROADCAST_CANCELLED = "com.mivorio.dev241078.app883936.AudioCache.broadcast.CANCELLED";


    /**
     * ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED and DELETED all carry EXTRA_FROM_URI and
     * EXTRA_TO_PATH, so a receiver can match them to an item by URI.
     */
    static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev241078.app883936.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String ACTION_DELETE = "com.mivorio.dev241078.app883936.AudioCache.action.DELETE";
    static final String BROADCAST_DELETED = "com.mivorio.dev241078.app883936.AudioCache.broadcast.DELETED";
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev241078.app883936.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev241078.app883936.AudioCache.broadcast.DOWNLOADED";
    static final String EXTRA_FROM_URI = "com.mivorio.dev241078.app883936.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev241078.app883936.extra.TO_PATH";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev241078.app883936.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev241078.app883936.extra.TOTAL_BYTES";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev241078.app883936.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev241078.app883936.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev241078.app883936.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev241078.app883936.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev241078.app883936.extra.MERGE_AND_DELETE";




    static final String ACTION_SAVE_CACHE = "com.mivorio.dev241078.app883936.AudioCache.action.SAVE_CACHE";
    static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev241078.app883936.extra.ONLY_IF_CHANGED";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev241078.app883936.AudioCache.action.LOAD_CACHE";
    static final String BROADCAST_SAVED = "com.mivorio.dev241078.app883936.AudioCache.broadcast.SAVED";
    static final String ACTION_SET_ITEM = "com.mivorio.dev241078.app883936.AudioCache.action.SET_ITEM";
    static final String EXTRA_KEY = "com.mivorio.dev241078.app883936.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev241078.app883936.extra.PATH";

    /**
     * This preferences file holds only the not-found markers written by markNotFound and read by
     * loadAndMerge.
     */
    static final String PREFS_NAME = "AudioCacheService";
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * startForeground and the progress updates share this id, so each progress notification
     * replaces the foreground one instead of adding a second entry.
     */
    static final int NOTIFICATION_ID = R.id.audio_download_notification;

    public AudioCacheService() {
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates. Placeholders, replacements and
     * the initial map all get the same value.
     */
    static final int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file that the current map belongs to. Empty means no name has been chosen
     * yet. setCurrentFile merges into the first named map when it is empty, and download tags each
     * request with this name.
     */
    private String currentFileName = "";

    /**
     * Optional external listener. When it is non-null, the status listener calls it after the
     * local broadcast has been sent.
     */
    private CacheSession.StatusListener listener;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads are running or queued. The set is created lazily and set back to null
     * once emptied, so every read checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds. The map counts as dirty while
     * the last change is newer than the last confirmed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Cache name of the save now in flight. startSaving refuses a second save under the same name,
     * and the saver receiver ignores reports for any other name. It is reset to empty when any
     * outcome arrives.
     */
    private String pendingSaveName;
    /**
     * Cache name of the plain load now in flight, used the same way by loadCache and the loader
     * receiver. Merge-and-delete loads do not set it.
     */
    private String loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Cache name whose load waits until the in-flight save ends. Each saver outcome and loadCache
     * clear it once the load has been started.
     */
    private String queuedFileName = "";
    /**
     * Balances startForegroundNotification calls against finished, cancelled or failed downloads.
     * When the count drops to zero or below, it is pinned at zero, the cache is saved if dirty,
     * and foreground mode ends and its notification is removed.
     */
    private int activeDownloads;
    /**
     * Installed on every map this service adopts. An entry removal becomes a DELETED broadcast if
     * the file was removed, or an error broadcast that names the path if it was not.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener = new AudioCacheMap.EntryDeleteListener(){

        @Override
        public void onEntryDeleted(String fromUri, String toPath, boolean success) {
            // The map calls back with the source URI, the file path and whether deleting the file
            // worked.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The map is built at construction time, before onCreate. onCreate only replaces it when it is
     * null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Attached to whichever map is current. Each state change stamps lastChangeTime, so the next
     * saveIfChanged writes the map. It then broadcasts STATUS_CHANGE with the state name and key,
     * and finally forwards the change to the external listener.
     */
    private CacheSession.StatusListener cacheStatusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * only updates the existing notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }


    /**
     * Stores a map in the process-wide registry, or removes the name's entry when the map is null.
     * A null or empty key is ignored. The ConcurrentHashMap is created on first use. Saves and
     * loads pass only a cache name in their intents, so a map must be registered under that name
     * to be reachable by it.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap){
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null){
            if (cacheMap != null){
                cacheMaps.put(key,  cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty key, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String key){
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Writes the boolean true under the prefix plus the name, so the name "a" is stored as
     * "notfound_a". apply() writes the value asynchronously. loadAndMerge reads the marker and
     * then skips that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs == null) return;
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
            editor.apply();
        }
    }


    /**
     * The saver intent carries only the name, so the map is registered under it first. A second
     * save under the name in flight is dropped, not queued. A null or empty name or a null map
     * also does nothing. Setting pendingSaveName is what lets the saver receiver accept the reply.
     */
    private void startSaving(String cacheName, AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0 && cache != null && ! cacheName.equals(pendingSaveName )) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheName, cache);
            intent.putExtra(EXTRA_FILENAME, cacheName);
            pendingSaveName = cacheName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under the name, a placeholder becomes current at once and the
     * real map is loaded asynchronously. The LOADED broadcast then calls this again, and the
     * registered map is found. mergeOldCache carries the previous map's entries into the
     * placeholder or the found one.
     */
    private void switchCache(String cacheName, boolean mergeOldCache) {
        AudioCacheMap newCache = getCache(cacheName);

        if (newCache == null) {
            final AudioCacheMap oldCache = cache;
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            if (mergeOldCache && oldCache != null) {
                cache.mergeFrom(oldCache);
            }
            cache.statusListener = cacheStatusListener;

            registerCache(cacheName, cache);
            loadCache(cacheName);
        } else {
            // The found map gets this service's listeners, so its changes are broadcast and stamp
            // lastChangeTime.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;
            // Merging is skipped when the registry still holds the very object that is already
            // current, because a map must not absorb itself.
            if (mergeOldCache && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // The name is updated in both branches, so the loader receiver's name check matches once
        // the load finishes.
        currentFileName = cacheName;
    }

    /**
     * Saves the current map under currentFileName only when it is dirty. An empty name makes
     * startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Sent when a download request finds an existing file it can reuse, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * For example, a change stamped at 5000 ms after a save confirmed at 4000 ms gives true. Once
     * SAVED stamps 6000 ms, the result is false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the builder once and reuses it. Later calls to setContentText and setProgress change
     * this shared builder, so each notification keeps earlier values unless it sets them again.
     * download clears the text to "" for that reason.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void saveCache(String cacheName) {
        startSaving(cacheName, cache);
    }
    /**
     * ArraySet ignores duplicates, so adding a URI twice, first in download and again on the
     * DOWNLOADING report, leaves one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    /**
     * Starts AudioCacheLoader with the name, unless the name is empty or a load under it is
     * already in flight. A name that was waiting in queuedFileName is dropped from the queue once
     * its load starts.
     */
    void loadCache(String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && ! cacheName.equals(loadingFileName) ) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, cacheName);
            loadingFileName = cacheName;
            startService(intent);
            if (cacheName.equals(queuedFileName)){
                queuedFileName = "";
            }
        }
    }


    /**
     * setProgress, setProgressAndStatus and setStatus forward to the current map. They do nothing
     * after onDestroy has cleared it.
     */
    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgress(uri, progress, state);
        }
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(uri, state);
        }
    }

    /**
     * Sent both for downloads that finish in the current cache and for those that the updater
     * records into another cache.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    public void setPinned(String uri, boolean pinned) {
        if (cache != null){
            cache.setPinned(uri, pinned);
        }
    }

    /**
     * Returns true when the URI is already pending, when an existing file is reused, or when a new
     * download starts. It returns false for an empty URI, a missing map, or caching turned off.
     * For example, with overwrite false and a downloaded entry whose file still exists, the item
     * goes READY and ALREADY_IN_CACHE is sent. If that file is gone, the code falls through to a
     * fresh download.
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) return true;

        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isDownloaded(uri)) {
                String existingPath = cache.getFilePath(uri);
                File file = new File(existingPath);
                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, existingPath);
                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already find
                // and cancel the item.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The new path is stored in the map before the intent is built, and the intent
                // reads it back from the map.
                String filePath = cache.createFilePath(uri);
                cache.setFilePath(uri, filePath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));

                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The owning cache name and a timestamp go with the request. If the current cache
                // has changed by the time the reports come back, FileDownloaderReceiver sends the
                // result to the updater instead.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null){
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the existing-file check above runs.
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                // Foreground mode and the count start before the downloader runs. The URI is
                // marked pending last, which also stops repeat requests from counting twice.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when no map is held.
     */
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    void broadcastDeleted(String fromUri, String toPath) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(i);
    }
    /**
     * A generic error that carries an empty EXTRA_FILE and no message.
     */
    void broadcastError() {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Asks the loader to read another cache file and fold it into the current map. The name must
     * be non-null. An empty name, the current name, or a name marked not found starts nothing. The
     * loader receiver handles the LOADED reply in its merge branch.
     */
    public void loadAndMerge(String cacheName) {
        if (cacheName.length() > 0) {

            boolean notFound = false;
            if (cacheName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
                if (prefs != null) {
                    notFound = prefs.getBoolean(NOT_FOUND_PREFIX + cacheName, false);
                }
            }
            // The current name is excluded because merging a cache into itself and then deleting
            // its file would lose the stored copy.
            if (! (notFound || cacheName.equals(currentFileName))){
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, cacheName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }
    /**
     * Used for per-item failures. EXTRA_FILE holds the source URI and EXTRA_ERROR_MESSAGE holds
     * the text.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The name must be non-null. The same name does nothing. With no current name, the switch
     * merges, so entries gathered before any name was set move into the named map. Otherwise the
     * outgoing map is registered and saved under its old name, and the switch does not merge. With
     * no map at all, it only switches.
     */
    public void setCurrentFile(String cacheName) {
        if (cacheName.length() > 0) {
            if (cache != null) {
                if (cacheName.equals(currentFileName)){
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(cacheName, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            switchCache(cacheName, false);
        }
    }

    /**
     * True only for a non-null URI in the live pending set.
     */
    boolean isPending(String uri){
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The state changes later, when the
     * downloader's CANCELLED report reaches FileDownloaderReceiver. The owning cache name and
     * timestamp are sent the same way as in download.
     */
    public void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.mivorio.dev241078.app883936.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the item qualifies, even before the asynchronous delete finishes, and even
     * when the stored path is empty. It returns false when caching is off or the item is not
     * downloaded. If the file is already gone, the item is unpinned and reset to READY at once,
     * and no DELETED broadcast is sent.
     */
    public boolean removeCachedFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled() && cache.isDownloaded(fromUri)) {
            final String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // FileDeleteTask runs the delete and then reports through the callback. Only a
                    // successful delete unpins the item, resets it to READY and announces it.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setPinned(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);

                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setPinned(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is held. isInCache, isDownloaded, getFilePath
     * and getCacheName below fall back to false or an empty string in the same case.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (cache != null){
            return cache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isInCache(String fromUri) {
        if (cache != null){
            return cache.isInCache(fromUri);
        }
        return false;
    }

    public boolean isDownloaded(String fromUri){
        if (cache != null){
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    public String getFilePath(String fromUri) {
        if (cache != null){
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    public String getCacheName(String fileName) {
        if (cache != null) {
            return cache.getCacheName(fileName);
        }
        return "";
    }

    void broadcastLoaded(String fileName){
        final Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used for both cancelled loads and cancelled saves, and carries the cache name.
     */
    void broadcastCancelled(String cacheName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, cacheName);

        broadcastManager.sendBroadcast(i);
    }


    /**
     * Handles reports from the updater, which records downloads into a cache that was not current
     * when they finished. Each outcome for a pending key takes it out of the pending set and
     * lowers the active count. For example, with two active downloads one report leaves one. With
     * one, the count hits zero, a dirty cache is saved and foreground mode ends.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0){
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay runs before the pending bookkeeping. A cancelled PendingIntent is
                    // skipped.
                    if (autoPlay){
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null){
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to play
                            }
                        }
                    }
                    if (isPending(key)){
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending. Only a
                        // pending key changes the count.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0){
                    if (isPending(key)){
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0){
                    if (isPending(key)){
                        if (pendingDownloads != null){
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            }
        }
    }

    /**
     * Handles the loader's reports. A merge-and-delete load, started by loadAndMerge, folds the
     * loaded map into the current one. A plain load, started by loadCache, makes the loaded map
     * current. Cancel and error reports act only when they match the plain load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0){
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)){
                        boolean handled = false;
                        if (fileName.length() > 0) {
                            // A merge is applied only for a name other than the current one, and
                            // only when the loader has registered a map under that name. Otherwise
                            // nothing is broadcast.
                            if (!fileName.equals(currentFileName)) {
                                final AudioCacheMap oldCache = cache;

                                final AudioCacheMap newCache = getCache(fileName);
                                if (newCache != null){
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = cacheStatusListener;

                                    // The loaded map absorbs the current entries and then takes
                                    // over as the current map, registered under the current name.
                                    // So afterwards the current name refers to the merged data.
                                    if (newCache != oldCache && oldCache != null){
                                        newCache.mergeFrom(oldCache);
                                    }

                                    cache = newCache;
                                    registerCache(currentFileName, cache);
                                    handled = true;

                                    // The source file lives in the app's private files directory.
                                    // Once it is deleted, marked not found and dropped from the
                                    // registry, that cache cannot be merged again.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // the merged file is removed silently
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName.length() > 0 && cacheMaps != null){
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }

                        if (handled){
                            // Stamping a change marks the merged map dirty, so the next
                            // saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load whose name is no longer current is ignored.
                        if (fileName.equals(currentFileName)) {

                            // switchCache finds the map the loader registered, gives it the
                            // listeners, and merges in the placeholder's entries gathered while
                            // loading.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)){
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(loadingFileName)) {
                    broadcastCancelled(cacheName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)){
                    // For a merge load, a missing file is only recorded, so loadAndMerge stops
                    // asking for it. No error is broadcast.
                    markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if (cacheName != null && cacheName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped. Only the plain load in flight gets a
                // generic error broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)){
                    if (cacheName != null && cacheName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's reports for the save in flight. Each of the three outcomes clears
     * pendingSaveName and then starts any queued load. Only SAVED stamps lastSaveTime, which
     * clears the dirty state and announces the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                // A reply for a name other than the pending one, such as a stale save, changes
                // nothing.
                if (cacheName != null && cacheName.equals(pendingSaveName)){
                    lastSaveTime = System.currentTimeMillis();


                    final Intent i = new Intent();
                    i.setAction(BROADCAST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, cacheName);
                    broadcastManager.sendBroadcast(i);

                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0){
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    broadcastCancelled(cacheName);

                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0){
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String cacheName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheName != null && cacheName.equals(pendingSaveName)) {
                    broadcastError();

                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0){
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's reports. The checks are separate ifs, but each intent has one
     * action, so only one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If current file cache is in effect - using current file cache to handle intent.
            final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was started while the same cache name was current. Otherwise
            // a report is applied here only if the current map happens to hold the URI.
            boolean usingCurrentFileCache =(audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if ("com.mivorio.dev241078.app883936.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0){
                    if (usingCurrentFileCache || cache.isInCache(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is marked pending here again, but the active count is not
                        // raised. Only download raises it.
                        addPendingDownload(uri);

                        final Intent i = new Intent();
                        i.setAction(BROADCAST_DOWNLOADING);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, uri);
                        i.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            if ("com.mivorio.dev241078.app883936.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // When the owning cache is not current but the current map holds the URI, this
                    // block and the forwarding block below both run for the same report.
                    if (usingCurrentFileCache || cache.isInCache(uri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        cache.setPinned(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoPlay){
                            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null){
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to play
                                }
                            }
                        }

                        // This flag must be read before the URI is removed from the pending set
                        // below. Otherwise the active count would never fall for downloads that
                        // belong to another cache.
                        boolean wasPending = usingCurrentFileCache || isPending(uri);
                        if (pendingDownloads != null){
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // All extras from the downloader are copied, so autoplay settings reach the
                    // updater. The owning name, key and path are then set explicitly. The
                    // updater's reply returns through AudioCacheUpdaterReceiver.
                    if (! usingCurrentFileCache) {
                        // Another cache file owns this download: let the updater record it there.
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && uri != null && uri.length() > 0
                                && path != null && path.length() > 0) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev241078.app883936.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null){
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            updaterIntent.putExtra(EXTRA_KEY, uri);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev241078.app883936.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (usingCurrentFileCache || cache.isInCache(uri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Reduces the path to its last segment for the notification text. For
                        // example, "/sdcard/a/song.mp3" gives "song.mp3". A path with no '/' falls
                        // back to '\\', so "c:\\x\\t.mp3" gives "t.mp3". A path with neither
                        // separator is shown whole.
                        String shortPath = "";
                        if (path != null){
                            int index = path.lastIndexOf('/');
                            if (index < 0){
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0){
                                shortPath = path.substring(index + 1);
                            } else {
                                shortPath = path;
                            }
                        }

                        // The byte counts go to setProgress as max and current values. The
                        // notification reuses the foreground id, so the download notification
                        // updates in place.
                        Notification progress = getNotificationBuilder().setContentText(shortPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(NOTIFICATION_ID, progress);
                    }
                }
            }
            // A cancel updates the state only when this cache owns the item. The count falls when
            // the cache is current or the URI was pending.
            if ("com.mivorio.dev241078.app883936.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (usingCurrentFileCache || cache.isInCache(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                    boolean wasPending = usingCurrentFileCache || isPending(uri);
                    if (wasPending){
                        if (pendingDownloads != null){
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev241078.app883936.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (usingCurrentFileCache || cache.isInCache(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        // When the downloader sends a message, it is placed in EXTRA_FILE of the
                        // error broadcast. Without one, the generic error is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_FILE, message);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean wasPending = usingCurrentFileCache || isPending(uri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver is registered once, guarded by its null field. pendingSaveName and
     * loadingFileName are reset to empty as their receivers register, so the first save and load
     * are not blocked.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. Posting to this channel id there requires the
        // channel to be created first, with low importance and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is swapped for a real one, so status changes are never routed
        // through it.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev241078.app883936.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev241078.app883936.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver== null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                pendingSaveName = "";
            }
        }

        if (loaderReceiver== null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver== null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev241078.app883936.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new binder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Every start intent must carry an action. For save and load, a missing or empty name falls
     * back to the current name. If neither exists, startSaving and loadCache do nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Starting the service is all this action does.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ( (cacheName == null || cacheName.length() == 0) && currentFileName != null && currentFileName.length() > 0 ){
                cacheName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, a clean cache is not saved. Without it, the save is
            // forced.
            boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (! saveIfChanged || hasUnsavedChanges()){
                saveCache(cacheName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((cacheName == null || cacheName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheName = currentFileName;
            }
            loadCache(cacheName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Accepted but ignored.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            removeCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no reports arrive mid-teardown. saveIfChanged then runs
     * while the map is still held, and startSaving registers it so the saver can still reach it by
     * name. Finally the listeners are detached and the map cleared, so later CacheSession calls
     * return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null){
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
