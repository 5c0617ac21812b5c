/*
 * Runs the screen that lists this radio playlist and drives playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls plus per-row context actions
 * for track info, ringtones, sharing and the audio cache. The playlist is either built at once
 * from resource arrays or, when expandable, loaded or expanded by Radio248472_PlaylistManager,
 * which hands it over through a static current-playlist slot and reports by local broadcast to
 * PlaylistManagerReceiver. The playlist, audioService and cacheService fields are shared by the UI
 * callbacks, the service connections and the receivers, and uses are guarded by null checks
 * because binding and loading finish in any order. onStart binds the service and registers the
 * receivers, and onStop saves an expandable playlist, unbinds and unregisters them. The trackInfo
 * fields and the pending permission fields carry state across dialogs, permission prompts and
 * activity re-creation.
 */
package com.mivorio.dev241078.app883936;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener set on the play, pause and stop buttons and as the row click and
 * context-menu listener handed to PlaylistAdapter, so user actions arrive in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio248472 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it about
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private AudioServiceReceiver audioReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Chooses how the playlist is obtained: when true it is loaded or expanded through the
     * playlist manager, otherwise it is built in onCreate from resource arrays. It is kept across
     * re-creation and also decides whether onStop saves the playlist and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo; // True if the track info dialog is visible.
    /**
     * These title, album, artist, year, stream-status, description and scroll fields hold what the
     * track info dialog (id 2) shows; onPrepareDialog reads them and onSaveInstanceState and
     * onCreate carry them across re-creation, so they must be set before showDialog(2) is called.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible activity; its
     * onPostExecute also checks isCancelled before touching the list.
     */
    private SyncTask syncTask;
    AudioItem pendingItem; // Item we're getting track info for.
    /**
     * Holds whichever lookup is in flight (StreamInfoTask, AssetInfoTask or RemoteInfoTask) so
     * cancelling the progress dialog or destroying the activity can cancel it; it is cleared when
     * results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml to skip a repeat fetch of the same page, and saved under the key
     * LastBad7Html so the skip survives re-creation.
     */
    volatile String lastBadHtml; // Last URL that gave no stream info.
    private boolean autoPlayPending;
    /**
     * Track index to start once both the playlist and the service are ready, or -1 for none. It is
     * taken from the launch intent only on a fresh start and consumed by onServiceConnected, which
     * plays it at once, or by refreshPlaylistView, which plays it only when the service is stopped
     * or paused on another playlist.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    /**
     * Remembers that the refresh progress should show once the options menu exists;
     * showRefreshAction sets it while refreshMenuItem is still null and onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * and saved across re-creation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction true; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    private PlayerType playerType = PlayerType.STREAM; // The type of player we're using.

    private Playlist playlist; // The list of tracks currently being played.

    private CacheSession cacheSession;

    /**
     * Created lazily by showToast and reused, with only its text replaced, for each later message.
     */
    private Toast toast = null;

    private int primaryColor = 0xdfffffff;    // UI elements connected to the toolbar color use this color.

    private int secondaryColor = 0xdfffffff;  // Secondary color to use on top of primary color.

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop after unbinding, so onStart
     * does not issue a second bind while one is pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Folder given to both playlist builders; onPrepareDialog also falls back to it as the asset
     * path prefix when there is no playlist.
     */
    private static final String AUDIO_DIR_NAME_ = "Radio248472/radio_playlist_25";

    /**
     * Key in this activity's own preferences (getPreferences) for the first fully visible row,
     * written by saveListPosition and read by restoreListPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    // Keys for the state of the player.
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Written together with PLAYER_STATE_KEY by saveListPosition whenever a playlist exists.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // This timer is used to blink the current time display while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the time view between visible and invisible, so two ticks make
                // one blink; with no time view yet the phase is left unchanged.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Phase of the blink; AudioServiceReceiver forces the view back to VISIBLE whenever it stops
     * the timer, since the timer may stop on the invisible phase.
     */
    private boolean blinkState = false;

    // Handler used to post UI updates.
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Null until the player connection delivers it and again after onDestroy, so callers check it
     * directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by cacheConnection; the context-menu cache actions fall back to starting
     * AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Looked up lazily only in the Stopped branch of AudioServiceReceiver and cleared in onStop;
     * the progress code works with or without it.
     */
    private SeekBar seekBar;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Reached once binding completes; the service is taken from a reference the binder
        // carries, and audioService is null-checked below before use.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marked bound before updatePlaybackUi runs, although updatePlaybackUi itself only
            // needs audioService.
            serviceBound = true;

            // Since we're late with service and broadcasts, update the UI now.
            updatePlaybackUi();

            if (audioService != null)
            {
                // Blink the time display if we're connecting in paused mode.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Decides who owns the playlist: if the service already plays a non-empty playlist
            // that matches ours, the field is replaced by the service's instance so the list shows
            // the index and state the service keeps; otherwise the service is given our playlist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist tempPlaylist = audioService.getPlaylist();
                if ((tempPlaylist != null) && (tempPlaylist.size() != 0))
                {
                    // Do we have a new version of the service playlist?
                    if (playlist.matches(tempPlaylist))
                    {
                        // Sync up our playlist with the one the service is playing.
                        playlist = tempPlaylist;

                        // Ensure that the service uses the player type we need.
                        audioService.playerType = 3;
                        // Together with player type 3, autoStart is switched off every time this
                        // activity hands over or adopts a playlist, as playTrack also does.
                        audioService.setAutoStart(false);

                        // The adapter may not exist yet if refreshPlaylistView has not run; the
                        // cast matches the PlaylistAdapter that refreshPlaylistView installs.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(tempPlaylist);
                    }
                }
                else
                {
                    // The audio service has no playlist yet, give it our playlist.
                    audioService.setPlaylist(playlist);
                    // Ensure that the service uses the player type we need.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A specific track from the launch intent wins over a plain autoplay request; both
                // are cleared so refreshPlaylistView does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Start playback.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Once set, cacheService lets the context-menu actions and SyncTask call the cache
            // directly instead of sending intents.
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            // Load the cache.
            cacheService.loadAndMerge("Radio248472_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Updates the seek bar and current time display once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the time once and re-posts itself every 1000 ms only while the service
            // reports playing, so pausing or stopping ends the loop without an explicit
            // removeCallbacks. A position of -1 means none is known and shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar only the time text is updated, and the re-post goes through the
                // time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private int toolbarColor;

    /**
     * Starts as -1 and is filled once in onCreate from ColorUtils.getDefaultColor; the share
     * fallbacks pass it to ColorUtils.getLabel.
     */
    int toolbarTheme = -1;

    /**
     * Builds a row's share text: the title followed by whichever of artist, album and year are
     * non-empty, in parentheses and separated by commas, then the URI for remote items. For
     * example title Song, artist Band, no album and year 1999 give Song (Band, 1999), while album
     * Live alone gives Song (Live). With no title the URI alone is used, and with neither an empty
     * string; the result is always formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            // Get the title, if we have one.
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // Add album and artist.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis is only opened when at least one extra field exists, so a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URI when the item should share it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // Fall back to the item's URI.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Carry a ringtone request (type 1 ringtone, 2 notification, 3 alarm, plus the row index)
     * across the write-settings screen, the rationale dialog and the runtime permission prompt; -1
     * in either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a ringtone, after the write-settings check. The request is stored
     * first because the permission answer arrives later in onRequestPermissionsResult, which uses
     * the type as the request code to pick the ringtone kind. With the storage permission already
     * granted it calls setAsRingtone at once.
     */
    private void requestRingtonePermission(final int type, final int trackIndex)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a confirmation dialog comes first and only its OK button
            // sends the real request; Cancel, any other button or dismissing it drop the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show a dialog asking for the permission, with OK and Cancel choices. Permission will be requested in the callback.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the file saving permission.
                                ActivityCompat.requestPermissions(Radio248472.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // The type doubles as the request code, so onRequestPermissionsResult cases 1 to 3
                // map back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else
        {
            // Already have file saving permission. Just get on with it.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because this synchronous path gets no callback; a type outside 1 to 3
            // does nothing and is cleared as well.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * latter triggers expandPlaylist. Callers pass 86400000 ms (24 hours) normally and 0 from
     * onCreate when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load a previously saved playlist.
        Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.action.LOAD", null, this, Radio248472_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248472_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Final step of a track info lookup. It clears the task and pending item at once so
     * onSaveInstanceState no longer saves a lookup to redo, then posts the dialog work through
     * handler so it runs on the thread that created the activity, whatever thread delivers the
     * result.
     */
    private void showTrackInfo(AudioItem item, final StationInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Get rid of the "getting track info" dialog.
                    removeDialog(3);

                    // Stream info is good, pass it on to the dialog handler.
                    String description = "";
                    // StationInfo.empty() is a single instance compared by identity. With no stream
                    // data, the title is the item's alone and the stream section stays empty.
                    if ((info != null) && (info != StationInfo.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line; for
                        // example Station and Song give Station, an empty line, then Song.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Create the Shoutcast data string.
                        description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        // Any non-zero status counts as online; the lines that follow give current
                        // and unique listeners, peak, maximum and bitrate, each ended by a line
                        // separator except the last.
                        description += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        description += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        description += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // These come only from file tags, so they are blanked here to keep values from
                    // an earlier file lookup out of the dialog; onPrepareDialog hides sections
                    // whose text is empty.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    // Triggers onCreateDialog the first time and onPrepareDialog every time, and
                    // both read the fields just set.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Updates the play and pause buttons based on the playing state.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows the pause button only while the service plays this activity's playlist; for any
        // other playlist the play button stays visible even if audio is running.
        isPlaying &= isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml; for example after a page
     * at URL A gave no stream info, A returns false until another URL replaces it, while B returns
     * true. A null URL returns false.
     */
    private boolean isNewHtml(final String url)
    {
        boolean result = false;

        // If the last web page we hit didn't have any stream info, we don't hit it again
        // until we get a new URL.
        if ((url != null) && !url.equals(lastBadHtml))
        {
            result = true;
        }

        return result;
    }

    /**
     * First step of setting a ringtone when the app cannot write system settings. It stores the
     * request, asks for confirmation and on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult then continues with requestRingtonePermission
     * if the right was granted, or drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;

        // Show a dialog asking for the permission, with OK and Cancel choices. Permission will be requested in the callback.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask for write settings permission via system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Carries the service's current track and state over to a newly loaded playlist,
    // then hands that playlist to the service.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist; with no service playlist the
        // new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // If the service's playlist matches the activity's playlist field, the new
                // playlist keeps its own index and only the state is copied. Otherwise the
                // service's list must pass isSameAs with the new one, or the method returns and
                // leaves the service on its old playlist.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only while it points at the service's current item
                    // in the new playlist. Otherwise the item is looked up by identity and then by
                    // URI. For example, if the current item moved from index 2 to index 5 after
                    // re-expansion, indexOf finds 5.
                    int position = oldPlaylist.getCurrentIndex();
                    if ((position == -1) || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                // Try to match on URI instead.
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied even when the index was not, so the list shows the
                // service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private TextView currentTimeView;

    /**
     * Caches the time view on first lookup; progressUpdater and the blink timer reuse the cached
     * field.
     */
    private void setCurrentTimeText(String status)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(status);
    }

    /**
     * Sets primaryColor from textColor, or from the toolbar theme when textColor is -1; if the
     * theme attribute resolves to 0 the previous primaryColor is kept. secondaryColor starts equal
     * to primaryColor and is replaced by the theme's secondary color when a theme exists. Only
     * primaryColor is applied here, as a tint on the play, pause and stop icons and as the text
     * color of the title and time views.
     */
    private void applyToolbarColors(int textColor)
    {
        // A text color of -1 means: derive the primary color from the toolbar theme.
        if (textColor == -1)
        {
            // This local toolbarTheme is a resolved theme attribute and shadows the field of the
            // same name, which holds the result of ColorUtils.getDefaultColor.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = textColor;
        }
        // The secondary color is derived from the toolbar theme and the primary color.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Use it on the buttons.
        ImageView im = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and fills it with primaryColor.
        if (im != null)
            im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        im = (ImageView) findViewById(R.id.pause);
        if (im != null)
            im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // And on the status text and current time displays.
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(primaryColor);
        }

        im = (ImageView) findViewById(R.id.stop);
        if (im != null)
            im.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Last text given to setTrackTitle, kept even when the view is missing, so onCreate can
     * restore it and the Stopped handling can compare it with the no_track placeholder.
     */
    private String statusText;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and for the ringtone type only a device with telephony; each failure shows its own long
     * toast. On success the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int playlistIndex, int type)
    {
        // Check device is in correct mode.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // Get selected audio item from playlist.
                AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (audioItem != null) {
                    // Live streams can't be set, and ringtones need a device with a dialer.
                    if (audioItem.type.isLiveStream())
                    {
                        // Give feedback that we can't set a live stream as a ringtone.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Tell the user we can't set the ringtone on a device with no dialer.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start service that sets the file as the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Sets the playlist's current index first so the choice is recorded even when no service is
     * bound, then takes the item from the adapter. With a service it hands over the playlist and
     * starts the play action for that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) &&
                (audioService != null) )
        {
            // Start playing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            startService(intent);

            // Force the next status change to update the title.
            trackTitleView = null;

            // Make sure any new activity can control the service.
            if (!serviceBound) {
                // Binding with the same play intent lets this instance control the service; when
                // already bound the UI is refreshed at once, and updatePlaybackUi writes the title
                // because trackTitleView was just cleared.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of those types.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Always returns radio_event, since the lowercased prefix is fixed.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the shuffle mode from getPlayMode, repeat off, this class name
     * as id and the asset folder, and places it in the manager's static current-playlist slot
     * before starting the EXPAND action with the four resource array IDs and a request to save
     * afterwards. The refresh progress shown here is hidden by PlaylistManagerReceiver on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248472_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = AUDIO_DIR_NAME_;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio248472_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248472_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248472_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248472_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248472_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248472_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Private-mode (0) preferences under a fixed name hold the PLAYLIST_MODE and REPEAT_MODE
     * entries.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Falls back in order: saved PLAYLIST_MODE, the activity's playlist, the service's mode, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlayMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // True if the audio service is working on this activity's playlist.
    private boolean isPlayingThisPlaylist() {
        // Needs a bound service and a playlist; matches decides whether the service's playlist is
        // this one.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh item's action view shows the progress; when the menu is not created
     * yet the request is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't ready yet; show it once it's created.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears any parked request so a later menu creation does not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Updates the title, time display and buttons from the audio service's state.
    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is only written when
        // trackTitleView is null, which happens after onStop or playTrack clear it, so ordinary
        // calls leave the broadcast-driven title alone. While playing it schedules progressUpdater
        // one second out.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.action.SAVE", null,
                this, Radio248472_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248472_playlist.json");
        Radio248472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Get the array of parent activity names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing settings is now allowed and a request is still
     * pending, the flow moves on to the storage permission step; otherwise the pending request is
     * dropped. Every code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode){
            case 50:
                // Returning from the system's write settings screen.
                if (canWriteSettings())
                {
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; play, pause and stop act only when the service is
     * bound, while previous and next move only the local playlist when the service is not playing
     * this one.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The play button hands the current playlist to the service first, then plays
                    // the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the current playlist is playing, tell it to go to the previous track.
                // Otherwise just shift the playlist to point at its previous track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    // Notify the playlist to update any elements whose state may have changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // If the current playlist is playing, tell it to go to the next track.
                // Otherwise just shift the playlist to point at its next track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the playlist to update any elements whose state may have changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads getPlayMode, so the saved preference, not the playlist field,
                // decides the current state.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the row index as their item id and the action as their group id; groups
     * 1 to 4 and 6 are added by onCreateItemContextMenu. Unknown groups and an id of -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // If we're passed an invalid ID then the context menu was not associated with
        // an item in the playlist view, so we call our superclass.
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 14 and 15 both start playback of the chosen row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
            {
                // Pause the player if its current item matches ours.
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17:
            {
                // Stop the player if its current item matches ours.
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Stores the row's item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the lookup that ends in the info dialog.
            case 6:
            {
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
            }
            break;

            // Each ringtone kind runs the same chain: write-settings right first, through the
            // system screen if needed, then the storage permission, then setAsRingtone. The group
            // number doubles as the type passed along.
            case 1:
                if (ringtoneAllowed)
                {
                    // In API 23+ we have to dynamically ask for certain permissions.
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    // In API 23+ we have to dynamically ask for certain permissions.
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    // In API 23+ we have to dynamically ask for certain permissions.
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            // Sharing sends plain text from buildNowPlayingText through an ACTION_SEND intent; the
            // label fallback only applies if that text comes back empty.
            case 4:
            {
                Intent share = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        // Get the selected item.
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // Combine title, artist, album, and stream/file info.
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getLabel(this, toolbarTheme));
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
            }
            break;

            // Group 12 downloads without playing; items that cannot be downloaded or are live
            // streams are ignored. The bound cache service is called directly when present,
            // otherwise a DOWNLOAD intent starts it.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item1.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling only works through a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;

            // Group 11 downloads and then plays. The play intent is wrapped in a PendingIntent
            // handed to the cache service; it carries the row index, player type 3, playlist id,
            // manager prefix, the title when non-empty, and a second PendingIntent that reloads
            // the saved playlist file. Each PendingIntent gets its own code from
            // RequestCodes.next().
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // Set the parameters from the app.
                        Intent playNow = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playNow.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                        playNow.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playNow.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
                        playNow.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248472_PlaylistManager.getPackagePrefix());
                        String text = item1.title;
                        if (text != null) {
                            if (!text.isEmpty()) {
                                playNow.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", text);
                            }
                        }
                        Intent loadIntent = Radio248472_PlaylistManager.createLoadIntent(this, "Radio248472_playlist.json");
                        playNow.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Create the intent that will start the audio service after the file has downloaded.
                        PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, playNow, 0);

                        if (resultPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, resultPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 19 removes the cached file through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        // The cache service removes the file and handles the details.
                        if (cacheService != null) {
                            cacheService.removeCachedFile(item1.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", item1.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Group 18 resets a row's saved progress to 0. If the row is the service's current
            // track, playback is stopped first; the list is refreshed only when something was
            // cleared, which without a cache service happens only in the stop case.
            case 18:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean cleared = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // The track is the current one, so reset the player's progress as well.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        cleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                handled = false;
                break;
        }

        // Handled items return true without calling the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Inflates the menu, then either pins share with an icon or removes it, and keeps or removes
     * the refresh item according to needRefreshAction. A progress request parked before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            // Set the icons on the items that show.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * view is set up before any playlist refresh, and saved state is read before the playlist path
     * is chosen, since a restored track info dialog changes the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248472_activity_title);

        // Inflate the playback control buttons into their place in the main
        // view. All button listeners go to onClick(), which then decides
        // what to do.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of overwriting
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Get the recyclerview and its layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = ColorUtils.getDefaultColor(this);
        }

        // Becomes true when a lookup was still pending when state was saved; it then forces a
        // fresh playlist load below.
        boolean gettingInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay?
        Intent intent = getIntent();
        // Read only on a fresh start, so re-creation after rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager isn't busy, either load the saved playlist (expandable playlists)
        // or build the hard coded one.
        if (!Radio248472_PlaylistManager.isLoading(this)) {
            // Reached only when the manager is idle; if it is busy, for example with work an
            // earlier instance started, nothing new is started and its broadcast reaches the
            // receiver registered in onStart.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio248472_track_types, R.array.Radio248472_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is used while a track info dialog is shown or being fetched,
                // otherwise 86400000 ms, which is 24 hours.
                long maxAge = (showingTrackInfo || gettingInfo) ?  0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = AUDIO_DIR_NAME_;
                builder = builder.fromResources(this, R.array.Radio248472_track_files,
                        R.array.Radio248472_track_titles, R.array.Radio248472_track_descriptions,
                        R.array.Radio248472_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist manager is busy.
            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed; with it, the values restored above
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio248472_track_types, R.array.Radio248472_track_files);
            }
            // If the manager is currently expanding the playlist, then show the refresh action.
            if (Radio248472_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use the music stream for the volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the display orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initialize UI colors from the toolbar theme.
        applyToolbarColors(-1);

    }

    /**
     * Managed dialogs: id 2 is the track info view and id 3 an indeterminate progress shown while
     * info is fetched. The activity calls this once per id and onPrepareDialog before every show;
     * removeDialog(3) discards the progress dialog so the next lookup gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
            }
            break;

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the
                // pending item; with no task set it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop getting the track info.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
            }
            break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, drops the pending item and service reference and stops the blink
     * timer before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle our activity's action bar items, then call up to the base class to handle
        // the standard items.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // The list position is saved before expanding so refreshPlaylistView can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
            {
                // Save the index of the topmost element, then start the update.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.stop:
            {
                // Tell the audio service to stop.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder and adding the URI of a remote item; otherwise from the
            // playlist's current item; and last from the listening_to string with the theme label.
            case R.id.share:
            {
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)){
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, toolbarTheme));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
            }
            break;

            // The menu shuffle and repeat entries pass a null message, so no toast is shown.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback fields each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current playlist position.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each of the artist, album, year, stream and description sections
        // has a heading, a line and a text view; all three are shown only when the matching field
        // is non-empty and hidden otherwise. An empty title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll to the last scrolled position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text has been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For the progress dialog the lookup depends on the item: live streams fetch stream
            // status unless the URL already failed, assets are read from the app's assets, and
            // other items are read remotely. Results go to showTrackInfo or the TrackInfoCallback,
            // which remove this dialog and show id 2.
            final AudioItem item1 = pendingItem;
            if (item1 != null) {
                if (item1.type.isLiveStream()) {
                    if (isNewHtml(item1.uri)) {
                        // Save the item we're getting track info for.
                        pendingItem = item1;

                        // Try to get stream info.
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String url, int code) {
                                // onStationInfo follows with null, which records the URL.
                            }

                            @Override
                            public void onStationInfo(StationInfo info) {
                                // Remember URLs without stream info so they aren't fetched again.
                                if ((info == null) || (info == StationInfo.empty())) {
                                    lastBadHtml = item1.uri;
                                }
                                showTrackInfo(item1, info);
                            }
                        });

                        trackInfoTask = task;
                        task.execute(item1.uri);
                    } else {
                        // No new URL, show the dialog without stream data.
                        showTrackInfo(item1, StationInfo.empty());
                    }
                } else {
                    // Save the item we're getting track info for.
                    pendingItem = item1;

                    // Get the track info.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The callback clears the task and pending item at once, then posts
                            // the dialog work; a missing or empty tag title falls back to the
                            // item's title, and without info the tag fields become empty.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item1.title;
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item1.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item1.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            // Combine the path and filename.
                            String filename = item1.uri;
                            // Asset paths are the playlist folder, or the default folder with no
                            // playlist, joined to the item's URI with a slash; for folder F and
                            // URI a.mp3 the opened path is F/a.mp3. An empty folder leaves the URI
                            // alone.
                            String pathname = (playlist != null) ? playlist.folder : AUDIO_DIR_NAME_;
                            if ((pathname != null) && !"".equals(pathname)) {
                                filename = pathname + "/" + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            infoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description, since a null info skips the stream
                            // section.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item1, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(item1.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example after the lookup was cancelled, the progress
                // dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestRingtonePermission, and an
     * empty result array means the prompt was cancelled. The pending values are cleared on every
     * path, including other codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                // other permission requests...
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status picks the work:
     * EXPANDED re-expands, SAVED reloads with a 24-hour max age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248472_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being rebuilt for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back under the same keys. The scroll offset is taken live
     * from the dialog's scroll view only while the info dialog shows; otherwise the key is left
     * out and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we're in the middle of getting track info, save that info so it can be asked for again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds to AudioService with a START intent unless already bound or
     * binding, and registers the three local receivers only if not yet registered, so repeated
     * starts do not register twice. updatePlaybackUi runs last, though it does nothing until the
     * service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type to use.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is running, cancels any sync,
     * unbinds, unregisters the receivers and forgets cached views. Clearing trackTitleView makes
     * the next updatePlaybackUi write the title again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // If this playlist is expandable and isn't being saved already, save it.
        if (playlistExpandable && !Radio248472_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control bar color alone; the text color, including -1, is
     * passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int backgroundTextColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(backgroundTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position)
    {
        // Rows that report position == -1 are disabled, so don't do anything.
        if (position < 0)
            return;

        // Start playing the specified track index.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row as item id and the action as group id for onContextItemSelected.
     * The ringtone entry is offered only on devices with telephony, matching the check in
     * setAsRingtone, and rows outside the playlist get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add the track info option.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Returns false on devices without telephony, such as Wi-Fi only tablets.
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a null manager counts
        // as a phone.
        return !((telephonyManager != null) &&
                (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
    }

    /* Checks if external storage is mounted */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, then saves its name as
     * PLAYLIST_MODE, which getPlayMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist tempPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (tempPlaylist != null)
            tempPlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Updates the service through its setter and the local playlist, and saves REPEAT_MODE;
     * playlists arriving through PlaylistManagerReceiver are still reset to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite only exists from API 23 on; earlier versions grant the permission at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
            return false;

        return true;
    }

    /**
     * Applies service broadcasts to the controls, dropping each one unless the service plays this
     * activity's playlist. STATE_CHANGED switches buttons, blink and time display by state and
     * then rebinds every row; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Ignore audio broadcasts when the service isn't on our playlist.
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button early, stops any blink and resets the time
                    // to 0:00.
                    case Preparing:
                        // Update the status to "loading".
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button and stop blinking the time display.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Set the seek bar to 0
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing: {
                        // Update everything.
                        updatePlaybackUi();

                        // Show the pause button and stop blinking the time display.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    // Stopped is the only place that looks up the seek bar, so it can reset it to
                    // 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        // Show the play button.
                        updatePlayPauseButtons(false);

                        // Stop blinking the time display.
                        if (blinkTimer != null && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it shows the "no track" placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused leaves the time as it is and starts blinking it.
                    case Paused:
                        // Start blinking.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Update any rows that report they're loading, playing, or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update our current position.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The "now playing" text has changed.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is blanked
                // while the service is stopped, unless the title already shows the placeholder.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // Clear the text if we are stopped and aren't showing the "no track" placeholder.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action))
            {
                // The current audio track has changed.
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                // A message replaces the title text; without one the title stays unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache's records with the files on disk and the player, one playlist item at a
     * time, stopping early if cancelled. A pinned entry whose file is missing is unpinned; a
     * downloaded unpinned entry is pinned if its file exists and reset to NONE if not. With a
     * service, queued entries download when auto-download is on, PLAYING or STREAMING entries that
     * are not the current track become STOPPED, and the current track gets the player's state. The
     * result tells whether anything changed.
     */
    final class SyncTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean updatedCache = false;

            // Bring the cache's pin and status flags in line with the playlist and the player.
            if ((playlist != null) && (cacheService != null)) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean useQueue = CacheSettings.isAutoDownloadEnabled();
                int count;
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // With another playlist playing, currentItem is AudioItem.empty(); every later
                    // use of isCurrentTrack is paired with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean found = false;
                                    // With caching off, found stays false, so the entry is
                                    // unpinned even if its file exists.
                                    if (useCache && (cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        found = file.exists();
                                    }
                                    if (!found) {
                                        cacheService.setPinned(fromUri, false);
                                        updatedCache = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = false;
                                        if (useCache && (cacheService != null)
                                                && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                            found = file.exists();
                                        }
                                        if (found) {
                                            cacheService.setPinned(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updatedCache = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are only downloaded here when auto-download is
                                // on; the else branch handles every other case, including queued
                                // ones when it is off.
                                if (useQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                            (!isCurrentPlaylist || !isCurrentTrack)) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updatedCache = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Make sure any playback state is reflected in the status.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedCache = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
                else {
                    count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean found = false;
                                    if (useCache && (cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                        found = file.exists();
                                    }
                                    if (!found) {
                                        cacheService.setPinned(fromUri, false);
                                        updatedCache = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean found = false;
                                        if (useCache && (cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                            found = file.exists();
                                        }
                                        if (found) {
                                            cacheService.setPinned(fromUri, true);
                                        } else {
                                            cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        updatedCache = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return updatedCache;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rebinds all rows only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean updatedCache) {
            // If the task was cancelled, we should leave at this point.
            if (!isCancelled()) {
                if (updatedCache && (recyclerView != null)) {
                    // Update the UI to reflect the altered cache.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Installs the adapter on the first call and swaps its playlist on later ones, then restores
     * the saved scroll position. A pending autoplay starts only if the service is stopped, or
     * paused on a different playlist; a requested track index is cleared either way, so a busy
     * service drops it. With no autoplay pending it returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Update the view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248472));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore the list position.
        restoreListPosition();

        // If we are supposed to play a track after the playlist has been expanded or loaded, get it to play.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the playlist from the
     * manager's static slot, reset repeat to OFF, apply the saved shuffle mode, merge it with the
     * service's playlist and refresh the list; LOADED also saves it and updates the playback UI.
     * NOT_LOADED falls back to expansion, and EXPANDED or an expansion error hide the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the playlist from the manager.
                boolean playlistMatchedService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlistToLoad = Radio248472_PlaylistManager.getCurrentPlaylist();
                if (playlistToLoad != null) {
                    playlist = playlistToLoad;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistMatchedService) {
                        // Give the new playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blink the time display if we're connecting in paused mode.
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We tried to load a playlist but it wasn't available. Expand the playlist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the playlist from the manager.
                boolean playlistMatchedService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist playlistToLoad = Radio248472_PlaylistManager.getCurrentPlaylist();
                if (playlistToLoad != null) {
                    playlist = playlistToLoad;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistMatchedService)
                    {
                        // Give the new playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app883936.Radio248472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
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
}
