/*
 * Runs a radio screen that lists a playlist of stations and tracks in a RecyclerView and drives
 * playback by sending play, pause, stop, previous and next intents to a bound AudioService. The
 * playlist is either built at once from resource arrays or loaded and expanded by a separate
 * playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, elapsed time
 * and play/pause button updates. Each row's context menu offers track info fetched by background
 * tasks into a dialog, sharing, cache actions, and setting a track as a ringtone, notification or
 * alarm sound after permission checks.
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

import com.mivorio.dev241078.app883936.AudioService.PlaybackState;
import com.mivorio.dev241078.app883936.CacheItem.CacheState;
import com.mivorio.dev241078.app883936.Playlist.AdvanceReason;
import com.mivorio.dev241078.app883936.Playlist.PlaylistSource;
import com.mivorio.dev241078.app883936.Playlist.PlaylistExpander;
import com.mivorio.dev241078.app883936.Playlist.RepeatMode;
import com.mivorio.dev241078.app883936.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the row click listener and the row context menu listener for PlaylistAdapter, and as
 * the click listener for the control buttons; refreshList passes this same instance in all three
 * roles when it builds the adapter.
 */
public class Shoutcastradio_1599834443_77113e5556 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of the screen; isParentReachable asks it whether the
     * parent is reachable, using the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with
     * ColorUtils.getDefaultColor, and both share fallbacks pass it to ColorUtils.getLabel to
     * produce the name shown in the "listening to" text.
     */
    int accentColor = -1;
    /**
     * These two fields carry a sound request across the write-settings screen, the rationale
     * dialog and the permission result. -1 in either means nothing is pending. The type is the
     * context menu group (1 ringtone, 2 notification sound, 3 alarm sound) and doubles as the
     * permission request code; the item is the playlist position the request is for.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarSwatch;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * keeps onStart and playTrack from calling bindService again while a bind is already under
     * way; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before running the chosen action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with an icon; when
     * false the share item is removed from the menu entirely.
     */
    private boolean shareInActionBar = true;
    /**
     * Flipped on every tick of timeBlinker, so the elapsed time alternates between shown and
     * hidden while paused.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it and onCreate can put it back; the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared again
     * in onPause.
     */
    private boolean retainingConfig;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item; it is set
     * whenever the playlist turns out to be expandable. refreshPending asks the next refreshList
     * or service connection to start track 0; onCreate clears it and each consumer clears it after
     * use.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh action should show progress but its menu item does not exist yet;
     * onCreateOptionsMenu expands the item when it sees this flag. It is saved as
     * StartProgressWhenActionReady, so the progress survives a rotation.
     */
    private boolean progressActive;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
     * them into the dialog's views, and onSaveInstanceState stores them so the dialog is rebuilt
     * with the same text and scroll offset after recreation.
     */
    int infoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; onPrepareDialog reads it to choose a
     * task. It is saved as GettingTrackInfo, and when onCreate finds it the playlist load is
     * started with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Every callback acts only while this is non-null and clears it first,
     * so a result that arrives after the progress dialog was cancelled or after onDestroy is
     * dropped.
     */
    TrackInfoTask infoLoader;
    /**
     * Path of the last station whose status page could not be read; isNewHtml refuses another
     * request for the same uri. Being volatile, a write from any thread is visible to the others.
     * A station that answers clears it.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * The playlist shown on this screen. When the service already holds one that isSameAs it,
     * onServiceConnected replaces this reference with the service's instance, so both sides share
     * one current index and playback state.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList first finds both a playlist and a
     * service acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the AudioService; its callbacks keep serviceBound and audioService in step
     * with the binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // result can be null, and every use below checks for that.
            Shoutcastradio_1599834443_77113e5556.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Shoutcastradio_1599834443_77113e5556.this.serviceBound = true;
            // The controls are brought up to date as soon as the service is known, before the
            // playlists are reconciled.
            Shoutcastradio_1599834443_77113e5556.this.updatePlaybackUi();
            // When rebinding to a service that is already paused on this playlist, the time
            // display is set blinking again, matching what a Paused broadcast would have done.
            if(Shoutcastradio_1599834443_77113e5556.this.audioService != null && Shoutcastradio_1599834443_77113e5556.this.isPlayingCurrentPlaylist() && Shoutcastradio_1599834443_77113e5556.this.audioService.getState() == PlaybackState.Paused) {
                if(Shoutcastradio_1599834443_77113e5556.this.timeBlinker != null) {
                    Shoutcastradio_1599834443_77113e5556.this.timeBlinker.start();
                }
            }

            // Reconciles the two playlists. A non-empty service playlist that isSameAs ours
            // replaces ours, so the rows and the service agree on the current index. A missing or
            // empty service playlist receives ours. A different non-empty service playlist is left
            // alone, and so is ours.
            if(Shoutcastradio_1599834443_77113e5556.this.playlist != null && Shoutcastradio_1599834443_77113e5556.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1599834443_77113e5556.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Shoutcastradio_1599834443_77113e5556.this.playlist.isSameAs(servicePlaylist)) {
                        Shoutcastradio_1599834443_77113e5556.this.playlist = servicePlaylist;
                        Shoutcastradio_1599834443_77113e5556.this.audioService.playerType = 3;
                        Shoutcastradio_1599834443_77113e5556.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1599834443_77113e5556.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Shoutcastradio_1599834443_77113e5556.this.audioService.setPlaylist(Shoutcastradio_1599834443_77113e5556.this.playlist);
                    Shoutcastradio_1599834443_77113e5556.this.audioService.playerType = 3;
                    Shoutcastradio_1599834443_77113e5556.this.audioService.setAutoStart(false);
                }

                // A pending auto-play track takes priority over refreshPending; both are cleared
                // once acted on, so a later reconnection does not restart playback.
                if(Shoutcastradio_1599834443_77113e5556.this.autoPlayTrack >= 0) {
                    Shoutcastradio_1599834443_77113e5556.this.playTrack(Shoutcastradio_1599834443_77113e5556.this.autoPlayTrack);
                    Shoutcastradio_1599834443_77113e5556.this.autoPlayTrack = -1;
                    Shoutcastradio_1599834443_77113e5556.this.refreshPending = false;
                } else if(Shoutcastradio_1599834443_77113e5556.this.refreshPending) {
                    Shoutcastradio_1599834443_77113e5556.this.playTrack(0);
                    Shoutcastradio_1599834443_77113e5556.this.refreshPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Shoutcastradio_1599834443_77113e5556.this.serviceBound = false;
        }
    };
    private boolean playlistExpandable;
    /**
     * Connection for AudioCacheService; cacheService and cacheBound follow it, and the cache
     * actions fall back to sending intents while it is not connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            Shoutcastradio_1599834443_77113e5556.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Shoutcastradio_1599834443_77113e5556.this.cacheBound = true;
            // The cache service is first given its current file, then this screen's own cache file
            // is merged into it.
            Shoutcastradio_1599834443_77113e5556.this.cacheService.setCurrentFile("audio_cache.dat");
            Shoutcastradio_1599834443_77113e5556.this.cacheService.loadAndMerge("Shoutcastradio_1599834443_77113e5556_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            Shoutcastradio_1599834443_77113e5556.this.cacheBound = false;
            // The cache session is dropped together with the connection, so nothing keeps using it
            // after the service goes away.
            Shoutcastradio_1599834443_77113e5556.this.cacheSession = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The blinker may tick before the time view has been found; this check makes such
            // ticks do nothing.
            if(Shoutcastradio_1599834443_77113e5556.this.timeCurrentView != null) {
                TextView view = Shoutcastradio_1599834443_77113e5556.this.timeCurrentView;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the text's layout
                // space, so the controls around it do not shift while it blinks.
                if(Shoutcastradio_1599834443_77113e5556.this.timeVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }

                view.setVisibility(visibility);
                Shoutcastradio_1599834443_77113e5556.this.timeVisible = !Shoutcastradio_1599834443_77113e5556.this.timeVisible;
            }

        }
    });
    /**
     * Updates the seek bar and elapsed time, then reposts itself one second later for as long as
     * the service reports playing, so the loop ends by itself when playback pauses or stops. It
     * posts through the seek bar when one exists and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Shoutcastradio_1599834443_77113e5556.this.audioService != null) {
                if(Shoutcastradio_1599834443_77113e5556.this.seekBar != null) {
                    int position = Shoutcastradio_1599834443_77113e5556.this.audioService.getPosition();
                    // -1 from getPosition means no position is known, and the time is shown as
                    // 0:00.
                    if(position != -1) {
                        Shoutcastradio_1599834443_77113e5556.this.seekBar.setProgress(position);
                        Shoutcastradio_1599834443_77113e5556.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1599834443_77113e5556.this.seekBar.setProgress(position);
                        Shoutcastradio_1599834443_77113e5556.this.setTimeText("0:00");
                    }

                    if(Shoutcastradio_1599834443_77113e5556.this.audioService.isPlaying()) {
                        Shoutcastradio_1599834443_77113e5556.this.seekBar.postDelayed(Shoutcastradio_1599834443_77113e5556.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Shoutcastradio_1599834443_77113e5556.this.audioService.getPosition();
                    if(position != -1) {
                        Shoutcastradio_1599834443_77113e5556.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1599834443_77113e5556.this.setTimeText("0:00");
                    }

                    if(Shoutcastradio_1599834443_77113e5556.this.audioService.isPlaying()) {
                        Shoutcastradio_1599834443_77113e5556.this.timeCurrentView.postDelayed(Shoutcastradio_1599834443_77113e5556.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Negative positions, such as -1 for a row no longer bound to the adapter, are ignored; any
     * other position starts that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays one row. The local current index is set first, then the item is read from the adapter;
     * only when both the item and the service exist is the playlist handed to the service and a
     * play intent carrying the track index started. If the service is not bound yet, the same
     * intent is used to bind it, and onServiceConnected refreshes the controls later.
     */
    private void playTrack(int position)
    {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
            this.startService(service);
            // updatePlaybackUi writes the title only while this reference is null, so clearing it
            // makes the new track's title appear; setTrackTitle then looks the view up again.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not
                // already running.
                this.bindService(service, this.audioConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Builds a row's menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share) and its item id carries the row position, which
     * onContextItemSelected decodes. Nothing is added for an invalid position, and the info entry
     * also needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone radio, matching the check
            // setItemAsRingtone makes for ringtones.
            if(this.ringtoneAllowed && this.isPhoneCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Decodes a menu choice: the item id is the row position and the group id is the action. Every
     * handled group returns true even when its guards skip the action, so the event counts as
     * consumed; an id of -1 and any unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position != -1)
        {
            int groupId = item.getGroupId();
            if(groupId == 6)
            {
                if(this.playlist != null)
                {
                    AudioItem infoItem = this.playlist.getItem(position);
                    if(infoItem != null)
                    {
                        // pendingItem has to be set before showDialog(3), because onPrepareDialog
                        // for that id reads it to decide which fetch to start.
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            AudioItem audioItem;
            switch(groupId) {
                // Setting a sound needs the write-settings right first. When it is already
                // granted, the storage permission is checked next; otherwise the user is sent to
                // the system settings page and onActivityResult resumes with the storage step.
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Sends a plain-text SEND intent describing the row. With no playlist or no item
                // at that position, a long toast is shown instead and no intent is started.
                case 4:
                    if(this.shareAllowed) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if(shareItem != null) {
                                String description = this.describeItem(shareItem);
                                String shareText;
                                if(description.length() == 0) {
                                    // This fallback text names the accent colour's label instead
                                    // of the item.
                                    shareText = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.accentColor)});
                                } else {
                                    shareText = description;
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads the row and plays it when done. The play intent carries the track
                // index, player type 3, the playlist id, the playlist manager's action prefix, the
                // title when non-empty, and a nested PendingIntent that reloads the saved playlist
                // file, so playback can start with this playlist. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent here takes its own request code from
                            // RequestCodes.next(), so the play intent and the nested load intent
                            // stay separate.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599834443_77113e5556_PlaylistManager.getActionPrefix());
                            // An empty or null title is left out of the intent rather than sent as
                            // an empty extra.
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }

                            Intent loadIntent = Shoutcastradio_1599834443_77113e5556_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599834443_77113e5556_playlist.json");
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                // With a connected cache service the download is requested
                                // directly; otherwise a DOWNLOAD intent carries the same uri,
                                // autoplay flag and play PendingIntent to AudioCacheService.
                                if(this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                // Download only, with autoplay off; like the case above, it goes straight to the
                // cache service when connected and through a DOWNLOAD intent otherwise.
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one, nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups start the row the same way a plain row tap does.
                case 14:
                case 15:
                    this.playTrack(position);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the service's
                // playlist, so they cannot interrupt playback of another playlist or another row.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Resets the row's saved playback progress to 0. If the row is the service's
                // current track, playback is stopped first. Without a cache service a non-current
                // row is left as it is and the list is not redrawn.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.stopPlayback();
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.removeCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups with no case here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns "radio_event": the fixed name lower-cased with "_event" appended.
     */
    private static String buildEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Fills the track info fields from the item and optional station info, then swaps the progress
     * dialog for the info dialog. The work is posted to handler, which was created with the
     * activity on the main thread, so task callbacks arriving on other threads can still touch
     * dialogs.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.infoLoader = null;
        this.pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1599834443_77113e5556.this.removeDialog(3);
                    // A StationInfo.empty() result, or null, shows only the playlist title and
                    // description.
                    if(info != null && info != StationInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // Example: item title "Jazz" and song title "Blue" give "Jazz", two line
                        // separators, then "Blue"; an empty song title leaves just "Jazz".
                        Shoutcastradio_1599834443_77113e5556.this.trackTitle = info.getSongTitle().length() > 0?item.title + sep + sep + info.getSongTitle():item.title;
                        // A status of 0 reads as offline and any other value as online. The block
                        // then lists, one per line, the current and unique listeners, the peak,
                        // the maximum and the bitrate, with no separator after the last line.
                        String listeners = Shoutcastradio_1599834443_77113e5556.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        StringBuilder shoutcast = (new StringBuilder()).append(listeners).append(sep);
                        Object[] currentListeners = new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)};
                        listeners = Shoutcastradio_1599834443_77113e5556.this.getString(R.string.metadata_current_listeners, currentListeners);
                        shoutcast.append(listeners).append(sep);
                        currentListeners = new Object[]{Integer.valueOf(info.peakListeners)};
                        listeners = Shoutcastradio_1599834443_77113e5556.this.getString(R.string.metadata_peak_listeners, currentListeners);
                        shoutcast.append(listeners).append(sep);
                        currentListeners = new Object[]{Integer.valueOf(info.maxListeners)};
                        listeners = Shoutcastradio_1599834443_77113e5556.this.getString(R.string.metadata_max_listeners, currentListeners);
                        shoutcast.append(listeners).append(sep);
                        currentListeners = new Object[]{Integer.valueOf(info.bitrate)};
                        listeners = Shoutcastradio_1599834443_77113e5556.this.getString(R.string.metadata_bitrate, currentListeners);
                        shoutcast.append(listeners);
                        Shoutcastradio_1599834443_77113e5556.this.trackShoutcast = shoutcast.toString();
                    } else {
                        Shoutcastradio_1599834443_77113e5556.this.trackTitle = item.title;
                        Shoutcastradio_1599834443_77113e5556.this.trackShoutcast = "";
                    }

                    // Station info carries no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    Shoutcastradio_1599834443_77113e5556.this.trackArtist = "";
                    Shoutcastradio_1599834443_77113e5556.this.trackAlbum = "";
                    Shoutcastradio_1599834443_77113e5556.this.trackYear = "";
                    Shoutcastradio_1599834443_77113e5556.this.trackDescription = item.description;
                    // Newly fetched info always opens scrolled to the top.
                    Shoutcastradio_1599834443_77113e5556.this.infoScrollY = 0;
                    Shoutcastradio_1599834443_77113e5556.this.showingTrackInfo = true;
                    Shoutcastradio_1599834443_77113e5556.this.showDialog(2);
                    Shoutcastradio_1599834443_77113e5556.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                // Play hands our playlist to the service and starts its current track, or index 0
                // when there is no playlist, with player type 3. Without a service the tap does
                // nothing.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else {
                Intent service;
                if(viewId == R.id.pause) {
                    if(this.audioService != null) {
                        service = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(service);
                    }
                } else if(viewId == R.id.stop) {
                    if(this.audioService != null) {
                        service = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(service);
                    }
                } else if(viewId == R.id.prev) {
                    // Previous and next go to the service when it holds this playlist;
                    // isPlayingCurrentPlaylist also guarantees audioService is non-null here.
                    // Otherwise only the local current index moves and the rows are redrawn, so
                    // the choice takes effect on the next play.
                    if(this.isPlayingCurrentPlaylist()) {
                        service = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(service);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else if(viewId == R.id.next) {
                    if(this.isPlayingCurrentPlaylist()) {
                        service = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(service);
                    } else if(this.playlist != null) {
                        this.playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                } else {
                    // The toggle is based on getPlaylistMode, which prefers the saved preference
                    // over the playlist's own field.
                    if(viewId == R.id.indicator_shuffle) {
                        if(this.getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if(viewId == R.id.indicator_repeat) {
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist
                        // the mode counts as OFF, so the first tap selects ONE_TRACK.
                        RepeatMode rMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                        switch(rMode) {
                            case OFF:
                                this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies a shuffle mode to our playlist, to the service's playlist (which may be the same
     * object) and to the preferences, where getPlaylistMode reads it back by enum name. Options
     * menu callers pass a null message, so only indicator taps show a toast.
     */
    private void setShuffleMode(ShuffleMode sMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = sMode;
        }

        Playlist playlist;
        if(this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }

        if(playlist != null) {
            playlist.shuffleMode = sMode;
        }

        SharedPreferences editor = this.getAudioPrefs();
        if(editor != null) {
            SharedPreferences.Editor prefsEditor = editor.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", sMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // sees the new mode.
                prefsEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Applies a repeat mode through the service's own setter, to our playlist's field and to the
     * REPEAT_MODE preference. As with shuffle, only indicator taps pass a message, so menu choices
     * change the mode silently.
     */
    private void setRepeatMode(RepeatMode rMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(rMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = rMode;
        }

        SharedPreferences editor = this.getAudioPrefs();
        if(editor != null) {
            SharedPreferences.Editor prefsEditor = editor.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", rMode.name());
                prefsEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. A playlist
     * built from the expander settings becomes the manager's current playlist before the EXPAND
     * intent is sent with the ids of the four parallel arrays and the JSON file name. The refresh
     * action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1599834443_77113e5556_PlaylistManager.class);
        boolean SAVE_AFTER_EXPANDING = true;
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599834443_77113e5556/radio_playlist_28";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        // The id is the class name, the same id onCreate gives the playlist it builds straight
        // from resources.
        expander.id = this.getClass().getName();
        Shoutcastradio_1599834443_77113e5556_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599834443_77113e5556_track_files);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599834443_77113e5556_track_titles);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599834443_77113e5556_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599834443_77113e5556_track_types);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834443_77113e5556_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", SAVE_AFTER_EXPANDING);
        this.startService(serviceIntent);
        this.expandRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds. The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver call expandPlaylist.
     */
    private void startPlaylistLoad(long milliSecs) {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599834443_77113e5556_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834443_77113e5556_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
        this.startService(serviceIntent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. With both a playlist and a
     * service it acts on autoPlayTrack or refreshPending; a null recycler view makes it return
     * before any of this.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1599834443_77113e5556));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and not the same playlist), since && binds
                // tighter than ||. Example: autoPlayTrack 2 with the service paused on this same
                // playlist plays nothing, so the paused track keeps its place; autoPlayTrack still
                // becomes -1.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no pending refresh there is nothing to start, and refreshPending is already
                // false.
                if(!this.refreshPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.refreshPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1599834443_77113e5556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Shoutcastradio_1599834443_77113e5556.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The preferences file is named after AudioActivity rather than this class, so shuffle and
     * repeat choices are shared with any screen that opens the same file name.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Resolves the shuffle mode in order: the saved preference, then our playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode()
    {
        String savedMode = this.getAudioPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a name that is no ShuffleMode constant, so
        // only names written by setShuffleMode belong under this key.
        ShuffleMode iPlaylistMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if(iPlaylistMode == null)
        {
            if(this.playlist != null)
            {
                iPlaylistMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null)
            {
                iPlaylistMode = this.audioService.getShuffleMode();
            }
            else
            {
                iPlaylistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return iPlaylistMode;
    }

    /**
     * Scrolls to the row index saveListState stored in this activity's private preferences; 0 when
     * nothing was stored yet.
     */
    private void restoreListPosition()
    {
        SharedPreferences state = this.getPreferences(0);
        if(state != null)
        {
            int index = state.getInt("listIndex", 0);
            if(this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Stores the first fully visible row in the activity's private preferences, together with the
     * playlist's playback state name and current index when a playlist exists. Nothing is written
     * when the layout manager is missing.
     */
    private void saveListState()
    {
        if(this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with one very tall row; that is stored as 0.
            if(index == -1)
            {
                index = 0;
            }

            SharedPreferences settings = this.getPreferences(0);
            if(settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Before API 23 the write-settings right is granted at install time, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, as on devices with no phone radio; a
     * missing TelephonyManager is treated as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * False without a connected cache service or for a null or empty name; otherwise checks the
     * path the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records the request, then acts on the storage permission. When it is missing and the system
     * asks for an explanation, a confirm dialog runs first; when no explanation is needed the
     * permission is requested at once. Either way the answer arrives in onRequestPermissionsResult
     * with the type as request code. When it is already granted, the sound is set immediately.
     */
    private void requestStoragePermission(int type, final int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; Cancel and
                        // any other button clear the pending request, while OK keeps it for the
                        // permission result.
                        switch(which) {
                            case -2:
                                Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType = -1;
                                Shoutcastradio_1599834443_77113e5556.this.pendingPermissionItem = -1;
                                return;
                            case -1:
                                // The request code is pendingPermissionType, which was set to this
                                // call's type just above.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599834443_77113e5556.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType);
                                return;
                            default:
                                Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType = -1;
                                Shoutcastradio_1599834443_77113e5556.this.pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType = -1;
                        Shoutcastradio_1599834443_77113e5556.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Menu group 3 (alarm) maps to ringtone type 4, which getRingtoneTypeName names as the
            // alarm sound; 1 and 2 pass through unchanged. onRequestPermissionsResult uses the
            // same mapping.
            switch(type) {
                case 1:
                    this.setItemAsRingtone(item, 1);
                    break;
                case 2:
                    this.setItemAsRingtone(item, 2);
                    break;
                case 3:
                    this.setItemAsRingtone(item, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }

    }

    /**
     * Keeps the request pending and asks whether to open the system write-settings page. OK starts
     * it for this package with request code 50, and onActivityResult checks the right again before
     * continuing with the storage step; Cancel, back or another button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = item;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType = -1;
                        Shoutcastradio_1599834443_77113e5556.this.pendingPermissionItem = -1;
                        return;
                    case -1:
                        Intent settings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settings.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599834443_77113e5556.this.startActivityForResult(settings, 50);
                        return;
                    default:
                        Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType = -1;
                        Shoutcastradio_1599834443_77113e5556.this.pendingPermissionItem = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1599834443_77113e5556.this.pendingPermissionType = -1;
                Shoutcastradio_1599834443_77113e5556.this.pendingPermissionItem = -1;
            }
        });
    }

    // Shows the progress action when the menu item exists; otherwise remembers to show it once the menu is created.
    private void expandRefreshAction() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressActive = pending;
    }

    /**
     * Also clears progressActive, so a menu created later does not expand the item again.
     */
    private void collapseRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressActive = false;
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position is
     * valid and holds an item, the item is not a live stream, and the device has a phone radio
     * when type is 1; each failure shows a long toast. Otherwise SetRingtoneService receives the
     * item, the playlist's folder and the type.
     */
    private void setItemAsRingtone(int item, int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
        } else if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(item)) {
                audioItem = this.playlist.getItem(item);
            }

            if(audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            } else if(audioItem.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
            } else if(!this.isPhoneCapable() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }

    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only storage reports "mounted_ro" and fails
     * this test.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Brings the controls in line with the service while it holds this playlist. With a current
     * track the title is written when trackTitleView is null and the elapsed time is shown, and
     * the progress loop is scheduled one second later while playing; without one the time reads
     * 0:00. The play/pause buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }

    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text can still be
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The time view is looked up once and then kept; a missing view makes the call do nothing.
     */
    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Places the playlist in the manager's current-playlist slot before sending the SAVE intent
     * that names the JSON file. onStop calls this only for expandable playlists, and the
     * PLAYLIST_LOADED handler calls it after each load.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599834443_77113e5556_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599834443_77113e5556_playlist.json");
        Shoutcastradio_1599834443_77113e5556_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it; when
     * the service has no playlist yet, the new one is set as it is.
     */
    private void applyServicePlaylist(Playlist servicePlaylist) {
        if(this.audioService != null && servicePlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if(audioPlaylist != null) {
                // Must run before isEqualTo. It comes directly ahead of the comparison.
                // When the service's playlist equals ours, the index repair is skipped and only
                // the player state is copied.
                if(!audioPlaylist.matches(this.playlist)) {
                    // If the service's playlist matches neither ours nor the new one, the method
                    // returns without giving the service the new playlist.
                    if(!audioPlaylist.isSameAs(servicePlaylist)) {
                        return;
                    }

                    // The service's current index is kept only if the new list has the service's
                    // current item at that index; otherwise the item is searched by identity, then
                    // by uri. Example: the service is on uri U at index 3 and the new list has an
                    // extra row at the top, so the item at 3 differs and indexOf finds U at 4.
                    int index = audioPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null) {
                            index = servicePlaylist.indexOf(audioItem);
                            if(index == -1) {
                                index = servicePlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // With no current item, or no match by item or uri, the index is invalid and
                    // the new playlist keeps its own current index.
                    if(servicePlaylist.isValidIndex(index)) {
                        servicePlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whether or not the index was repaired, so rows show
                // the service's actual state.
                servicePlaylist.playbackState = this.audioService.getState();
            }

            // Reached when the service had no playlist or the checks above passed; the new
            // playlist is set with player type 3.
            this.audioService.setPlaylist(servicePlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Only request code 50, from requestWriteSettingsPermission, is handled here; every result,
     * including that one, is passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // The result code is not used; the write-settings right is checked again, and if
            // granted the pending request moves on to the storage step, otherwise it is dropped.
            // With no break, this case continues into the superclass call.
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                        this.requestStoragePermission(this.pendingPermissionType, this.pendingPermissionItem);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionItem = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request codes 1 to 3 are the pending types used when asking for storage permission; other
     * codes go to the superclass. The pending request is cleared after every result, including
     * those passed on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsRingtone(this.pendingPermissionItem, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsRingtone(this.pendingPermissionItem, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsRingtone(this.pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Names a ringtone type as setItemAsRingtone receives it: 1 ringtone, 2 notification sound, 4
     * alarm sound. Any other value, 3 included, throws IllegalArgumentException; 3 is the alarm's
     * menu group and is turned into 4 before reaching here.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch(type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * Loads the content ad into contentAdLayout once the base activity signals the delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Colours the playback controls. -1 means use the primary colour of the toolbar theme; if no
     * such theme exists, toolbarColor keeps its earlier value. onCreate passes -1, and
     * onToolbarSwatchReady passes the monochrome swatch, whose -1 also falls back to the theme.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        // The accent defaults to the toolbar colour and is replaced by the theme's secondary
        // colour when a toolbar theme exists.
        this.toolbarAccent = this.toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if(playButton != null) {
            // SRC_IN replaces the icon's colours with toolbarColor while keeping its shape, so the
            // button takes the toolbar colour.
            playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }

        TextView curTime = (TextView) this.findViewById(R.id.time_current);
        if(curTime != null) {
            curTime.setTextColor(this.toolbarColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved state, then starts or rebuilds the playlist
     * depending on whether the playlist manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Shoutcastradio_1599834443_77113e5556_activity_title);
        ViewStub musicPanel = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicPanel != null) {
            // The stub is filled with radio_controls; an inflated id of -1 (View.NO_ID) lets the
            // inflated root keep its own id rather than receiving a new one.
            musicPanel.setLayoutResource(R.layout.radio_controls);
            musicPanel.setInflatedId(-1);
            View play = musicPanel.inflate();
            if(play == null) {
                musicPanel.setVisibility(8);
            }
        }

        // Each control button is looked up once and gets this activity as its click listener; a
        // missing button is skipped.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size, so it can skip remeasuring itself on each change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        Intent intent1;
        if(this.accentColor == -1) {
            this.accentColor = ColorUtils.getDefaultColor(this);
        }

        boolean gettingInfo = false;
        // These reads mirror the keys written in onSaveInstanceState, including the "LastBad7Html"
        // key for lastBadHtml.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingInfo = true;
            }

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent1 = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if(intent1 != null && savedInstanceState == null) {
            this.autoPlayTrack = intent1.getIntExtra("AutoPlayTrack", -1);
            intent1.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so no earlier refresh request starts track 0 after
        // recreation.
        this.refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, with the
        // refresh action shown, and any other playlist is built at once from resources and shown.
        // When the manager is busy, its broadcast will deliver the playlist; only a fresh start
        // recomputes expandability, and the progress is shown if it is expanding.
        if(!Shoutcastradio_1599834443_77113e5556_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599834443_77113e5556_track_types, R.array.Shoutcastradio_1599834443_77113e5556_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when the info dialog is open or its info is
                // still being fetched.
                long maxAge = !this.showingTrackInfo && !gettingInfo?86400000L:0L;
                this.startPlaylistLoad(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays, with the saved shuffle mode and repeat OFF, and shown without any
                // service round trip.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599834443_77113e5556/radio_playlist_28";
                PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Shoutcastradio_1599834443_77113e5556_track_files, R.array.Shoutcastradio_1599834443_77113e5556_track_titles, R.array.Shoutcastradio_1599834443_77113e5556_track_descriptions, R.array.Shoutcastradio_1599834443_77113e5556_track_types);
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599834443_77113e5556_track_types, R.array.Shoutcastradio_1599834443_77113e5556_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Shoutcastradio_1599834443_77113e5556_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the toolbar theme's primary colour until a swatch
        // arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the monochrome swatch always goes to
     * applyToolbarColor, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int monochromeSwatch) {
        if(swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout audioControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarSwatch);
            }
        }

        this.applyToolbarColor(monochromeSwatch);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog, 3 the indeterminate "getting track
     * info" progress. removeDialog discards a managed dialog, so each later showDialog for that id
     * calls this method again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog = null;
        switch(id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Shoutcastradio_1599834443_77113e5556.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1599834443_77113e5556.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling the progress dialog cancels the running info task, clears the request and
            // removes the dialog; with no task running, the cancel only closes it.
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Shoutcastradio_1599834443_77113e5556.this.infoLoader != null) {
                            Shoutcastradio_1599834443_77113e5556.this.infoLoader.cancel(true);
                            Shoutcastradio_1599834443_77113e5556.this.infoLoader = null;
                            Shoutcastradio_1599834443_77113e5556.this.pendingItem = null;
                            Shoutcastradio_1599834443_77113e5556.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * Prepares a managed dialog each time it is shown: id 2 gets the stored info text, id 3 starts
     * the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each of the five sections (artist, album, year, station status, description) has a
            // heading, a divider line and a text; all three are VISIBLE (0) when the text is
            // non-empty and GONE (8) otherwise, so empty sections take no space.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleView.setText(this.trackTitle != null && this.trackTitle.length() > 0?this.trackTitle:this.getString(R.string.track_has_no_title));
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackArtist != null && this.trackArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackYear != null && this.trackYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackDescription != null && this.trackDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(0);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(0);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset can actually be reached.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Shoutcastradio_1599834443_77113e5556.this.infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(8);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Starts the fetch for pendingItem with one of three tasks chosen by the item's kind:
            // StreamInfoTask for live streams, AssetInfoTask for packaged assets, RemoteInfoTask
            // for the rest. With no pendingItem, the progress dialog is removed and a short error
            // toast shown.
            final AudioItem audioItem = this.pendingItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // Live streams go through StreamInfoTask only while isNewHtml is true. It
                    // returns false for a null uri or one equal to lastBadHtml, and then empty
                    // info is shown without a network request.
                    if(this.isNewHtml(audioItem.uri)) {
                        // pendingItem stays set while the task runs; every listener path clears
                        // it.
                        this.pendingItem = audioItem;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public final void onStationInfo(StationInfo info) {
                                // A station that answers replaces a null result with
                                // StationInfo.empty(), so showTrackInfo shows just the title and
                                // description.
                                if(Shoutcastradio_1599834443_77113e5556.this.infoLoader != null) {
                                    Shoutcastradio_1599834443_77113e5556.this.infoLoader = null;
                                    Shoutcastradio_1599834443_77113e5556.this.pendingItem = null;
                                    // Cleared: a station that answers is asked again next time.
                                    Shoutcastradio_1599834443_77113e5556.this.lastBadHtml = null;
                                    if(info == null) {
                                        info = StationInfo.empty();
                                    }

                                    Shoutcastradio_1599834443_77113e5556.this.showTrackInfo(audioItem, info);
                                }
                            }

                            @Override
                            public final void onError(String path, int code) {
                                // -1 and -3: the server has no readable status page.
                                if(code == -1 || code == -3) {
                                    onBadHtml(path, path);
                                    return;
                                }
                                // Other error codes drop the request without recording the path,
                                // so the same station is asked again next time.
                                if(Shoutcastradio_1599834443_77113e5556.this.infoLoader != null) {
                                    Shoutcastradio_1599834443_77113e5556.this.infoLoader = null;
                                    Shoutcastradio_1599834443_77113e5556.this.pendingItem = null;
                                }

                                // The dialog change and the toast are posted to the handler so
                                // they run on the main thread; 0 is Toast.LENGTH_SHORT.
                                if(Shoutcastradio_1599834443_77113e5556.this.handler != null) {
                                    Shoutcastradio_1599834443_77113e5556.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Shoutcastradio_1599834443_77113e5556.this.removeDialog(3);
                                            Toast.makeText(Shoutcastradio_1599834443_77113e5556.this, R.string.error_could_not_get_track_info, 0).show();
                                        }
                                    });
                                }

                            }

                            // Remembers the reported path in lastBadHtml, which the live-stream
                            // branch compares against the item's uri through isNewHtml, and shows
                            // the item with empty station info.
                            private void onBadHtml(String path, String html) {
                                if(Shoutcastradio_1599834443_77113e5556.this.infoLoader != null) {
                                    Shoutcastradio_1599834443_77113e5556.this.infoLoader = null;
                                    Shoutcastradio_1599834443_77113e5556.this.pendingItem = null;
                                    Shoutcastradio_1599834443_77113e5556.this.lastBadHtml = html;
                                    Shoutcastradio_1599834443_77113e5556.this.showTrackInfo(audioItem, StationInfo.empty());
                                }

                            }
                        };
                        // The task is stored in infoLoader before execute, so the progress
                        // dialog's cancel can reach it.
                        StreamInfoTask resolver = new StreamInfoTask(listener);
                        this.infoLoader = resolver;
                        resolver.execute(new String[]{audioItem.uri});
                        return;
                    }

                    this.showTrackInfo(audioItem, StationInfo.empty());
                    return;
                }

                // For tracks that are not live streams the same listener handles both task kinds;
                // InfoCallback shows the result once infoLoader confirms the request is still
                // live.
                this.pendingItem = audioItem;
                TrackInfoCallback listener1 = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        if(Shoutcastradio_1599834443_77113e5556.this.infoLoader != null) {
                            Shoutcastradio_1599834443_77113e5556.this.infoLoader = null;
                            Shoutcastradio_1599834443_77113e5556.this.pendingItem = null;
                            // A file whose tags cannot be read shows its title and description.
                            new InfoCallback(Shoutcastradio_1599834443_77113e5556.this, audioItem).onTrackInfo(info);
                        }
                    }
                };
                // Items packaged as assets are read through an AssetFileDescriptor. Everything
                // else goes to RemoteInfoTask with the uri.
                if(audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener1);
                    this.infoLoader = assetTask;

                    try {
                        String fileName = audioItem.uri;
                        // Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves "a.mp3". Without a playlist the default folder name is
                        // used.
                        String folder = this.playlist != null ? this.playlist.folder : "Shoutcastradio_1599834443_77113e5556/radio_playlist_28";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset; the catch clears the
                        // request and reports through the handler with a long toast.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        this.infoLoader = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1599834443_77113e5556.this.removeDialog(3);
                                    Toast.makeText(Shoutcastradio_1599834443_77113e5556.this, R.string.error_could_not_get_track_info, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Everything that is neither a live stream nor an asset is fetched from its uri by
                // RemoteInfoTask.
                RemoteInfoTask streamTask = new RemoteInfoTask(listener1);
                this.infoLoader = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Reached only when there is no pendingItem, for example after the request was cleared
            // before the dialog was shown.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Shoutcastradio_1599834443_77113e5556.this.removeDialog(3);
                        Toast.makeText(Shoutcastradio_1599834443_77113e5556.this, R.string.error_could_not_get_track_info, 0).show();
                    }
                });
            }
        }
    }

    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if(html != null && !html.equals(this.lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Builds the options menu: share is pinned to the action bar or removed according to
     * shareInActionBar, and the refresh item is kept only when needRefreshAction is set, else
     * removed and forgotten.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if(this.shareInActionBar) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A progress request made before the menu existed, recorded in progressActive, is applied
        // now that the refresh item is known.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressActive) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu choices. Items that set status to true stop here; all others also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        switch(item.getItemId()) {
            // This choice only shows a long no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                status = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded playlist arrives.
                this.saveListState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                status = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    status = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    status = true;
                }
                break;
            // The share text comes from the service's now-playing text when it has a current
            // track, skipping the no_track string; for a remote item the uri is appended after a
            // space. Example: now-playing "Song A" on a remote item with uri U gives the
            // listening_to text for "Song A", a space, then U.
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // With only the uri available, a remote item shares just its uri, without the
                    // listening_to wording.
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.accentColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                status = true;
                break;
            // The shuffle items leave status false, so the superclass also sees these choices.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                status = true;
                break;
            default:
                break;
        }

        return status || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved every time the screen leaves the foreground, and the
     * configuration flag is reset.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Cancels a pending info task, drops the service reference and stops the blinker; unbinding
     * and receiver removal are done in onStop.
     */
    @Override
    public void onDestroy() {
        if(this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if(this.timeBlinker != null) {
            this.timeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed: if the manager reports
     * EXPANDED it is expanded again, and if it reports SAVED the saved file is loaded with a
     * 24-hour maximum age. Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1599834443_77113e5556_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(playlistStatus == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Binds the audio service when neither bound nor binding, registers the three broadcast
     * receivers, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // The bind intent uses the START action with player type 3; flag 1 is
        // Context.BIND_AUTO_CREATE.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, 1);
        }

        IntentFilter intentFilter;
        // Receivers are created and registered with LocalBroadcastManager only while null, and
        // onStop unregisters and nulls them, so each start registers exactly one of each. Only
        // broadcasts sent through LocalBroadcastManager in this process reach them.
        if(this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up and saves an expandable playlist if the manager is not
     * already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Shoutcastradio_1599834443_77113e5556_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache sync task is cancelled here; its onPostExecute checks isCancelled before
        // redrawing.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The title view and seek bar references are dropped so they are looked up again after a
        // restart, and any refresh progress is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is stored only when non-null. The scroll
     * offset is taken from the live scroll view only while the info dialog is showing; otherwise
     * the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if(this.pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", this.trackTitle);
        savedState.putString("TrackInfoAlbum", this.trackAlbum);
        savedState.putString("TrackInfoArtist", this.trackArtist);
        savedState.putString("TrackInfoYear", this.trackYear);
        savedState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedState.putString("TrackInfoDescription", this.trackDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Supplies the audio_main layout when the base activity asks for its content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shows an OK/Cancel prompt. One handler serves both buttons and tells them apart by its which
     * argument; back or an outside touch calls cancelHandler instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener responseHandler, DialogInterface.OnCancelListener cancelHandler) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(prompt).setPositiveButton(android.R.string.ok, responseHandler).setNegativeButton(android.R.string.cancel, responseHandler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Builds the "listening to" text for an item. A titled item becomes the title plus a bracket
     * of whichever of artist, album and year exist, then a space and the uri if remote. Example:
     * title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". An untitled item
     * uses its uri alone, and a null item yields the format with an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String itemDescription = "";
        if(audioItem != null) {
            String itemTitle = audioItem.title;
            if(itemTitle == null || itemTitle.length() <= 0) {
                itemTitle = audioItem.uri;
                if(itemTitle != null && itemTitle.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            } else {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;
                if(haveArtist || haveAlbum || haveYear) {
                    itemTitle = itemTitle + " (";
                    if(haveArtist) {
                        itemTitle = itemTitle + itemArtist;
                        if(haveAlbum) {
                            itemTitle = itemTitle + ", " + itemAlbum;
                        }

                        if(haveYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if(haveAlbum) {
                        itemTitle = itemTitle + itemAlbum;
                        if(haveYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if(haveYear) {
                        itemTitle = itemTitle + itemYear;
                    }

                    itemTitle = itemTitle + ")";
                }

                if(audioItem.isRemote()) {
                    if(itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + audioItem.uri;
                }

                itemDescription = itemTitle;
            }
        }

        itemDescription = this.getString(R.string.listening_to, new Object[]{itemDescription});
        return itemDescription;
    }

    /**
     * One Toast is created and reused, so quick successive messages replace its text instead of
     * queueing several toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, play in every other case. Buttons are looked up lazily if onCreate did not
     * find them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(show) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(show) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    // Reconciles the cache state of every playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The activity whose playlist, services and list the task reads and updates.
         */
        Shoutcastradio_1599834443_77113e5556 activity;

        /**
         * Reconciles every cache entry of the playlist. With the audio service it also syncs the
         * playing track's state; without it only pin state is fixed. The result is true when any
         * entry was changed, which tells onPostExecute to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean rc = false;
            if(playlist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and samePlaylist is false, so no row is treated as the current track.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalItems = this.activity.playlist.size();
                    rc = false;
                    // isCancelled is checked before each item, so onStop's cancel stops the loop
                    // between items.
                    for(int index = 0; index < totalItems && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String uripath = item.uri;
                            boolean isCurItem = item.isSameAs(currentItem);
                            if(this.activity.cacheService.isInCache(uripath)) {
                                CacheItem ci = this.activity.cacheService.getCacheItem(uripath);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone. An unpinned DOWNLOADED entry is pinned when its file
                                // exists and reset to NONE otherwise.
                                if(ci.pinned) {
                                    if(!(cachingEnabled && this.activity.cachedFileExists(ci.fileName))) {
                                        this.activity.cacheService.setPinned(uripath, false);
                                        rc = true;
                                    }
                                } else if(ci.state == CacheState.DOWNLOADED) {
                                    if(cachingEnabled && this.activity.cachedFileExists(ci.fileName)) {
                                        this.activity.cacheService.setPinned(uripath, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uripath, CacheState.NONE);
                                    }
                                    rc = true;
                                }

                                CacheState state = ci.state;
                                // A QUEUED entry starts downloading when auto-download is on and
                                // the item is downloadable and not live. Otherwise a PLAYING or
                                // STREAMING entry that is not the service's current track becomes
                                // STOPPED.
                                if(autoDownload && state == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurItem)) {
                                    this.activity.cacheService.setStatus(uripath, CacheState.STOPPED);
                                    rc = true;
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if(samePlaylist && isCurItem) {
                                AudioCacheService service;
                                CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // track's entry is left as it is.
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.cacheService;
                                    newState = CacheState.PAUSED;
                                }

                                service.setStatus(uripath, newState);
                                rc = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only pin state is reconciled; rc becomes true for
                    // every cached item whose pin or status was changed.
                    int totalItems = this.activity.playlist.size();
                    rc = false;
                    for(int index = 0; index < totalItems && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String uripath = item.uri;
                            if(this.activity.cacheService.isInCache(uripath)) {
                                CacheItem ci = this.activity.cacheService.getCacheItem(uripath);
                                if(ci.pinned) {
                                    if(cachingEnabled && this.activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setPinned(uripath, false);
                                } else {
                                    if(ci.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cachingEnabled && this.activity.cachedFileExists(ci.fileName)) {
                                        this.activity.cacheService.setPinned(uripath, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uripath, CacheState.NONE);
                                    }
                                }

                                rc = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(rc);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the loop; the list is redrawn once, and only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getAction();
            if(!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(eventName)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(eventName);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces ours, a
     * failed load starts an expansion, an expansion error collapses the progress, and
     * PLAYLIST_SAVED causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getAction();
            RepeatMode repeatMode;
            boolean playing;
            if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventName)) {
                // Computed before this.playlist is replaced, so it compares against the old
                // playlist: true when the service has no playlist or holds the old one. Such a
                // service is handed the new playlist below.
                playing = Shoutcastradio_1599834443_77113e5556.this.audioService != null && (Shoutcastradio_1599834443_77113e5556.this.audioService.getPlaylist() == null || Shoutcastradio_1599834443_77113e5556.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599834443_77113e5556.this.playlist));
                repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Shoutcastradio_1599834443_77113e5556.this.getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1599834443_77113e5556_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Shoutcastradio_1599834443_77113e5556.this.playlist = newPlaylist;
                    // A loaded playlist always starts with repeat OFF and the saved shuffle mode.
                    Shoutcastradio_1599834443_77113e5556.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599834443_77113e5556.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599834443_77113e5556.this.applyServicePlaylist(Shoutcastradio_1599834443_77113e5556.this.playlist);
                    Shoutcastradio_1599834443_77113e5556.this.refreshList();
                    // The loaded playlist is written back through savePlaylist right after it is
                    // shown.
                    Shoutcastradio_1599834443_77113e5556.this.savePlaylist();
                    if(playing) {
                        Shoutcastradio_1599834443_77113e5556.this.audioService.setPlaylist(Shoutcastradio_1599834443_77113e5556.this.playlist);
                        Shoutcastradio_1599834443_77113e5556.this.audioService.playerType = 3;
                    }

                    Shoutcastradio_1599834443_77113e5556.this.updatePlaybackUi();
                    if(Shoutcastradio_1599834443_77113e5556.this.audioService != null && Shoutcastradio_1599834443_77113e5556.this.isPlayingCurrentPlaylist() && Shoutcastradio_1599834443_77113e5556.this.audioService.getState() == PlaybackState.Paused && Shoutcastradio_1599834443_77113e5556.this.timeBlinker != null) {
                        Shoutcastradio_1599834443_77113e5556.this.timeBlinker.start();
                    }
                }
            } else if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventName)) {
                // No saved playlist could be loaded, so one is built by expansion instead.
                Shoutcastradio_1599834443_77113e5556.this.expandPlaylist();
            } else if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventName)) {
                // Handled like a load, except that the playlist is not saved here, since the
                // expansion was already requested with SAVE_AFTER_EXPANDING, and the refresh
                // progress is collapsed.
                playing = Shoutcastradio_1599834443_77113e5556.this.audioService != null && (Shoutcastradio_1599834443_77113e5556.this.audioService.getPlaylist() == null || Shoutcastradio_1599834443_77113e5556.this.audioService.getPlaylist().isSameAs(Shoutcastradio_1599834443_77113e5556.this.playlist));
                repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Shoutcastradio_1599834443_77113e5556.this.getPlaylistMode();
                Playlist newPlaylist = Shoutcastradio_1599834443_77113e5556_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Shoutcastradio_1599834443_77113e5556.this.playlist = newPlaylist;
                    Shoutcastradio_1599834443_77113e5556.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1599834443_77113e5556.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1599834443_77113e5556.this.applyServicePlaylist(Shoutcastradio_1599834443_77113e5556.this.playlist);
                    Shoutcastradio_1599834443_77113e5556.this.refreshList();
                    if(playing) {
                        Shoutcastradio_1599834443_77113e5556.this.audioService.setPlaylist(Shoutcastradio_1599834443_77113e5556.this.playlist);
                        Shoutcastradio_1599834443_77113e5556.this.audioService.playerType = 3;
                    }
                }

                Shoutcastradio_1599834443_77113e5556.this.collapseRefreshAction();
            } else if(!"com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventName)) {
                if("com.mivorio.dev241078.app883936.Shoutcastradio_1599834443_77113e5556.PlaylistManager.broadcast.ERROR".equals(eventName)) {
                    // valueOf throws IllegalArgumentException for a status name that is no
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything.
                    String statusName = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_EXPANDING:
                                Shoutcastradio_1599834443_77113e5556.this.collapseRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another screen's playlist never changes these controls.
            if(!Shoutcastradio_1599834443_77113e5556.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(eventName)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button and resets time and seek bar;
                // Playing restarts the progress loop through updatePlaybackUi; Paused shows play
                // and starts blinking. Every state except Paused stops the blinker and leaves the
                // time visible.
                switch(PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Shoutcastradio_1599834443_77113e5556.this.audioService != null) {
                            Shoutcastradio_1599834443_77113e5556.this.setTrackTitle(Shoutcastradio_1599834443_77113e5556.this.audioService.getNowPlayingText());
                        }

                        Shoutcastradio_1599834443_77113e5556.this.updatePlayPauseButtons(true);
                        if(Shoutcastradio_1599834443_77113e5556.this.timeBlinker != null && Shoutcastradio_1599834443_77113e5556.this.timeCurrentView != null) {
                            Shoutcastradio_1599834443_77113e5556.this.timeBlinker.stop();
                            Shoutcastradio_1599834443_77113e5556.this.timeCurrentView.setVisibility(0);
                        }

                        if(Shoutcastradio_1599834443_77113e5556.this.seekBar != null) {
                            Shoutcastradio_1599834443_77113e5556.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1599834443_77113e5556.this.setTimeText("0:00");
                        break;
                    // The seek bar is looked up here if onStop dropped it, so a stop resets the
                    // bar too.
                    case Stopped:
                        if(Shoutcastradio_1599834443_77113e5556.this.seekBar == null) {
                            Shoutcastradio_1599834443_77113e5556.this.seekBar = (SeekBar) Shoutcastradio_1599834443_77113e5556.this.findViewById(R.id.seekbar);
                        }

                        if(Shoutcastradio_1599834443_77113e5556.this.seekBar != null) {
                            Shoutcastradio_1599834443_77113e5556.this.seekBar.setProgress(0);
                        }

                        Shoutcastradio_1599834443_77113e5556.this.setTimeText("0:00");
                        Shoutcastradio_1599834443_77113e5556.this.updatePlayPauseButtons(false);
                        if(Shoutcastradio_1599834443_77113e5556.this.timeBlinker != null && Shoutcastradio_1599834443_77113e5556.this.timeCurrentView != null) {
                            Shoutcastradio_1599834443_77113e5556.this.timeBlinker.stop();
                            Shoutcastradio_1599834443_77113e5556.this.timeCurrentView.setVisibility(0);
                        }

                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if(Shoutcastradio_1599834443_77113e5556.this.statusText != null && !Shoutcastradio_1599834443_77113e5556.this.statusText.equals(Shoutcastradio_1599834443_77113e5556.this.getString(R.string.no_track))) {
                            Shoutcastradio_1599834443_77113e5556.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Shoutcastradio_1599834443_77113e5556.this.updatePlaybackUi();
                        Shoutcastradio_1599834443_77113e5556.this.updatePlayPauseButtons(true);
                        if(Shoutcastradio_1599834443_77113e5556.this.timeBlinker != null && Shoutcastradio_1599834443_77113e5556.this.timeCurrentView != null) {
                            Shoutcastradio_1599834443_77113e5556.this.timeBlinker.stop();
                            Shoutcastradio_1599834443_77113e5556.this.timeCurrentView.setVisibility(0);
                        }
                        break;
                    // The progress loop ends by itself because progressUpdater reposts only while
                    // the service is playing.
                    case Paused:
                        Shoutcastradio_1599834443_77113e5556.this.updatePlayPauseButtons(false);
                        if(Shoutcastradio_1599834443_77113e5556.this.timeBlinker != null) {
                            Shoutcastradio_1599834443_77113e5556.this.timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = Shoutcastradio_1599834443_77113e5556.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(eventName)) {
                // The position extra defaults to 0 when missing and updates the seek bar, when
                // present, and the time text.
                int position;
                if(Shoutcastradio_1599834443_77113e5556.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1599834443_77113e5556.this.seekBar.setProgress(position);
                    Shoutcastradio_1599834443_77113e5556.this.setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1599834443_77113e5556.this.setTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventName)) {
                // An empty or missing now-playing text shows the no_track string.
                String msg = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if(msg == null || msg.length() == 0) {
                    msg = Shoutcastradio_1599834443_77113e5556.this.getString(R.string.no_track);
                } else if(Shoutcastradio_1599834443_77113e5556.this.audioService != null && Shoutcastradio_1599834443_77113e5556.this.audioService.getState() == PlaybackState.Stopped && Shoutcastradio_1599834443_77113e5556.this.statusText != null && !Shoutcastradio_1599834443_77113e5556.this.statusText.equals(Shoutcastradio_1599834443_77113e5556.this.getString(R.string.no_track))) {
                    // While stopped, a new text blanks the title instead, unless the title already
                    // reads no_track.
                    msg = "";
                }

                Shoutcastradio_1599834443_77113e5556.this.setTrackTitle(msg);
            } else if(!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(eventName) && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(eventName)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Shoutcastradio_1599834443_77113e5556.this.setTrackTitle(errorMessage);
                }
            }

        }
    }
}
