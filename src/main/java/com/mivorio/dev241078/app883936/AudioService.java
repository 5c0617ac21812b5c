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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the current playlist with a MediaPlayer and reports to the station screens
 * through local broadcasts. A screen binds with the START action, hands over its playlist with
 * setPlaylist and sends the actions the getters return; PLAY carries the index of a track in that
 * playlist.
 * <p>
 * The playlist, the current item and the state are static: a screen keeps its service reference
 * after unbinding, and the playlist managers call in without an instance, so a new instance sees
 * what an old one was given. Only the main thread changes them; any thread may read them.
 */
public class AudioService extends Service {

    /** Sent by name as the STATE extra, and stored by name in the screens' preferences. */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String PACKAGE = "com.mivorio.dev241078.app883936";
    public static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    public static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    /** Extras of the notification's screen intent, read in every station screen's onCreate. */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final String NOTIFICATION_CHANNEL_ID = "audio_manager_notification_channel";

    private static volatile Playlist playlist;
    private static volatile AudioItem currentItem;
    private static volatile PlaybackState state = PlaybackState.Stopped;
    private static volatile String nowPlayingText = "";
    /** The created instance, which the playlist managers' calls reach. Main thread only. */
    private static AudioService running;
    /** A PLAY that waits for its playlist to be loaded. Main thread only. */
    private static Intent pendingPlay;

    /** The screens set it to 3 before each hand-over; it goes out as PLAYER_TYPE with each state. */
    int playerType;
    /** Whether a PLAY of the track already paused or playing goes on from where it is. */
    private boolean autoStart = true;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver loadFailedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** Binding only hands out the service; the actions are carried out in onStartCommand. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                int index = list.getCurrentIndex();
                if (ACTION_NEXT.equals(action)) {
                    list.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    list.previous();
                }
                // at either end of the order, without repeat, the selection and the track stay
                if (list.getCurrentIndex() != index) {
                    startTrack(list.getCurrentIndex(), null);
                }
            }
        }
        autoStart = true;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        endWait();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Called by a playlist manager's worker thread with a list it has just read from its file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with the list it has just expanded, before the
     * expanded copy replaces it. The screens hand the expanded copy over themselves, and the track
     * being played goes on meanwhile, so the service has nothing to change.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    /**
     * A PLAY waiting for this playlist plays its track from it. Otherwise a list that is the
     * service's own playlist, read again, takes its place, on the track being played.
     */
    private void playlistLoaded(Playlist loaded) {
        Intent pending = pendingPlay;
        if (pending != null && loaded.id != null && loaded.id.equals(pending.getStringExtra(EXTRA_PLAYLIST_ID))) {
            endWait();
            setPlaylist(loaded);
            startTrack(pending.getIntExtra(EXTRA_TRACK_INDEX, 0), pending.getStringExtra(EXTRA_TITLE));
            return;
        }
        Playlist list = playlist;
        if (list != null && loaded.id != null && loaded.id.equals(list.id)) {
            AudioItem item = currentItem;
            int index = item != null ? loaded.indexOf(item) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without interrupting the track being played; PLAY indexes it. */
    public void setPlaylist(Playlist list) {
        playlist = list;
    }

    /**
     * False makes the next PLAY prepare its track afresh even when that track is paused or
     * playing: a track chosen from the list starts over, while the play button resumes. Every
     * command sets it back to true.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The title of the current track, or empty when there is none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the current track, or -1 when no track is playing or paused. */
    public int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) && player != null
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is being prepared, played or paused. */
    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    /**
     * Stops and releases the player at once, before the current track's cache entry goes. The
     * track stays the current one, back at its start.
     */
    public void stopPlayback() {
        stop();
        sendPosition(0);
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            awaitPlaylist(intent);
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        if (autoStart && player != null && list != null && AudioItem.areSame(list.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, title);
    }

    /**
     * Sends the PLAY's load intent to its playlist manager and keeps the PLAY until the manager
     * reports the list loaded (onPlaylistLoaded) or not loaded.
     */
    private void awaitPlaylist(Intent intent) {
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        endWait();
        if (load == null) {
            fail(getString(R.string.audio_error_nothing_to_play));
            return;
        }
        pendingPlay = intent;
        if (prefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    endWait();
                    fail(getString(R.string.audio_error_nothing_to_play));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            endWait();
            fail(getString(R.string.audio_error_nothing_to_play));
        }
    }

    private void endWait() {
        pendingPlay = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    /** Prepares the playlist's track at index and plays it when ready. */
    private void startTrack(int index, String title) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.audio_error_nothing_to_play));
            return;
        }
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = title != null && !title.isEmpty() ? title
                : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        startForeground(R.id.audio_playback_notification, buildNotification(list, index));
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        sendPosition(0);

        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer prepared) {
                if (prepared == player) {
                    prepared.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                if (completed == player) {
                    trackEnded();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                if (failed == player) {
                    fail(getString(R.string.audio_error_unable_to_play, nowPlayingText));
                }
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String path = list.folder != null && !list.folder.isEmpty() ? list.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_error_unable_to_play, nowPlayingText));
        }
    }

    /** At the end of a track the playlist's repeat and shuffle modes choose what plays next. */
    private void trackEnded() {
        Playlist list = playlist;
        if (list != null) {
            list.advance(Playlist.AdvanceReason.COMPLETED);
        }
        if (list != null && list.isValidIndex(list.getCurrentIndex())) {
            startTrack(list.getCurrentIndex(), null);
        } else {
            stop();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /** Stops with the ERROR broadcast after STATE_CHANGED, which clears the screens' title. */
    private void fail(String message) {
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The state is set, in the service and on its playlist's rows, before the broadcast, so the
     * receivers read it from the getters.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void sendPosition(int position) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    /** A tap reopens the screen whose class name is the playlist's id, on the playing track. */
    private Notification buildNotification(Playlist list, int index) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (list.id != null) {
            Intent screen = new Intent().setClassName(this, list.id)
                    .putExtra(EXTRA_AUTO_PLAY_TRACK, index)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
