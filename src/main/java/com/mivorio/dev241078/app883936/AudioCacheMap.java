package com.mivorio.dev241078.app883936;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per uri, least recently used first. Past maxEntries the oldest
 * record is dropped and its file deleted. Methods are synchronized because the saver writes the
 * map out on its own thread.
 */
public class AudioCacheMap {

    /** Told when an evicted record's file was deleted, or could not be. */
    interface EntryDeleteListener {
        void onEntryDeleted(String fromUri, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheSession.StatusListener statusListener;
    EntryDeleteListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, EntryDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState state) {
        setProgress(uri, progress);
        setStatus(uri, state);
    }

    /** Records the state and tells the status listener, outside the lock. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        CacheSession.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).fileName = path;
    }

    /** True for a record with a complete download kept. */
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized boolean isInCache(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the record, or CacheItem.empty() for an unknown uri. */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The record's file path; empty for an unknown uri. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /** The uri whose record keeps the given file, or empty. */
    public synchronized String getCacheName(String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(fileName)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The folder for cached audio: the app's own folder on external storage, which needs no
     * Context to find.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * A path under getDirectory() for the uri's file: its guessed name after the uri's hash, so two
     * uris with the same file name do not share a file.
     */
    public String createFilePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Copies the other map's records in; they replace records under the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            put(entry.getKey(), entry.getValue().copy());
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.pinned);
            out.writeInt(item.progress);
        }
    }

    /** Reads what write wrote, oldest record first. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.fileName = in.readUTF();
            item.pinned = in.readBoolean();
            item.progress = in.readInt();
            map.put(uri, item);
        }
        return map;
    }

    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /** Adds the record, then evicts the oldest ones past maxEntries, deleting their files. */
    private synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);
        while (items.size() > maxEntries) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = eldest.getValue().fileName;
            File file = new File(path);
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onEntryDeleted(eldest.getKey(), path, success);
                }
            }
        }
    }
}
