/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, controls playback
 * through a bound AudioService, and offers per-row actions such as sharing, track info and setting
 * a ringtone, notification or alarm sound. The playlist comes either straight from resource arrays
 * or, when it is expandable, from Radio248464_PlaylistManager, which loads, expands and saves a
 * JSON file and answers with local broadcasts. onStart binds the player and registers the
 * receivers, and onStop undoes both. Status text and track-info dialog state survive recreation
 * through the saved-instance bundle.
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
 * Implements the click, row-click and row context-menu listener interfaces, so the control buttons
 * and the list rows all call back into this one instance; refreshList hands this activity to the
 * PlaylistAdapter constructor.
 */
public class Radio248464 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Builds the screen in a fixed order: inflate the radio controls into the stub, wire the
     * buttons, set up the list, restore bundle state, then choose where the playlist comes from.
     * The bundle is read before the playlist branch because a restored track-info request lowers
     * the age limit passed to loadPlaylist, and a restored PlaylistIsExpandable is kept when the
     * manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make sure we get notified when something has to be refreshed.
        m_broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio248464_activity_title);

        // Initialize the multi-function view.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id they have in radio_controls
            // instead of taking the stub's id.
            vs.setInflatedId(-1);
            View inflatedView = vs.inflate();
            if (inflatedView == null) {
                // Could not get inflated view, simply hide it.
                vs.setVisibility(View.GONE);
            }
        }

        // Initialize references to our child views.
        if (m_playButton == null) {
            m_playButton = (ImageButton) findViewById(R.id.play);
        }

        if (m_playButton != null) {
            m_playButton.setOnClickListener(this);
        }

        if (m_pauseButton == null) {
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (m_pauseButton != null) {
            m_pauseButton.setOnClickListener(this);
        }

        if (m_stopButton == null) {
            m_stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (m_stopButton != null) {
            m_stopButton.setOnClickListener(this);
        }

        // playTrack, onServiceConnected and the receivers call methods on m_recyclerView without a
        // null check, so audio_main has to provide R.id.recycler.
        m_recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Attach a linear layout manager to the recycler view.
        m_recyclerView.setHasFixedSize(true);
        m_layoutManager = new LinearLayoutManager(this);
        m_recyclerView.setLayoutManager(m_layoutManager);

        // -1 marks the colour as not yet computed; the value is later passed to
        // ColorUtils.getLabel when building fallback share text.
        if (m_defaultColor == -1) {
            m_defaultColor = ColorUtils.getDefaultColor(this);
        }

        // Get back our previous state after a rotate, etc.
        boolean restoring = false;
        // A non-null bundle means the activity is being recreated, for example after rotation; the
        // keys read here are exactly those written in onSaveInstanceState, so renaming one means
        // changing both places.
        if (savedInstanceState != null) {
            m_showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            m_lastBad7Html = savedInstanceState
                    .getString("LastBad7Html");

            // A non-null item means a track-info fetch was under way when the old instance went
            // away; restoring then becomes true, which later drops the playlist age limit to 0.
            m_gettingTrackInfo = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (m_gettingTrackInfo != null) {
                restoring = true;
            }

            m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top of the track-info scroll view, when the key was not saved
            // because the dialog was not showing.
            m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            m_statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status line so an error or now-playing text stays visible after
            // recreation.
            if (m_statusText != null) {
                setTrackTitle(m_statusText);
            }

            // Restores whether refresh progress should start once the options menu exists;
            // onCreateOptionsMenu reads this together with NeedRefreshAction.
            m_startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            m_refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            m_playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get play next track request.
        Intent intent = getIntent();
        // Only a fresh launch honours AutoPlayTrack, so the request is not repeated after
        // rotation. -1 means no track was requested; refreshList and onServiceConnected act only
        // on values of 0 or more.
        if (intent != null && savedInstanceState == null) {
            m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        m_needsRefresh = false;
        // When the manager service is not loading, saving or expanding, this instance starts the
        // load itself; otherwise it waits for the manager's broadcast and only shows progress.
        if (!Radio248464_PlaylistManager.isBusy(this)) {
            // Initial load of the playlist.
            m_playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio248464_track_types,
                    R.array.Radio248464_track_files);
            // An expandable playlist arrives asynchronously through PlaylistManagerReceiver;
            // m_refreshNeeded later decides in onCreateOptionsMenu whether the R.id.refresh item
            // stays in the menu.
            if (m_playlistIsExpandable) {
                m_refreshNeeded = true;

                // Read the playlist file. If it is up-to-date, continue.
                // If old, start a service to replace it.
                long maxAge = DAY_IN_MILLISECONDS;
                // While a track-info dialog is showing or being fetched, the age limit becomes 0
                // instead of one day (86,400,000 ms); the manager receives it as
                // MAX_AGE_MILLISECS.
                if (m_showingTrackInfo || restoring) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);

            } else {
                // A fixed playlist is built synchronously from the parallel resource arrays of
                // files, titles, descriptions and types, with the asset folder set so asset-based
                // track info and ringtone requests can locate the files.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248464/radio_playlist_22";
                Playlist.PlaylistExpander loaded = expander
                        .fromResources(this,
                                R.array.Radio248464_track_files,
                                R.array.Radio248464_track_titles,
                                R.array.Radio248464_track_descriptions,
                                R.array.Radio248464_track_types);
                // Repeat is reset to OFF and shuffle comes from the saved preference through
                // currentShuffleMode; the id is the class name, the same id startPlaylistExpand
                // gives the expanded playlist.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                m_playlist = loaded.build();

                // No broadcast follows for a resource-built playlist, so the adapter is installed
                // right away.
                refreshList();

            }

        } else {
            // On recreation the restored PlaylistIsExpandable value stays; only a fresh launch
            // recomputes it, and the refresh action is wanted exactly when the playlist is
            // expandable.
            if (savedInstanceState == null) {
                m_refreshNeeded = m_playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio248464_track_types,
                        R.array.Radio248464_track_files);
            }

            // If an expansion is running, the refresh action shows progress now or is marked to do
            // so once the menu is created.
            if (Radio248464_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current orientation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            m_lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme's primary colour rather than a swatch
        // colour.
        applyToolbarColors(-1);

    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker s_parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return s_parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Binds the player service and registers the three local receivers; onStop reverses each step,
     * and the null checks on the receiver fields keep a second onStart from registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Determine which player to use based on the user's preference.
        m_playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!m_serviceBound && !m_serviceBinding) {
            // m_serviceBinding covers the gap between bindService and onServiceConnected so a
            // quick restart does not issue a second bind; onStop clears both flags once bound.
            m_serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection callback, not this
            // call, delivers m_audioService, so it stays null until onServiceConnected runs.
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(intent, m_playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for player service changes.
        if (m_audioServiceReceiver == null) {
            // These actions must match the strings compared in AudioServiceReceiver.onReceive; an
            // action left out of the filter never reaches the receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_audioServiceReceiver = new AudioServiceReceiver();
            if (m_audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent through the same
                // manager inside this process are delivered, on the main thread.
                m_broadcastManager.registerReceiver(m_audioServiceReceiver, filter);
            }
        }


        // Listen for set ringtone service messages.
        if (m_setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_setRingtoneReceiver = new SetRingtoneReceiver();
            if (m_setRingtoneReceiver != null) {
                m_broadcastManager.registerReceiver(m_setRingtoneReceiver, filter);
            }
        }


        // Listen for PlaylistManager messages.
        if (m_playlistManagerReceiver == null) {
            // The five actions PlaylistManagerReceiver checks; PLAYLIST_SAVED is registered but
            // takes no action there.
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            m_playlistManagerReceiver = new PlaylistManagerReceiver();
            if (m_playlistManagerReceiver != null) {
                m_broadcastManager.registerReceiver(m_playlistManagerReceiver, filter);
            }
        }

        // On the first start the service is not connected yet, so this does nothing;
        // onServiceConnected calls it again once m_audioService is set.
        updatePlaybackUi();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Runs only when coming back from the stopped state. For an expandable playlist it asks the
     * manager for its status: EXPANDED triggers a new expansion and SAVED reloads the file with a
     * one-day age limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (m_playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio248464_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);
            }
        }
    }


    /**
     * Saves the first fully visible row and playback state so restoreScrollPosition can scroll
     * back after the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save our list position.
        saveListState();

        // onRetainCustomNonConfigurationInstance sets this flag during a configuration change;
        // onPause clears it again.
        m_retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        m_retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Writes every key onCreate reads back. GettingTrackInfo is stored only when a fetch is
     * pending, so its absence tells onCreate there is nothing to resume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (m_gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", m_gettingTrackInfo);
        }

        outState.putString("LastBad7Html", m_lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
        // The scroll offset is captured only while the track-info dialog is on screen; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (m_showingTrackInfo && m_trackInfoView != null) {
            View cur = m_trackInfoView.findViewById(R.id.scrollview);
            if (cur != null) {
                m_trackInfoScrollY = cur.getScrollY();
                outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", m_trackInfoTitle);
        outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
        outState.putString("TrackInfoArtist", m_trackInfoArtist);
        outState.putString("TrackInfoYear", m_trackInfoYear);
        outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
        outState.putString("TrackInfoDescription", m_trackInfoDescription);

        // Saves the deferred-progress flag so a refresh started before rotation shows its progress
        // again in the new menu.
        outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", m_refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", m_playlistIsExpandable);

        outState.putString("StatusText", m_statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Mirrors onStart: saves the playlist, cancels the cache task, unbinds the player and
     * unregisters the receivers. Cached views are dropped so their next use looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it already has been.
        if (m_playlistIsExpandable) {
            // Skips the save while the manager is already saving or expanding.
            if (!Radio248464_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // Stop updating cached files.
        if (m_cacheTask != null) {
            // cancel(true) also interrupts doInBackground, whose loops test isCancelled on every
            // row, and a cancelled AsyncTask skips onPostExecute.
            m_cacheTask.cancel(true);
            m_cacheTask = null;
        }

        // Unbind from the music player.
        if (m_serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(m_playerConnection);
            m_serviceBound = false;
            m_serviceBinding = false;
        }

        // Stop listening for player service changes.
        if (m_audioServiceReceiver != null) {
            m_broadcastManager.unregisterReceiver(m_audioServiceReceiver);
            m_audioServiceReceiver = null;
        }

        // Stop listening for set ringtone service messages.
        if (m_setRingtoneReceiver != null) {
            m_broadcastManager.unregisterReceiver(m_setRingtoneReceiver);
            m_setRingtoneReceiver = null;
        }


        // Stop listening for playlist manager messages.
        if (m_playlistManagerReceiver != null) {
            m_broadcastManager.unregisterReceiver(m_playlistManagerReceiver);
            m_playlistManagerReceiver = null;
        }

        // Clearing m_trackTitleView matters: updatePlaybackUi writes the now-playing title only
        // while this field is null, so the next start refreshes the title.
        m_trackTitleView = null;
        m_seekBar = null;

        // Collapses the refresh action view and clears m_startProgressWhenReady.
        hideRefreshAction();
    }


    /**
     * Cancels the pending track-info task and drops the service reference. State saving has
     * already happened by the time onDestroy runs, so clearing m_gettingTrackInfo here does not
     * remove it from the bundle.
     */
    @Override
    public void onDestroy() {

        // Cancel any background tasks.
        if (m_trackInfoTask != null) {
            m_trackInfoTask.cancel(true);
            m_trackInfoTask = null;
        }
        m_gettingTrackInfo = null;

        m_audioService = null;

        // Stops the blink timer so its runnable no longer toggles m_currentTimeView after the
        // activity is gone.
        if (m_blinker != null) {
            m_blinker.stop();
        }
        super.onDestroy();
    }


    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored; any other row is started through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry uses the row position as its item id and an action constant as its group id;
     * onContextItemSelected decodes both. Nothing is added when there is no playlist or the
     * position is out of range.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (m_playlist == null) {
            return;
        }

        if (!m_playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = m_playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the row has an item; a null item still gets the
            // generic header and the remaining actions.
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add relevant options.
        if (m_ringtoneAllowed && hasTelephony()) {
            // Ringtone also needs a telephony radio, checked by hasTelephony; notification and
            // alarm need only their allow flags.
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (m_notificationAllowed) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (m_alarmAllowed) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (m_shareAllowed) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }


    }


    /**
     * Recovers the row position from the item id and dispatches on the group id. Every handled
     * group returns true even when its guard skipped the action; unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            // Context menu is not on an audio list row.
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one permission chain: write-settings first (a
            // system screen on API 23 and up), then the storage runtime permission, and finally
            // setRingtone with the matching RingtoneManager type.
            case GROUP_RINGTONE:
                if (m_ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_RINGTONE_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (m_notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_NOTIFICATION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;

            case GROUP_ALARM:
                if (m_alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_ALARM_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, position);
                    }
                }
                break;

            case GROUP_SHARE:
                if (m_shareAllowed) {
                    // shareIntent stays null and errorResId picks the toast text when either the
                    // playlist or the row item is absent.
                    Intent shareIntent = null;
                    int errorResId = 0;
                    if (m_playlist != null) {
                        AudioItem clickedItem = m_playlist.getItem(position);
                        if (clickedItem != null) {
                            String shareText = describeTrack(clickedItem);

                            // describeTrack wraps its text in the listening_to string, so the
                            // app-label fallback applies only if that wrapped text comes out
                            // empty.
                            if (shareText.length() == 0) {
                                String appName = ColorUtils.getLabel(this, m_defaultColor);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                }
                break;

            // Only stores the item and opens the progress dialog; the fetch begins in
            // onPrepareDialog for ACTIVITY_PROGRESS_DIALOG_ID, which reads m_gettingTrackInfo.
            case GROUP_TRACK_INFO:
                if (m_playlist != null) {
                    AudioItem info = m_playlist.getItem(position);
                    if (info != null) {
                        // Load the track info while showing progress.
                        m_gettingTrackInfo = info;
                        showDialog(ACTIVITY_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Downloads the track and plays it when done: the PLAY intent for AudioService is
            // wrapped in a PendingIntent that is fired on completion. Live streams and items that
            // are not downloadable are skipped.
            case GROUP_CACHE_PLAY:
                if (m_playlist != null) {
                    final AudioItem info = m_playlist.getItem(position);
                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {

                        // Each PendingIntent gets its own code from RequestCodes.next(); the
                        // system treats PendingIntents that differ only in extras as the same one,
                        // so distinct request codes keep one track's play intent from replacing
                        // another's.
                        final int requestCode = RequestCodes.next();

                        // Start the audio service with the item once the cache service has finished caching it.
                        Playlist playlist = m_playlist;
                        String trackTitle = info.title;
                        Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio248464_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                        }

                        // The service also receives a PendingIntent that asks the manager to load
                        // Radio248464_playlist.json, so the playlist can be reloaded from the
                        // saved file when that intent is fired.
                        Intent loadIntent =
                                Radio248464_PlaylistManager.createLoadIntent(this,
                                        "Radio248464_playlist.json");
                        intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent completedIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        intent,
                                        0);

                        // With the cache service bound the download is requested directly;
                        // otherwise an explicit DOWNLOAD intent starts AudioCacheService with
                        // AUTOPLAY true and the completion PendingIntent.
                        if (completedIntent != null) {
                            // Start caching
                            if (m_audioCacheService != null) {
                                // We can do it directly.
                                m_audioCacheService.download(info.uri, false,
                                        true, completedIntent);
                            } else {
                                // Have the cache service do it.
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", info.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", completedIntent);
                                startService(cacheIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same guard as cache-and-play, but it only downloads: no completion intent and
            // AUTOPLAY false.
            case GROUP_CACHE_CACHE:
                if (m_playlist != null) {
                    AudioItem info = m_playlist.getItem(position);
                    if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {

                        if (m_audioCacheService != null) {
                            // We can do it directly.
                            m_audioCacheService.downloadFile(info.uri);
                        } else {
                            // Have the cache service do it.
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", info.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it this entry does nothing.
            case GROUP_CACHE_DELETE:
                if (m_playlist != null && m_audioCacheService != null) {
                    AudioItem info = m_playlist.getItem(position);
                    if (info != null) {
                        m_audioCacheService.cancelDownload(info.uri);
                    }
                }
                break;

            // Enqueue and play-now both start the row at once through playTrack.
            case GROUP_CACHE_ENQUEUE:
            case GROUP_CACHE_PLAY_NOW:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Stop and pause act only when the service is on this playlist and the chosen row is
            // its current index; auto-start is turned off before the action intent is sent.
            case GROUP_CACHE_STOP:
                if (m_audioService != null && m_playlist != null
                        && m_playlist.isSameAs(m_audioService.getPlaylist())
                        && m_playlist.isCurrentIndex(position)) {
                    // Stop now if the active playlist is playing.
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(false);
                    Intent intent = new Intent(m_audioService.getStopAction(), null,
                            this, m_audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_CACHE_PAUSE:
                if (m_audioService != null && m_playlist != null
                        && m_playlist.isSameAs(m_audioService.getPlaylist())
                        && m_playlist.isCurrentIndex(position)) {
                    // Pause now if the active playlist is playing.
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(false);
                    Intent intent = new Intent(m_audioService.getPauseAction(), null,
                            this, m_audioService.getClass());
                    startService(intent);
                }
                break;

            // Marks the row as finished: if it is the playing row, playback stops first; in both
            // branches the cache progress for its URI is set to 0, and the list is redrawn only
            // when one branch ran.
            case GROUP_CACHE_COMPLETE:
                if (m_audioService != null && m_playlist != null) {
                    boolean processed = false;
                    if (m_playlist.isSameAs(m_audioService.getPlaylist())
                            && m_playlist.isCurrentIndex(position)) {
                        m_audioService.playerType = 3;
                        m_audioService.setAutoStart(false);
                        m_audioService.stopPlayback();
                        if (m_audioCacheService != null) {
                            m_audioCacheService.setProgress(m_playlist.getUri(position), 0);
                        }
                        processed = true;
                    } else if (m_audioCacheService != null) {
                        m_audioCacheService.setProgress(m_playlist.getUri(position), 0);
                        processed = true;
                    }
                    if (processed) {
                        RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly through the bound service or through a DELETE
            // intent to AudioCacheService.
            case GROUP_CACHE_PLAYED:
                if (m_playlist != null) {
                    AudioItem info = m_playlist.getItem(position);
                    if (info != null) {
                        if (m_audioCacheService != null) {
                            // We can do it directly.
                            m_audioCacheService.removeCachedFile(info.uri);
                        } else {
                            // Have the cache service do it.
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", info.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * Builds text like Title (album, artist, year), leaving out empty parts and dropping the
     * parentheses when all three are empty, then appends the URI for remote items. A row without a
     * title is described by its URI alone. The result is always wrapped in R.string.listening_to,
     * even for a null item, which wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Append the album, artist, and year if available.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999);
                // album Live with no artist or year gives Song (Live).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                shareText = title;
                // For a remote item the URI follows after a space, giving Song (Band, 1999) and
                // then the URI.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;

                }
            } else {
                // Send a link to the page.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }


    /**
     * Records the action and row in the pending fields before asking, because the permission
     * answer arrives later in onRequestPermissionsResult, which receives only the request code.
     * With permission already granted it acts at once and clears the pending fields.
     */
    private void checkStoragePermission(int code, int position) {
        m_pendingRequestCode = code;
        m_pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, an explanation dialog comes first; OK re-requests
            // with the saved code, while Cancel, dismissal or any other button clears the pending
            // fields.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request again.
                                        ActivityCompat.requestPermissions(Radio248464.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                m_pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Disable the feature.
                                        m_pendingRequestCode = -1;
                                        m_pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                m_pendingRequestCode = -1;
                                m_pendingRequestType = -1;
                            }
                        });
            } else {
                // The action constant doubles as the request code, so onRequestPermissionsResult
                // switches on the same values.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
            // Returns without acting; setRingtone is called later from the permission result.
            return;
        }

        // Received permission to continue.
        switch (code) {
            // Maps each code to its RingtoneManager type; an unknown code does nothing but still
            // clears the pending fields.
            case SET_RINGTONE_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        m_pendingRequestCode = -1;
        m_pendingRequestType = -1;
    }


    /**
     * Uses m_pendingRequestType, saved by checkStoragePermission, as the track index. grantResults
     * can be empty when the request is interrupted, so its length is checked before index 0. The
     * pending fields are cleared in every case, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(m_pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(m_pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(m_pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        m_pendingRequestCode = -1;
        m_pendingRequestType = -1;
    }


    /**
     * Counts the device as having telephony unless TelephonyManager is present and reports
     * PHONE_TYPE_NONE; a null manager therefore yields true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // There is no telephony radio.
            return false;
        }
        return true;
    }


    /**
     * Asks the manager to read Radio248464_playlist.json; the answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver starts an expansion on
     * NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.LOAD", null, this, Radio248464_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248464_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, modes and id, then
     * sends the resource array ids so the manager can fill it from the track arrays.
     * SAVE_AFTER_EXPANDING asks the manager to write the file, and the EXPANDED handler, unlike
     * the LOADED one, does not call savePlaylist.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio248464_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248464/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The playlist travels through this static setter rather than the intent, and it is set
        // before startService so it is in place when the EXPAND intent is handled.
        Radio248464_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248464_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248464_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248464_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248464_track_types);

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248464_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress now, or defers it until the menu exists.
        showRefreshAction();
    }


    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position. It may then start playback: a pending auto-play index wins over m_needsRefresh,
     * which plays row 0.
     */
    private void refreshList() {
        if (m_recyclerView == null) {
            return;
        }

        if (m_recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, m_playlist,
                            R.layout.audio_list_row_radio248464);
            m_recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(m_playlist);
            }
        }

        restoreScrollPosition();

        // Without a playlist or a connected service the auto-play request is kept, so
        // onServiceConnected can honour it later.
        if (m_playlist == null || m_audioService == null) {
            return;
        }

        // Playback starts only if the service is stopped, or paused on a different playlist; a
        // service paused on this playlist is left alone. Example: AutoPlayTrack 3 with the service
        // stopped plays row 3; the request is cleared either way, so it fires at most once.
        if (m_autoPlayTrack >= 0) {
            boolean playing = m_playlist.isSameAs(m_audioService.getPlaylist());
            if (m_audioService.isStopped()) {
                playTrack(m_autoPlayTrack);
            } else if (m_audioService.isPaused() && !playing) {
                playTrack(m_autoPlayTrack);
            }
            m_autoPlayTrack = -1;

        } else if (m_needsRefresh) {
            boolean playing = m_playlist.isSameAs(m_audioService.getPlaylist());
            if (m_audioService.isStopped()) {
                playTrack(0);
            } else if (m_audioService.isPaused() && !playing) {
                playTrack(0);
            }
        } else {
            return;
        }

        // Reached only from the two playback branches; the final else returns first and leaves the
        // flag as it is.
        m_needsRefresh = false;
    }


    /**
     * A named preferences file, separate from the per-activity getPreferences used by
     * saveListState, holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Stores the first completely visible row plus the playlist's playback state and current
     * index; commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        if (m_layoutManager == null) {
            return;
        }
        int listIndex = m_layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) occurs with an empty list or when no row is fully visible; 0 is stored
        // instead.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (m_playlist != null) {
            editor.putString("playerState", m_playlist.playbackState.name());
            editor.putInt("currentTrack", m_playlist.getCurrentIndex());
        }
        editor.commit();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248464_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * Returns radio_event, the lowercase type name followed by _event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * MEDIA_MOUNTED means the storage is present with read and write access; a read-only mount
     * reports a different state and makes this false.
     */
    private static boolean isExternalStorageMounted() {
        // Determine if the external storage directory is mounted for read/write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Before API 23 writing system settings needs no runtime grant, so the check applies only from
     * M onwards.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }
        return success;
    }


    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     * The result code is ignored and the permission is checked again; if granted with an action
     * pending, the chain continues to the storage check, otherwise the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Process any settings writing result.
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (m_pendingRequestCode != -1 && m_pendingRequestType != -1) {
                        checkStoragePermission(m_pendingRequestCode, m_pendingRequestType);
                    }
                } else {
                    // Disable the feature.
                    m_pendingRequestCode = -1;
                    m_pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Saves the pending action before the explanation dialog. OK opens the system write-settings
     * screen with startActivityForResult so onActivityResult resumes the chain; Cancel or
     * dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        m_pendingRequestCode = requestCode;
        m_pendingRequestType = requestType;

        // Show an explanation, then send them to a system setting.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Disable the feature.
                                m_pendingRequestCode = -1;
                                m_pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Disable the feature.
                        m_pendingRequestCode = -1;
                        m_pendingRequestType = -1;
                    }
                });

    }


    // Hands the selected track to the ringtone service.
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage, playlist present, valid index with an item, not a
        // live stream, and for the ringtone type a telephony radio; each failure shows its own
        // toast and stops. Notification and alarm sounds skip the telephony check.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (m_playlist != null) {
            AudioItem item = null;
            if (m_playlist.isValidIndex(trackIndex)) {
                item = m_playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along so the service can locate the item's file
                    // relative to it.
                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);

                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Turns a RingtoneManager type into its display name for error toasts; only the three types
     * offered by the context menu are accepted, and any other value throws
     * IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(labelId);
    }


    /**
     * Receiver for intents related to what happens after we
     * set a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone outcomes are received, but neither changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }

    }


    /**
     * Receiver for PlaylistManager intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF,
         * reapply the saved shuffle mode, sync it with the service and rebuild the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is computed before m_playlist is replaced, so it compares the
            // service's playlist with the old one: the new list is given to the service only if it
            // had none or was playing this screen's list.
            if ("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it is not busy with another one.
                boolean updateService = m_audioService != null
                        && (m_audioService.getPlaylist() == null
                        || m_audioService.getPlaylist().isSameAs(m_playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio248464_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    m_playlist = playlist;
                    m_playlist.repeatMode = repeatMode;
                    m_playlist.shuffleMode = shuffleMode;
                    syncWithService(m_playlist);
                    refreshList();
                    // After a load the playlist is saved again through the manager; the EXPANDED
                    // branch skips this step.
                    savePlaylist();
                    if (updateService) {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Restores the blinking time when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (m_audioService != null && isPlayingCurrentPlaylist() &&
                            m_audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist needs to be expanded, start it.
                startPlaylistExpand();

            } else if ("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = m_audioService != null
                        && (m_audioService.getPlaylist() == null
                        || m_audioService.getPlaylist().isSameAs(m_playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio248464_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    m_playlist = playlist;
                    m_playlist.repeatMode = repeatMode;
                    m_playlist.shuffleMode = shuffleMode;
                    syncWithService(m_playlist);
                    refreshList();
                    if (updateService) {
                        m_audioService.setPlaylist(m_playlist);
                        m_audioService.playerType = 3;
                    }
                }
                // The progress action is hidden even when the manager returns no playlist.
                hideRefreshAction();

            } else if ("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore

            } else if ("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name
                // that is not a constant; only ERROR_EXPANDING has an effect, ending the refresh
                // progress.
                String statusText = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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


    // Keeps the given playlist's current track in line with what the player service is playing.
    private void syncWithService(Playlist playlist) {
        // Nothing happens without a service or a playlist. If the service playlist matches
        // m_playlist, only the playback state is copied; a service playlist that is not the same
        // as the argument returns early and leaves the service untouched. Otherwise the current
        // index is corrected first, and in every non-returning path the argument is handed to the
        // service.
        if (m_audioService != null && playlist != null) {
            Playlist servicePlaylist = m_audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(m_playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index here is the
                    // item it plays. Otherwise the playing item is looked up as an item, then by
                    // URI. Example: service index 4, but its item sits at 6 here, so index 6 is
                    // set; a miss gives -1, and setCurrentIndex runs only when isValidIndex
                    // accepts the result.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(playlist.getItem(trackIndex), m_audioService.getCurrentItem())) {
                        AudioItem playItem = m_audioService.getCurrentItem();
                        if (playItem != null) {
                            trackIndex = playlist.indexOf(playItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(playItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = m_audioService.getState();
            }
            // Also runs when the service had no playlist, giving it this one.
            m_audioService.setPlaylist(playlist);
            m_audioService.playerType = 3;
        }
    }


    /**
     * Receiver for AudioCacheService intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * False with no cache service or an empty name; otherwise checks the disk for the path the
     * cache service builds from the file name.
     */
    private boolean cachedFileExists(String fileName) {
        return m_audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(m_audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and with
     * what the player is doing, on a background thread, and reports whether the list needs
     * redrawing. All state is read through the activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] inputs) {
            boolean refreshView = false;
            // Needs both a playlist and a bound cache service; otherwise it returns false and the
            // list is not redrawn.
            if (activity.m_playlist != null && activity.m_audioCacheService != null) {
                boolean cacheEnabled =
                        CacheSettings.isCacheEnabled();
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.m_audioService != null) {
                    // playingActive tells whether the service is on this playlist; when it is not,
                    // playItem is AudioItem.empty() and the playing-state block below is skipped
                    // for every row.
                    boolean playingActive =
                            activity.m_playlist.isSameAs(activity.m_audioService.getPlaylist());
                    AudioItem playItem = playingActive ? activity.m_audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.m_playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.m_playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String pathName = item.uri;
                        boolean isPlayItem = item.isSameAs(playItem);

                        if (activity.m_audioCacheService.isInCache(pathName)) {
                            CacheItem cacheItem = activity.m_audioCacheService.getCacheItem(pathName);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file exists. An unpinned DOWNLOADED entry is pinned when its file
                            // exists, or reset to NONE when it does not.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.m_audioCacheService.setPinned(pathName, false);
                                    refreshView = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.m_audioCacheService.setPinned(pathName, true);
                                } else {
                                    activity.m_audioCacheService.setStatus(pathName, CacheItem.CacheState.NONE);
                                }
                                refreshView = true;
                            }

                            // See if we need to start the download?
                            CacheItem.CacheState itemStatus = cacheItem.state;
                            // A QUEUED entry starts downloading when auto-download is on, unless
                            // it is a live stream or not downloadable. An entry still marked
                            // PLAYING or STREAMING is set to STOPPED when it is not the row the
                            // service plays.
                            if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.m_audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((itemStatus == CacheItem.CacheState.PLAYING ||
                                    itemStatus == CacheItem.CacheState.STREAMING) && (!playingActive || !isPlayItem)) {
                                // Make sure we indicate that it is no longer playing.
                                activity.m_audioCacheService.setStatus(pathName, CacheItem.CacheState.STOPPED);
                                refreshView = true;
                            }
                        }

                        // See if we should show the playing state.
                        if (playingActive && isPlayItem) {
                            // The row the service plays gets STREAMING or PLAYING, or PAUSED when
                            // paused; in any other service state the continue skips the status
                            // update for it.
                            CacheItem.CacheState newActiveState;
                            if (activity.m_audioService.isPlaying()) {
                                if (activity.m_audioService.isStreaming()) {
                                    newActiveState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newActiveState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.m_audioService.isPaused()) {
                                    continue;
                                }
                                newActiveState = CacheItem.CacheState.PAUSED;
                            }
                            activity.m_audioCacheService.setStatus(pathName, newActiveState);
                            refreshView = true;
                        }
                    }
                } else {
                    // Without the player service only the pin reconciliation runs; rows with a
                    // valid pin, and unpinned rows that are not DOWNLOADED, are skipped so they do
                    // not set refreshView.
                    int itemCount = activity.m_playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.m_playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String pathName = item.uri;
                        if (activity.m_audioCacheService.isInCache(pathName)) {
                            CacheItem cacheItem = activity.m_audioCacheService.getCacheItem(pathName);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.m_audioCacheService.setPinned(pathName, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.m_audioCacheService.setPinned(pathName, true);
                                } else {
                                    activity.m_audioCacheService.setStatus(pathName, CacheItem.CacheState.NONE);
                                }
                            }
                            refreshView = true;
                        }
                    }
                }
            }

            return refreshView;
        }


        @Override
        protected void onCancelled() {
        }


        /**
         * Redraws only when the task was not cancelled, the background pass changed something and
         * the list view still exists.
         */
        @Override
        protected void onPostExecute(Boolean refreshAdapter) {
            if (!isCancelled() && refreshAdapter && activity.m_recyclerView != null) {
                RecyclerView.Adapter adapter = activity.m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Read throughout doInBackground and onPostExecute, so it has to be assigned before
         * execute.
         */
        Radio248464 activity;

    }


    /**
     * The running sync task; onStop cancels and clears it.
     */
    private Radio248464.CacheSyncTask m_cacheTask;


    /**
     * Each tick flips the current-time view between visible and invisible, which makes the elapsed
     * time blink while playback is paused; stopBlinking leaves it visible.
     */
    private BlinkTimer m_blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (m_currentTimeView != null) {
                m_currentTimeView.setVisibility(m_toggleVisible ? View.VISIBLE : View.INVISIBLE);
                m_toggleVisible = !m_toggleVisible;
            }
        }
    });


    /**
     * Refreshes the seek bar and elapsed time from the service and posts itself again one second
     * later while the service is playing, so the loop ends on its own after pause or stop. A
     * position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (m_audioService != null) {
                if (m_seekBar != null) {
                    int pos = m_audioService.getPosition();
                    if (pos != -1) {
                        m_seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        m_seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (m_audioService.isPlaying()) {
                        m_seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the repost goes through m_currentTimeView, which
                    // setTimeText has just looked up.
                    int pos = m_audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (m_audioService.isPlaying()) {
                        m_currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Starts the blink cycle; used when the service is paused on this playlist.
     */
    private void startBlinking() {
        if (m_blinker != null) {
            m_blinker.start();
        }
    }


    /**
     * Makes the time view visible again after stopping, since the timer may halt in its hidden
     * phase.
     */
    private void stopBlinking() {
        if (m_blinker != null && m_currentTimeView != null) {
            m_blinker.stop();
            m_currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks up the seek bar again when needed, since onStop clears the field, then resets the
     * elapsed text to 0:00.
     */
    private void resetProgress() {
        if (m_seekBar == null) {
            m_seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (m_seekBar != null) {
            m_seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    /**
     * Finds the time view on first use and caches it; nothing happens if the layout has none.
     */
    private void setTimeText(String elapsedTimeStr) {
        if (m_currentTimeView == null) {
            m_currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (m_currentTimeView != null) {
            m_currentTimeView.setText(elapsedTimeStr);
        }
    }


    /**
     * Shows exactly one of play and pause: pause only while playing this screen's playlist, play
     * in every other case, including when another playlist is playing.
     */
    private void updateControls(boolean isPlaying) {
        boolean forStream = isPlaying && isPlayingCurrentPlaylist();

        // Set the play or pause icon.
        if (m_playButton == null) {
            m_playButton = (ImageButton) findViewById(R.id.play);
        }
        if (m_playButton != null) {
            m_playButton.setVisibility(forStream ? View.GONE : View.VISIBLE);
        }

        if (m_pauseButton == null) {
            m_pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (m_pauseButton != null) {
            m_pauseButton.setVisibility(forStream ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * -1 asks for the toolbar theme's primary colour; if the theme attribute cannot be resolved,
     * m_primaryColor keeps its previous value. Any other argument becomes the primary colour,
     * which tints the play, pause and stop icons and colours the title and time text.
     */
    private void applyToolbarColors(int swatchColor) {
        // Style the UI based on the toolbar background color.
        if (swatchColor == -1) {
            // Use our default.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                m_primaryColor = swatchColor;
            }
        } else {
            m_primaryColor = swatchColor;
        }
        // The accent starts equal to the primary colour and becomes the theme's secondary colour
        // when the theme resolves.
        m_accentColor = m_primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            m_accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), m_primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(m_primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(m_primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(m_primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * A swatch colour other than -1 becomes the background of the controls, and the text colour
     * supplied with it becomes the primary colour for the icons and text; a text colour of -1
     * falls back to the theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            m_toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(m_toolbarSwatchColor);
            }
        }
        applyToolbarColors(textColor);
    }


    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queuing another toast;
     * empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (m_toast == null) {
            m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (m_toast == null) {
            return;
        }

        m_toast.setText(message);
        m_toast.show();
    }


    /**
     * Receiver for intents sent from the player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast while the service is on another playlist. STATE_CHANGED updates
         * buttons, progress, title and blinking for the new state, then redraws the list so rows
         * reflect it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The player service is playing something not in our list, so
                // ignore it for our purposes.
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is absent or not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets the elapsed time to
                    // 0:00.
                    case Preparing:
                        if (m_audioService != null) {
                            setTrackTitle(m_audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        stopBlinking();

                        if (m_seekBar != null) {
                            m_seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updateControls(false);

                        stopBlinking();

                        // On stop, a title other than the no_track placeholder is cleared; the
                        // placeholder stays.
                        if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the one-second progress updater.
                    case Playing:
                        updatePlaybackUi();

                        updateControls(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // A SEEK_POSITION extra that is not present reads as 0.
                if (m_seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    m_seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is replaced by an
                // empty string when the service is stopped and the current status is something
                // other than the placeholder. Example: stopped with an error shown, new text
                // arrives, and the title becomes empty.
                if (textName != null && textName.length() != 0) {
                    if (m_audioService != null && m_audioService.getState() == AudioService.PlaybackState.Stopped
                            && m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
                        // Don't override an error message while stopped.
                        textName = "";
                    }
                } else {
                    textName = getString(R.string.no_track);
                }
                setTrackTitle(textName);

            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else {
                // An error broadcast puts its message into the title line; without a message
                // nothing changes.
                if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }


    /**
     * Stores the text even when the view is not found, so onSaveInstanceState keeps it and
     * onCreate can show it again.
     */
    private void setTrackTitle(String text) {
        m_statusText = text;
        if (m_trackTitleView == null) {
            m_trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (m_trackTitleView != null) {
            m_trackTitleView.setText(text);
        }
    }


    /**
     * True only when both exist and the service's playlist isSameAs this one; most service
     * commands and receiver updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return m_audioService != null && m_playlist != null && m_playlist.isSameAs(m_audioService.getPlaylist());
    }


    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, not the intent; the
     * intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Radio248464.PlaylistManager.action.SAVE", null, this, Radio248464_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248464_playlist.json");
        Radio248464_PlaylistManager.setCurrentPlaylist(m_playlist);
        startService(intent);
    }


    /**
     * Expands the refresh item's action view now, or, while the item does not exist yet, sets
     * m_startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (m_refreshItem != null) {
            MenuItemCompat.expandActionView(m_refreshItem);
            pending = false;
        } else {
            // Show it once the menu is ready.
            pending = true;
        }
        m_startProgressWhenReady = pending;
    }


    /**
     * Collapses the action view when the item exists and cancels any deferred start.
     */
    private void hideRefreshAction() {
        if (m_refreshItem != null) {
            MenuItemCompat.collapseActionView(m_refreshItem);
        }
        m_startProgressWhenReady = false;
    }


    /**
     * The playlist shown in the list; onServiceConnected may swap in the service's own copy and
     * PlaylistManagerReceiver the manager's.
     */
    private Playlist m_playlist;


    // Handle clicks on the playback controls.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play first hands this playlist to the service, then sends the play action with the
        // current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (m_audioService != null) {
                m_audioService.setPlaylist(m_playlist);
                m_audioService.playerType = 3;
                Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", m_playlist != null ? m_playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (m_audioService != null) {
                Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (m_audioService != null) {
                Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it is on this playlist; otherwise only the
            // local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass());
                startService(intent);
            } else if (m_playlist != null) {
                // Just move to the previous track.
                m_playlist.previous();
                RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(m_audioService.getNextAction(), null,
                        this, m_audioService.getClass());
                startService(intent);
            } else if (m_playlist != null) {
                m_playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from currentShuffleMode, so
            // the saved preference decides the starting point.
            Playlist.ShuffleMode currentShuffle = currentShuffleMode();
            if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode, or OFF with no playlist.
            Playlist.RepeatMode currentRepeat = m_playlist != null ? m_playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * The saved PLAYLIST_MODE wins; without it the playlist's mode, then the service's, then
     * SEQUENTIAL is used. valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (m_playlist != null) {
                result = m_playlist.shuffleMode;
            } else if (m_audioService != null) {
                result = m_audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }


    /**
     * Applies the mode to this screen's playlist and to the service's, which may be the same
     * object, saves it as PLAYLIST_MODE so currentShuffleMode returns it later, and shows the
     * message if one is given; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Handle both our current playlist and save the mode.
        if (m_playlist != null) {
            m_playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (m_audioService != null) {
            playlist = m_audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs =
                getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The service gets the mode through setRepeatMode; the playlist field and the REPEAT_MODE
     * preference follow, and a non-empty message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Handle both our current player and save the mode.

        if (m_audioService != null) {
            m_audioService.setRepeatMode(mode);
        }
        if (m_playlist != null) {
            m_playlist.repeatMode = mode;
        }
        SharedPreferences prefs =
                getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Keeps share as an always-visible action when m_shareVisible is set, otherwise removes it.
     * The refresh item survives only for an expandable playlist, and deferred progress from
     * showRefreshAction is applied once the item reference exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add a share action.
        if (m_shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (m_refreshNeeded) {
            m_refreshItem = menu.findItem(R.id.refresh);
            if (m_startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            m_refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes menu creation and supplies the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Returns true for handled items; the shuffle items leave processed false and also reach the
     * base class, and the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int itemId = item.getItemId();
        // Always answers with the no_current_track toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (itemId == R.id.refresh) {
            // Reload and expand the playlist.
            saveListState();
            // Saves the scroll position first, because the list is rebuilt once expansion finishes
            // and refreshList scrolls back to the saved row.
            startPlaylistExpand();
            eventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (itemId == R.id.stop) {
            if (m_audioService != null) {
                Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
                startService(intent);
            }
            processed = true;
        } else if (itemId == R.id.share) {
            String shareText = "";
            // Prefers what the service plays: the now-playing text, unless it is the no_track
            // placeholder, plus the stream URI for remote items. Without a service track it
            // describes the playlist's current item; if both yield nothing it falls back to the
            // app label.
            if (m_audioService != null && m_audioService.hasCurrentTrack()) {
                // Get information about the current track.
                String title = m_audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                }
                // Add a link to this stream if it has one.
                AudioItem nowPlaying = m_audioService.getCurrentItem();
                if (nowPlaying != null && nowPlaying.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += nowPlaying.uri;
                }
            } else if (m_playlist != null && m_playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = m_playlist.getCurrentItem();
                shareText = describeTrack(selectedItem);
            }

            if (shareText.length() == 0) {
                String appName = ColorUtils.getLabel(this, m_defaultColor);
                shareText = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            processed = true;

        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (m_playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (m_playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (m_playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }


    /**
     * Fills dialogs before each showing. Track info copies the stored fields into the inflated
     * view, hiding a section's heading, line and text when its value is empty. The progress dialog
     * starts the info task for m_gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_ACTIVITY_DIALOG_ID) {
            if (m_showingTrackInfo && m_trackInfoView != null) {
                // Insert the track information into the view.
                TextView textView = (TextView) m_trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An untitled track shows the track_has_no_title string.
                    String title = m_trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View heading = m_trackInfoView.findViewById(R.id.artist_heading);
                View separator = m_trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
                if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(m_trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = m_trackInfoView.findViewById(R.id.album_heading);
                separator = m_trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.album_text);
                if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_trackInfoView.findViewById(R.id.year_heading);
                separator = m_trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.year_text);
                if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = m_trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
                if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = m_trackInfoView.findViewById(R.id.description_heading);
                separator = m_trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) m_trackInfoView.findViewById(R.id.description_text);
                if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(m_trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description has
                        // height; scrollTo before layout would be clamped to 0. m_trackInfoScrollY
                        // comes from the bundle or was reset by showTrackInfo.
                        if (scrollView != null) {
                            // Restore the previous scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, m_trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == ACTIVITY_PROGRESS_DIALOG_ID) {
            // Get information about this track.
            final AudioItem info = m_gettingTrackInfo;
            // Live streams use StreamInfoTask unless their URL equals m_lastBad7Html, in which
            // case empty station info is shown at once. Other items use the asset or the remote
            // task; each task is kept in m_trackInfoTask so cancelling the progress dialog can
            // stop it.
            if (info != null) {
                if (info.type.isLiveStream()) {
                    if (isNewHtml(info.uri)) {
                        StreamInfoTask task = new StreamInfoTask(new Radio248464$15(this, info));
                        m_trackInfoTask = task;
                        task.execute(new String[]{info.uri});
                    } else {
                        showTrackInfo(info,
                                StationInfo.empty());
                    }
                } else {
                    TrackInfoCallback listener = new Radio248464$16(this, info);
                    if (info.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        m_trackInfoTask = task;
                        try {
                            String filePath = info.uri;
                            // Asset paths are relative to the playlist folder, or to this screen's
                            // default folder without a playlist. Example: folder
                            // Radio248464/radio_playlist_22 and uri a.mp3 open
                            // Radio248464/radio_playlist_22/a.mp3; an empty folder leaves the uri
                            // unchanged.
                            String dirPath = m_playlist != null ? m_playlist.folder : "Radio248464/radio_playlist_22";
                            String filePathToOpen = filePath;
                            if (dirPath != null && !"".equals(dirPath)) {
                                filePathToOpen = dirPath + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePathToOpen);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // The task has not been executed so clean up our task variables
                            // so we won't try to cancel it.
                            e.printStackTrace();
                            m_trackInfoTask = null;
                            m_gettingTrackInfo = null;
                            // Dismissal and the toast are posted to the main-thread handler so
                            // they run after showDialog has finished showing the progress dialog.
                            if (m_handler != null) {
                                m_handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Remove the "please wait" progress.
                                        removeDialog(ACTIVITY_PROGRESS_DIALOG_ID);

                                        Toast.makeText(Radio248464.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        m_trackInfoTask = task;
                        task.execute(new String[]{info.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast shown.
                if (m_handler != null) {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove the "please wait" progress.
                            removeDialog(ACTIVITY_PROGRESS_DIALOG_ID);

                            Toast.makeText(Radio248464.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    /**
     * Completion target for the info tasks. It clears the task fields at once, then on the main
     * thread removes the progress dialog, fills the track-info fields, resets the scroll offset
     * and shows the info dialog, whose onPrepareDialog copies the fields into views.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        m_trackInfoTask = null;
        m_gettingTrackInfo = null;

        if (m_handler != null) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the "please wait" progress.
                    removeDialog(ACTIVITY_PROGRESS_DIALOG_ID);

                    setStationTrackInfo(item, info);
                    m_trackInfoScrollY = 0;

                    m_showingTrackInfo = true;
                    showDialog(TRACK_INFO_ACTIVITY_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * With station data, the title gets the current song after a blank line, and the shoutcast
     * section lists status, current and unique listeners, peak, maximum and bitrate one per line.
     * Without it, or for the StationInfo.empty() instance, only the item title is used. Artist,
     * album and year are always blanked here, so those sections are hidden.
     */
    private void setStationTrackInfo(AudioItem item, StationInfo info) {
        String shoutcast;
        if (info != null && info != StationInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                m_trackInfoTitle = item.title +
                        newLine + newLine + info.getSongTitle();
            } else {
                m_trackInfoTitle = item.title;
            }
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            newLine +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            m_trackInfoTitle = item.title;
            shoutcast = "";
        }
        m_trackInfoShoutcast = shoutcast;
        m_trackInfoArtist = "";
        m_trackInfoAlbum = "";
        m_trackInfoYear = "";
        m_trackInfoDescription = item.description;
    }


    // True if the URL differs from the last one that gave bad HTML.
    private boolean isNewHtml(String newUrl) {
        // A null URL counts as not new.
        return newUrl != null && !newUrl.equals(m_lastBad7Html);
    }


    /**
     * One listener serves OK and Cancel; callers tell them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }


    /**
     * Runs once per dialog id until removeDialog is called. The track-info view is kept in
     * m_trackInfoView, which onPrepareDialog and onSaveInstanceState read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_ACTIVITY_DIALOG_ID:
                m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(m_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears m_showingTrackInfo, so the scroll
                                // offset is no longer saved.
                                m_showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                m_showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case ACTIVITY_PROGRESS_DIALOG_ID:
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running task and removes the dialog so a
                                // later request builds a fresh one; with no task the dialog simply
                                // closes.
                                if (m_trackInfoTask != null) {
                                    m_trackInfoTask.cancel(true);
                                    m_trackInfoTask = null;
                                    m_gettingTrackInfo = null;
                                    removeDialog(ACTIVITY_PROGRESS_DIALOG_ID);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    // Manage the current playlist.
    private ServiceConnection m_playerConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls and restores blinking for a paused state. It
        // then reconciles playlists: a non-empty service playlist that isSameAs ours replaces
        // m_playlist and the adapter's list; a service with no or an empty playlist is given ours.
        // A pending auto-play index wins over m_needsRefresh.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            m_audioService = (AudioService) binder.serviceRef.get();
            m_serviceBound = true;

            updatePlaybackUi();

            if (m_audioService != null && isPlayingCurrentPlaylist() &&
                    m_audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (m_playlist != null && m_audioService != null) {
                // Make sure the service playlist and our one match.
                Playlist servicePlaylist = m_audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (m_playlist.isSameAs(servicePlaylist)) {
                        // Take over the service's copy of our playlist.
                        m_playlist = servicePlaylist;
                        m_audioService.playerType = 3;
                        m_audioService.setAutoStart(false);

                        // Update the list adapter's items.
                        PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist yet, give it ours.
                    m_audioService.setPlaylist(m_playlist);
                    m_audioService.playerType = 3;
                    m_audioService.setAutoStart(false);
                }

                // The early return skips the m_needsRefresh check; that flag is cleared together
                // with the auto-play request.
                if (m_autoPlayTrack >= 0) {
                    playTrack(m_autoPlayTrack);
                    m_autoPlayTrack = -1;
                    m_needsRefresh = false;
                    return;
                }
                if (m_needsRefresh) {
                    playTrack(0);
                    m_needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; m_audioService keeps its old reference.
            m_serviceBound = false;
        }
    };


    /**
     * Acts only while the service is on this playlist. The title is written only when
     * m_trackTitleView is still null, as after onStop or playTrack clears it, and the progress
     * updater starts while playing and a time view exists.
     */
    private void updatePlaybackUi() {
        if (m_audioService != null && isPlayingCurrentPlaylist()) {
            if (m_audioService.hasCurrentTrack()) {
                if (m_trackTitleView == null) {
                    setTrackTitle(m_audioService.getNowPlayingText());
                }
                int pos = m_audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (m_audioService.isPlaying() && m_currentTimeView != null) {
                    m_currentTimeView.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }

            // Set the buttons.
            updateControls(m_audioService.isPlaying());
        }
    }


    private ServiceConnection m_cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    m_audioCacheService = (AudioCacheService) binder.serviceRef.get();
                    m_cacheBound = true;

                    // Selects the shared cache file and merges this screen's own cache records
                    // into it.
                    m_audioCacheService.setCurrentFile("audio_cache.dat");
                    m_audioCacheService.loadAndMerge("Radio248464_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    m_cacheBound = false;
                    m_cacheHelper = null;
                }
            };


    private Radio248464.AudioServiceReceiver m_audioServiceReceiver;
    private Radio248464.SetRingtoneReceiver m_setRingtoneReceiver;
    private Radio248464.PlaylistManagerReceiver m_playlistManagerReceiver;


    /**
     * Scrolls to the listIndex saved by saveListState, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (m_layoutManager != null) {
                m_layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Moves the playlist cursor, then starts playback only if the adapter has an item at that
     * index and the service is connected. If the service is not bound yet, it binds with the same
     * intent and returns; onServiceConnected later refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (m_playlist != null) {
            m_playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && m_audioService != null) {
            m_audioService.setPlaylist(m_playlist);
            m_audioService.playerType = 3;
            m_audioService.setAutoStart(false);

            Intent intent = new Intent(m_audioService.getPlayAction(), null,
                    this, m_audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes the following updatePlaybackUi write the new
            // now-playing text.
            m_trackTitleView = null;
            if (!m_serviceBound) {
                m_serviceBinding = true;
                bindService(intent, m_playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    // Remember our graphic components so we don't have to re-initialize them.
    private TextView m_trackTitleView;

    /**
     * Last status text put in the title line, saved across recreation.
     */
    private String m_statusText;
    private TextView m_currentTimeView;
    private ImageButton m_playButton;
    private ImageButton m_pauseButton;
    private ImageButton m_stopButton;
    private SeekBar m_seekBar;


    private AudioService m_audioService;

    /**
     * m_serviceBound holds from onServiceConnected until onStop or a disconnect; m_serviceBinding
     * is set from bindService until onStop.
     */
    private boolean m_serviceBound = false;
    private boolean m_serviceBinding = false;

    private AudioCacheService m_audioCacheService;
    private boolean m_cacheBound;
    private CacheSession m_cacheHelper;

    private int m_lastRotation = -1;
    private boolean m_retainingInstance;
    /**
     * Row to play once both playlist and service are ready; -1 means none.
     */
    private int m_autoPlayTrack = -1;
    /**
     * When set, refreshList or onServiceConnected plays row 0; onCreate starts it false.
     */
    private boolean m_needsRefresh;

    protected RecyclerView m_recyclerView;
    protected LinearLayoutManager m_layoutManager;

    /**
     * Track-info dialog state, saved in the bundle so the dialog shows the same text after
     * recreation.
     */
    boolean m_showingTrackInfo;
    int m_trackInfoScrollY;
    String m_trackInfoTitle;
    String m_trackInfoAlbum;
    String m_trackInfoArtist;
    String m_trackInfoYear;
    String m_trackInfoShoutcast;
    String m_trackInfoDescription;

    private LocalBroadcastManager m_broadcastManager;

    private MenuItem m_refreshItem;
    /**
     * Set when refresh progress is requested before the menu item exists.
     */
    private boolean m_startProgressWhenReady;
    /**
     * True when the playlist is expandable; decides whether the refresh menu item is kept.
     */
    private boolean m_refreshNeeded;
    private boolean m_playlistIsExpandable;

    /**
     * URL compared by isNewHtml; volatile so a write from another thread is seen by the main
     * thread.
     */
    volatile String m_lastBad7Html;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog is pending.
     */
    AudioItem m_gettingTrackInfo;
    TrackInfoTask m_trackInfoTask;

    private View m_trackInfoView;


    // Dialog ids.
    private static final int TRACK_INFO_ACTIVITY_DIALOG_ID = 2;
    /**
     * The two dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int ACTIVITY_PROGRESS_DIALOG_ID = 3;

    // Request codes.
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as pending actions; 50
     * identifies the write-settings screen result.
     */
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit for a saved playlist file.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000L;

    // Handle context menu groups for clarity.
    private static final int GROUP_RINGTONE = 1;
    /**
     * Group ids of context menu entries; each must be unique because onContextItemSelected
     * switches on the group while the item id carries the row.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_ENQUEUE = 14;
    private static final int GROUP_CACHE_PLAY_NOW = 15;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_CACHE = 12;
    private static final int GROUP_CACHE_DELETE = 13;
    private static final int GROUP_CACHE_STOP = 17;
    private static final int GROUP_CACHE_PAUSE = 16;
    private static final int GROUP_CACHE_COMPLETE = 18;
    private static final int GROUP_CACHE_PLAYED = 19;


    private static boolean s_enabled = true;

    /**
     * -1 means no pending permission action; both fields are set together and cleared together.
     */
    private int m_pendingRequestCode = -1;
    private int m_pendingRequestType = -1;

    private PlayerType m_playerType = PlayerType.STREAM;

    int m_defaultColor = -1;
    /**
     * The single Toast reused by showToast.
     */
    private Toast m_toast = null;

    private int m_toolbarSwatchColor;

    private int m_primaryColor = -536870913;
    private int m_accentColor = -536870913;

    /**
     * Allow flags checked both when the context menu is built and again when an entry is chosen.
     */
    private boolean m_ringtoneAllowed = true;
    private boolean m_notificationAllowed = true;
    private boolean m_alarmAllowed = true;
    private boolean m_shareAllowed = true;
    private boolean m_shareVisible = true;

    /**
     * Which visibility the next blink tick applies.
     */
    private boolean m_toggleVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run there.
     */
    private final Handler m_handler = new Handler();
}
