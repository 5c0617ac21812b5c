/*
 * Drives a radio screen that lists a playlist of station items in a RecyclerView, plays them
 * through a bound AudioService and mirrors the player's state in the play, pause, time and title
 * views. The playlist is either built straight from resource arrays or, when it is expandable,
 * requested from a separate playlist manager service that loads, expands and saves it and answers
 * by local broadcast, with the playlist itself passed through the manager's static shared slot.
 * Commands go to the player as intents started on the service, and three receivers registered in
 * onStart and removed in onStop bring state, position, title, ringtone and playlist updates back.
 * Row context menus assign a track as ringtone, notification or alarm after permission checks,
 * share a text, manage cached downloads, or fetch track info in a background task shown through
 * dialogs 2 and 3.
 */
package com.mivorio.dev241078.app883936;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity to the adapter for those roles.
 */
public class Shoutcastradio_1599836248_d259e10104 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Brings the cache state of every playlist item in line with the player and the cache settings.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Every read in doInBackground goes through this reference, so the loop works on the
         * activity's playlist and service fields as they are when each line runs rather than on
         * values copied at start.
         */
        Shoutcastradio_1599836248_d259e10104 owner;

        /**
         * Returns a boxed true when any cache entry's pin or state was changed, which tells
         * onPostExecute to redraw the list. With the player bound it also stamps the playback
         * state of the service's current item; without it only pins and downloaded states are
         * reconciled. The loop checks for cancellation before each item and returns whatever it
         * has found so far.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // A pin is kept only while caching is enabled and the cached file is still on
                // disk; autoQueue decides whether entries in the QUEUED state start downloading
                // during this pass.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // When the service plays a different playlist, isActive is false and the empty
                    // item stands in as current, so the block that stamps PLAYING, STREAMING or
                    // PAUSED is skipped for every row of this list.
                    boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    // isCancelled is tested per item so a cancel from onStop ends the loop at the
                    // next row instead of after the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Pinned entry: the pin is dropped when caching is off or the file
                                // is missing. Example: caching enabled but the file was deleted,
                                // so cacheFileExists returns false, setPinned(uri, false) runs and
                                // the pass counts as changed.
                                if (cacheItem.pinned)
                                {
                                    if (!(autoDelete && owner.cacheFileExists(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned, downloaded entry is pinned when caching is on
                                    // and its file exists; otherwise its state goes back to NONE.
                                    // Both outcomes count as a change so the row redraws.
                                    if (autoDelete && owner.cacheFileExists(cacheItem.fileName))
                                        owner.audioCacheService.setPinned(uri, true);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING entry that is not the service's current item of this
                                // playlist is set to STOPPED, which clears stale markers left by a
                                // track change.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.downloadFile(item.uri);
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the row the service is currently on reaches here with isActive
                            // true; its state follows the player: STREAMING while playing a
                            // stream, PLAYING while playing otherwise, PAUSED when paused.
                            if (isActive && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // A player that is neither playing nor paused leaves this
                                    // row's state alone; continue skips setting changed for it.
                                    if (!owner.audioService.isPaused())
                                        continue;
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound player only pin and downloaded-state reconciliation runs;
                    // PLAYING, STREAMING and QUEUED entries are left as they are.
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A pin that is still valid is kept and continue avoids marking
                                // the pass as changed.
                                if (cacheItem.pinned)
                                {
                                    if (autoDelete && owner.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setPinned(uri, false);
                                } else
                                {
                                    // Entries that are neither pinned nor downloaded need nothing
                                    // here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (autoDelete && owner.cacheFileExists(cacheItem.fileName))
                                        owner.audioCacheService.setPinned(uri, true);
                                    else
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (owner.playlist != null)
            {
                AudioCacheService audiocacheservice = owner.audioCacheService;
            }
            // The boolean is autoboxed into the Object result because the task is a raw AsyncTask;
            // onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The whole list is redrawn only when the pass changed something
         * and the task was not cancelled meanwhile, so an unchanged pass costs no redraw.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean)obj;
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        CacheSyncTask()
        {
            owner = Shoutcastradio_1599836248_d259e10104.this;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    /**
     * Mirrors the player's local broadcasts in the controls. Each broadcast is dropped unless the
     * service is playing this screen's playlist, so playback started from another playlist leaves
     * these views untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Checked before the action is examined, so even ERROR and position updates are
            // ignored while another playlist is active.
            if (!IsPlaylistActive())
                return;
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact enum constant name; a null or unknown state string
                // throws instead of reaching the default branch.
                switch (AudioService.PlaybackState.valueOf(s2))
                {
                // Preparing: shows the now-playing text, switches to the pause button and zeroes
                // the seek bar and time before any position arrives.
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                // Stopped: the title is cleared unless it shows the no-track string, so that
                // placeholder stays visible after a stop.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");
                    break;

                // Playing: updatePlaybackUi also schedules progressUpdater one second later while
                // the service reports playing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                // Paused: the play button returns and the time label blinks until a later state
                // calls stopTimeBlink.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }
                // Every row is redrawn so the playing marker follows the new state; recyclerView
                // is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The same SEEK_POSITION value drives both the seek bar progress and the formatted
            // label; with no seek bar only the label is updated.
            if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(s))
            {
                if (seekBar != null)
                {
                    int k1 = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(k1);
                    setCurrentTimeText(TimeFormatter.format(k1));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty or null text becomes the no-track string. Non-empty text is blanked while the
            // service is stopped and the title shows something other than the no-track string;
            // when the title holds that string or statusText is null, the new text is shown.
            if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (s1 != null && s1.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s1 = "";
                } else
                {
                    s1 = getString(R.string.no_track);
                }
                setTrackTitleText(s1);
                return;
            }
            // Of the remaining actions only ERROR changes anything: its message, when present,
            // replaces the title. TRACK_CHANGED passes through with no effect.
            if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(s) && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(s))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (s3 != null)
                    setTrackTitleText(s3);
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's shared
     * playlist; NOT_LOADED falls back to expanding from resources; an ERROR whose status is
     * ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean flag = true;
                // flag stays true only when the service is bound and has no playlist or one that
                // isSameAs the playlist held before this broadcast; it is computed before the
                // field is replaced below, and it keeps another playlist's playback from being
                // swapped out.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    flag = false;
                // Repeat mode is reset to OFF on each load, while the shuffle mode comes from the
                // saved preference through getPlayMode.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlayMode();
                // The playlist travels through the manager's static slot rather than the intent; a
                // null slot leaves the current list and the view unchanged.
                Playlist sharedPlaylist = Shoutcastradio_1599836248_d259e10104_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Called after playlist is reassigned, so inside setPlaylistFromManager the
                    // matches(playlist) test compares the service's playlist with the newly loaded
                    // one.
                    setPlaylistFromManager(playlist);
                    refreshList();
                    // The adopted list, now carrying this screen's modes, is written back through
                    // the manager's SAVE action.
                    savePlaylist();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restarts the time blink when the service is paused on this playlist,
                    // matching what the player connection does on bind, so a paused player still
                    // shows the blinking time after the list is replaced.
                    if (audioService != null && IsPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
                return;
            }
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                // With no saved list to load, the list is rebuilt from resources; expandPlaylist
                // also starts the refresh animation.
                expandPlaylist();
                return;
            }
            // Same adoption as LOADED but with no save here, because expandPlaylist already asks
            // the manager to save after expanding. The refresh animation stops even when the
            // shared slot is empty.
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean flag1 = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    flag1 = false;
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = getPlayMode();
                Playlist sharedPlaylist = Shoutcastradio_1599836248_d259e10104_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    setPlaylistFromManager(playlist);
                    refreshList();
                    if (flag1)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopping here, outside the null check, ensures the spinner does not keep running
                // when the expansion produced no playlist.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no UI change, so only the manager's ERROR action is handled.
            // The status string goes through valueOf and must name a PlaylistStatus constant.
            if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (s1 != null)
                {
                    switch (PlaylistStatus.valueOf(s1))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(s))
            {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(s);
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }


    /**
     * Sets field defaults and builds the callbacks that live as long as the activity: both service
     * connections, the time-blink timer and the progress updater. -1 marks none for the station
     * id, the pending permission pair, the display rotation and the auto-play track. Runs before
     * onCreate, so nothing here touches views.
     */
    public Shoutcastradio_1599836248_d259e10104()
    {
        stationId = -1;
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        playerMode = PlayerType.STREAM;
        toast = null;
        accentColor = 0xdfffffff;
        toolbarColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareActionEnabled = true;
        titleVisible = false;
        // A Handler created with no looper argument binds to the constructing thread's looper,
        // which for an activity is the main thread; mainHandler.post therefore moves work onto the
        // UI thread.
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect the service comes from the binder, the UI is refreshed, and playlists are
        // reconciled: a non-empty service playlist that isSameAs this one is adopted (keeping the
        // service's index and state), an empty or missing one is replaced by this screen's list,
        // and a different non-empty one is left alone. Pending auto-play requests then run.
        playerConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The checks below allow for the binder's reference yielding null; in that case
                // only serviceBound is set and nothing else happens.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && IsPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startTimeBlink();
                if (playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    // An empty service playlist is treated like none, so the service gets this
                    // screen's list.
                    if (playlist1 != null && playlist1.size() != 0)
                    {
                        if (playlist.isSameAs(playlist1))
                        {
                            playlist = playlist1;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // An explicit track index wins over auto-play-first; both requests are cleared
                    // once one is tried. playTrack only starts playback when the adapter has an
                    // item at that index.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirstTrack = false;
                        return;
                    }
                    if (autoPlayFirstTrack)
                    {
                        playTrack(0);
                        autoPlayFirstTrack = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; audioService keeps its reference until onDestroy sets
                // it to null.
                serviceBound = false;
            }

        };
        // On connect the cache service is pointed at its data file and given this screen's own
        // cache file through loadAndMerge; on disconnect the bound flag and cacheSession are
        // cleared.
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Shoutcastradio_1599836248_d259e10104_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                cacheSession = null;
            }

        };
        // Each tick flips the time label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps
        // its layout space so the neighbouring views do not shift. Starting from titleVisible
        // false, the first tick hides the label and the next one shows it.
        titleBlinker = new BlinkTimer(new Runnable() {

            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    TextView textview;
                    int i;
                    if (titleVisible)
                    {
                        textview = timeCurrentView;
                        i = 0;
                    } else
                    {
                        textview = timeCurrentView;
                        i = 4;
                    }
                    textview.setVisibility(i);
                    titleVisible = !titleVisible;
                }
            }

        });
        // Polls the service position once a second while playing: it updates the seek bar and time
        // label, then reposts itself on the seek bar, or on the label when there is no seek bar.
        // The chain ends by itself once isPlaying turns false. A position of -1 shows 0:00.
        progressUpdater = new Runnable() {

            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int i = audioService.getPosition();
                        if (i != -1)
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setCurrentTimeText("0:00");
                        }
                        // Reposting from the view instead of mainHandler ties the delay to the
                        // view's attached state.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                    int j = audioService.getPosition();
                    if (j != -1)
                        setCurrentTimeText(TimeFormatter.format(j));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }

        };
    }

    /**
     * Builds the text shared for an item: the title followed by the non-empty parts of artist,
     * album and year in brackets, plus the URI for remote items. With no title the URI alone is
     * used. The result is wrapped in the listening_to format string.
     */
    private String formatNowPlaying(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String s1 = audioitem.title;
            if (s1 != null && s1.length() > 0)
            {
                String s3 = audioitem.artist;
                String s4 = audioitem.album;
                String s5 = audioitem.year;
                boolean flag = s3 != null && s3.length() > 0;
                boolean flag1 = s4 != null && s4.length() > 0;
                boolean flag2 = s5 != null && s5.length() > 0;
                if (flag || flag1 || flag2)
                {
                    // Parts are joined with ", " in artist, album, year order. Example: title
                    // Song, no artist, album A, year 1999 gives Song (A, 1999); only a year gives
                    // Song (1999).
                    String s6 = s1 + " (";
                    if (flag)
                    {
                        s6 = s6 + s3;
                        if (flag1)
                            s6 = s6 + ", " + s4;
                        if (flag2)
                            s6 = s6 + ", " + s5;
                    } else
                    if (!flag1)
                    {
                        if (flag2)
                            s6 = s6 + s5;
                    } else
                    {
                        s6 = s6 + s4;
                        if (flag2)
                            s6 = s6 + ", " + s5;
                    }
                    s1 = s6 + ")";
                }
                // For a remote item a space and the URI are appended, e.g. Song (A) followed by
                // the item's uri.
                s = audioitem.isRemote() ? (s1.length() > 0 ? s1 + " " : s1) + audioitem.uri : s1;
            } else
            {
                String s2 = audioitem.uri;
                if (s2 != null && s2.length() > 0)
                    s = audioitem.uri;
            }
        }
        // Even an empty s goes through the format string; the share code checks the length of the
        // formatted result.
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
     * already granted (0 is PERMISSION_GRANTED), applies it at once. type doubles as the
     * permission request code so onRequestPermissionsResult can map it back: 1 ringtone, 2
     * notification, 3 alarm. When a rationale is due the user confirms first; declining or
     * cancelling clears the pending pair.
     */
    private void applyWithStoragePermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        // -2 and -1 are the dialog's negative and positive button ids. Positive
                        // requests the permission using the stored type as request code, so the
                        // pending pair stays set for onRequestPermissionsResult.
                        switch (i)
                        {
                        case -2:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Shoutcastradio_1599836248_d259e10104.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Permission already held: menu type 3 maps to ringtone type 4, the alarm value accepted
        // by setAudioAs and getRingtoneTypeName.
        switch (type)
        {
        case 1:
            setAudioAs(track, 1);
            break;

        case 2:
            setAudioAs(track, 2);
            break;

        case 3:
            setAudioAs(track, 4);
            break;

        default:
            break;
        }
        // The request finished synchronously, so the pending pair is cleared here.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; l is the MAX_AGE_MILLISECS extra,
     * which onCreate and onRestart pass as 86400000 (24 hours) or 0. Replies are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599836248_d259e10104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836248_d259e10104_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Shows station info for a live stream. The task and pending item are cleared first; the
     * dialog steps are posted to mainHandler so they run on the main thread whichever thread calls
     * in. The progress dialog 3 is removed before the info dialog 2 is filled and shown with its
     * scroll reset.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to whatever playlist the service
     * holds, stores the mode name under PLAYLIST_MODE for getPlayMode and shows the toast text
     * when given. commit writes to disk synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        // The service's playlist is changed even when it is not this screen's list, since no
        // isSameAs check is made.
        if (playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getAudioPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Same pattern for repeat mode, stored under REPEAT_MODE; the service is told through
     * setRepeatMode rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getAudioPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    // Fills the track info fields from the station metadata of a stream.
    private void fillTrackInfo(AudioItem item, StationInfo info)
    {
        String s;
        // StationInfo.empty() is compared by reference and handled like null.
        if (info != null && info != StationInfo.empty())
        {
            // The platform line separator, doubled, leaves a blank line between the item title and
            // the song title when the stream reports one.
            String s1 = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + s1 + s1 + info.getSongTitle() : item.title;
            // Status shows online for any non-zero status; current and unique listeners, peak,
            // maximum and bitrate follow on their own lines, the last without a trailing
            // separator.
            s = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(s1)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s1)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s1)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            s = "";
        }
        // Station info carries no tags, so artist, album and year are blanked and onPrepareDialog
        // hides those rows.
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener receives OK (-1) and Cancel (-2), so callers switch on the button id; back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause in place of play only when the caller reports playing and the service holds this
     * playlist; otherwise play is shown. 8 is GONE and 0 VISIBLE, so just one of the two buttons
     * takes the slot. Missing button fields are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean flag)
    {
        boolean flag1;
        if (flag && IsPlaylistActive())
            flag1 = true;
        else
            flag1 = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (flag1)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (flag1)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    /**
     * False for an unbound cache service or an empty name; otherwise asks the service for the full
     * path and checks the file on disk, which CacheSyncTask does off the main thread.
     */
    private boolean cacheFileExists(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
    }

    /**
     * True when the URI differs from the last one whose stream info failed; onPrepareDialog uses
     * it to skip a repeat network request. A null URI counts as not new.
     */
    private boolean isNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Asks the user to open the system write-settings page for this app; request code 50 brings
     * the return to onActivityResult, which continues with applyWithStoragePermission while the
     * pending pair is still set. Declining or cancelling clears the pair.
     */
    private void requestWriteSettings(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch (i)
                {
                case -2:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }

        });
    }

    // Keeps the track position of the service's playlist when the manager delivers a new one.
    private void setPlaylistFromManager(Playlist newPlaylist)
    {
        // A null service or playlist leaves everything unchanged; otherwise the service ends up
        // holding newPlaylist unless the early return below fires.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist1 != null)
            {
                // When the service's playlist matches the current one, the index search is skipped
                // and only the playback state is copied. When it matches neither the current nor
                // the new list, the service keeps its own playlist and nothing is changed.
                // Example: service index 3 no longer points at its current item in the reordered
                // new list, so the item is searched, found at 5, and index 5 is set.
                if (!playlist1.matches(playlist))
                {
                    if (!playlist1.isSameAs(newPlaylist))
                        return;
                    int index = playlist1.getCurrentIndex();
                    // The service's index is used only while it points, in the new playlist, at the
                    // service's current item. Otherwise the new playlist is searched by item, then
                    // by URI; -1 means no match.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // Invalid results, including -1, leave the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the player's state so its rows show it as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which just hands the new list over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of stacking
     * toasts; 0 is LENGTH_SHORT.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour given: the primary colour of the toolbar theme becomes the accent, or the
     * accent stays as it was when the theme attribute is absent. The accent tints the play, pause
     * and stop icons and the title and time text.
     */
    private void applyToolbarColor(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
                accentColor = i;
            }
        } else
        {
            accentColor = i;
        }
        // toolbarColor starts as the accent and is replaced by the theme's secondary colour
        // derived from it when the toolbar theme exists.
        toolbarColor = accentColor;
        int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (k != 0)
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, k), accentColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(accentColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if (imageview2 != null)
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sends the row's item to SetRingtoneService with the playlist folder and the type (1
     * ringtone, 2 notification, 4 alarm). A toast refuses the request when external storage is not
     * mounted, there is no playlist or no item at i, the item is a live stream, or a ringtone is
     * asked for on a device without telephony.
     */
    private void setAudioAs(int i, int j)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), 1).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check.
                    if (!hasTelephony() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), 1).show();
    }

    /**
     * Finds the label lazily; this view stays cached across onStop, unlike seekBar and
     * trackTitleView.
     */
    private void setCurrentTimeText(String s)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Sets the playlist's current index first, then starts playback only if the adapter has an
     * item there and the service is bound: the playlist goes to the service and a play intent
     * carrying TRACK_INDEX is started. The index is set even when playback does not start.
     */
    private void playTrack(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and rewrite
            // the title from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                // Binds with the play intent (1 is BIND_AUTO_CREATE); serviceBinding keeps onStart
                // from starting a second bind while this one is pending, and the connection
                // callback refreshes the UI.
                bindService(intent, playerConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the text even when the view is missing, so it survives in
     * onSaveInstanceState and feeds the Stopped and now-playing checks in the receiver.
     */
    private void setTrackTitleText(String s)
    {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Maps ringtone types 1, 2 and 4 to label strings; any other value throws
     * IllegalArgumentException, e.g. 3 gives Invalid type: 3. Menu type 3 must be converted to 4
     * before reaching here.
     */
    private String getRingtoneTypeName(int i)
    {
        int j;
        if (i != 4)
        {
            switch (i)
            {
            case 1:
                j = R.string.ringtone;
                break;

            case 2:
                j = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            }
        } else
        {
            j = R.string.alarm_sound;
        }
        return getString(j);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from the expander's folder, modes and id as the manager's shared
     * playlist, then asks the manager to expand it from the four resource arrays and save it to
     * the JSON file afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599836248_d259e10104_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.folder = "Shoutcastradio_1599836248_d259e10104/radio_playlist_45";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getPlayMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        // Same id assignment as in onCreate's resource path, so playlists from either path carry
        // the same id.
        playlistexpander.id = getClass().getName();
        // The shared slot must be set before startService, since the intent itself carries only
        // resource ids and the file name.
        Shoutcastradio_1599836248_d259e10104_PlaylistManager.setSharedPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599836248_d259e10104_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599836248_d259e10104_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599836248_d259e10104_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599836248_d259e10104_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836248_d259e10104_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards hands it the current playlist, then
     * scrolls back to the saved row before any pending auto-play.
     */
    private void refreshList()
    {
        // Before onCreate assigns recyclerView nothing happens, including the auto-play step.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599836248_d259e10104));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Pending auto-play runs only with a bound service, and only when the service is
            // stopped or is paused on another playlist. An explicit index wins over auto-play-first.
            // Once tried, both requests are cleared whether or not playback started.
            if (autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayFirstTrack)
                    return;
                boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences used for the list position, which is private
     * to this activity; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * The saved preference wins; without one the current playlist's mode is used, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlayMode()
    {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shufflemode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shufflemode == null)
        {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Scrolls to the row index written by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's preferences. Called from onPause and before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, e.g. one tall row, so 0 is stored instead.
            int j = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (j == -1)
                j = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", j);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the timer and forces the label visible, so the blink does not leave it hidden
     * mid-cycle.
     */
    private void stopTimeBlink()
    {
        if (titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's playlist
     * isSameAs it.
     */
    private boolean IsPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a runtime grant only from API 23; earlier versions count as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony; otherwise PHONE_TYPE_NONE (0) means no phone
     * radio, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Matches only Environment.MEDIA_MOUNTED; read-only or removed storage fails the check.
     */
    private static boolean isStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise refreshAnimating is
     * set, so onCreateOptionsMenu starts it once the item is built; the flag means start when
     * ready and is false after an immediate start.
     */
    private void startRefreshAnimation()
    {
        boolean flag;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        refreshAnimating = flag;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    private void startTimeBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Acts only when the service plays this playlist. With a current track the time shows its
     * position or 0:00 and, while playing, progressUpdater is scheduled a second later; the play
     * and pause buttons follow isPlaying either way.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && IsPlaylistActive())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is rewritten only when the view field is null, i.e. after playTrack or
                // onStop dropped it, so a broadcast-set title is not overwritten on every refresh.
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE action starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599836248_d259e10104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836248_d259e10104_playlist.json");
        Shoutcastradio_1599836248_d259e10104_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row index, which onContextItemSelected decodes:
     * 6 track info, for a non-null item only, then 1 ringtone, 2 notification, 3 alarm and 4
     * share. An invalid index yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAudioAs.
            if (ringtoneAllowed && hasTelephony())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599836248_d259e10104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. The grant is re-read with canWriteSettings
     * rather than taken from the result code; if granted and a request is still pending, the
     * storage step follows, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    applyWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, 0
     * without a playlist. Pause and stop go straight to the service. Prev and next go to the
     * service only while it plays this playlist; otherwise they move this list's index locally and
     * redraw without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // playlist.getCurrentIndex can be -1 when no track is selected; the service
                // receives that index as is.
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if (id == R.id.prev)
        {
            // IsPlaylistActive also guarantees audioService is non-null for the intent below.
            if (IsPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
        if (id == R.id.next)
        {
            if (IsPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                    adapter1.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, falling back as
            // getPlayMode does when none is stored.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
            // starts from OFF, and setRepeatMode still stores the new mode.
            Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Decodes the group as the action and the item id as the row index. Items with id -1 and
     * unknown groups go to the superclass; every handled group returns true, even when its checks
     * let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int j = menuitem.getGroupId();
        if (j != 6)
        {
            switch (j)
            {
            case 1:
                // Ringtone, notification and alarm first need write-settings access;
                // requestWriteSettings stores the pending pair and resumes through
                // onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        applyWithStoragePermission(1, i);
                    else
                        requestWriteSettings(1, i);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        applyWithStoragePermission(2, i);
                    else
                        requestWriteSettings(2, i);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        applyWithStoragePermission(3, i);
                    else
                        requestWriteSettings(3, i);
                }
                break;

            case 4:
                // Shares the row's formatted text; when it comes out empty, a listening_to text
                // with the station label from ColorUtils is shared instead.
                if (shareAllowed)
                {
                    Intent intent4 = null;
                    if (playlist != null)
                    {
                        AudioItem audioitem1 = playlist.getItem(i);
                        if (audioitem1 != null)
                        {
                            String s7 = formatNowPlaying(audioitem1);
                            String shareText = s7.length() == 0 ? getString(R.string.listening_to, ColorUtils.getLabel(this, stationId)) : s7;
                            intent4 = new Intent("android.intent.action.SEND");
                            intent4.setType("text/plain");
                            intent4.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent4 != null)
                        startActivity(intent4);
                }
                break;

            // Downloads a downloadable, non-live item and plays it afterwards: a PendingIntent
            // wraps a PLAY intent carrying this index, the playlist id, the manager prefix, an
            // optional title and a nested PendingIntent that reloads the saved playlist file.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem2 = playlist.getItem(i);
                    if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // since PendingIntents with equal intents and the same code would be the
                        // same PendingIntent.
                        int k = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String s4 = audioitem2.title;
                        Intent intent5 = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        intent5.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", i);
                        intent5.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null)
                            intent5.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist1.id);
                        intent5.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599836248_d259e10104_PlaylistManager.getPrefix());
                        if (s4 != null && !s4.isEmpty())
                            intent5.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", s4);
                        Intent intent7 = Shoutcastradio_1599836248_d259e10104_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599836248_d259e10104_playlist.json");
                        // Flag 0 on getService means the stored PendingIntent's extras are not
                        // replaced if one already exists for that code and intent.
                        intent5.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent7, 0));
                        PendingIntent pendingintent3 = PendingIntent.getService(this, k, intent5, 0);
                        if (pendingintent3 != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the PendingIntent
                            // starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioitem2.uri, false, true, pendingintent3);
                            } else
                            {
                                Intent intent6 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent6.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioitem2.uri);
                                intent6.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                intent6.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingintent3);
                                startService(intent6);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;

            // Download only, with AUTOPLAY false, under the same downloadable and non-live checks.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if (audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent3 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioitem3.uri);
                            intent3.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(intent3);
                        } else
                        {
                            audioCacheService.downloadFile(audioitem3.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the cache service to be bound; otherwise nothing
            // happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem4 = playlist.getItem(i);
                    if (audioitem4 != null)
                        audioCacheService.cancelDownload(audioitem4.uri);
                }
                break;

            // Both groups play the row the same way as a tap.
            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only to the row the service is currently on in this playlist;
            // other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets the saved progress of the row's URI to 0, stopping playback first when that
            // row is playing. The list is redrawn only when something was done.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean flag = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(i), 0);
                        flag = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(i), 0);
                        flag = true;
                    }
                    if (flag)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Without a bound cache service the delete is sent as a DELETE intent that starts the
            // service.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem5 = playlist.getItem(i);
                    if (audioitem5 != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent2 = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioitem5.uri);
                            startService(intent2);
                        } else
                        {
                            audioCacheService.removeCachedFile(audioitem5.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
        } else
        if (playlist != null)
        {
            // Group 6 stores the row's item as pendingTrackItem and shows dialog 3;
            // onPrepareDialog for that id starts the info fetch.
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                pendingTrackItem = audioitem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons and list, restores saved dialog
     * and title state, then gets the playlist one of three ways: leave it to a manager that is
     * already busy, ask the manager to load the saved file when the list is expandable, or build
     * it directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1599836248_d259e10104_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
            stationId = ColorUtils.getDefaultColor(this);
        boolean flag;
        // flag becomes true when the info dialog was open or its data was still being fetched;
        // loadPlaylist then gets a max age of 0 instead of 86400000 ms (24 hours).
        if (bundle != null)
        {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }
        Intent intent = getIntent();
        // The auto-play index is read only on a fresh start, not when the activity is recreated
        // from a bundle; -1 means none.
        if (intent != null && bundle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager is already loading or expanding, the playlist is left to arrive through
        // PlaylistManagerReceiver; a fresh start still recomputes whether the list is expandable,
        // and an active expansion restarts the refresh animation.
        if (!Shoutcastradio_1599836248_d259e10104_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836248_d259e10104_track_types, R.array.Shoutcastradio_1599836248_d259e10104_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599836248_d259e10104/radio_playlist_45";
                Playlist.PlaylistExpander playlistexpander = expander.fromResources(this, R.array.Shoutcastradio_1599836248_d259e10104_track_files, R.array.Shoutcastradio_1599836248_d259e10104_track_titles, R.array.Shoutcastradio_1599836248_d259e10104_track_descriptions, R.array.Shoutcastradio_1599836248_d259e10104_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getPlayMode();
                playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander.id = getClass().getName();
                playlist = playlistexpander.build();
                refreshList();
            }
        } else
        {
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836248_d259e10104_track_types, R.array.Shoutcastradio_1599836248_d259e10104_track_files);
            if (Shoutcastradio_1599836248_d259e10104_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 tells applyToolbarColor to take the theme's primary colour until onToolbarSwatchReady
        // supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track info dialog built around trackInfoView, filled again by onPrepareDialog
     * each time it is shown; id 3 is an indeterminate progress dialog shown while info loads. OK
     * or cancel on dialog 2 clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch (i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int k)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // With no running task the cancel leaves state as is; with one, the task is
                    // cancelled and dialog 3 removed so the next request builds it afresh.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * Share shows as a toolbar action (2 is SHOW_AS_ACTION_ALWAYS) when enabled. The refresh item
     * is kept only for expandable playlists, and a refresh requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here so startRefreshAnimation and stopRefreshAnimation can
        // reach it later.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info task, stops the blink timer and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items act and then return false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            flag = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
                break;
            }
            flag = false;
            break;

        case R.id.share:
            String s = "";
            // With a current track on the service, the text is listening_to plus the now-playing
            // text, skipped when it is the no-track string, and for remote items the URI.
            // Otherwise the playlist's current item is formatted. Empty text falls back to the
            // station label.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote())
                {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = formatNowPlaying(playlist.getCurrentItem());
            }
            String shareText = s.length() == 0 ? getString(R.string.listening_to, ColorUtils.getLabel(this, stationId)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            flag = true;
            break;

        // Shuffle changes from the menu carry no toast text.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground and clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2 it copies the stored trackInfo strings into the dialog; artist, album, year,
     * station info and description each have a heading, a divider and a text view, shown when the
     * string is non-empty and GONE otherwise. For id 3 it starts the fetch: station info for live
     * streams, file tags through an asset or remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are empty for live streams because fillTrackInfo blanks
                // them, so those sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null)
                    {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(0);
                    }
                } else
                {
                    if (view != null)
                        view.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view2 != null)
                        view2.setVisibility(0);
                    if (view3 != null)
                        view3.setVisibility(0);
                    if (textview2 != null)
                    {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(0);
                    }
                } else
                {
                    if (view2 != null)
                        view2.setVisibility(8);
                    if (view3 != null)
                        view3.setVisibility(8);
                    if (textview2 != null)
                        textview2.setVisibility(8);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view4 != null)
                        view4.setVisibility(0);
                    if (view5 != null)
                        view5.setVisibility(0);
                    if (textview3 != null)
                    {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if (view4 != null)
                        view4.setVisibility(8);
                    if (view5 != null)
                        view5.setVisibility(8);
                    if (textview3 != null)
                        textview3.setVisibility(8);
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view6 != null)
                        view6.setVisibility(0);
                    if (view7 != null)
                        view7.setVisibility(0);
                    if (textview4 != null)
                    {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(0);
                    }
                } else
                {
                    if (view6 != null)
                        view6.setVisibility(8);
                    if (view7 != null)
                        view7.setVisibility(8);
                    if (textview4 != null)
                        textview4.setVisibility(8);
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view8 != null)
                        view8.setVisibility(0);
                    if (view9 != null)
                        view9.setVisibility(0);
                    if (textview5 != null)
                    {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(0);
                        // The scroll is restored by posting, so scrollTo runs after layout, when
                        // the text has been measured and there is a height to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        // Description is the last section, so returning here skips nothing.
                        return;
                    }
                } else
                {
                    if (view8 != null)
                        view8.setVisibility(8);
                    if (view9 != null)
                        view9.setVisibility(8);
                    if (textview5 != null)
                        textview5.setVisibility(8);
                }
                return;
            }
        } else
        if (i == 3)
        {
            // pendingTrackItem was set by the context menu or restored from the saved state; with
            // none, dialog 3 is removed on the next main-thread turn.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A URI whose info failed before skips the network and is shown with
                    // StationInfo.empty(), which fillTrackInfo treats as no info.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {

                            @Override
                            public final void onError(String url, int code)
                            {
                                // Remembers the URI so a later request for it skips the network
                                // and shows the plain info (onStationInfo follows with null).
                                lastBadHtml = item.uri;
                            }

                            @Override
                            public final void onStationInfo(StationInfo stationinfo)
                            {
                                showTrackInfo(item, stationinfo);
                            }

                        };
                        // trackInfoTask holds the running task so cancelling dialog 3 or onDestroy
                        // can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback listener1 = new TrackInfoCallback() {

                    @Override
                    public final void onTrackInfo(final TrackInfo info)
                    {
                        // Task and pending item are cleared before posting, so a later cancel of
                        // dialog 3 finds no task to cancel.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null)
                            mainHandler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // The file's tags: title, album, artist, year. Absent
                                    // tags fall back to the item title or to empty.
                                    trackInfoTitle = info != null && info.title != null ? info.title : item.title;
                                    trackInfoAlbum = info != null && info.album != null ? info.album : "";
                                    trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                                    trackInfoYear = info != null && info.year != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                    }

                };
                // Asset items are opened from the app's assets under the playlist folder when one
                // is set; folder f and uri a.mp3 give f/a.mp3.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener1);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String s = item.uri;
                        String s1 = playlist.folder;
                        String path = s1 != null && !"".equals(s1) ? s1 + "/" + s : s;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // An asset that cannot be opened ends the request: task and item are
                        // cleared and, on the main thread, dialog 3 is removed and an error toast
                        // shown.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null)
                            mainHandler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }

                            });
                        return;
                    }
                }
                // Any other item is read from its URI by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener1);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            if (mainHandler != null)
                mainHandler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type passed to requestPermissions: 1, 2 and 3 map to ringtone
     * types 1, 2 and 4. An empty result or a denial (non-zero) does nothing; the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults)
    {
        switch (i)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setAudioAs(pendingPermissionTrack, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setAudioAs(pendingPermissionTrack, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setAudioAs(pendingPermissionTrack, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to the screen an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED expands again from resources, SAVED reloads the file with a 24-hour max
     * age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Shoutcastradio_1599836248_d259e10104_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless bound or binding, and registers the three receivers, each only
     * when its field is null so repeated starts do not register twice. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        if (audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so a broadcast must carry no category
            // or DEFAULT to match.
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836248_d259e10104.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player and unregisters every receiver so no broadcast reaches the
     * stopped screen.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipped while the manager is busy, since its own save or expansion writes the same file.
        if (playlistExpandable && !Shoutcastradio_1599836248_d259e10104_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes them be looked up again, and makes updatePlaybackUi rewrite
        // the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * i is the swatch background for the controls bar and is ignored when -1; j goes to
     * applyToolbarColor, where -1 again means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarSwatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean sDefault = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitleText; saved across recreation and compared with the no-track
     * string by the receiver.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; 0 for a freshly filled dialog, restored from the saved
     * state otherwise.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays; they are set before showDialog(2) and
     * saved across recreation so the dialog reappears filled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, from the menu choice until the result or a cancel; saved
     * so a recreated activity shows dialog 3 for it again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from the info task's error callback and read on the main thread in isNewHtml, hence
     * volatile.
     */
    volatile String lastBadHtml;
    /**
     * Set when the track arrays make the playlist expandable; controls saving in onStop and
     * refreshing in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Pending-start flag for the refresh animation, set when a refresh starts before the menu item
     * exists.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station id passed to ColorUtils for the share fallback label; -1 until onCreate assigns the
     * default.
     */
    int stationId;
    /**
     * Menu type (1 to 3) and row index of a ringtone request waiting on a permission; both -1 when
     * nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    private PlayerType playerMode;
    private Toast toast;
    private int accentColor;
    private int toolbarColor;
    /**
     * serviceBound is true while connected; serviceBinding is true from a bindService call until
     * onStop, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Each flag gates both the context menu entry and the matching handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionEnabled;
    /**
     * Next visibility the blink timer applies: true shows the label on the next tick, false hides
     * it.
     */
    private boolean titleVisible;
    /**
     * Main-thread handler used to post dialog changes from the info task callbacks.
     */
    private final Handler mainHandler;
    private int displayRotation;
    /**
     * Row to play once the service connects or the list is refreshed; -1 means none.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;
}
