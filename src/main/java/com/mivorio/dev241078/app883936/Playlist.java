package com.mivorio.dev241078.app883936;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its selection and its shuffle and repeat modes. One object is
 * shared by the screen, its adapter and the audio service, so the selection moves for all of them.
 */
public class Playlist {

    /** The order in which {@link #advance} and {@link #previous} visit the tracks. */
    public enum ShuffleMode {
        SEQUENTIAL,
        /** Every track once per round, in a random order. */
        SHUFFLE
    }

    /** What happens when a track ends, or the last one of a round does. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Why the selection moves on. */
    public enum AdvanceReason {
        /** The listener asked for the next track; repeating one track does not hold it. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    /** Where a playlist comes from. */
    public enum PlaylistSource {
        /** Built from a screen's arrays, expanded and refreshed by its playlist manager. */
        AUTOMATIC
    }

    /** The owning screen's class name. */
    public final String id;
    /** The asset folder, e.g. "Radio248435/radio_playlist_0"; asset items are relative to it. */
    public final String folder;
    public final PlaylistSource source;
    public volatile ShuffleMode shuffleMode;
    public volatile RepeatMode repeatMode;
    /** The audio service's state while it plays this list; shown on the current row. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private final Random random = new Random();
    private volatile int currentIndex = -1;
    /** The current shuffle round, a permutation of the indexes; null when not shuffling. */
    private int[] shuffled;

    Playlist(String id, String folder, PlaylistSource source, ShuffleMode shuffleMode, RepeatMode repeatMode,
             List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * @return whether the screen's arrays name an entry that must be fetched and expanded (a
     * remote playlist), so that the list comes through the playlist manager
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item at the index, or null for an invalid index */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the item's uri, its key in the audio cache, or null for an invalid index */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** @return the selected index, or -1 for none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Selects the index; an invalid one clears the selection. */
    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return the index of the first item that names the same track, or -1 */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with this uri, or -1 */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return whether the other is the same logical playlist: the same id */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** @return whether the other is this very object, whose selection is then already shared */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves the selection to the next track of the order (see {@link ShuffleMode}). A track that
     * ended stays selected under {@link RepeatMode#ONE_TRACK}. Past the last track of a round the
     * selection starts a new round under {@link RepeatMode#ALL_TRACKS}; otherwise a track that
     * ended clears it (-1: nothing more to play) and a manual advance leaves it where it is.
     */
    public synchronized void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = order();
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = newRound()[0];
        } else if (reason == AdvanceReason.COMPLETED) {
            currentIndex = -1;
        }
    }

    /**
     * Moves the selection to the previous track of the order; before the first it goes to the
     * last under {@link RepeatMode#ALL_TRACKS} and otherwise stays. With nothing selected it
     * selects the last track of the order.
     */
    public synchronized void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int[] order = order();
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position < 0 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        }
    }

    private int[] order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffled = null;
            int[] order = new int[items.size()];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            return order;
        }
        if (shuffled == null) {
            newRound();
            if (isValidIndex(currentIndex)) {
                // the round begins with the track that is selected when shuffling starts
                swap(shuffled, 0, positionOf(shuffled, currentIndex));
            }
        }
        return shuffled;
    }

    /** Deals a new shuffle round (or the plain order) that does not start with the current track. */
    private int[] newRound() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return order();
        }
        shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        for (int i = shuffled.length - 1; i > 0; i--) {
            swap(shuffled, i, random.nextInt(i + 1));
        }
        if (shuffled.length > 1 && shuffled[0] == currentIndex) {
            swap(shuffled, 0, 1 + random.nextInt(shuffled.length - 1));
        }
        return shuffled;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays: on the main thread from resources,
     * or on a playlist manager's worker thread, where an expandable entry (a remote M3U) is
     * fetched and replaced by its tracks. Cancellable from another thread.
     */
    public static class PlaylistExpander {

        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String folder;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** For a screen: the id defaults to the screen's class name. */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        /** For a playlist manager, from the template playlist's id and folder. */
        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds the tracks that the four array resources name; fetches nothing. */
        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]),
                        null, null, null));
            }
            return this;
        }

        /**
         * Adds the tracks that the arrays name, fetching each expandable entry and adding its
         * entries instead (worker thread only). A failed fetch makes {@link #build} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addEntries(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
                    }
                }
            } catch (IOException e) {
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the entries of the M3U at the URL, titled by their #EXTINF lines. */
        private void addEntries(String url, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(), title, description,
                                AudioItem.TrackType.FILE, null, null, null));
                        title = null;
                    }
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** @return the playlist, or null when cancelled or when an expandable entry failed */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            return new Playlist(id, folder, source, shuffleMode, repeatMode, items);
        }

        /** Stops an expansion from another thread, breaking off a fetch in progress. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** @return whether the expansion has not started yet (and is not cancelled) */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to, or loads one from, an app-private file: a JSON object holding the time
     * it was written ("timestamp", ms) and the playlist. Loading is two steps: {@link #load} reads
     * the file and its time, so a caller can reject a stale file before {@link #read} builds the
     * playlist. A cancel (the state set to {@link LoaderState#CANCELLED} from any thread) is never
     * overwritten, and stops the next step with an {@link InterruptedIOException}.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            /** The file was read; its playlist waits to be built. */
            READY,
            FINISHED,
            FAILED,
            CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject body;

        /** For loading. */
        public PlaylistLoader() {
            this(null);
        }

        /** For saving this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and the time it was written.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                body = file.getJSONObject("playlist");
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(filename + " is not a playlist file", e);
            }
            moveTo(LoaderState.READY);
        }

        /** Builds the playlist that {@link #load} read. */
        public Playlist read(Context context) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = body.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                            AudioItem.TrackType.valueOf(track.getString("type")),
                            text(track, "artist"), text(track, "album"), text(track, "year")));
                }
                String source = text(body, "source");
                Playlist result = new Playlist(text(body, "id"), text(body, "folder"),
                        source == null ? null : PlaylistSource.valueOf(source),
                        ShuffleMode.valueOf(body.getString("shuffleMode")),
                        RepeatMode.valueOf(body.getString("repeatMode")), items);
                result.setCurrentIndex(body.getInt("currentIndex"));
                moveTo(LoaderState.FINISHED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject body = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("source", playlist.source == null ? null : playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                long now = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", now).put("playlist", body).toString();
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            moveTo(LoaderState.FINISHED);
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /** Moves to the next state unless cancelled, which it then reports as an exception. */
        private void moveTo(LoaderState next) throws InterruptedIOException {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    throw new InterruptedIOException("cancelled");
                }
            } while (!STATE.compareAndSet(this, current, next));
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** @return whether the loader waits for its next step: not begun, or read and not built */
        public boolean isPending() {
            return state == LoaderState.PENDING || state == LoaderState.READY;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
